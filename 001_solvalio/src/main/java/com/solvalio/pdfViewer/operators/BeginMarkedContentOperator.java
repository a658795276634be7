/*
 * Keeps the tag read at parse time and passes it to the graphics context on every draw; drawing
 * never checks optional content.
 */
package com.solvalio.pdfViewer.operators;

import com.solvalio.pdfViewer.graphics.GraphicsContext;
import com.solvalio.pdfViewer.resources.GraphicsState;

/**
 * BMC: opens a marked content section with its tag. Marked content paints nothing; the graphics
 * context only keeps the tags of the open sections.
 */
public class BeginMarkedContentOperator extends Operator {
	private String tag;

	public BeginMarkedContentOperator(String tag, GraphicsState state) {
		this.tag = tag;
	}

	public void draw(GraphicsContext gc) {
		gc.beginMarkedContent(tag);
	}
}
