/*
 * Pairs an image decoder with the transform current at parse time and has the decoder draw itself
 * with it.
 */
package com.solvalio.pdfViewer.operators;

import com.solvalio.pdfViewer.graphics.GraphicsContext;
import com.solvalio.pdfViewer.image.ImageDecoder;
import com.solvalio.pdfViewer.layers.VisibilityGroup;
import com.solvalio.pdfViewer.resources.GraphicsState;

import java.awt.geom.AffineTransform;

/**
 * Do of an image, or an inline image: the image drawn into the unit square of the user space it
 * was parsed in.
 */
public class ImageOperator extends Operator {
	private ImageDecoder image;
	private AffineTransform transform;

	public ImageOperator(ImageDecoder image, GraphicsState state, VisibilityGroup optionalContent) {
		this.image = image;
		// Copying the transform keeps later changes to the graphics state out of this image's
		// placement.
		this.transform = new AffineTransform(state.getTransform());
		this.optionalContent = optionalContent;
	}

	public void draw(GraphicsContext gc) {
		// Both the operator's optional content and the image's own visibility must allow it.
		if (isVisible() && image.isVisible())
			image.drawTo(gc, transform);
	}
}
