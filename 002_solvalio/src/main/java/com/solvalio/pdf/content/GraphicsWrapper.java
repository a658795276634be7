/*
 * Passes each painting call straight to the one Graphics2D it holds, so that graphics' current
 * transform, clip, colour and stroke apply to every call. State set by one caller stays in place
 * for the next. Through the public field, callers can save and set the transform and any other
 * state that the wrapper has no method for.
 */
package com.solvalio.pdf.content;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.color.ColorSpace;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * The Java graphics that content, images and appearances are painted on, with the painting calls
 * they make. Callers may change the graphics' transform directly and must put it back.
 */
public class GraphicsWrapper {
	/**
	 * The identity transform, for callers that reset the graphics to device space.
	 */
	public static final AffineTransform identity = new AffineTransform();

	/**
	 * Public and not final: callers read and change its transform and clip through it, and may
	 * point the wrapper at another graphics.
	 */
	public Graphics2D graphics;

	public GraphicsWrapper(Graphics2D graphics) {
		this.graphics = graphics;
	}

	/**
	 * Paints into the image.
	 */
	public GraphicsWrapper(BufferedImage image) {
		this(image.createGraphics());
	}

	/**
	 * Draws the image with its top left corner at the origin, one unit a pixel.
	 */
	public void drawImage(BufferedImage image) {
		// No observer is passed because a BufferedImage is already fully loaded, so there is no
		// later loading to be told about.
		graphics.drawImage(image, 0, 0, null);
	}

	/**
	 * Draws the image with its top left corner at (x, y), one unit a pixel.
	 */
	public void drawImageAt(BufferedImage image, int x, int y) {
		graphics.drawImage(image, x, y, null);
	}

	/**
	 * The color space of the device painted on.
	 */
	public ColorSpace getColorSpace() {
		// Goes through the device configuration's colour model, so the result is the space of the
		// target, not of the colours set.
		return graphics.getDeviceConfiguration().getColorModel().getColorSpace();
	}

	public void setColor(Color color) {
		graphics.setColor(color);
	}

	public void setStroke(Stroke stroke) {
		graphics.setStroke(stroke);
	}

	public void drawRect(int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	/**
	 * The bounds of the clip in the current user space, or null when nothing clips.
	 */
	public Rectangle getClipBounds() {
		return graphics.getClipBounds();
	}

	/**
	 * Fills the glyphs with the current paint.
	 */
	public void fillGlyphs(GlyphVector glyphs, float x, float y) {
		// drawGlyphVector fills the glyph outlines at (x, y) in user space.
		graphics.drawGlyphVector(glyphs, x, y);
	}

	/**
	 * Strokes the shape with the current stroke and paint.
	 */
	public void drawShape(Shape shape) {
		graphics.draw(shape);
	}

	/**
	 * Intersects the clip with the shape, given in the current user space.
	 */
	public void clipShape(Shape shape) {
		// The clip can only shrink this way; a caller that needs the old clip back must save it
		// before and set it afterwards.
		graphics.clip(shape);
	}
}
