/*
 * Carries the op and OP flags read from an ExtGState as one graphics state parameter, and nothing
 * else is done with them here.
 */
package com.solvalio.pdf.content.commands;

/**
 * The overprint entries of an ExtGState (op for filling, OP for stroking).
 */
public class OverprintCommand implements GraphicsStateParameter {
	private boolean fillOverprint;
	private boolean strokeOverprint;

	public OverprintCommand(boolean fillOverprint, boolean strokeOverprint) {
		this.fillOverprint = fillOverprint;
		this.strokeOverprint = strokeOverprint;
	}
}
