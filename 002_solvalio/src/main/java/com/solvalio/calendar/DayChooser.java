/*
 * Draws one month as a grid of day buttons, seven a row, with an eighth column of week numbers
 * when asked for, and keeps all its state in one Calendar: its month is the one drawn and its day
 * of the month is the picked day. A click reaches setDay through actionPerformed; setDay clamps
 * the day, stores it, redraws and fires "day". setCalendar and setLocale only redraw. drawDayNames
 * and drawDays both take the first day of the week from the component's locale, so the header and
 * the grid stay in step, and every change to the calendar must be followed by drawDays.
 */
package com.solvalio.calendar;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * The days of one month as a grid of buttons, a week a row, under the names of the week days
 * (the first day of the week taken from the locale), optionally with the week numbers on the
 * left. Picking a day, by a click or by setDay, fires the property "day" with the day of the
 * month as an Integer, every time, even when the same day is picked again.
 */
public class DayChooser extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;

	/** Six rows of seven days hold every month. */
	private static final int DAY_BUTTONS = 42;

	/**
	 * Fixed at construction, since the grid's column count and the week labels are made from it;
	 * when false, weekNumbers stays all null and drawDays never touches it.
	 */
	private final boolean weekOfYearVisible;
	private final Calendar calendar;
	private final JButton[] days = new JButton[DAY_BUTTONS];
	private final JLabel[] dayNames = new JLabel[7];
	private final JLabel[] weekNumbers = new JLabel[6];
	private Color selectedBackground;
	/**
	 * Read from the first button once all buttons exist, so an unpicked day goes back to the look
	 * and feel's default background.
	 */
	private Color normalBackground;

	public DayChooser(boolean weekOfYearVisible) {
		this.weekOfYearVisible = weekOfYearVisible;
		// Only the time of this calendar is ever changed; drawDays takes the first day of the week
		// from the locale afresh on each redraw.
		this.calendar = Calendar.getInstance(getLocale());

		// One header row plus six week rows; cells fill the grid in the order they are added, so
		// the order of the add calls below decides where each one sits.
		setLayout(new GridLayout(7, weekOfYearVisible ? 8 : 7));

		if (weekOfYearVisible) {
			// An empty corner cell above the week number column keeps the day names over their own
			// columns.
			add(new JLabel());
		}
		for (int i = 0; i < 7; i++) {
			dayNames[i] = new JLabel("", SwingConstants.CENTER); //$NON-NLS-1$
			add(dayNames[i]);
		}
		for (int row = 0; row < 6; row++) {
			if (weekOfYearVisible) {
				weekNumbers[row] = new JLabel("", SwingConstants.CENTER); //$NON-NLS-1$
				weekNumbers[row].setForeground(Color.GRAY);
				add(weekNumbers[row]);
			}
			for (int col = 0; col < 7; col++) {
				JButton b = new JButton();
				b.setMargin(new Insets(1, 1, 1, 1));
				b.setFocusPainted(false);
				b.setFocusable(false);
				b.addActionListener(this);
				// Index row * 7 + col is the order drawDays counts in, where cell i shows day i -
				// offset + 1.
				days[row * 7 + col] = b;
				add(b);
			}
		}

		normalBackground = days[0].getBackground();
		Color selection = UIManager.getColor("List.selectionBackground"); //$NON-NLS-1$
		// A plain Color, not the look and feel's own, so that the look and feel paints it.
		selectedBackground = selection != null ? new Color(selection.getRGB()) : new Color(160, 160, 240);

		drawDayNames();
		drawDays();
	}

	/** The 42 day buttons, a week a row; the ones outside the month are hidden. */
	public JButton[] getDayButtons() {
		return days;
	}

	/** The picked day of the month. */
	public int getDay() {
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Picks a day of the shown month (kept within the month) and fires "day".
	 */
	public void setDay(int day) {
		// The length of the shown month, so in a 29-day February a 31 becomes 29 and a 0 becomes
		// 1, and setting the day never rolls the calendar into another month.
		int max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		if (day < 1) {
			day = 1;
		} else if (day > max) {
			day = max;
		}
		calendar.set(Calendar.DAY_OF_MONTH, day);
		drawDays();
		// Fired with no old value so that picking the same day again is still reported.
		firePropertyChange("day", null, Integer.valueOf(day)); //$NON-NLS-1$
	}

	/** Shows the month of the given date, with its day picked; fires nothing. */
	public void setCalendar(Calendar c) {
		// Only the instant is copied; the calendar keeps its own time zone, so the day shown is
		// the one in that zone.
		calendar.setTimeInMillis(c.getTimeInMillis());
		drawDays();
	}

	@Override
	public void setLocale(Locale l) {
		super.setLocale(l);
		// Skips the redraw when called before the constructor has set the calendar; the
		// constructor draws the names and days itself.
		if (calendar != null) {
			drawDayNames();
			drawDays();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		JButton b = (JButton) e.getSource();
		// drawDays writes the day number as the button's text, so the text is all setDay needs.
		setDay(Integer.parseInt(b.getText()));
	}

	/** Week day names, short form, starting at the locale's first day of the week. */
	private void drawDayNames() {
		Calendar c = Calendar.getInstance(getLocale());
		int first = c.getFirstDayOfWeek();
		// getShortWeekdays is indexed by the Calendar constants 1 to 7, so index 0 is never read.
		String[] names = new DateFormatSymbols(getLocale()).getShortWeekdays();
		for (int i = 0; i < 7; i++) {
			// Calendar.SUNDAY is 1 and SATURDAY is 7.
			int dayOfWeek = (first - 1 + i) % 7 + 1;
			dayNames[i].setText(names[dayOfWeek]);
			dayNames[i].setForeground(dayOfWeek == Calendar.SUNDAY ? Color.RED : getForeground());
		}
	}

	private void drawDays() {
		// A copy, so moving it to the 1st leaves the picked day in the calendar alone.
		Calendar first = (Calendar) calendar.clone();
		first.setFirstDayOfWeek(Calendar.getInstance(getLocale()).getFirstDayOfWeek());
		first.set(Calendar.DAY_OF_MONTH, 1);
		// The blank cells before the 1st: a month starting on a Wednesday (4) with Monday (2)
		// first gives (4 - 2 + 7) % 7 = 2, and one starting on a Sunday (1) gives (1 - 2 + 7) % 7
		// = 6; the + 7 keeps the result from going negative.
		int offset = (first.get(Calendar.DAY_OF_WEEK) - first.getFirstDayOfWeek() + 7) % 7;
		int max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		int selected = calendar.get(Calendar.DAY_OF_MONTH);

		// Today is taken in the default time zone and locale, not the calendar's.
		Calendar today = Calendar.getInstance();
		boolean thisMonth = today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
				&& today.get(Calendar.MONTH) == calendar.get(Calendar.MONTH);

		for (int i = 0; i < DAY_BUTTONS; i++) {
			// Offset is at most 6 and a month at most 31 days, so the last day lands at index 36
			// at most and six rows always hold the month.
			int day = i - offset + 1;
			JButton b = days[i];
			if (day >= 1 && day <= max) {
				b.setText(Integer.toString(day));
				b.setVisible(true);
				b.setBackground(day == selected ? selectedBackground : normalBackground);
				// Today is shown red only while the shown month is the current month of the
				// current year.
				b.setForeground(thisMonth && day == today.get(Calendar.DAY_OF_MONTH) ? Color.RED : getForeground());
			} else {
				b.setText(""); //$NON-NLS-1$
				b.setVisible(false);
			}
		}

		if (weekOfYearVisible) {
			Calendar week = (Calendar) first.clone();
			for (int row = 0; row < 6; row++) {
				// A row shows a week number only while it holds a day of the month.
				boolean used = row * 7 - offset + 1 <= max;
				weekNumbers[row].setText(used ? Integer.toString(week.get(Calendar.WEEK_OF_YEAR)) : ""); //$NON-NLS-1$
				// Moves to the day in the first cell of the next row: from the 1st, 7 - offset
				// days, then a week each time; with offset 2 that is the 6th, which is cell 7.
				week.add(Calendar.DAY_OF_MONTH, row == 0 ? 7 - offset : 7);
			}
		}
	}
}
