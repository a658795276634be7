package com.solvalio.pdf.annotations;

/**
 * The widget of a signature field.
 */
public interface WidgetSignature extends Widget {
}
