package com.solvalio.pdfViewer.decode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.ref.SoftReference;

public class PlaceholderImage {
	private int width;
	private int height;
	private SoftReference<BufferedImage> imageRef;

	public PlaceholderImage(int width, int height) {
		this.width = width;
		this.height = height;
		this.imageRef = new SoftReference<BufferedImage>(null);
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	private BufferedImage createPlaceholder(int width, int height) {
		// A zero or negative size gives a 1×1 image, since BufferedImage needs positive
		// dimensions.
		if (width <= 0 || height <= 0) 
			return new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		
		BufferedImage placeholder = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = placeholder.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.red);
		g.setStroke(new BasicStroke(4));
		// The 4-pixel stroke is centred on the outline. For width 100, the edges at x 2 and 98
		// paint columns 0–4 and 96–100.
		g.drawRect(2, 2, width - 4, height - 4);
		g.drawLine(0, 0, width, height);
		g.drawLine(0, height, width, 0);

		return placeholder;
	}

	/**
	 * Get the placeholder image. No changes should be made to the returned image
	 */
	public synchronized BufferedImage getImage() {
		BufferedImage img = imageRef.get();
		if (img == null) {
			img = createPlaceholder(width, height);
			imageRef = new SoftReference<BufferedImage>(img);
		}

		return img;
	}
}
