/*
 * Turns an image's /Mask or /SMask entry into per-pixel opacity in a decoded ARGB image. The
 * constructor reads only the kind of mask, its size and any matte colour. getAlpha decodes the
 * mask samples on first use and caches them. process, processWithSource and applyTo all end in
 * either applyColorKey, which clears the alpha of pixels whose samples lie in every key range, or
 * applyAlpha, which stretches the mask to the image by nearest neighbour and multiplies each
 * pixel's alpha.
 */
package com.solvalio.pdfViewer.image;

import com.solvalio.jbig2.error.Jbig2Exception;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.color.ColorConverter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;

import javax.imageio.ImageIO;

/**
 * Applies an image's mask to its decoded pixels: the soft mask (/SMask, a gray image whose
 * samples are the opacity, with /Matte undone), the stencil mask (/Mask stream, samples of 1
 * mask out unless its Decode is [1 0]) or the colour key mask (/Mask array of min max pairs, a
 * pixel whose samples all fall inside is transparent). The mask is read when first needed and is
 * stretched to the image it is applied to.
 */
public class ImageCallback {
	private PDFStream image;
	private boolean soft;

	private int width;
	private int height;
	/** Opacity 0..255 of each mask pixel, row by row; null for a colour key mask. */
	private byte[] alpha;
	/** The colour key ranges, a min and max sample for each component. */
	private int[] colorKey;
	/** The matte colour the soft masked image was blended with, or null. */
	private Color matte;

