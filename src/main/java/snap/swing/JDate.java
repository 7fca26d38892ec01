/*
 * Date editor made of a text field showing the date as dd-MMM-yyyy and a "..." button that passes
 * the current date to JCalender.editDate and shows what it returns. Typed text is parsed when the
 * field loses focus. setDate keeps the date field and the text in step, and getDate returns the
 * last accepted value.
 */
package snap.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class JDate extends JPanel implements FocusListener {

	private static final long serialVersionUID = 1L;

	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("dd-MMM-yyyy");
	private    Date		date;
	private    JTextField   textField = new JTextField(8);
	private    JButton      dateButton = new JButton("...");
	private    boolean enabled = true;

	public JDate()
	{
		super(new BorderLayout());
		this.setOpaque(false);
		this.textField.addFocusListener(this);

		this.dateButton.addActionListener(new ActionListener()			{
			public void actionPerformed(ActionEvent event)				{
				setDate(JCalender.editDate(date, (JComponent) event.getSource()));
			}
		});
		// Not focusable, so clicking the button does not itself take focus away from the text
		// field.
		this.dateButton.setFocusable(false);

		this.add(textField, BorderLayout.CENTER);
		this.add(dateButton, BorderLayout.EAST);
	}

	public void setDate(Date date)
	{
		this.date = date;
		textField.setText((date != null) ? FORMAT.format(date) : null);
	}

	public Date getDate()
	{
		return this.date;
	}

	/**
	 * Keeps its own flag instead of calling the JPanel version, so isEnabled reports only this
	 * value while the two children are toggled directly.
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		textField.setEditable(enabled);
		dateButton.setEnabled(enabled);
	}

	public boolean isEnabled() { return enabled; }

	public void focusGained(FocusEvent event)
	{
	}

	public void focusLost(FocusEvent event)
	{
		try
		{
			String text = textField.getText();
			// Blank or whitespace-only text clears the date and empties the field.
			if ((text == null) || (text.trim().length() == 0))
			{
				this.date = null;
				setDate(this.date);
				return;
			}

			this.date = FORMAT.parse(text.trim());
			setDate(this.date );
			textField.setBackground(Color.white);
		}
		catch (ParseException pe)
		{
			// On unparseable text the previous date is kept, and the text field turns yellow, asks
			// for focus and beeps.
			textField.setBackground(Color.yellow);
			textField.requestFocusInWindow();
			Toolkit.getDefaultToolkit().beep();
		}
	}
}
