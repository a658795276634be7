/*
 * Swaps only the popup: each combo box using this UI opens its list in a CalendarComboPopup.
 */
package com.solvalio.calendar;

import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.ComboPopup;

/**
 * The look of a combo box inside a calendar popup: a basic combo box whose list opens in a
 * CalendarComboPopup.
 */
public class CalendarComboBoxUI extends BasicComboBoxUI {

	@Override
	protected ComboPopup createPopup() {
		return new CalendarComboPopup(comboBox);
	}
}
