package com.solvalio.pdf.annotations;

/**
 * The widget of a text field.
 */
public interface WidgetText extends Widget {

	/** The maximum length of the text (/MaxLen). */
	public void setMaxLength(int maxLen);
}
