/*
 * Fixes the name to Multiply; blending still goes through the inherited blend.
 */
package com.solvalio.pdf.compositing;

/**
 * The Multiply blend mode: the backdrop times the source, so painting darkens (as highlights do).
 */
public class MultiplyBlendMode extends BlendMode {

	public MultiplyBlendMode() {
		super("Multiply");
	}
}
