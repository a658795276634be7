package com.solvalio.pdf.annotations;

/**
 * The widget of a choice field.
 */
public interface WidgetChoice extends Widget {
}
