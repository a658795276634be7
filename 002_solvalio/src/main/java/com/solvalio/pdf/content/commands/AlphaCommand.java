/*
 * Is only a graphics state parameter, not a ContentCommand, so it is kept inside a gs command and
 * never written on its own.
 */
package com.solvalio.pdf.content.commands;

/**
 * A constant alpha entry of an ExtGState: CA for stroking, ca for everything else.
 */
public class AlphaCommand implements GraphicsStateParameter {
	private float alpha;
	private boolean stroke;

	public AlphaCommand(float alpha, boolean stroke) {
		this.alpha = alpha;
		this.stroke = stroke;
	}

	public float getAlpha() {
		return alpha;
	}
}
