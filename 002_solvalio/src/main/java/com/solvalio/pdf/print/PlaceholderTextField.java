package com.solvalio.pdf.print;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

/**
 * This class implements a form of placeholder text field that shows
 * and erases the default text when focus is gained or lost.
 */
public class PlaceholderTextField extends JTextField implements FocusListener {

	/**
	 * The placeholder is stored as the field's real text and shown in gray; the flag tells getText
	 * to report it as empty.
	 */
	private String placeholder;
	private boolean showingPlaceholder = true;
	private Color textColor;
	
	public PlaceholderTextField() {
		addFocusListener(this);
		textColor = getForeground();
	}
	
	public String getPlaceholder() {
		return placeholder;
	}
	
	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
		// Only swaps in the placeholder when the current text is blank; non-blank text is left as
		// it is. An old placeholder shown counts as blank, not as text.
		applyText(getText(), false);
	}
	
	public void setText(String text) {
		applyText(text, true);
	}
	
	public String getText() {
		if (showingPlaceholder) {
			return ""; //$NON-NLS-1$
		} else {
			return super.getText();
		}
	}
	
	/**
	 * Clears the placeholder when the field gets focus, so typing starts from an empty field.
	 */
	public void focusGained(FocusEvent e) {
		if (showingPlaceholder) {
			super.setText(""); //$NON-NLS-1$
			setForeground(textColor);
			showingPlaceholder = false;
		}
	}
	
	/**
	 * Brings the placeholder back when the field is left blank, as setText of blank text leaves it
	 * while it has the focus. A placeholder already shown stays a placeholder, not typed text.
	 */
	public void focusLost(FocusEvent e) {
		if (!showingPlaceholder) {
			applyText(super.getText(), false);
		}
	}
	
	private void applyText(String text, boolean bUpdateText) {
		// Null, empty and whitespace-only text all count as blank and bring the placeholder back,
		// but while the field has the focus it is only emptied, so what is typed next is its text;
		// focusLost then brings the placeholder back.
		if (text == null || text.trim().length() == 0) {
			showingPlaceholder = !isFocusOwner();
			setForeground(showingPlaceholder ? Color.gray : textColor);
			super.setText(showingPlaceholder ? placeholder : ""); //$NON-NLS-1$
		} else {
			setForeground(textColor);
			showingPlaceholder = false;
			if (bUpdateText)
				super.setText(text);
		}
	}
}