	/**
	 * @param image the image dictionary holding the /Mask or /SMask entry
	 * @param soft true for the /SMask entry, false for /Mask
	 * @param converter the image's colour space, in which a /Matte colour is given
	 */
	public ImageCallback(PDFStream image, boolean soft, ColorConverter converter) throws PDFException {
		this.image = image;
		this.soft = soft;

		PdfObject mask = image.get(soft ? "SMask" : "Mask");
		// A colour key array takes the image's own size; any entry that is neither an array nor a
		// stream is rejected.
		if (mask instanceof PdfArray) {
			PdfArray ranges = (PdfArray) mask;
			colorKey = new int[ranges.size()];
			for (int i = 0; i < colorKey.length; i++)
				colorKey[i] = PdfUtil.getInt(ranges.get(i));
			width = PdfUtil.getInt(image.get("Width"));
			height = PdfUtil.getInt(image.get("Height"));
		} else if (mask instanceof PDFStream) {
			PDFStream maskStream = (PDFStream) mask;
			// Mask dimensions are kept at least 1, so the scaling divisions and the alpha array
			// stay valid.
			width = Math.max(1, PdfUtil.getInt(maskStream.get("Width")));
			height = Math.max(1, PdfUtil.getInt(maskStream.get("Height")));
			if (soft && maskStream.get("Matte") instanceof PdfArray) {
				PdfArray m = (PdfArray) maskStream.get("Matte");
				float[] comps = new float[m.size()];
				for (int i = 0; i < comps.length; i++)
					comps[i] = (float) PdfUtil.getDouble(m.get(i));
				matte = converter.toColor(comps);
			}
		} else {
			throw new PDFException("Invalid image mask.");
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Sets the opacity of each pixel of an ARGB image from the mask.
	 */
	public void process(BufferedImage img) throws PDFException {
		if (colorKey != null) {
			// Without the samples, the colour components stand for them (8-bit RGB or gray).
			applyColorKey(img, img.getRaster().getNumBands() >= 3 ? null : img.getRaster());
			return;
		}
		applyAlpha(img);
	}

	/**
	 * Same as {@link #process(BufferedImage)}; a colour key is compared with the samples of the
	 * source image's raster.
	 */
	public void processWithSource(BufferedImage img, BufferedImage source) throws PDFException {
		if (colorKey != null)
			applyColorKey(img, source.getRaster());
		else
			applyAlpha(img);
	}

	public void applyTo(BufferedImage img) throws PDFException {
		process(img);
	}

	private void applyAlpha(BufferedImage img) throws PDFException {
		byte[] a = getAlpha();
		int w = img.getWidth();
		int h = img.getHeight();
		int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			// Nearest-neighbour row: a 2-row mask on a 4-row image maps row 3 to 3 * 2 / 4 = 1;
			// the long keeps the product from overflowing.
			int my = (int) ((long) y * height / h);
			img.getRGB(0, y, w, 1, row, 0, w);
			for (int x = 0; x < w; x++) {
				int mx = (int) ((long) x * width / w);
				int opacity = a[my * width + mx] & 0xFF;
				int rgb = row[x] & 0xFFFFFF;
				// A pixel of zero opacity is transparent anyway, and skipping it keeps unmatte
				// from dividing by zero.
				if (matte != null && opacity > 0)
					rgb = unmatte(rgb, opacity);
				// The image's own alpha is multiplied by the mask opacity, so a pixel that is
				// already transparent stays transparent.
				row[x] = (((row[x] >>> 24) * opacity / 255) << 24) | rgb;
			}
			img.setRGB(0, y, w, 1, row, 0, w);
		}
	}

	/**
	 * Undoes the blending with the matte colour: c = m + (c' - m) / alpha.
	 */
	private int unmatte(int rgb, int opacity) {
		int[] m = { matte.getRed(), matte.getGreen(), matte.getBlue() };
		int out = 0;
		for (int i = 0; i < 3; i++) {
			int c = (rgb >> (16 - i * 8)) & 0xFF;
			// With matte 0, a blended component of 64 at opacity 128 becomes 0 + 64 * 255 / 128 =
			// 127, clamped to 0..255.
			int v = m[i] + (c - m[i]) * 255 / opacity;
			out |= Math.max(0, Math.min(255, v)) << (16 - i * 8);
		}
		return out;
	}

	private void applyColorKey(BufferedImage img, Raster samples) {
		int w = img.getWidth();
		int h = img.getHeight();
		int comps = colorKey.length / 2;
		// At least four slots, so that getPixel on a raster of up to four bands fits even when the
		// key has fewer components.
		int[] pixel = new int[Math.max(comps, 4)];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (samples != null) {
					samples.getPixel(x * samples.getWidth() / w, y * samples.getHeight() / h, pixel);
				} else {
					int rgb = img.getRGB(x, y);
					pixel[0] = (rgb >> 16) & 0xFF;
					pixel[1] = (rgb >> 8) & 0xFF;
					pixel[2] = rgb & 0xFF;
				}
				boolean inside = true;
				for (int c = 0; c < comps && inside; c++)
					inside = pixel[c] >= colorKey[c * 2] && pixel[c] <= colorKey[c * 2 + 1];
				if (inside)
					img.setRGB(x, y, img.getRGB(x, y) & 0xFFFFFF);
			}
		}
	}

	/**
	 * Reads the mask's samples as opacities, once.
	 */
	private byte[] getAlpha() throws PDFException {
		if (alpha != null)
			return alpha;

		PDFStream mask = (PDFStream) image.get(soft ? "SMask" : "Mask");
		int[] values = new int[width * height];
		// A stencil mask is always read at 1 bit a pixel; a soft mask defaults to 8.
		int bits = soft ? PdfUtil.getIntOrDefault(mask.get("BitsPerComponent"), 8) : 1;

		// JPEG and JPEG 2000 masks are decoded by ImageIO and read as 8-bit values from the first
		// band; pixels outside the decoded image stay 0.
		if (mask.hasFilter("DCTDecode") || mask.hasFilter("DCT") || mask.hasFilter("JPXDecode")) {
			Raster r;
			try {
				String filter = mask.hasFilter("JPXDecode") ? "JPXDecode" : mask.hasFilter("DCT") ? "DCT" : "DCTDecode";
				BufferedImage decoded = ImageIO.read(mask.getDecodedStream(filter));
				if (decoded == null)
					throw new PDFException("Unable to read the image mask.");
				r = decoded.getRaster();
			} catch (java.io.IOException e) {
				throw new PDFException("Error reading the image mask: " + e.getMessage());
			}
			bits = 8;
			for (int y = 0; y < height && y < r.getHeight(); y++)
				for (int x = 0; x < width && x < r.getWidth(); x++)
					values[y * width + x] = r.getSample(x, y, 0);
		} else {
			byte[] data;
			try {
				if (mask.hasFilter("JBIG2Decode")) {
					// JBIG2 gives 1 for black; as image samples black is 0.
					data = Jbig2Image.decodeFirstPage(mask).getBitmap().clone();
					for (int i = 0; i < data.length; i++)
						data[i] ^= (byte) 0xFF;
				} else {
					data = mask.getDecodedData();
				}
			} catch (Jbig2Exception e) {
				throw new PDFException("Error reading the image mask: " + e.getMessage());
			}
			// Each row is padded to a whole byte.
			int rowBytes = (width * bits + 7) / 8;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int bitPos = x * bits;
					int index = y * rowBytes + (bitPos >> 3);
					// Samples past the end of the data stay 0.
					if (index + (bits > 8 ? 1 : 0) >= data.length)
						continue;
					int v;
					if (bits == 16)
						v = data[index] & 0xFF; // the high byte, read as 8 bits below
					else
						v = ((data[index] & 0xFF) >> (8 - bits - (bitPos & 7))) & ((1 << bits) - 1);
					values[y * width + x] = v;
				}
			}
			// The 16-bit samples were cut to their high byte, so they are scaled as 8-bit values.
			if (bits == 16)
				bits = 8;
		}

		int maxVal = (1 << bits) - 1;
		double d0 = 0;
		double d1 = 1;
		PdfObject decodeObj = mask.get("Decode");
		// Only the first Decode pair is used, since the mask has one component.
		if (decodeObj instanceof PdfArray && ((PdfArray) decodeObj).size() >= 2) {
			d0 = PdfUtil.getDouble(((PdfArray) decodeObj).get(0));
			d1 = PdfUtil.getDouble(((PdfArray) decodeObj).get(1));
		}

		byte[] a = new byte[width * height];
		for (int i = 0; i < a.length; i++) {
			double v = d0 + values[i] * (d1 - d0) / maxVal;
			// A soft mask gives the opacity; in a stencil mask a decoded 1 masks the pixel out.
			double opacity = soft ? v : 1 - v;
			// With the default Decode, a stencil sample of 1 gives v = 1 and opacity 0; with [1 0]
			// it gives v = 0 and full opacity.
			a[i] = (byte) Math.round(Math.max(0, Math.min(1, opacity)) * 255);
		}
		alpha = a;
		return alpha;
	}
}
