/*
 * Shows a colour as a label painted in that colour with its hex code as text, and opens a Swing
 * colour chooser when the label is clicked. intoGui loads a hex string from a bean field into
 * color and repaints, and intoBean writes color back as hex. The two getColor overloads convert
 * between the string and Color forms.
 */
package snap.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.Serializable;

import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;

import snap.bean.ObjectMapper;

/** 
 *  @brief (Component)  Custom CustomField that shows a colour as a label and edits it with a colour chooser
 */
public class JColorCustomField
	extends JLabel
	implements MouseListener, CustomField
{

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by the conversions and the chooser; a null value is replaced with gray whenever the
	 * label repaints.
	 */
	public Color color = Color.gray;
	
	public JColorCustomField()
	{
		this.addMouseListener(this);
		// A JLabel paints its background only when opaque, and the background is what shows the
		// colour.
		this.setOpaque(true);
	}

	public void intoGui(String field, Serializable bean, JComponent component)
	{
		if (bean != null) color = getColor((String) ObjectMapper.getFieldValue(field, bean));
		setLabelColor();
	}

	public void intoBean(String field, Serializable bean, JComponent component)
	{
		if (bean != null) ObjectMapper.setFieldValue(field, bean, getColor(color));
	}

	public JComponent getComponent(String field, Serializable bean)
	{
		return this;
	}
	
	private void setLabelColor()
	{
		if (color == null) color = Color.gray;

        this.setBackground(new Color(color.getRed(), color.getGreen(), color.getBlue()));
		
		// Black text when the channel sum exceeds 384, else white; mid gray (128,128,128) sums to
		// exactly 384 and gets white text.
		if ((color.getRed() + color.getGreen() + color.getBlue()) > (3 * 128))
			this.setForeground(Color.black);
		else
			this.setForeground(Color.white);
		this.setText(getColor(color));
	}

	
	private Color getColor(String hexColor)
	{
		Color color = Color.gray;
		// Anything without a leading # or with other than 6 or 8 digits after it yields gray.
		if ((hexColor != null) && (hexColor.startsWith("#")))
		{
        	hexColor = hexColor.substring(1);
   		if (hexColor.length() == 6)
			{
				int c = Integer.parseInt(hexColor, 16);
				color = new Color(c, false);
			}
   		if (hexColor.length() == 8)
			{
				// ARGB values with the top bit set exceed int range, so parse as long
				int c = (int) Long.parseLong(hexColor, 16);
				color = new Color(c, true);
			}
		}
		return color;
	}
	
	private String getColor(Color color)
	{
		String hexColor = "#808080";
		if (color.getAlpha() == 255)
		{
			// Zero-pads the 24-bit RGB and keeps the last six digits, so red 10, green 11, blue 12
			// gives "#0a0b0c"; non-opaque colours keep all eight ARGB digits instead.
			hexColor = "000000000" + Integer.toString(color.getRGB() & 0xFFFFFF, 16);
			hexColor = "#" + hexColor.substring(hexColor.length() - 6);
		}
		else
		{
			hexColor = "000000000" + Integer.toHexString(color.getRGB());
			hexColor = "#" + hexColor.substring(hexColor.length() - 8);
		}
		return hexColor;
	}
	
	private void showColorPicker(Component source)
	{
		// Cancelling the chooser returns null, which setLabelColor turns into gray.
		color = JColorChooser.showDialog(source, "Choose Color", color);
		setLabelColor();
	}

	public void mouseClicked(MouseEvent e)  { showColorPicker((Component) e.getSource()); }
	public void mousePressed(MouseEvent e)  { }
	public void mouseReleased(MouseEvent e) { }
	public void mouseEntered(MouseEvent e)  { }
	public void mouseExited(MouseEvent e)   { }

}
