package com.solvalio.pdf.annotations;

/**
 * The widget of a combo box.
 */
public interface WidgetCombo extends WidgetChoice {
}
