/*
 * Renders an indexed image. The constructor reads Width, Height, BitsPerComponent and Decode from
 * the stream dictionary. renderImage unpacks the decoded stream into one sample per pixel and maps
 * each possible sample value to an opaque palette colour through a lookup table. It then writes
 * the image row by row, hands it to the callback if one is set, and shrinks it when asked.
 * createImage asks getImage for the natural size.
 */
package com.solvalio.pdfViewer.image;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdfViewer.color.IndexedColorSpace;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

/**
 * An image in an /Indexed colour space: each sample is an index into the colour space's palette.
 * A Decode array [Dmin Dmax] maps a sample s to the index Dmin + s * (Dmax - Dmin) / (2^bits - 1),
 * so [hival 0] reverses the palette; indexes past the palette take its last colour.
 */
public class PaletteImage extends ImageBase {
	private int width;
	private int height;
	private int bitsPerComponent;
	private PDFStream dict;
	private IndexedColorSpace palette;
	private ImageCallback callback;
	private double[] decodeArray;

	public PaletteImage(PDFStream dict, IndexedColorSpace palette, ImageCallback callback) throws PDFException {
		this.dict = dict;
		this.palette = palette;
		this.callback = callback;
		width = PdfUtil.getInt(dict.get(WIDTH_KEY));
		height = PdfUtil.getInt(dict.get(HEIGHT_KEY));
		bitsPerComponent = PdfUtil.getInt(dict.get(BITS_PER_COMPONENT_KEY));
		decodeArray = toDoubleArray((PdfArray) dict.get(DECODE_KEY));
		// A Decode array with fewer than two numbers is dropped, so samples index the palette
		// directly and decodeArray[1] is never read out of range.
		if (decodeArray != null && decodeArray.length < 2)
			decodeArray = null;
	}

	protected BufferedImage renderImage(int dW, int dH) throws PDFException {
		int[][] samples = unpackSamples(dict.getDecodedData(), 1, height, width, bitsPerComponent);

		IndexColorModel model = palette.getColorModel();
		int[] colors = new int[model.getMapSize()];
		model.getRGBs(colors);

		// Every sample value gets one precomputed colour: with 4 bits and Decode [15 0], sample 3
		// maps to round(15 + 3 * -15 / 15) = 12.
		int maxSample = (1 << bitsPerComponent) - 1;
		int[] lookup = new int[maxSample + 1];
		for (int s = 0; s <= maxSample; s++) {
			int index = s;
			if (decodeArray != null)
				index = (int) Math.round(decodeArray[0] + s * (decodeArray[1] - decodeArray[0]) / maxSample);
			// Out-of-range indexes are clamped: with a 4-colour palette, sample 200 takes colour 3
			// and a negative index takes colour 0.
			index = Math.max(0, Math.min(colors.length - 1, index));
			// The alpha byte is forced to 255, so every pixel is opaque whatever the colour model
			// holds.
			lookup[s] = colors[index] | 0xFF000000;
		}

		// Without a callback every pixel is opaque, so RGB without alpha is enough.
		BufferedImage img = new BufferedImage(width, height,
				callback == null ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		int[] row = new int[width];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++)
				row[x] = lookup[samples[y][x]];
			img.setRGB(0, y, width, 1, row, 0, width);
		}

		// The gray raster given to the callback holds the samples before the Decode mapping, one
		// row at a time.
		if (callback != null) {
			// A colour key mask of an indexed image compares the indexes.
			BufferedImage source = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
			for (int y = 0; y < height; y++)
				source.getRaster().setSamples(0, y, width, 1, 0, samples[y]);
			callback.processWithSource(img, source);
		}

		// Shrinking happens only when both requested sides are smaller: 1000x800 asked at 500x900
		// comes back at full size.
		if (dW < width && dH < height) {
			BufferedImage scaled = new BufferedImage(dW, dH, img.getType());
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
