/*
 * Combines a DateTextField, a dropdown button and a CalendarPanel shown in a popup. The button
 * loads the field's date into the calendar and opens the popup below the chooser. A "day" change
 * while the popup is open closes it and writes the calendar's date into the field. Every "date"
 * change of the field, typed or picked, is fired again as the chooser's own "date", so listeners
 * only need to watch the chooser.
 */
package com.solvalio.swing.date;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import com.solvalio.calendar.CalendarPanel;
import com.solvalio.pdfViewer.icons.DropdownIcon;

/**
 * A date field with a button that opens a month calendar in a popup: picking a day in the
 * calendar closes the popup and puts the date in the field. The date can also be typed in.
 * A new date fires the property "date".
 */
public class DateChooser extends JPanel implements ActionListener, PropertyChangeListener {
	private static final long serialVersionUID = 1L;

	protected CalendarPanel calendar;
	protected DateTextField dateEditor;
	protected JButton calendarButton;
	protected JPopupMenu popup;
	/** Set when the last popup closed because a day was picked. */
	protected boolean dateSelected;
	private boolean initialized;

	/**
	 * @param calendar		the calendar shown in the popup; a new one when null
	 * @param date			the first date, or null for none
	 * @param datePattern	the SimpleDateFormat pattern of the field; the locale's when null
	 * @param dateEditor	the field; a new DateTextField when null
	 */
	public DateChooser(CalendarPanel calendar, Date date, String datePattern, DateTextField dateEditor) {
		this.calendar = calendar != null ? calendar : new CalendarPanel(false);
		this.dateEditor = dateEditor != null ? dateEditor : new DateTextField();
		// The pattern is set before the first date so that the field's first text already uses it.
		if (datePattern != null) {
			this.dateEditor.setDatePattern(datePattern);
		}
		this.dateEditor.setDate(date);

		calendarButton = new JButton(new DropdownIcon(16));
		calendarButton.setMargin(new Insets(0, 0, 0, 0));
		// An unfocusable button does not take the focus from the field when clicked; a loss of
		// focus would make the field commit its text.
		calendarButton.setFocusable(false);

		popup = new JPopupMenu();
		popup.setLightWeightPopupEnabled(true);
		popup.add(this.calendar);

		// Listeners are added only after field, button and popup exist, so the setDate call above
		// reaches no chooser listener.
		initialize();
	}

	/**
	 * Lays out the field and the button and connects them to the calendar. A subclass that
	 * replaces parts may call it again; the connections are made once.
	 */
	protected void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;

		setLayout(new BorderLayout());
		add(dateEditor, BorderLayout.CENTER);
		add(calendarButton, BorderLayout.EAST);

		calendarButton.addActionListener(this);
		calendar.addPropertyChangeListener("day", this); //$NON-NLS-1$
		dateEditor.addPropertyChangeListener("date", this); //$NON-NLS-1$
	}

	public DateTextField getDateEditor() {
		return dateEditor;
	}

	public void setDatePattern(String pattern) {
		dateEditor.setDatePattern(pattern);
	}

	public Date getDate() {
		return dateEditor.getDate();
	}

	/** Puts the date (null for none) in the field. */
	public void setDate(Date date) {
		dateEditor.setDate(date);
	}

	/**
	 * The button: opens the calendar under the field at the field's date (today when it has
	 * none).
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// The calendar gets its date before the popup is shown, so any "day" event this fires
		// finds the popup hidden and propertyChange ignores it.
		calendar.setDate(getDate());
		dateSelected = false;
		// Offsets 0 and getHeight() put the popup's top-left corner at the chooser's bottom-left
		// corner.
		popup.show(this, 0, getHeight());
	}

	/**
	 * A day picked in the open calendar closes it and becomes the date; a date typed in the
	 * field is passed on as this chooser's "date".
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("day".equals(evt.getPropertyName())) { //$NON-NLS-1$
			// Only a "day" change made while the popup is open counts as a pick.
			if (popup.isVisible()) {
				dateSelected = true;
				// The popup is hidden before setDate; the field's "date" event from that call
				// comes back through the branch below and is fired again.
				popup.setVisible(false);
				setDate(calendar.getCalendar().getTime());
			}
		} else if ("date".equals(evt.getPropertyName())) { //$NON-NLS-1$
			// Component.firePropertyChange drops the event when old and new are equal and not
			// null, so entering the same date again notifies nobody.
			firePropertyChange("date", evt.getOldValue(), evt.getNewValue()); //$NON-NLS-1$
		}
	}

	/** The font of the field goes to the field as well. */
	@Override
	public void setFont(Font font) {
		super.setFont(font);
		// JPanel's constructor installs the look and feel's font through setFont before dateEditor
		// is assigned, so it can be null here.
		if (dateEditor != null) {
			dateEditor.setFont(font);
		}
	}
}
