/*
 * Adds nothing to BasicComboPopup but its type and behaves exactly like it; CalendarComboBoxUI
 * creates one for each combo box it is installed on.
 */
package com.solvalio.calendar;

import javax.swing.JComboBox;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * The list popup of a combo box inside a calendar (the month list). Its own type tells a
 * calendar's popup menu that this combo popup belongs to the calendar: opening it must not close
 * the calendar, while any other combo popup taking over the menu selection does.
 */
public class CalendarComboPopup extends BasicComboPopup {
	private static final long serialVersionUID = 1L;

	public CalendarComboPopup(JComboBox<Object> combo) {
		super(combo);
	}
}
