/*
 * Holds one Date and shows it as text in a SimpleDateFormat pattern. Text is parsed back only on
 * Enter or loss of focus, so typing alone changes no date. Every change of the held date goes
 * through setDate, which fires "date".
 */
package com.solvalio.swing.date;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTextField;

/**
 * A text field holding a date written with a date pattern (SimpleDateFormat). Text typed in is
 * read as a date when Enter is pressed or the field loses the focus; a new date fires the
 * property "date".
 */
public class DateTextField extends JTextField implements ActionListener {
	private static final long serialVersionUID = 1L;

	private SimpleDateFormat format;
	private Date date;

	public DateTextField() {
		DateFormat f = DateFormat.getDateInstance(DateFormat.MEDIUM);
		// Falls back to yyyy-MM-dd when the locale's medium format is not a SimpleDateFormat,
		// because the pattern methods need one.
		format = f instanceof SimpleDateFormat ? (SimpleDateFormat) f : new SimpleDateFormat("yyyy-MM-dd"); //$NON-NLS-1$
		// Non-lenient parsing rejects out-of-range fields, such as day 31 in a 30-day month,
		// instead of rolling them into the next month.
		format.setLenient(false);
		addActionListener(this);
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				commitText();
			}
		});
	}

	/** Writes the date with this SimpleDateFormat pattern from now on. */
	public void setDatePattern(String pattern) {
		format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		// The held date stays the same, so no "date" event is fired; only the text is rewritten in
		// the new pattern.
		showDate();
	}

	/** The date, or null when the field holds none. */
	public Date getDate() {
		return date;
	}

	/** Shows the date (null empties the field) and fires "date" when it changed. */
	public void setDate(Date newDate) {
		Date old = date;
		// A copy, so later changes to the caller's Date object do not alter the held date.
		date = newDate == null ? null : new Date(newDate.getTime());
		showDate();
		firePropertyChange("date", old, date); //$NON-NLS-1$
	}

	/**
	 * Reads the text as a date. Empty text clears the date; text that does not match the
	 * pattern brings the last date back.
	 */
	private void commitText() {
		String text = getText().trim();
		if (text.length() == 0) {
			setDate(null);
			return;
		}
		try {
			// DateFormat.parse(String) ignores text after the part that parses. Enter followed by
			// a loss of focus parses the same text twice, which gives an equal date, so the second
			// setDate fires nothing.
			setDate(format.parse(text));
		} catch (ParseException e) {
			showDate();
		}
	}

	private void showDate() {
		setText(date == null ? "" : format.format(date)); //$NON-NLS-1$
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		commitText();
	}

}
