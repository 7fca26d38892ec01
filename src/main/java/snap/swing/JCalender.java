/*
 * Month calendar picker with a month combo, a year combo spanning 50 years either side of the year
 * it was built in, and a 6-by-7 grid of day labels. setDate normalises a date to midnight, selects
 * its year and month in the combos, and refills the grid. Changes to the combos and clicks on days
 * build a new date and go back through setDate. thisDay records the highlighted day, or -1 for
 * none, in which case getDate returns null. editDate wraps the panel in a modal undecorated
 * dialog.
 */
package snap.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JCalender extends JPanel {

	private static final long serialVersionUID = 1L;
	private static final int YEAR_RANGE = 50;
	private static Color WEEKDAY = Color.white;
	private static Color WEEKEND = new Color(190, 220, 226);
	private static Color SELECTED = new Color(132, 187, 255);

	private JComboBox year;
	private JComboBox month;
	/**
	 * 42 cells are six rows of seven, enough for the widest case: a month that starts in the last
	 * column (offset 6) and has 31 days reaches cell 36.
	 */
	private JDay[] days = new JDay[42];
	private static String[] months;
	private String[] years;

	private int buildYear;
	private int thisDay;

	private Date date;

	public JCalender() {
		super(new BorderLayout());
		build();
	}

	private void build() {

		setOpaque(false);
		JPanel top = new JPanel(new BorderLayout());
		top.setOpaque(false);

		// Month names are built once and shared by all instances, using double-checked locking on
		// the class; they come from the default locale through the MMMM pattern.
		if (months == null) {
			synchronized (JCalender.class) {
				if (months == null) {
					months = new String[12];
					SimpleDateFormat sdf = new SimpleDateFormat("MMMM");

					for (int t = 0; t < 12; t++) {
						Calendar cal = Calendar.getInstance();
						// From day 1, so a short month does not roll over into the next one.
						cal.set(Calendar.DAY_OF_MONTH, 1);
						cal.set(Calendar.MONTH, t);
						months[t] = sdf.format(cal.getTime());
					}
				}
			}
		}
		month = new JComboBox(months);
		month.setEditable(false);
		month.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				// Each combo listener copies the current date, replaces one field and passes the
				// result back through setDate, which resets the combos and the grid. The field is
				// moved with add, which keeps the day within the chosen month, so 31 January
				// becomes 28 February rather than 3 March.
				int monthNum = month.getSelectedIndex();
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				cal.add(Calendar.MONTH, monthNum - cal.get(Calendar.MONTH));
				setDate(cal.getTime());
			}
		});
		top.add(month, BorderLayout.CENTER);
		
		// 2 × 50 + 1 = 101 entries: index 0 is buildYear − 50, index 50 is buildYear, index 100 is
		// buildYear + 50.
		years = new String[YEAR_RANGE * 2 + 1];
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		buildYear = c.get(Calendar.YEAR);
		for (int t = -YEAR_RANGE; t <= YEAR_RANGE; t++)
			years[t + YEAR_RANGE] = "" + (t + buildYear);
		year = new JComboBox(years);
		year.setEditable(false);
		year.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				// This is the inverse of the list above; with buildYear Y, selected index 52 gives
				// Y + 2.
				int yearNum = year.getSelectedIndex() - YEAR_RANGE + buildYear;
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				cal.add(Calendar.YEAR, yearNum - cal.get(Calendar.YEAR));
				setDate(cal.getTime());
			}
		});
		top.add(year, BorderLayout.EAST);

		JPanel dayPanel = new JPanel(new GridLayout(6, 7));
		for (int t = 0; t < days.length; t++) {
			// Columns 0 and 6 are drawn as weekend, which matches the grid starting on Sunday in
			// redoDays.
			days[t] = new JDay(t % 7 == 0 || t % 7 == 6);
			dayPanel.add(days[t]);
		}

		add(top, BorderLayout.NORTH);
		add(dayPanel, BorderLayout.CENTER);

	}

	public Date getDate() {
		// -1 means the user cleared the selection, so no date is returned even though the
		// displayed month is still held.
		return thisDay == -1 ? null : date;
	}

	public void setDate(Date date) {
		this.date = date;
		// A null argument shows today's month; the check further down reads the parameter, not the
		// field, so that case also leaves thisDay at -1 and no day selected.
		if (this.date == null)
			this.date = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(this.date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		this.date = cal.getTime();
		
		// The year must lie within 50 years of buildYear, otherwise the index falls outside the
		// year combo's 101 entries.
		int yearIndex = cal.get(Calendar.YEAR) - buildYear + YEAR_RANGE;
		year.setSelectedIndex(yearIndex);
		month.setSelectedIndex(cal.get(Calendar.MONTH));
		// Set after the combos, whose listeners call setDate again with a non-null date.
		thisDay = date == null ? -1 : cal.get(Calendar.DAY_OF_MONTH);

		redoDays(cal.getTime());
	}

	private void redoDays(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		// The grid layout depends only on the month, so the calculation starts from day 1.
		cal.set(Calendar.DAY_OF_MONTH, 1);

		// Calendar numbers Sunday as 1, so this gives a 0-based column: a month starting on
		// Wednesday (4) puts day 1 in cell 3.
		int firstDay = cal.get(Calendar.DAY_OF_WEEK) - 1;

		// Moving to the first day of the next month and stepping back one day lands on this
		// month's last day; for a 29-day February it gives 29.
		cal.add(Calendar.MONTH, 1);
		cal.add(Calendar.DAY_OF_MONTH, -1);
		int daysInMonth = cal.get(Calendar.DAY_OF_MONTH);

		// Cells before the offset and after the last day are cleared; a 31-day month with offset 3
		// fills cells 3 to 33 and blanks 0 to 2 and 34 to 41.
		for (int t = 0; t < days.length; t++) {
			if (t < firstDay)
				days[t].clear();
			else if ((t - firstDay) < daysInMonth)
				days[t].set((t - firstDay + 1));
			else
				days[t].clear();
		}
	}

	class JDay extends JLabel implements MouseListener {

		private static final long serialVersionUID = 1L;

		private boolean weekend = false;
		private int day = 0;

		JDay(boolean weekend) {
			super(" ");
			this.weekend = weekend;

			setHorizontalAlignment(RIGHT);
			setOpaque(true);

			setBackground(weekend ? WEEKEND : WEEKDAY);

			addMouseListener(this);
		}

		private void set(int day) {
			this.day = day;
			setText("" + day);
			update();
		}

		private void update() {
			// Compares against the shared thisDay, so calling update on every cell moves the
			// highlight without rebuilding the grid.
			if (thisDay == day)
				setBackground(SELECTED);
			else
				setBackground(weekend ? WEEKEND : WEEKDAY);
		}

		private void clear() {
			day = 0;
			setText(" ");
			setBackground(weekend ? WEEKEND : WEEKDAY);
		}

		public void mouseClicked(MouseEvent arg0) {

		}

		public void mouseEntered(MouseEvent arg0) {

		}

		public void mouseExited(MouseEvent arg0) {

		}

		public void mousePressed(MouseEvent arg0) {

			// Blank cells carry day 0 and ignore the click apart from the repaint below.
			if (day != 0) {
				// Clicking the day that is already highlighted deselects it, so getDate then
				// returns null.
				if (day == thisDay)
					thisDay = -1;
				else {
					
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					cal.set(Calendar.DAY_OF_MONTH, day);
					setDate(cal.getTime());
					
				}
			}

			// Every cell is refreshed because the old highlight may sit on any other cell.
			for (JDay d : days)
				d.update();

		}

		public void mouseReleased(MouseEvent arg0) {

		}
	}

	/**
	 * pop up a date editor and return the date
	 * 
	 * @param date the date to start editing from
	 * @param relativeTo component the dialog is placed relative to
	 * @return the chosen date, or null if no day is selected
	 */
	public static Date editDate(Date date, JComponent relativeTo) {
		final JDialog dialog = new JDialog();

		final Date oldDate = date;
		final JCalender jc = new JCalender();
		jc.setDate(date);
		
		JPanel layout = new JPanel(new BorderLayout());
		layout.setOpaque(false);

		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Cancel restores the starting date before hiding, so the value returned below is
				// the original one; if the original was null, that is null again.
				jc.setDate(oldDate);
				dialog.setVisible(false);
			}
		});

		JButton choose = new JButton("Select");
		choose.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		});

		JPanel bottom = new JPanel(new GridLayout(1, 2));
		bottom.setOpaque(false);

		bottom.add(cancel);
		bottom.add(choose);

		layout.add(jc, BorderLayout.CENTER);
		layout.add(bottom, BorderLayout.SOUTH);

		layout.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black), BorderFactory.createEmptyBorder(3, 3, 3, 3)));

		dialog.getContentPane().add(layout);

		dialog.setUndecorated(true);
		dialog.setResizable(false);
		dialog.pack();
		dialog.setModal(true);
		dialog.setLocationRelativeTo(relativeTo);
		// The dialog is modal, so this call blocks until Cancel or Select hides it.
		dialog.setVisible(true);
		dialog.dispose();

		// Returns null if no day is highlighted when the dialog closes.
		return jc.getDate();

	}

	public static void main(String[] args) {
		System.out.println("" + JCalender.editDate(new Date(), null));
	}

}
