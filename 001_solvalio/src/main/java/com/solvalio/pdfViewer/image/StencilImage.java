/*
 * Builds an ARGB image for an image mask. The constructor reads Width and Height and picks the
 * painting sample from Decode. renderImage takes one-bit data, either from the JBIG2 decoder
 * inverted or from the stream's decoded data. It writes each row as opaque black or fully
 * transparent pixels and shrinks the result when both requested sides are smaller.
 */
package com.solvalio.pdfViewer.image;

import com.solvalio.jbig2.error.Jbig2Exception;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;

import java.awt.image.BufferedImage;

/**
 * An image mask (/ImageMask true): one bit a pixel, painted where the sample is 0 (1 with a
 * Decode array of [1 0]) and transparent elsewhere. The image is opaque black where it paints;
 * whoever draws it paints those pixels in the current fill colour.
 */
public class StencilImage extends ImageBase {
	private int width;
	private int height;
	private PDFStream dict;
	/** The sample value that paints. */
	private int paintValue;

	public StencilImage(PDFStream dict) throws PDFException {
		this.dict = dict;
		width = PdfUtil.getInt(dict.get(WIDTH_KEY));
		height = PdfUtil.getInt(dict.get(HEIGHT_KEY));

		paintValue = 0;
		double[] decode = toDoubleArray((PdfArray) dict.get(DECODE_KEY));
		// Any decreasing pair, such as [1 0], makes 1 the painting value; a shorter or increasing
		// array keeps 0.
		if (decode != null && decode.length >= 2 && decode[0] > decode[1])
			paintValue = 1;
	}

	protected BufferedImage renderImage(int dW, int dH) throws PDFException {
		byte[] data;
		if (dict.hasFilter("JBIG2Decode")) {
			// JBIG2 gives 1 for black; as image samples black is 0.
			try {
				// The bitmap is cloned so the inversion below changes a copy, not the decoder's
				// array.
				data = Jbig2Image.decodeFirstPage(dict).getBitmap().clone();
			} catch (Jbig2Exception e) {
				throw new PDFException("Error decoding JBIG2 image mask: " + e.getMessage());
			}
			// XOR with 0xFF flips all eight samples of a byte at once.
			for (int i = 0; i < data.length; i++)
				data[i] ^= (byte) 0xFF;
		} else {
			data = dict.getDecodedData();
		}
		int[][] samples = unpackSamples(data, 1, height, width, 1);

		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		int[] row = new int[width];
		for (int y = 0; y < height; y++) {
			// 0 is transparent black, so only painting samples show.
			for (int x = 0; x < width; x++)
				row[x] = samples[y][x] == paintValue ? 0xFF000000 : 0;
			img.setRGB(0, y, width, 1, row, 0, width);
		}

		if (dW < width && dH < height) {
			BufferedImage scaled = new BufferedImage(dW, dH, BufferedImage.TYPE_INT_ARGB);
			scaled.createGraphics().drawImage(img.getScaledInstance(dW, dH, BufferedImage.SCALE_AREA_AVERAGING), 0, 0, null);
			return scaled;
		}
		return img;
	}

	public synchronized BufferedImage createImage() {
		return getImage(width, height);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
