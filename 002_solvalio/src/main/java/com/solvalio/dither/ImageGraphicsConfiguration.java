/*
 * Describes a fixed-size off-screen drawing surface to AWT: bounds at the origin with the given
 * width and height, identity default and normalizing transforms, and direct color models with
 * 8-bit RGB channels. getDevice returns the PdfGraphicsDevice passed in.
 */
package com.solvalio.dither;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;

public class ImageGraphicsConfiguration extends GraphicsConfiguration {
	private int width;
	private int height;
	private PdfGraphicsDevice device;

	private final static ColorModel rgbModel = new DirectColorModel(24, 0xff0000, 0xff00, 0xff);
	private final static ColorModel argbModel = new DirectColorModel(32, 0xff0000, 0xff00, 0xff, 0xff000000);
	private final static AffineTransform identityTransform = new AffineTransform();
	
	public ImageGraphicsConfiguration(PdfGraphicsDevice device, int width, int height) {
		this.device = device;
		this.width = width;
		this.height = height;
	}

	public Rectangle getBounds() {
		return new Rectangle(width, height);
	}

	public GraphicsDevice getDevice() {
		return device;
	}

	public ColorModel getColorModel() {
		return rgbModel;
	}

	/**
	 * Only OPAQUE gets the 24-bit RGB model; BITMASK and TRANSLUCENT both get the 32-bit model
	 * with an alpha mask.
	 */
	public ColorModel getColorModel(int transparency) {
		if (transparency == Transparency.OPAQUE)
			return rgbModel;
		else
			return argbModel;
	}

	public AffineTransform getDefaultTransform() {
		return identityTransform;
	}

	public AffineTransform getNormalizingTransform() {
		return identityTransform;
	}

	/**
	 * Always TYPE_INT_RGB at the requested size; the width and height stored in this configuration
	 * are not used here.
	 */
	public BufferedImage createCompatibleImage(int width, int height) {
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	}
}
