/*
 * Drives the date chooser, its calendar panel and its date text field on the event thread. Tests
 * cover opening the popup and picking a day, moving between months and years, repeated day picks,
 * typed dates and the month combo's popup. Only the first test shows a frame, so it is skipped
 * without a display; the others work on components never shown. Each test builds its own
 * components, so the tests share no state.
 */
package com.solvalio.swing.date;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.solvalio.calendar.CalendarComboBoxUI;
import com.solvalio.calendar.CalendarComboPopup;
import com.solvalio.calendar.CalendarPanel;
import com.solvalio.calendar.DayChooser;

class DateChooserTest {

	/**
	 * clear() zeroes every field, including the time, so two dates built here compare equal
	 * through getTime(). Months are the zero-based Calendar constants.
	 */
	private static Calendar date(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, day);
		return c;
	}

	/**
	 * Only visible buttons count, so a day the month lacks, such as 29 in February 2023, gives
	 * null.
	 */
	private static JButton dayButton(DayChooser days, String text) {
		for (JButton b : days.getDayButtons()) {
			if (b.isVisible() && b.getText().equals(text)) {
				return b;
			}
		}
		return null;
	}

	/** The button opens the calendar at the field's date; a picked day closes it and shows in the field. */
	@Test
	void pickingADayInThePopupShowsTheDate() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		List<Object> fired = new ArrayList<Object>();
		SwingUtilities.invokeAndWait(() -> {
			// Opens on 10 February 2024 with pattern yyyy-MM-dd; the test reads the chooser's
			// fields directly from the same package.
			DateChooser chooser = new DateChooser(new CalendarPanel(false), date(2024, Calendar.FEBRUARY, 10).getTime(), "yyyy-MM-dd", null);
			chooser.addPropertyChangeListener("date", e -> fired.add(e.getNewValue()));
			JFrame frame = new JFrame();
			try {
				frame.add(chooser);
				frame.pack();
				frame.setVisible(true);

				chooser.calendarButton.doClick();
				assertTrue(chooser.popup.isVisible());
				assertEquals(Calendar.FEBRUARY, chooser.calendar.getMonthChooser().getComboBox().getSelectedIndex());
				assertEquals(10, chooser.calendar.getDayChooser().getDay());

				// 2024 is a leap year, so a 29 button shows; picking it closes the popup and
				// updates the field.
				dayButton(chooser.calendar.getDayChooser(), "29").doClick();
				assertFalse(chooser.popup.isVisible());
				assertTrue(chooser.dateSelected);
				assertEquals("2024-02-29", chooser.getDateEditor().getText());
				assertEquals("2024-02-29", new SimpleDateFormat("yyyy-MM-dd").format(chooser.getDate()));
				// One pick fires exactly one "date" change.
				assertEquals(1, fired.size());
			} finally {
				frame.dispose();
			}
		});
	}

	/** Changing month or year keeps the day where the month has it and lays the month out from the right week day. */
	@Test
	void calendarMovesBetweenMonths() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			CalendarPanel panel = new CalendarPanel(false);
			List<Object> days = new ArrayList<Object>();
			panel.addPropertyChangeListener("day", e -> days.add(e.getNewValue()));
			panel.setCalendar(date(2023, Calendar.JANUARY, 31));

			// From 31 January 2023, February keeps the day only up to its last, 28.
			panel.getMonthChooser().getComboBox().setSelectedIndex(Calendar.FEBRUARY);
			assertEquals(28, panel.getDayChooser().getDay());
			assertNull(dayButton(panel.getDayChooser(), "29"));

			// Calendar.add changes the panel's calendar in place; setCalendar is then called again
			// so the panel lays out 2024.
			panel.getCalendar().add(Calendar.YEAR, 1);
			panel.setCalendar(panel.getCalendar());
			assertEquals(2024, panel.getCalendar().get(Calendar.YEAR));
			assertTrue(dayButton(panel.getDayChooser(), "29").isVisible());
			assertNull(dayButton(panel.getDayChooser(), "30"));
			// Month and year changes pick no day.
			assertTrue(days.isEmpty());

			// 1 February 2024 is a Thursday: it sits that many cells after the first week day.
			int offset = (Calendar.THURSDAY - panel.getCalendar().getFirstDayOfWeek() + 7) % 7;
			assertEquals("1", panel.getDayChooser().getDayButtons()[offset].getText());
			// February 2024 ends by cell 32 at most, so cell 41 stays hidden.
			assertFalse(panel.getDayChooser().getDayButtons()[41].isVisible());

			// Keys move the day across a month end through Calendar.add.
			panel.getCalendar().add(Calendar.DAY_OF_MONTH, 7);
			panel.setCalendar(panel.getCalendar());
			assertEquals(Calendar.MARCH, panel.getMonthChooser().getComboBox().getSelectedIndex());
			assertEquals(6, panel.getDayChooser().getDay());
		});
	}

	/** Picking the same day again is reported again (Enter on the calendar takes the day shown). */
	@Test
	void pickingTheSameDayTwiceFiresTwice() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			CalendarPanel panel = new CalendarPanel(true);
			panel.setCalendar(date(2024, Calendar.MAY, 5));
			List<Object> days = new ArrayList<Object>();
			panel.addPropertyChangeListener("day", e -> days.add(e.getNewValue()));
			// Setting the day it already shows still fires, once per call.
			panel.getDayChooser().setDay(panel.getDayChooser().getDay());
			panel.getDayChooser().setDay(panel.getDayChooser().getDay());
			assertEquals(List.of(5, 5), days);
			// Day 40 is held to May's last day, 31.
			panel.getDayChooser().setDay(40);
			assertEquals(31, panel.getCalendar().get(Calendar.DAY_OF_MONTH));
		});
	}

	/** Typed text becomes the date on Enter; text that is no date brings the last date back; empty text clears it. */
	@Test
	void typedDates() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			DateTextField field = new DateTextField();
			field.setDatePattern("dd.MM.yyyy");
			field.setText("03.04.2025");
			// postActionEvent acts as Enter, making the typed text the date.
			field.postActionEvent();
			assertEquals(date(2025, Calendar.APRIL, 3).getTime(), field.getDate());

			// 31 February 2025 is not taken as a date, so the field brings back the last one.
			field.setText("31.02.2025");
			field.postActionEvent();
			assertEquals("03.04.2025", field.getText());

			// Blank text clears the date and empties the field.
			field.setText(" ");
			field.postActionEvent();
			assertNull(field.getDate());
			assertEquals("", field.getText());
		});
	}

	/** The month combo of the calendar opens its list in a popup that the calendar knows as its own. */
	@Test
	void monthListPopupIsTheCalendars() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JComboBox<String> months = new CalendarPanel(false).getMonthChooser().getComboBox();
			// The combo is given the calendar's UI before its accessible child 0, the popup, is
			// checked.
			months.setUI(new CalendarComboBoxUI());
			assertTrue(months.getAccessibleContext().getAccessibleChild(0) instanceof CalendarComboPopup);
		});
	}
}
