/*
 * Keeps one Calendar that the month chooser, the year spinner and the day chooser all show.
 * setCalendar copies a date in and pushes it to the three children with updating set. Their change
 * events come back through propertyChange and stateChanged into moveTo, which adjusts the Calendar
 * and calls setCalendar again.
 */
package com.solvalio.calendar;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A month calendar: the month and the year to show at the top, the days of that month below.
 * Picking a day sets it in the calendar and fires the property "day" (the day of the month as an
 * Integer), every time a day is picked; changing the month or the year fires nothing.
 */
public class CalendarPanel extends JPanel implements PropertyChangeListener, ChangeListener {
	private static final long serialVersionUID = 1L;

	private final Calendar calendar;
	private final DayChooser dayChooser;
	private final MonthChooser monthChooser;
	private final JSpinner yearSpinner;
	/**
	 * True while setCalendar fills the children, so the events that filling causes don't call
	 * moveTo and set the calendar again.
	 */
	private boolean updating;

	/**
	 * @param weekOfYearVisible	show the week numbers beside the days
	 */
	public CalendarPanel(boolean weekOfYearVisible) {
		super(new BorderLayout());
		calendar = Calendar.getInstance(getLocale());

		monthChooser = new MonthChooser();
		// Years from 1 to 9999 in steps of 1, starting at the current year.
		yearSpinner = new JSpinner(new SpinnerNumberModel(calendar.get(Calendar.YEAR), 1, 9999, 1));
		// No grouping separator in the year.
		yearSpinner.setEditor(new JSpinner.NumberEditor(yearSpinner, "#")); //$NON-NLS-1$
		dayChooser = new DayChooser(weekOfYearVisible);

		JPanel top = new JPanel(new BorderLayout());
		top.add(monthChooser, BorderLayout.CENTER);
		top.add(yearSpinner, BorderLayout.EAST);
		add(top, BorderLayout.NORTH);
		add(dayChooser, BorderLayout.CENTER);

		// Filled before the listeners are added, so this first fill calls nothing back.
		setCalendar(calendar);

		monthChooser.addPropertyChangeListener("month", this); //$NON-NLS-1$
		dayChooser.addPropertyChangeListener("day", this); //$NON-NLS-1$
		yearSpinner.addChangeListener(this);

		// Takes the focus so that keys can move the picked day.
		setFocusable(true);
	}

	public DayChooser getDayChooser() {
		return dayChooser;
	}

	public MonthChooser getMonthChooser() {
		return monthChooser;
	}

	/**
	 * The calendar's own Calendar: a change made to it shows once it is passed back to
	 * setCalendar.
	 */
	public Calendar getCalendar() {
		return calendar;
	}

	/** Shows the month of the given date with its day picked; fires nothing. */
	public void setCalendar(Calendar c) {
		// Only the time is copied, and c itself is never kept; moveTo passes calendar itself in.
		calendar.setTimeInMillis(c.getTimeInMillis());
		updating = true;
		try {
			monthChooser.setMonth(calendar.get(Calendar.MONTH));
			yearSpinner.setValue(Integer.valueOf(calendar.get(Calendar.YEAR)));
			dayChooser.setCalendar(calendar);
		} finally {
			updating = false;
		}
	}

	/** Shows the given date, or today for null; fires nothing. */
	public void setDate(Date date) {
		Calendar c = Calendar.getInstance(getLocale());
		if (date != null) {
			c.setTime(date);
		}
		setCalendar(c);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("day".equals(evt.getPropertyName())) { //$NON-NLS-1$
			calendar.set(Calendar.DAY_OF_MONTH, ((Integer) evt.getNewValue()).intValue());
			// A null old value makes the event fire even when the same day is picked again.
			firePropertyChange("day", null, evt.getNewValue()); //$NON-NLS-1$
		} else if (!updating && "month".equals(evt.getPropertyName())) { //$NON-NLS-1$
			moveTo(calendar.get(Calendar.YEAR), ((Integer) evt.getNewValue()).intValue());
		}
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		if (!updating) {
			moveTo(((Number) yearSpinner.getValue()).intValue(), calendar.get(Calendar.MONTH));
		}
	}

	/** Shows another month, keeping the picked day where the month has it (31 becomes 30 in April). */
	private void moveTo(int year, int month) {
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// Setting day 1 first keeps a lenient Calendar from rolling into the next month while the
		// year and month change: 29 February 2024 moved to 2023 becomes 28 February rather than 1
		// March.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
		setCalendar(calendar);
	}
}
