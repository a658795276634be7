package com.solvalio.pdf.annotations;

/**
 * The widget of a button field.
 */
public interface WidgetButton extends Widget {
}
