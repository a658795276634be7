/*
 * Interface for the drawing back end. Each method receives one painting event with the
 * GraphicsState to draw it in, and an ErrorHandler and page number to report a problem without
 * stopping the page. Images, forms and ExtGStates also get the form field context and page
 * resources, so that names inside them can be resolved.
 */
package com.solvalio.content.handlers;

import com.solvalio.content.errors.ErrorHandler;
import com.solvalio.content.render.GraphicsState;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.PageResources;

import java.awt.geom.GeneralPath;
import java.util.Hashtable;

/**
 * Receives the drawing events of a content stream together with the graphics state they are
 * drawn in. Paths are given in user space; the state's transform maps them to page space and its
 * base transform maps the page to the device.
 */
public interface ContentRenderer {

	/**
	 * The state's text style carries the font, text matrix, spacing and render mode that data is
	 * drawn with.
	 */
	void showText(char[] data, GraphicsState state, ErrorHandler errorHandler, int pageNumber, Hashtable fonts);

	/**
	 * The array mixes strings with numbers; a number moves the text position by thousandths of the
	 * font size, against the writing direction.
	 */
	void showTextArray(PdfArray array, GraphicsState state, ErrorHandler errorHandler, int pageNumber, Hashtable fonts);

	void drawImage(PDFStream image, GraphicsState state, ErrorHandler errorHandler, int pageNumber, FormFieldContext context, PageResources resources) throws PDFException;

	/**
	 * Called before the form's own content is interpreted.
	 */
	void drawForm(PDFStream form, GraphicsState state, ErrorHandler errorHandler, int pageNumber, FormFieldContext context, PageResources resources) throws PDFException;

	/**
	 * Applies the entries of an ExtGState dictionary to the state.
	 */
	void applyExtGState(PDFStream extGState, GraphicsState state, ErrorHandler errorHandler, int pageNumber, FormFieldContext context, PageResources resources) throws PDFException;

	/**
	 * Fills the path with the state's fill color (or its pattern), using the path's winding rule.
	 */
	void fillPath(GeneralPath path, GraphicsState state, ErrorHandler errorHandler, int pageNumber);

	/**
	 * Tells that the path now clips. The state already holds the new clip.
	 */
	void clipPath(GeneralPath path, GraphicsState state, ErrorHandler errorHandler, int pageNumber);
}
