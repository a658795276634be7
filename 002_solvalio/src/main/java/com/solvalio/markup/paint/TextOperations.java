package com.solvalio.markup.paint;

import com.solvalio.pdf.annotations.appearance.AnnotationHost;
import com.solvalio.pdfViewer.actions.ActionCommand;

import java.util.List;
import java.util.Vector;

/**
 * What the editor's property tools can do with a text element of a content list.
 */
public interface TextOperations {

	/**
	 * Turns the stroking of the glyphs on (change true) or off, by the text rendering mode.
	 */
	public void setStroke(boolean change, Vector<ActionCommand> edits);

	/**
	 * Turns the filling of the glyphs on (change true) or off, by the text rendering mode.
	 */
	public void setFill(boolean change, Vector<ActionCommand> edits);

	/**
	 * The text shown for the element in the property tools.
	 */
	public Object getText();

	/**
	 * The properties the element lets the property tools change.
	 */
	public List<AnnotationHost.LineEndingType> getSupportedTypes();
}
