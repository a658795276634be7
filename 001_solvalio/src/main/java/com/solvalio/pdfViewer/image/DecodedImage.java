/*
 * Turns a PDF image stream's sample data into a Java2D BufferedImage by one of three paths.
 * Single-component data becomes palette indexes. Large 8-bit or byte-packed images in an ICC color
 * space are converted to sRGB in one ColorConvertOp pass. Everything else is mapped pixel by pixel
 * through the ColorConverter. Dimensions, bit depth, component count and the Decode array are read
 * once in the constructor and shared by the instance methods, and renderImage may lower the height
 * field when the stream holds fewer rows than declared. When an ImageCallback is set, the image
 * returned is an ARGB copy that the callback has processed.
 */
package com.solvalio.pdfViewer.image;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFRenderHints;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.graphics.ImageScaler;
import com.solvalio.pdf.raster.PackedRgbDecoder;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfViewer.color.ColorConverter;
import com.solvalio.pdfViewer.color.IccColorSpace;
import com.solvalio.pdfViewer.decode.PixelReader;
import com.solvalio.pdfViewer.decode.RasterPixelSource;

import java.awt.Color;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class DecodedImage extends ImageBase {
	private int width;
	private int height;
	private int bitsPerComponent;
	private int numComponents;
	private ColorConverter colorMapper;
	private PDFStream dict;
	private ImageCallback callback;
	/**
	 * Holds a min/max pair per component, or null when the stream has no usable Decode array.
	 */
	private double[] decodeArray;

	/**
	 * Shared by every instance as the target space of the ICC conversion and as the 8-bit,
	 * three-band, opaque model that wraps the converted raster.
	 */
	private static ColorSpace srgbSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
	private static ComponentColorModel rgbColorModel = new ComponentColorModel(srgbSpace, new int[] { 8, 8, 8 }, false, false,
			Transparency.OPAQUE, java.awt.image.DataBuffer.TYPE_BYTE);

	public DecodedImage(PDFStream dict, ColorConverter colorMapper, ImageCallback callback) throws PDFException {
		width = PdfUtil.getInt(dict.get("Width"));
		height = PdfUtil.getInt(dict.get("Height"));
		bitsPerComponent = PdfUtil.getInt(dict.get("BitsPerComponent"));

		numComponents = colorMapper.getNumComponents();
		this.colorMapper = colorMapper;
		this.dict = dict;
		this.callback = callback;
		decodeArray = toDoubleArray((PdfArray) dict.get("Decode"));
		// A Decode array needs one min/max pair per component, and at least one pair. For example,
		// three components need six entries, so a four-entry array is dropped and each path falls
		// back to its own default.
		if (decodeArray != null && decodeArray.length < Math.max(numComponents, 1) * 2)
			decodeArray = null;
	}

	/**
	 * Render a decoded image into a BufferedImage.
	 * 
	 * @param raster The raw raster image containing sample data.
	 * @param bitsPerComponent The number of bits per component.
	 * @param decode A PDF Decode array.
	 * @param colorMapper The color mapper for mapping from the source data to a RGB image that can be drawn in
	 *            Java2D.
	 * @return A BufferedImage containing the image.
	 */
	public static BufferedImage decodeRaster(Raster raster, int bitsPerComponent, double decode[], ColorConverter colorMapper) throws PDFException {
		// A single-band raster keeps its samples as palette indexes, and the
		// 2^bitsPerComponent-entry palette from createIndexModel does both the decoding and the
		// color mapping.
		if (raster.getNumBands() == 1) {
			IndexColorModel colorModel = createIndexModel(bitsPerComponent, decode, colorMapper);
			BufferedImage bim = new BufferedImage(raster.getWidth(), raster.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, colorModel);
			bim.setData(raster);
			return bim;
		}

		// ICC based color spaces with 8-bit samples are converted to sRGB in one pass.
		//
		if (colorMapper instanceof IccColorSpace && ((IccColorSpace) colorMapper).getIccColorSpace() != null) {

			ICC_ColorSpace iccSpace = ((IccColorSpace) colorMapper).getIccColorSpace();

			// Only 8-bit ICC samples take the one-pass conversion; other depths fall through to
			// per-pixel mapping.
			if (bitsPerComponent == 8)
				return convertRaster(raster, iccSpace, null, decode, bitsPerComponent);
		}

		// Otherwise map each pixel through the color converter.
		//
		PixelReader rs = new RasterPixelSource(raster);
		// The static path passes no callback, so the result is an opaque RGB image at the raster's
		// own size and is never scaled here.
		return renderMapped(colorMapper, raster.getWidth(), raster.getHeight(), rs, null, decode, bitsPerComponent);
	}

	/**
	 * Render a packed image into a buffered image.
	 * 
	 * @return A BufferedImage of the decoded image.
	 */
	public BufferedImage renderImage(int dW, int dH) throws PDFException {
		byte[] data = dict.getDecodedData();

		int scanLineWidth = (int) Math.ceil(width * numComponents * bitsPerComponent / 8.0);

		// Shrinks the height field when the stream is short. For example, width 100 with 3
		// components at 8 bits needs 300 bytes per row, and a declared height of 50 needs 15000
		// bytes; 9000 bytes leave height 30. The change persists for getHeight and createImage.
		if (scanLineWidth * height > data.length)
			height = data.length / scanLineWidth;

		// Single-component images always use the palette path in renderPacked, whatever their
		// color space.
		if (numComponents == 1)
			return renderPacked(dW, dH, data);

		// Large images in ICC based color spaces are converted to sRGB in one pass.
		//
		if (width * height > 4000
				&& (colorMapper instanceof IccColorSpace && ((IccColorSpace) colorMapper).getIccColorSpace() != null)) {
			// The 4000-pixel threshold means a 64 x 64 image (4096 pixels) is converted here,
			// while a 60 x 60 image (3600 pixels) goes to renderRawBytes.
			ICC_ColorSpace iccSpace = ((IccColorSpace) colorMapper).getIccColorSpace();

			if (bitsPerComponent == 8) {
				// Band offsets 0..n-1 describe interleaved bytes, one per component, with a row
				// stride of width * numComponents.
				int[] bands = new int[numComponents];
				for (int i = 0; i < numComponents; i++)
					bands[i] = i;

				// The raster wraps the decoded array itself, so the Decode rewrite in
				// convertRaster changes these bytes in place.
				DataBuffer db = new DataBufferByte(data, data.length);
				Raster raster = Raster.createInterleavedRaster(db, width, height, width * numComponents, numComponents, bands, null);
				BufferedImage bim = convertRaster(raster, iccSpace, callback, decodeArray, bitsPerComponent);
				return scaleImage(bim, dW, dH);
			} else if ((bitsPerComponent == 1 && numComponents == 8) || (bitsPerComponent == 2 && numComponents == 4)
					|| (bitsPerComponent == 4 && numComponents == 2)) {

				// These three combinations pack all components of one pixel into exactly one byte,
				// so the row stride is width bytes.
				int sW = width;

				int[] masks;
				// Each mask selects one component from the pixel byte, most significant bits
				// first. With 4 bits and 2 components, byte 0xAB yields 0xA and 0xB.
				if (bitsPerComponent == 1)
					masks = new int[] { 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };
				else if (bitsPerComponent == 2)
					masks = new int[] { 0xC0, 0x30, 0x0C, 0x03 };
				else
					masks = new int[] { 0xF0, 0x0F };

				DataBuffer db = new DataBufferByte(data, data.length);
				Raster raster = Raster.createPackedRaster(db, width, height, sW, masks, null);
				BufferedImage bim = convertRaster(raster, iccSpace, callback, decodeArray, bitsPerComponent);
				return scaleImage(bim, dW, dH);
			}
		}

		// Other bit depths, small images and non-ICC spaces are mapped pixel by pixel.
		return renderRawBytes(data, dW, dH);
	}

	/**
	 * Render the sample data into a BufferedImage, scaling the decoded image to dW and dH.
	 * 
	 * @param data The samples data.
	 * @param dW The desired scaled width.
	 * @param dH The desired scaled height.
	 * @return A BufferedImage containing the decoded image.
	 */
	private BufferedImage renderRawBytes(byte[] data, int dW, int dH) throws PDFException {
		int[][] sampledData = unpackSamples(data, colorMapper.getNumComponents(), height, width, bitsPerComponent);
		PixelReader rasterData = new ComponentSource(sampledData, width, colorMapper.getNumComponents());

		// The instance callback runs inside renderMapped, so it sees the full-size image before
		// scaleImage shrinks it.
		BufferedImage img = renderMapped(colorMapper, width, height, rasterData, callback, decodeArray, bitsPerComponent);

		img = scaleImage(img, dW, dH);
		return img;
	}

	/**
	 * Perform a mapping using the colormapper for each pixel in the sample raster.
	 * 
	 * @param colorMapper The color mapper to map the samples to pixel values.
	 * @param width The width of the image.
	 * @param height The height of the image.
	 * @param boundaryBox The sample raster.
	 * @param callback The image callback or null.
	 * @param decode The PDF decode array.
	 * @param bitsPerComponent The number of bits per component.
	 * @return A BufferedImage containing the mapped image.
	 */
	private static BufferedImage renderMapped(ColorConverter colorMapper, int width, int height, PixelReader boundaryBox, ImageCallback callback,
			double decode[], int bitsPerComponent) throws PDFException {
		// One row buffer is reused for every row and flushed with setRGB once the row is complete.
		int[] rgbData = new int[width];

		// The largest sample value, for example 15 for 4-bit samples, used as the divisor when
		// scaling into the decode range.
		int maxVal = (int) Math.pow(2, bitsPerComponent) - 1;
		int[] pixel = new int[boundaryBox.getNumBands()];

		// Sample tuples already in the cache skip the converter. The cache is sized at twice the
		// image width.
		PixelCache pixelCache = new PixelCache(width * 2);

		// Samples other than 8-bit ones are mapped to 0..1 as by a default Decode array.
		if (decode == null && bitsPerComponent != 8) {
			// Builds a [0, 1] pair for each band: even entries stay 0 and odd entries become 1.
			// 8-bit samples without a Decode array skip this step and reach toRGB as raw integers.
			decode = new double[pixel.length * 2];
			for (int i = 0; i < pixel.length; i++)
				decode[i * 2 + 1] = 1;
		}

		// In callback mode the image gets an alpha channel.
		BufferedImage img;
		// Callback mode yields an ARGB image so that the callback can work with alpha.
		if (callback == null)
			img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		else
			img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				boundaryBox.getPixel(x, y, pixel);
				Integer rgb = pixelCache.get(pixel);
				if (rgb != null) {
					rgbData[x] = rgb.intValue();
					continue;
				}

				if (decode != null) {
					float[] val = new float[pixel.length];
					for (int i = 0; i < pixel.length; i++) {
						double decodeMin = decode[i * 2];
						double decodeMax = decode[i * 2 + 1];

						// Maps the sample linearly into the band's range. For example, 4-bit
						// sample 5 under [0, 1] gives 0 + 5 * (1 - 0) / 15 = 0.333.
						val[i] = (float) (decodeMin + (pixel[i] * (decodeMax - decodeMin)) / maxVal);
					}

					rgbData[x] = colorMapper.toColor(val).getRGB();
				} else
					rgbData[x] = colorMapper.toRGB(pixel);

				// The cache is keyed by the raw samples, before decoding, so a hit returns the
				// already mapped RGB.
				pixelCache.put(pixel, rgbData[x]);
			}
			img.setRGB(0, y, width, 1, rgbData, 0, width);
		}

		// The callback runs only after every row has been written.
		if (callback != null)
			callback.process(img);

		return img;
	}

	public BufferedImage createImage() {
		// Uses the current width and height fields, which renderImage lowers when the stream is
		// short.
		return getImage(width, height);
	}

	/**
	 * Create an index color model that has the decoded values contained in an lookup table.
	 */
	private static IndexColorModel createIndexModel(int compsPerComp, double decodeArray[], ColorConverter colorMapper) {
		// Palette size is 2^bits, for example 4 entries for 2-bit samples.
		int comps = (int) Math.pow(2.0, compsPerComp);
		int rgb[] = new int[comps];

		// Only the first min/max pair is read, because the palette serves single-component data.
		if (decodeArray == null)
			decodeArray = new double[] { 0, 1 };

		float[] vals = new float[1];
		for (int i = 0; i < comps; i++) {
			// Spreads entry i evenly across the decode range. With 2 bits and [0, 1] the values
			// are 0, 1/3, 2/3 and 1.
			vals[0] = (float) (decodeArray[0] + (double) i / (comps - 1) * (decodeArray[1] - decodeArray[0]));
			rgb[i] = colorMapper.toColor(vals).getRGB();
		}

		return new FixedIndexColorModel(compsPerComp, comps, rgb);
	}

	/**
	 * Render a packed, indexed image.
	 * 
	 * @param dW The desired width to scale the image to.
	 * @param dH The desired height to scale the image to.
	 * @param data The samples data.
	 * @return A BufferedImage containing the scaled image.
	 */
	private BufferedImage renderPacked(int dW, int dH, byte[] data) throws PDFException {
		// The scaled branch runs only when both targets are smaller. Otherwise the image stays at
		// native size, even if one dimension shrinks.
		if (dW < width && dH < height) {
			int comps = (int) Math.pow(2.0, bitsPerComponent);

			byte[] reds = new byte[comps];
			byte[] greens = new byte[comps];
			byte[] blues = new byte[comps];

			// The per-index red, green and blue tables use the same formula as createIndexModel.
			fillLookup(bitsPerComponent, decodeArray, colorMapper, reds, greens, blues);

			BufferedImage img = ImageScaler.scale(PackedRgbDecoder.decode(data, width, height, reds, greens, blues, bitsPerComponent), dW, dH);

			// Hand an ARGB copy to the callback.
			if (callback != null) {
				// Drawing into a TYPE_INT_ARGB image gives the callback a copy with an alpha
				// channel, and that copy replaces the returned image.
				BufferedImage alphaImg = new BufferedImage(dW, dH, BufferedImage.TYPE_INT_ARGB);
				alphaImg.createGraphics().drawImage(img, 0, 0, null);
				callback.process(alphaImg);
				img = alphaImg;
			}

			return img;
		}

		IndexColorModel colorModel = createIndexModel(bitsPerComponent, decodeArray, colorMapper);
		// The packed raster wraps the data array directly, with bitsPerComponent bits per pixel
		// index.
		Raster raster = Raster.createPackedRaster(new DataBufferByte(data, data.length), width, height, bitsPerComponent, null);

		BufferedImage bim = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, colorModel);
		bim.setData(raster);

		// Hand an ARGB copy to the callback.
		if (callback != null) {
			BufferedImage alphaImg = new BufferedImage(raster.getWidth(), raster.getHeight(), BufferedImage.TYPE_INT_ARGB);
			alphaImg.createGraphics().drawImage(bim, 0, 0, null);
			callback.process(alphaImg);
			bim = alphaImg;
		}

		return bim;
	}

	/**
	 * Convert a data raster to the sRGB color space and render it into a BufferedImage.
	 * 
	 * @param raster The sample raster.
	 * @param iccSpace The ICC source color space.
	 * @param callback The image callback.
	 * @param decode The PDF decode array.
	 * @param bitsPerComponent The number of bits per component in the sample data.
	 * @return A BufferedImage containing the converted and rendered image.
	 */
	private static BufferedImage convertRaster(Raster raster, ICC_ColorSpace iccSpace, ImageCallback callback, double[] decode, int bitsPerComponent)
			throws PDFException {

		WritableRaster wRaster;
		// Decode handling writes samples back, so a read-only Raster is first copied into a
		// compatible writable one. A WritableRaster is changed in place.
		if (raster instanceof WritableRaster)
			wRaster = (WritableRaster) raster;
		else {
			wRaster = raster.createCompatibleWritableRaster();
			wRaster.setRect(raster);
		}

		if (decode != null) {
			int maxVal = (int) Math.pow(2.0, bitsPerComponent) - 1;

			double[] decodeMins = new double[iccSpace.getNumComponents()];
			double[] decodeMuls = new double[iccSpace.getNumComponents()];
			for (int i = 0; i < iccSpace.getNumComponents(); i++) {
				decodeMins[i] = decode[i * 2];
				// The per-band step from one sample value to the next, in decode units.
				decodeMuls[i] = (decode[i * 2 + 1] - decodeMins[i]) / maxVal;
			}

			int[] pixel = new int[iccSpace.getNumComponents()];
			for (int y = 0; y < wRaster.getHeight(); y++) {
				for (int x = 0; x < wRaster.getWidth(); x++) {
					wRaster.getPixel(x, y, pixel);
					for (int i = 0; i < iccSpace.getNumComponents(); i++)
						pixel[i] = (int) ((decodeMins[i] + pixel[i] * decodeMuls[i]) * maxVal);
					wRaster.setPixel(x, y, pixel);
				}
			}
		}

		ColorConvertOp op = new ColorConvertOp(iccSpace, srgbSpace, null);
		// A null destination makes filter allocate a new raster holding the sRGB samples.
		WritableRaster convRaster = op.filter(wRaster, null);

		// The converted raster is wrapped in the shared opaque 8-bit RGB model without copying
		// pixels.
		BufferedImage bim = new BufferedImage(rgbColorModel, convRaster, false, null);

		// Hand an ARGB copy to the callback.
		if (callback != null) {
			BufferedImage alphaImg = new BufferedImage(convRaster.getWidth(), convRaster.getHeight(), BufferedImage.TYPE_INT_ARGB);
			alphaImg.createGraphics().drawImage(bim, 0, 0, null);
			callback.process(alphaImg);
			bim = alphaImg;
		}

		return bim;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	private void fillLookup(int bitsPerComponent, double decode[], ColorConverter colorMapper, byte[] reds, byte[] greens, byte[] blues) {
		// Here maxVal is the number of entries, not the largest sample. For example, 1 bit gives 2
		// entries, mapped to decode[0] and decode[1].
		int maxVal = (int) Math.pow(2.0, bitsPerComponent);

		if (decode == null)
			decode = new double[] { 0, 1 };

		float[] vals = new float[1];
		for (int i = 0; i < maxVal; i++) {
			vals[0] = (float) (decode[0] + (double) i / (maxVal - 1) * (decode[1] - decode[0]));
			Color col = colorMapper.toColor(vals);
			// Channel values 0..255 are stored as bytes, so values above 127 keep their bit
			// pattern as negative numbers.
			reds[i] = (byte) col.getRed();
			greens[i] = (byte) col.getGreen();
			blues[i] = (byte) col.getBlue();
		}
	}

	private BufferedImage scaleImage(BufferedImage img, int dW, int dH) throws PDFException {
		// Compares against the width and height fields rather than the image's own size, and
		// scales only when the image shrinks in both directions.
		if (dW < width && dH < height) {
			ColorModel colorModel = img.getColorModel();
			// The output reuses the source color model, so an ARGB callback result stays ARGB
			// after scaling.
			BufferedImage outImg = new BufferedImage(colorModel, colorModel.createCompatibleWritableRaster(dW, dH), colorModel.isAlphaPremultiplied(), null);

			if (PDFRenderHints.getImageSmoothReduction()) {
				Image scaledImg = img.getScaledInstance(dW, dH, Image.SCALE_SMOOTH);
				outImg.createGraphics().drawImage(scaledImg, null, null);
				img = outImg;
			} else {
				// The scale factors map the whole source onto the target. For example, 400 pixels
				// to 100 gives 0.25.
				double scaleTransX = (double) dW / width;
				double scaleTransY = (double) dH / height;
				AffineTransform at = AffineTransform.getScaleInstance(scaleTransX, scaleTransY);

				AffineTransformOp atOp = new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR);
				atOp.filter(img, outImg);
				img = outImg;
			}
		}

		return img;
	}
}
