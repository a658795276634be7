package com.solvalio.pdf.annotations;

/**
 * The widget of a check box.
 */
public interface WidgetCheckBox extends Widget {
}
