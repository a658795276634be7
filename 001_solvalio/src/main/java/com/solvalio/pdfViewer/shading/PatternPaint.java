/*
 * Turns a pattern into AWT paint tiles. createContext combines the graphics transform with
 * patternToUser and inverts the result. Each device rectangle asked for is then painted by
 * Shading.paint into a fresh ARGB image, whose raster is returned.
 */
package com.solvalio.pdfViewer.shading;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;

/**
 * A pattern (a shading or a tiling pattern) as a Java paint, so that shapes can be filled with it
 * like with a color.
 */
public class PatternPaint implements Paint {
	private Shading shading;
	private AffineTransform patternToUser;

	/**
	 * @param shading the pattern, built in its own pattern space
	 * @param patternToUser maps pattern space to the user space of the graphics that fills with
	 *            this paint
	 */
	public PatternPaint(Shading shading, AffineTransform patternToUser) {
		this.shading = shading;
		// A copy, so later changes to the caller's transform don't move the pattern.
		this.patternToUser = new AffineTransform(patternToUser);
	}

	/**
	 * The color an uncolored tiling pattern paints in.
	 */
	public void setColor(Color color) {
		if (shading instanceof TilingShading)
			((TilingShading) shading).setColor(color);
	}

	public int getTransparency() {
		// Translucent because pixels the pattern doesn't cover stay clear.
		return Transparency.TRANSLUCENT;
	}

	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
		AffineTransform toDevice = new AffineTransform(xform);
		// xform maps user space to device; concatenating applies patternToUser first, giving
		// pattern space to device.
		toDevice.concatenate(patternToUser);
		AffineTransform deviceToPattern;
		try {
			deviceToPattern = toDevice.createInverse();
		} catch (NoninvertibleTransformException e) {
			// A null inverse makes every tile clear.
			deviceToPattern = null;
		}
		final AffineTransform userSpace = deviceToPattern;
		return new PaintContext() {
			public void dispose() {
			}

			public ColorModel getColorModel() {
				return ColorModel.getRGBdefault();
			}

			/**
			 * Paints the pattern over the device rectangle; outside the pattern it is clear.
			 */
			public Raster getRaster(int x, int y, int w, int h) {
				BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				if (userSpace != null) {
					Graphics2D g = img.createGraphics();
					// The shift puts device point (x, y) at the image's corner, so the shading
					// works in device coordinates; TYPE_INT_ARGB matches the default RGB model
					// given by getColorModel.
					g.translate(-x, -y);
					g.setClip(x, y, w, h);
					shading.paint(g, new Rectangle(x, y, w, h), userSpace);
					g.dispose();
				}
				return img.getRaster();
			}
		};
	}
}
