/*
 * Carries the soft mask of an ExtGState as one graphics state parameter; no code in this class
 * reads it.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.graphics.SoftMask;

/**
 * The soft mask entry (SMask) of an ExtGState; null for /None, which removes the mask.
 */
public class SoftMaskCommand implements GraphicsStateParameter {
	private SoftMask softMask;

	public SoftMaskCommand(SoftMask softMask) {
		this.softMask = softMask;
	}
}
