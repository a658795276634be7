package com.solvalio.pdfViewer.graphics;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * The Java graphics that page content is painted on, with the painting calls that fonts and images
 * make. Callers may change the graphics' transform directly and must put it back.
 */
public class GraphicsContext {
	public Graphics2D graphics;

	public GraphicsContext(Graphics2D graphics) {
		this.graphics = graphics;
	}

	/**
	 * Fills the glyphs with the graphics' current paint.
	 */
	public void fillGlyphs(GlyphVector glyphs, float x, float y) {
		graphics.drawGlyphVector(glyphs, x, y);
	}

	/**
	 * Strokes the shape with the graphics' current stroke and paint.
	 */
	public void stroke(Shape shape) {
		graphics.draw(shape);
	}

	/**
	 * Intersects the clip with the shape, given in the graphics' current user space.
	 */
	public void addClip(Shape shape) {
		graphics.clip(shape);
	}

	/**
	 * Draws the image into the unit square of image space, as the PDF image operator does: the
	 * first row of the image at the top (y = 1). imageTransform maps image space to the graphics'
	 * user space (for a page image, the current transformation matrix).
	 */
	public void drawImage(BufferedImage image, AffineTransform imageTransform) {
		AffineTransform at = new AffineTransform(imageTransform);
		at.translate(0, 1);
		at.scale(1.0 / image.getWidth(), -1.0 / image.getHeight());
		graphics.drawImage(image, at, null);
	}
}
