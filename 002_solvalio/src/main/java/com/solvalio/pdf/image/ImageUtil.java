/*
 * Converts a BufferedImage to the colour layout of the default screen, so drawing it later needs
 * no per-pixel conversion. Callers get either the same object or a fresh copy and must not rely on
 * which.
 */
package com.solvalio.pdf.image;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;

/**
 * Images as the screen draws them fastest.
 */
public class ImageUtil {
	private ImageUtil() {
	}

	/**
	 * The image in the color model of the default screen (with the same transparency), drawn
	 * into a new image when its own model differs; the image itself when it already has that
	 * model, or when there is no screen.
	 */
	public static BufferedImage toCompatibleImage(BufferedImage image) {
		// With no display there is no screen configuration to match, and asking for the default
		// screen would throw HeadlessException, so the image is returned untouched.
		if (GraphicsEnvironment.isHeadless())
			return image;
		GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getDefaultConfiguration();
		if (image.getColorModel().equals(gc.getColorModel(image.getTransparency())))
			return image;

		BufferedImage compatible = gc.createCompatibleImage(image.getWidth(), image.getHeight(), image.getTransparency());
		Graphics2D g = compatible.createGraphics();
		try {
			g.drawImage(image, 0, 0, null);
		} finally {
			// Disposing in finally frees the graphics context even when drawing throws.
			g.dispose();
		}
		return compatible;
	}
}
