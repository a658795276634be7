/*
 * Keeps the month twice, as the combo box's selected index and as the month field, and both change
 * only through setMonth. Picking in the box reaches setMonth through itemStateChanged. Calling
 * setMonth directly selects the box, which fires itemStateChanged and calls setMonth a second
 * time. Both calls fire "month", but the second one carries equal old and new values, so listeners
 * get a single change.
 */
package com.solvalio.calendar;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DateFormatSymbols;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * The month of a CalendarPanel, picked from a combo box of the month names of the locale.
 * Picking a month fires the property "month" (0 for January, as Calendar.MONTH).
 */
public class MonthChooser extends JPanel implements ItemListener {
	private static final long serialVersionUID = 1L;

	private final JComboBox<String> comboBox;
	/**
	 * Starts at 0, matching the box, which selects the first month added; the listener is added
	 * after the items, so filling the box fires nothing.
	 */
	private int month;

	public MonthChooser() {
		super(new BorderLayout());
		comboBox = new JComboBox<String>();
		String[] names = new DateFormatSymbols(getLocale()).getMonths();
		// The symbols hold a 13th, empty name for lunar calendars.
		for (int i = 0; i < 12; i++) {
			comboBox.addItem(names[i]);
		}
		comboBox.addItemListener(this);
		add(comboBox, BorderLayout.CENTER);
	}

	/** The combo box listing the months. */
	public JComboBox<String> getComboBox() {
		return comboBox;
	}

	/** Shows the month (0 to 11); fires "month" when it changes. */
	public void setMonth(int newMonth) {
		if (comboBox.getSelectedIndex() != newMonth) {
			comboBox.setSelectedIndex(newMonth);
		}
		// firePropertyChange drops the event when old and new are equal, so this also turns the
		// repeated call into no event.
		int old = month;
		month = newMonth;
		firePropertyChange("month", old, newMonth); //$NON-NLS-1$
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			setMonth(comboBox.getSelectedIndex());
		}
	}
}
