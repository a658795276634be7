/*
 * Renders single-component images as grey levels, using the first Decode pair to map each sample
 * value to a level. The constructor reads the dimensions and Decode range, then precomputes an int
 * level table for the downscaling path and a grey palette for the packed paths. renderImage only
 * wraps or resamples the stream's decoded bytes, and may lower the height field when the data is
 * short. It chooses between a callback path, a downscaled path, a direct 8-bit path and a packed
 * path.
 */
package com.solvalio.pdfViewer.image;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.raster.ByteResampler;
import com.solvalio.pdf.raster.SampleMapper;
import com.solvalio.pdf.dialogs.PdfUtil;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class IndexedImage extends ImageBase {
	private IndexColorModel colorModel;
	private int[] sampleMap;
	private int width;
	private int height;
	private int bitsPerComponent;
	protected PDFStream dict;
	private ImageCallback callback;

	/**
	 * Records whether the stream had any Decode entry. Only without one can 8-bit data be shown
	 * unmapped.
	 */
	private boolean hasDecode;

	/**
	 * An identity palette: index i shows grey level i. The downscaled path uses it for bytes that
	 * already hold levels.
	 */
	private static IndexColorModel greyModel;
	/**
	 * Band offset {0} for one-band interleaved rasters.
	 */
	private static final int[] emptyBands = new int[1];
	static {
		byte[] vals = new byte[256];
		for (int i = 0; i < 256; i++)
			vals[i] = (byte) i;

		greyModel = new IndexColorModel(8, 256, vals, vals, vals);
	}

	public IndexedImage(PDFStream dict, ImageCallback callback) throws PDFException {
		width = PdfUtil.getInt(dict.get("Width"));
		height = PdfUtil.getInt(dict.get("Height"));
		bitsPerComponent = PdfUtil.getInt(dict.get("BitsPerComponent"));

		hasDecode = dict.get("Decode") != null;

		double decodeArray[] = new double[] { 0, 1 };
		if (dict.get("Decode") != null) {
			PdfArray decode = (PdfArray) dict.get("Decode");
			// Only the first two entries are read, and a shorter array keeps the default for the
			// missing end. For example, a one-entry [0.5] gives [0.5, 1].
			int count = Math.min(decode.size(), decodeArray.length);
			for (int i = 0; i < count; i++)
				decodeArray[i] = PdfUtil.getDouble(decode.get(i));
		}

		// sampleMap holds levels 0..255 for the resampling path, and colorMap holds the same
		// levels as bytes for the palette.
		sampleMap = buildSampleMap(bitsPerComponent, decodeArray);
		byte[] colorMap = buildLookupBytes(bitsPerComponent, decodeArray);
		// Equal red, green and blue bytes give a grey palette of 2^bits entries. With 1 bit and
		// Decode [1, 0], the entries are 255 and 0, which inverts the image.
		colorModel = new FixedIndexColorModel(bitsPerComponent, (int) Math.pow(2, bitsPerComponent), colorMap, colorMap, colorMap);

		this.dict = dict;
		this.callback = callback;
	}

	/**
	 * Render the packed indexed image into a BufferedImage.
	 * 
	 * @param dW The desired image width to render. If the real image is larger than this in both dimensions, it will
	 *            be scaled to these dimensions.
	 * @param dH The desired image height to render. If the real image is larger than this in both dimensions, it will
	 *            be scaled to these dimensions.
	 * @return A BufferedImage with the image data.
	 */
	protected BufferedImage renderImage(int dW, int dH) throws PDFException {
		byte[] data = dict.getDecodedData();

		// Packed rows round up to whole bytes. For example, width 10 at 1 bit needs 2 bytes per
		// row.
		int scanLineWidth = (int) Math.ceil(width * bitsPerComponent / 8.0);

		if (scanLineWidth * height > data.length)
			height = data.length / scanLineWidth;

		// In callback mode, pass the ARGB copy and the indexed image to the callback.
		if (callback != null) {
			WritableRaster raster = Raster.createPackedRaster(new DataBufferByte(data, data.length), width, height, bitsPerComponent, null);

			BufferedImage bim = new BufferedImage(colorModel, raster, false, null);
			BufferedImage alphaImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			alphaImg.createGraphics().drawImage(bim, 0, 0, null);

			// The callback receives both the ARGB copy and the indexed source, before any scaling.
			callback.processWithSource(alphaImg, bim);

			BufferedImage outImg = alphaImg;

			// Scaling happens after the callback, with area averaging, and is applied only when
			// both dimensions shrink.
			if (dW < width && dH < height) {
				outImg = new BufferedImage(dW, dH, BufferedImage.TYPE_INT_ARGB);
				outImg.createGraphics().drawImage(alphaImg.getScaledInstance(dW, dH, BufferedImage.SCALE_AREA_AVERAGING), 0, 0, null);
			}

			return outImg;
		}

		if (dW < width && dH < height) {
			// Samples are passed through sampleMap and then resampled to dW x dH, giving one byte
			// per output pixel.
			byte[] rasterData = ByteResampler.resample(SampleMapper.map(data, width, height, sampleMap, bitsPerComponent), dW, dH);

			// Row stride dW, one band at offset 0. The bytes are read through the identity grey
			// palette.
			WritableRaster raster = Raster.createInterleavedRaster(new DataBufferByte(rasterData, rasterData.length), dW, dH, dW, 1, emptyBands, null);

			return new BufferedImage(greyModel, raster, false, null);
		}

		// Straight up rendering of image using grey scale color model.
		if (bitsPerComponent == 8 && !hasDecode) {
			// 8-bit samples with no Decode array are already grey levels, so the decoded bytes are
			// wrapped in the CS_GRAY space without copying.
			ColorSpace greyColorSpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);
			ComponentColorModel ccm = new ComponentColorModel(greyColorSpace, new int[] { 8 }, false, true, Transparency.OPAQUE,
					java.awt.image.DataBuffer.TYPE_BYTE);

			WritableRaster raster = Raster.createInterleavedRaster(new DataBufferByte(data, data.length), width, height, width, 1, emptyBands, null);

			return new BufferedImage(ccm, raster, false, null);
		}

		// Render a packed raster.
		//
		WritableRaster raster = Raster.createPackedRaster(new DataBufferByte(data, data.length), width, height, bitsPerComponent, null);
		BufferedImage bim = new BufferedImage(colorModel, raster, false, null);

		// Drawing the packed image into TYPE_BYTE_GRAY expands every bit depth to one byte per
		// pixel, through the palette.
		BufferedImage outImg = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		outImg.createGraphics().drawImage(bim, 0, 0, null);
		return outImg;
	}

	/**
	 * Map the index values to the decodeArray range, scaled to 0..255.
	 * 
	 * @param bitsPerComp The number of bits per component.
	 * @param decodeArray The PDF decode array.
	 * @return An array of mapped indexes.
	 */
	private int[] buildSampleMap(int bitsPerComp, double decodeArray[]) {
		int comps = (int) Math.pow(2, bitsPerComp);
		int[] sampleMap = new int[comps];
		for (int i = 0; i < comps; i++)
			sampleMap[i] = (int) ((decodeArray[0] + (double) i / (comps - 1) * (decodeArray[1] - decodeArray[0])) * 255);
		return sampleMap;
	}

	/**
	 * Map the index values to the decodeArray range.
	 * 
	 * @param bitsPerComp The number of bits per component.
	 * @param decodeArray The PDF decode array.
	 * @return An array of mapped indexes.
	 */
	private byte[] buildLookupBytes(int bitsPerComp, double decodeArray[]) {
		int comps = (int) Math.pow(2, bitsPerComp);
		byte[] sampleMap = new byte[comps];
		for (int i = 0; i < comps; i++)
			sampleMap[i] = (byte) (int) ((decodeArray[0] + (double) i / (comps - 1) * (decodeArray[1] - decodeArray[0])) * 255);
		return sampleMap;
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
