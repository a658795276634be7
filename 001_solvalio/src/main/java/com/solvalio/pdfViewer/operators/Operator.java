/*
 * Base of every display list entry. A subclass implements draw against a GraphicsContext and may
 * set optionalContent, which isVisible reads; only subclasses that call isVisible skip drawing
 * when it is off.
 */
package com.solvalio.pdfViewer.operators;

import com.solvalio.pdfViewer.graphics.GraphicsContext;
import com.solvalio.pdfViewer.layers.VisibilityGroup;

/**
 * One entry of a parsed content stream (a display list): drawing it repeats what the operator did
 * on the page. Shapes are kept in device space, as they were when the stream was parsed.
 */
public abstract class Operator {
	/**
	 * The optional content group the operator belongs to, or null when it always shows.
	 */
	protected VisibilityGroup optionalContent;

	public abstract void draw(GraphicsContext gc);

	/**
	 * False when the operator's optional content is switched off.
	 */
	protected boolean isVisible() {
		return optionalContent == null || optionalContent.isVisible();
	}
}
