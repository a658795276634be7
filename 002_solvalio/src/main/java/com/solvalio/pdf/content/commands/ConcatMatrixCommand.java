/*
 * Holds the matrix as an AffineTransform and writes its six values, then cm.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;

import java.awt.geom.AffineTransform;

/**
 * Concatenates a matrix to the current transformation matrix (cm).
 */
public class ConcatMatrixCommand extends ContentCommand {
	private AffineTransform transform;

	public ConcatMatrixCommand(AffineTransform transform) {
		this.transform = transform;
	}

	public AffineTransform getMatrix() {
		return transform;
	}

	@Override
	public void write(ContentStream out) {
		double[] m = new double[6];
		// getMatrix gives scaleX, shearY, shearX, scaleY, translateX, translateY, which is the a b
		// c d e f order of cm. For example, a shift by (10, 20) is written 1 0 0 1 10 20 cm.
		transform.getMatrix(m);
		for (int i = 0; i < 6; i++) {
			out.appendNumber(m[i]);
		}
		out.appendOperator("cm");
	}
}
