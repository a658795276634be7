/*
 * Paints a device-space shading over the current clip, or over the whole device when there is
 * none.
 */
package com.solvalio.pdfViewer.operators;

import com.solvalio.pdfViewer.graphics.GraphicsContext;
import com.solvalio.pdfViewer.shading.Shading;

import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * sh: paints the shading over the whole clip. The shading was built in device space.
 */
public class ShadingOperator extends Operator {
	private Shading shading;

	public ShadingOperator(Shading shading) {
		this.shading = shading;
	}

	public void draw(GraphicsContext gc) {
		Shape area = gc.graphics.getClip();
		if (area == null)
			area = gc.graphics.getDeviceConfiguration().getBounds();
		// The identity transform is passed because the shading already lives in device space.
		shading.paint(gc.graphics, area, new AffineTransform());
	}
}
