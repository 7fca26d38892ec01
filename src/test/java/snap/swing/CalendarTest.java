/*
 * Drives the JCalender and JDate components by finding their child components and calling their
 * listener methods directly. It checks that setDate keeps only the day, that pressing a day
 * toggles it, that picking a shorter month clamps the day, and that JDate parses typed text when
 * focus is lost.
 */
package snap.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Test;

public class CalendarTest {

	/**
	 * Searches depth first for the first component of the given type, optionally with the given
	 * label text. The text check casts to JLabel, so pass text only for label types.
	 */
	private static Component find(Container container, Class<?> type, String text) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && (text == null || text.equals(((JLabel) c).getText()))) {
				return c;
			}
			if (c instanceof Container) {
				Component found = find((Container) c, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void pressingADayChoosesItAndPressingItAgainClearsIt() {
		JCalender calender = new JCalender();
		calender.setDate(new GregorianCalendar(2026, Calendar.DECEMBER, 18, 15, 30).getTime());
		// The hour and minutes passed in are dropped, and getDate returns the start of the chosen
		// day.
		assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 18).getTime(), calender.getDate());

		JCalender.JDay day = (JCalender.JDay) find(calender, JCalender.JDay.class, "24");
		day.mousePressed(null);
		assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 24).getTime(), calender.getDate());
		// Pressing the chosen day a second time clears the date instead of choosing it again.
		day.mousePressed(null);
		assertNull(calender.getDate());
	}

	@Test
	public void choosingAShorterMonthKeepsThatMonth() {
		JCalender calender = new JCalender();
		calender.setDate(new GregorianCalendar(2025, Calendar.JANUARY, 31).getTime());
		((JComboBox<?>) find(calender, JComboBox.class, null)).setSelectedIndex(Calendar.FEBRUARY);
		assertEquals(new GregorianCalendar(2025, Calendar.FEBRUARY, 28).getTime(), calender.getDate());
	}

	@Test
	public void settingNoDateLeavesNoDayChosen() {
		JCalender calender = new JCalender();
		calender.setDate(null);
		assertNull(calender.getDate());
	}

	@Test
	public void typedDateIsReadWhenTheFieldLosesFocus() {
		JDate date = new JDate();
		JTextField text = (JTextField) find(date, JTextField.class, null);
		Date expected = new GregorianCalendar(2020, Calendar.JANUARY, 2).getTime();
		text.setText(new SimpleDateFormat("dd-MMM-yyyy").format(expected));
		// Calling focusLost directly triggers the parse that losing focus would, using the
		// dd-MMM-yyyy pattern the text was formatted with.
		date.focusLost(null);
		assertEquals(expected, date.getDate());
	}
}
