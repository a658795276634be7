/*
 * Serves both as the M operator and as an ExtGState entry; it writes the limit, then M.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;

/**
 * Sets the miter limit (M).
 */
public class MiterLimitCommand extends ContentCommand implements GraphicsStateParameter {
	private float miterLimit;

	public MiterLimitCommand(float miterLimit) {
		this.miterLimit = miterLimit;
	}

	@Override
	public void write(ContentStream out) {
		out.appendNumber(miterLimit);
		out.appendOperator("M");
	}
}
