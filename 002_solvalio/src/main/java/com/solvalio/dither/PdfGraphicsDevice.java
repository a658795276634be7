/*
 * Gives AWT an image-buffer device for PDF drawing. The constructor makes its only configuration,
 * sized by the given width and height and tied back to this device, and both configuration getters
 * return that same object.
 */
package com.solvalio.dither;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;

/**
 * The device a PDF graphics context draws on: an image buffer of a fixed size, with one
 * configuration.
 */
public class PdfGraphicsDevice extends GraphicsDevice {
	private ImageGraphicsConfiguration configuration;

	public PdfGraphicsDevice(int width, int height) {
		configuration = new ImageGraphicsConfiguration(this, width, height);
	}

	public int getType() {
		return TYPE_IMAGE_BUFFER;
	}

	public String getIDstring() {
		return "PDF";
	}

	public GraphicsConfiguration[] getConfigurations() {
		return new GraphicsConfiguration[] { configuration };
	}

	public GraphicsConfiguration getDefaultConfiguration() {
		return configuration;
	}
}
