/*
 * Holds no state; each draw asks the graphics context to turn the collected outlines into the
 * clip.
 */
package com.solvalio.pdfViewer.operators;

import com.solvalio.pdfViewer.graphics.GraphicsContext;

/**
 * ET of a text object shown in a clipping render mode: the glyph outlines collected while its
 * text was drawn become the clip.
 */
public class EndTextWithClipOperator extends Operator {
	public void draw(GraphicsContext gc) {
		gc.applyClip();
	}
}
