/*
 * Holds a blend mode name and hands it unchanged to the graphics context each time the display
 * list is drawn.
 */
package com.solvalio.pdfViewer.operators;

import com.solvalio.pdfViewer.graphics.GraphicsContext;

/**
 * The BM entry of an ExtGState: the blend mode of later painting, by its PDF name.
 */
public class BlendModeOperator extends Operator {
	private String mode;

	public BlendModeOperator(String mode) {
		this.mode = mode;
	}

	public void draw(GraphicsContext gc) {
		gc.setBlendMode(mode);
	}
}
