/*
 * One call for each widget. The page set on the widget does the drawing, and failures surface as
 * PDFException.
 */
package com.solvalio.pdf.annotations;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.appearance.FormWidget;

/**
 * Flattens the form widgets of a page: draws a widget's appearance into the page content and
 * takes the widget off the page. A page sets itself on the widgets it loads.
 */
public interface IFlattener {
	public void flattenWidget(FormWidget widget) throws PDFException;
}
