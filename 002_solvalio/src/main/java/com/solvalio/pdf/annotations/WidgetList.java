package com.solvalio.pdf.annotations;

/**
 * The widget of a list box.
 */
public interface WidgetList extends WidgetChoice {
}
