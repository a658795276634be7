/*
 * Wraps the AffineTransform given to Tm. SceneBase makes it the text matrix, and write emits its
 * six matrix entries before Tm.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;

import java.awt.geom.AffineTransform;

/**
 * Sets the text matrix and the text line matrix (Tm).
 */
public class TransformCommand extends ContentCommand {
	private AffineTransform transform;

	public TransformCommand(AffineTransform transform) {
		this.transform = transform;
	}

	public AffineTransform getTransform() {
		return transform;
	}

	public void setTransform(AffineTransform transform) {
		this.transform = transform;
	}

	@Override
	public void write(ContentStream out) {
		double[] m = new double[6];
		// getMatrix fills m00, m10, m01, m11, m02, m12, which is the a b c d e f order that Tm
		// takes.
		transform.getMatrix(m);
		for (int i = 0; i < 6; i++) {
			out.appendNumber(m[i]);
		}
		out.appendOperator("Tm");
	}
}
