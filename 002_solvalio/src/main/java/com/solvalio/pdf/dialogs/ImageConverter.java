/*
 * Converts an AWT image into the byte arrays a PDF image needs. convert must run first: it draws
 * the image into ARGB ints, keeps the width, height and pixels, and classifies the alpha. The
 * getters then derive RGB samples, an alpha soft mask or a 1-bit mask from that same pixel array,
 * and getTransparency or hasTransparency tell the caller which mask fits.
 */
package com.solvalio.pdf.dialogs;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import com.solvalio.pdf.PDFException;

/**
 * Turns any AWT image into the sample data of a PDF image: its colours as 8-bit RGB bytes, and
 * its transparency, either as a 1-bit image mask (when every pixel is fully opaque or fully
 * transparent) or as 8-bit alpha values.
 */
public class ImageConverter {
	private int width;
	private int height;
	private int[] argb;
	private int transparency;

	/**
	 * Reads the image, waiting until an image that is still loading is complete.
	 * 
	 * @throws PDFException when the image has no size (it failed to load)
	 */
	public void convert(Image image) throws PDFException {
		BufferedImage argbImage;
		// A BufferedImage is read as it is; getRGB returns its pixels as default ARGB ints
		// whatever its type.
		if (image instanceof BufferedImage) {
			argbImage = (BufferedImage) image;
		} else {
			// ImageIcon waits for an image that is still being produced.
			Image loaded = new ImageIcon(image).getImage();
			int w = loaded.getWidth(null);
			int h = loaded.getHeight(null);
			if (w <= 0 || h <= 0)
				throw new PDFException("The image could not be loaded."); //$NON-NLS-1$
			argbImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = argbImage.createGraphics();
			g.drawImage(loaded, 0, 0, null);
			g.dispose();
		}
		width = argbImage.getWidth();
		height = argbImage.getHeight();
		argb = argbImage.getRGB(0, 0, width, height, null, 0, width);

		transparency = Transparency.OPAQUE;
		// Any alpha strictly between 0 and 255 makes the image TRANSLUCENT and ends the scan;
		// otherwise a single alpha of 0 makes it BITMASK, and later opaque pixels never set it
		// back.
		for (int pixel : argb) {
			int alpha = pixel >>> 24;
			if (alpha != 255 && alpha != 0) {
				transparency = Transparency.TRANSLUCENT;
				break;
			}
			if (alpha == 0)
				transparency = Transparency.BITMASK;
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Transparency.OPAQUE, BITMASK (every pixel fully opaque or fully transparent, and some
	 * transparent) or TRANSLUCENT.
	 */
	public int getTransparency() {
		return transparency;
	}

	public boolean hasTransparency() {
		return transparency != Transparency.OPAQUE;
	}

	/**
	 * The colours, three bytes (red, green, blue) a pixel.
	 */
	public byte[] getRgbData() {
		byte[] rgb = new byte[argb.length * 3];
		for (int i = 0; i < argb.length; i++) {
			// The byte cast keeps the low 8 bits of each shift: pixel 0x80FF8000 gives 0xFF, 0x80,
			// 0x00, and the alpha byte is dropped.
			rgb[i * 3] = (byte) (argb[i] >> 16);
			rgb[i * 3 + 1] = (byte) (argb[i] >> 8);
			rgb[i * 3 + 2] = (byte) argb[i];
		}
		return rgb;
	}

	/**
	 * The alpha values, one byte a pixel (a soft mask: 0 transparent, 255 opaque).
	 */
	public byte[] getAlphaData() {
		byte[] alpha = new byte[argb.length];
		for (int i = 0; i < argb.length; i++)
			alpha[i] = (byte) (argb[i] >>> 24);
		return alpha;
	}

	/**
	 * An image mask, one bit a pixel, each row starting on a new byte: 1 for a transparent pixel
	 * (masked out), 0 for one that is painted.
	 */
	public byte[] getMaskData() {
		// Rows are padded to whole bytes: width 10 gives 2 bytes a row, and pixel x = 9 sets bit
		// 0x80 >> 1 = 0x40 of the row's second byte.
		int rowBytes = (width + 7) / 8;
		byte[] mask = new byte[rowBytes * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// An alpha below 128 counts as transparent; this threshold matters only for
				// translucent images, since a BITMASK image has alpha 0 or 255 only.
				if ((argb[y * width + x] >>> 24) < 128)
					mask[y * rowBytes + x / 8] |= 0x80 >> (x % 8);
			}
		}
		return mask;
	}
}
