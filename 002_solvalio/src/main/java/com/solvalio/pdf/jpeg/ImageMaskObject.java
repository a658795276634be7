/*
 * Turns a one-bit image mask stream into an ARGB image for drawing. The constructor reads the size
 * and which sample value paints, openStream unpacks the decoded stream one row of samples at a
 * time, and getMaskImage maps each row to black or transparent pixels. getImage and paint rebuild
 * the image from the stream on every call.
 */
package com.solvalio.pdf.jpeg;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.GraphicsWrapper;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.filter.PackedBitSource;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdfViewer.color.PdfColorSpace;
import com.solvalio.pdfViewer.color.GrayColorSpace;
import com.solvalio.pdfViewer.decode.PdfImage;
import com.solvalio.util.DebugLog;

import java.awt.image.BufferedImage;

/**
 * An image mask (/ImageMask true): one bit a pixel that paints where it is 0 (1 with a Decode
 * array of [1 0]) and leaves the page as it is elsewhere. Its image is opaque black where it
 * paints and transparent elsewhere.
 */
public class ImageMaskObject extends PdfImage {
	private int width;
	private int height;
	/** The sample value that paints. */
	private int paintValue;

	public ImageMaskObject(PDFStream dict) throws PDFException {
		super(dict);
		width = PdfUtil.toInt(dict.get("Width"));
		height = PdfUtil.toInt(dict.get("Height"));
		double[] decode = toDoubleArray((PdfArray) dict.get("Decode"));
		// Only a Decode array whose first entry is larger than its second makes 1 the painting
		// value; a missing or shorter array keeps 0.
		paintValue = decode != null && decode.length >= 2 && decode[0] > decode[1] ? 1 : 0;
	}

	/**
	 * The mask as an ARGB image: opaque black where it paints, transparent elsewhere.
	 */
	public BufferedImage getMaskImage() throws PDFException {
		// Sizes below one are raised to one because BufferedImage rejects a zero width or height.
		// With a zero size no pixel is set, and the image stays fully transparent.
		BufferedImage img = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
		ImageSource source = openStream();
		try {
			int[] samples = new int[width];
			int[] row = new int[width];
			for (int y = 0; y < height; y++) {
				source.readLine(samples, 0);
				for (int x = 0; x < width; x++)
					row[x] = samples[x] == paintValue ? 0xFF000000 : 0;
				img.setRGB(0, y, width, 1, row, 0, width);
			}
		} finally {
			source.close();
		}
		return img;
	}

	@Override
	public BufferedImage getImage() {
		try {
			return getMaskImage();
		} catch (PDFException e) {
			// A decoding failure is logged and a blank transparent image of the same size is
			// returned, so a broken mask paints nothing.
			DebugLog.log(e);
			return new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
		}
	}

	@Override
	public void paint(GraphicsWrapper gx) {
		gx.drawImage(getImage());
	}

	@Override
	public PdfColorSpace getColorSpace() {
		return GrayColorSpace.getInstance();
	}

	@Override
	public int getNumComponents() {
		return 1;
	}

	@Override
	public ImageSource openStream() throws PDFException {
		return new PackedBitSource(dict.getDecodedStream(null), width, height);
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public int getDecodedWidth() {
		return width;
	}

	@Override
	public int getDecodedHeight() {
		return height;
	}
}
