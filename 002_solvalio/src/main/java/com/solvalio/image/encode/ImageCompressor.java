package com.solvalio.image.encode;

import com.solvalio.jbig2.encoder.Jbig2Exception;
import com.solvalio.jbig2.encoder.Jbig2Writer;
import com.solvalio.jbig2.image.Jbig2Bitmap;
import com.solvalio.settings.ImageParams;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.bits.BitWriter;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.jpeg.ImageMaskObject;
import com.solvalio.pdf.jpeg.IndexRemapSource;
import com.solvalio.pdf.jpeg.ImageSource;
import com.solvalio.pdf.jpeg.JpegWriter;
import com.solvalio.pdf.jpeg.JpxWriter;
import com.solvalio.pdf.jpeg.ImageScaler;
import com.solvalio.pdf.bits.BitWriter;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.color.LabColorSpace;
import com.solvalio.pdfViewer.color.GrayColorSpace;
import com.solvalio.pdfViewer.color.RgbColorSpace;
import com.solvalio.pdfViewer.color.CmykColorSpace;
import com.solvalio.pdfViewer.color.PdfColorSpace;
import com.solvalio.pdfViewer.color.ColorSpaceFamily;
import com.solvalio.pdfViewer.color.IccColorSpace;
import com.solvalio.pdfViewer.color.IndexedColorSpace;
import com.solvalio.pdfViewer.color.PatternColorSpace;
import com.solvalio.pdfViewer.color.SeparationColorSpace;
import com.solvalio.pdfViewer.decode.PdfImage;
import com.solvalio.util.DebugLog;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.DeflaterOutputStream;

/**
 * Utility class to compress image data. It will take an image stream and
 * re-encode the image data by compression as specified by the image paramaters.
 */
public class ImageCompressor {
	private static final String MASK_KEY = "Mask";
	private static final String SMASK_KEY = "SMask";

	/**
	 * An 8-bit sRGB model without alpha, used for every RGB image built by toRgbImage.
	 */
	public static final ComponentColorModel RGB_MODEL = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[] { 8, 8, 8 }, false, false,
			Transparency.BITMASK, DataBuffer.TYPE_BYTE);

	/**
	 * This is the max bytes we will convert at one time. Larger images will be
	 * broken into multiple convertions.
	 */
	private static final int MAX_CHUNK_BYTES = 16777216;/* 16Mb */

	/**
	 * The cutoff is (int)(255 * 0.74) = 188. Gray values of 188 and above count as light, and
	 * values below count as dark.
	 */
	private static final int BIT_THRESHOLD = (int) (255 * .74f);

	private static final int CCITT_FILTER_ID = 11;

	/**
	 * Map to convert the filter name to the filter IDs: 1 DCT, 2 JPX, 3 JBIG2,
	 * 4 Flate, 11 CCITT.
	 */
	private static HashMap<String, Integer> FILTER_IDS = new HashMap<String, Integer>();

	public static final int FORMAT_AUTO = 0;
	public static final int FORMAT_JPEG = 1;
	public static final int FORMAT_JPX = 2;

	/**
	 * Static initialize the filter id map.
	 */
	static {
		// Keys are stored in lowercase, which assumes normalizeFilterName also returns lowercase
		// names. Both full filter names and inline-image abbreviations map to the same id.
		FILTER_IDS.put("FlateDecode".toLowerCase(), new Integer(4));
		FILTER_IDS.put("Fl".toLowerCase(), new Integer(4));
		FILTER_IDS.put("JBIG2Decode".toLowerCase(), new Integer(3));
		FILTER_IDS.put("JPXDecode".toLowerCase(), new Integer(2));
		FILTER_IDS.put("DCTDecode".toLowerCase(), new Integer(1));
		FILTER_IDS.put("DCT".toLowerCase(), new Integer(1));
		FILTER_IDS.put("ccittfaxdecode", new Integer(CCITT_FILTER_ID));
		FILTER_IDS.put("CCF".toLowerCase(), new Integer(CCITT_FILTER_ID));
	}

	/**
	 * Compresses the input image data and returns a new image stream
	 * 
	 * @param imageReq
	 *            image and parameters to use.
	 * @param bDirectCmyk
	 *            selects, together with the Java version, whether CMYK images
	 *            are written as CMYK or RGB JPEG.
	 * @return another PDFStream, or the original stream if it is kept.
	 */
	public static PDFStream compressImage(ImageRequest imageReq, boolean bDirectCmyk) throws PDFException, IOException {
		if (DebugLog.isDebug()) {
			System.out.println(imageReq.getImage().getDict() + " - " + imageReq.getParams());
		}
		PdfImage img = imageReq.getImage();

		// When no change in color space, size or filter is asked for, the stream is returned
		// as-is. No data is decoded in that case.
		if (!needsReencode(imageReq, bDirectCmyk)) {
			return img.getDict();
		}

		int filter = -1;

		String filterName = PdfUtil.normalizeFilterName(img.getFilterName());
		if (FILTER_IDS.containsKey(filterName))
			filter = FILTER_IDS.get(filterName).intValue();
		ImageParams params = imageReq.getParams();

		/**
		 * Requested output color space, null to keep the image's color space
		 */
		PdfColorSpace out_cs = colorSpaceForCode(params.getColorMode());
		// color mode 4 is bitonal
		boolean bLosslessEncode = params.getColorMode() == 4 || img instanceof ImageMaskObject;

		ImageSource source = img.openStream();

		/**
		 * color space of the source data, RGB after resizing an indexed image
		 */
		PdfColorSpace new_cs = img.getColorSpace();
		if ((img.getWidth() != params.getWidth()) || (img.getHeight() != params.getHeight())) {
			int targetWidth = params.getWidth();
			int targetHeight = params.getHeight();

			float xRatio = (float) targetWidth / (float) img.getWidth();
			float yRatio = (float) targetHeight / (float) img.getHeight();

			Rectangle scaledRect = new Rectangle(targetWidth, targetHeight);

			// Indexed samples are palette indices, and scaling interpolates between sample values,
			// which would produce meaningless indices. The palette is therefore expanded to RGB
			// first, and the data is treated as RGB from here on.
			if (new_cs instanceof IndexedColorSpace) {
				/**
				 * Indexed images are converted to RGB before scaling.
				 */
				IndexColorModel cm = ((IndexedColorSpace) new_cs).getColorModel();

				// The palette arrays are sized 256, the most entries an 8-bit index can address.
				// getReds and the related calls fill only as many entries as the color model
				// holds.
				byte[] reds = new byte[256];
				cm.getReds(reds);
				byte[] greens = new byte[256];
				cm.getGreens(greens);
				byte[] blues = new byte[256];
				cm.getBlues(blues);

				source = new IndexRemapSource(source, reds, greens, blues);
				new_cs = RgbColorSpace.getInstance();
				// With no requested color space, output stays RGB, because the data is no longer
				// indexed after remapping.
				if (out_cs == null) {
					out_cs = RgbColorSpace.getInstance();
				}

				// A mask array no longer applies after the conversion to RGB,
				// so remove it.
				PDFStream imgStream = img.getDict();
				PdfObject pdfEntry = imgStream.getEntry(MASK_KEY);
				if (pdfEntry instanceof PdfArray) {
					DebugLog.warn("Unable to handle mask in indexed image, removing it.");
					imgStream.remove(MASK_KEY);
				}
			}

			// Scaling always runs after any palette expansion, so the scaler never sees palette
			// indices.
			source = ImageScaler.scale(source, scaledRect, xRatio, yRatio);
		}

		/**
		 * this is the requested filter id resulting from this operation
		 */
		int out_filter = params.getCompression();

		if (out_filter == FORMAT_AUTO) {
			/**
			 * keep the source filter; CCITT is re-encoded as JBIG2 and unknown
			 * filters as Flate.
			 */
			out_filter = filter;

			// CCITT sources are written as JBIG2, since both hold 1-bit data. A source whose
			// filter is not in FILTER_IDS (-1) is written as Flate.
			if (out_filter == CCITT_FILTER_ID) {
				out_filter = 3;
			} else if ((out_filter == -1) || (out_filter == CCITT_FILTER_ID)) {
				out_filter = 4;
			}
		}

		PDFStream out_stream = null;
		if (out_filter == 4) {
			out_stream = encodeFlate(source, new_cs, out_cs, bLosslessEncode, img);
		} else if (out_filter == 3) {
			out_stream = encodeJbig2(img, source);
		} else if (out_filter == 1) {
			out_stream = encodeJpeg(source, new_cs, params.getQuality(), out_cs, img.getDict(), bDirectCmyk);
		} else if (out_filter == 2) {
			out_stream = encodeJpx(source, new_cs, params.getQuality(), out_cs, img.getDict());
		} else {
			throw new PDFException("Invalid output image compression: " + params.getCompression());
		}

		// Only when isKeepSmaller is set, a result larger than the current stream is thrown away.
		// The original stream is returned unchanged instead.
		if (out_stream.getRawData().length > img.getDict().getRawData().length && params.isKeepSmaller()) {
			/**
			 * Recompressed image bigger than source image. Use original.
			 */
			return img.getDict();
		}

		return out_stream;
	}

	public static boolean needsReencode(ImageRequest imageReq, boolean bDirectCmyk) throws PDFException {

		PdfImage img = imageReq.getImage();
		ImageParams params = imageReq.getParams();

		int filter = -1;

		String filterName = PdfUtil.normalizeFilterName(img.getFilterName());
		if (FILTER_IDS.containsKey(filterName))
			filter = FILTER_IDS.get(filterName).intValue();

		PdfColorSpace new_cs = img.getColorSpace();
		PdfColorSpace out_cs = colorSpaceForCode(params.getColorMode());

		if (out_cs != null) {
			/**
			 * the requested color space differs from the image's
			 */
			if (!new_cs.getClass().equals(out_cs.getClass()))
				return true;
		}

		if (img.getWidth() != params.getWidth() || img.getHeight() != params.getHeight()) {
			return true;
		}

		// An explicit compression that differs from the current filter forces re-encoding. JPEG or
		// JPX forces it even when it matches the current filter, so a new quality setting takes
		// effect. FORMAT_AUTO alone never forces it.
		if (params.getCompression() != FORMAT_AUTO && filter != params.getCompression()) {
			return true;
		} else if (params.getCompression() == FORMAT_JPEG || params.getCompression() == FORMAT_JPX) {
			return true;
		}
		return false;
	}

	private static PDFStream encodeFlate(ImageSource source, PdfColorSpace new_cs, PdfColorSpace out_cs, boolean bLosslessEncode, PdfImage img)
			throws PDFException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DeflaterOutputStream deflaterOut = new DeflaterOutputStream(out);
		PDFStream imgStream = img.getDict();

		// Keeping the source color space means writing the samples back into the original stream
		// object, at its own bit depth. Its other entries, such as ColorSpace, Decode and masks,
		// stay as they are.
		if (out_cs == null) {
			int buffer[] = new int[source.getWidth() * source.getNumComponents()];
			byte packBuffer[] = new byte[(source.getWidth() * img.getBitsPerComponent() * source.getNumComponents() + 7) / 8];

			BitWriter writer = new BitWriter(packBuffer);

			for (int scanLineCount = 0; scanLineCount < source.getHeight(); scanLineCount++) {
				source.readLine(buffer, 0);
				if (source.getBitsPerComponent() != img.getBitsPerComponent()) {
					/**
					 * reduce the samples to the image's bit depth
					 */
					for (int comp = 0; comp < (source.getWidth() * source.getNumComponents()); comp++) {
						// A right shift keeps the high bits when the scaled source has more bits
						// per sample than the image declares. For example, 8 bits reduced to 4
						// maps 255 to 15.
						buffer[comp] = buffer[comp] >> (source.getBitsPerComponent() - img.getBitsPerComponent());
					}
				}

				// 8-bit samples are copied byte for byte. Other depths are packed by BitWriter,
				// and each line starts again at bit 0.
				if (img.getBitsPerComponent() == 8) {
					for (int comp = 0; comp < (source.getWidth() * source.getNumComponents()); comp++) {
						packBuffer[comp] = (byte) buffer[comp];
					}
				} else {
					int bit = 0;
					for (int comp = 0; comp < (source.getWidth() * source.getNumComponents()); comp++) {
						writer.writeBits(bit, img.getBitsPerComponent(), buffer[comp]);
						bit += img.getBitsPerComponent();
					}
				}

				deflaterOut.write(packBuffer);
			}

			deflaterOut.finish();

			imgStream.setData(out.toByteArray(), "FlateDecode");

			imgStream.put("Type", new PdfName("XObject"));
			imgStream.put("Subtype", new PdfName("Image"));
			imgStream.put("Width", new PdfNumber(source.getWidth()));
			imgStream.put("Height", new PdfNumber(source.getHeight()));
			imgStream.put("BitsPerComponent", new PdfNumber(img.getBitsPerComponent()));
			// ImageMask is only valid with 1 bit per component, so the key is dropped for any
			// other depth.
			if (img.getBitsPerComponent() != 1)
				imgStream.remove("ImageMask");
			return imgStream;

		} else if (out_cs instanceof RgbColorSpace) {
			deflaterOut.write(((DataBufferByte) (toRgbImage(new_cs, source).getData().getDataBuffer())).getData());
			deflaterOut.finish();
			PDFStream newStream = new PDFStream();
			newStream.setData(out.toByteArray(), "FlateDecode");

			newStream.put("Type", new PdfName("XObject"));
			newStream.put("Subtype", new PdfName("Image"));
			newStream.put("ColorSpace", new PdfName("DeviceRGB"));

			newStream.put("Width", new PdfNumber(source.getWidth()));
			newStream.put("Height", new PdfNumber(source.getHeight()));

			newStream.put("BitsPerComponent", new PdfNumber(8));

			/**
			 * copy any mask
			 */
			copyMaskEntries(imgStream, newStream);
			return newStream;
		} else if (out_cs instanceof GrayColorSpace) {
			// Bitonal output, or an image mask, is thresholded to 1 bit. Other gray output stays
			// at 8 bits.
			if (bLosslessEncode) {
				deflaterOut.write(thresholdToBits(new_cs, source));

				deflaterOut.finish();

				PDFStream newStream = new PDFStream();
				newStream.setData(out.toByteArray(), "FlateDecode");

				newStream.put("Type", new PdfName("XObject"));
				newStream.put("Subtype", new PdfName("Image"));
				newStream.put("ColorSpace", new PdfName("DeviceGray"));

				newStream.put("Width", new PdfNumber(source.getWidth()));
				newStream.put("Height", new PdfNumber(source.getHeight()));
				newStream.put("BitsPerComponent", new PdfNumber(1));
				// A 1-bit result can still serve as a stencil mask, so ImageMask from the source
				// is carried over. For the same reason the JBIG2 path does the same.
				PdfObject imgMask = imgStream.getEntry("ImageMask");
				if (imgMask != null)
					newStream.put("ImageMask", imgMask);

				/**
				 * copy any mask
				 */
				copyMaskEntries(imgStream, newStream);
				return newStream;
			} else {
				deflaterOut.write(((DataBufferByte) (toGrayImage(new_cs, source).getData().getDataBuffer())).getData());
				deflaterOut.finish();
				PDFStream newStream = new PDFStream();
				newStream.setData(out.toByteArray(), "FlateDecode");

				newStream.put("Type", new PdfName("XObject"));
				newStream.put("Subtype", new PdfName("Image"));
				newStream.put("ColorSpace", new PdfName("DeviceGray"));

				newStream.put("Width", new PdfNumber(source.getWidth()));
				newStream.put("Height", new PdfNumber(source.getHeight()));
				newStream.put("BitsPerComponent", new PdfNumber(8));

				/**
				 * copy any mask
				 */
				copyMaskEntries(imgStream, newStream);
				return newStream;
			}
		} else if (out_cs instanceof CmykColorSpace) {
			deflaterOut.write(((DataBufferByte) (toCmykImage(new_cs, source).getData().getDataBuffer())).getData());
			deflaterOut.finish();
			PDFStream newStream = new PDFStream();
			newStream.setData(out.toByteArray(), "FlateDecode");

			newStream.put("Type", new PdfName("XObject"));
			newStream.put("Subtype", new PdfName("Image"));
			newStream.put("ColorSpace", new PdfName("DeviceCMYK"));
			newStream.put("Width", new PdfNumber(source.getWidth()));
			newStream.put("Height", new PdfNumber(source.getHeight()));
			newStream.put("BitsPerComponent", new PdfNumber(8));

			/**
			 * copy any mask
			 */
			copyMaskEntries(imgStream, newStream);
			return newStream;
		} else {
			throw new PDFException("Unsupported color transformation: " + out_cs);
		}
	}

	/**
	 * Encodes the object into JBIG2 filtered stream.
	 * 
	 * @return the filtered stream.
	 */
	private static PDFStream encodeJbig2(PdfImage img, ImageSource source) throws PDFException, IOException {

		int samplesPerLine = source.getWidth();

		// The buffers hold at most one chunk of lines, not the whole image. Only remappedImage
		// spans the full height, at one bit per pixel. A row wider than MAX_CHUNK_BYTES / 4
		// samples makes the line count 0.
		int buffer[] = new int[Math.min(MAX_CHUNK_BYTES / (samplesPerLine * source.getNumComponents() * 4), source.getHeight()) * samplesPerLine * source.getNumComponents()];

		byte packBuffer[] = new byte[samplesPerLine * Math.min(MAX_CHUNK_BYTES / (samplesPerLine * source.getNumComponents() * 4), source.getHeight())];
		byte[] remappedImage = new byte[((samplesPerLine + 7) / 8) * source.getHeight()];
		PdfColorSpace cs = img.getColorSpace();
		// A resized indexed image has already been expanded to RGB samples.
		if (cs instanceof IndexedColorSpace && source.getNumComponents() == 3)
			cs = RgbColorSpace.getInstance();
		int scanLineCount = 0;
		int sourceBitDepth = source.getBitsPerComponent();

		int outPos = 0;
		while (scanLineCount < source.getHeight()) {
			long current = System.currentTimeMillis();
			// Lines per chunk keep the int buffer near MAX_CHUNK_BYTES, counting 4 bytes per int
			// sample. For example, width 2000 with 3 bands gives 16777216 / 24000 = 699 lines. The
			// result is capped by the lines still left to read.
			int scanLinesPerIteration = Math.min(MAX_CHUNK_BYTES / (samplesPerLine * source.getNumComponents() * 4), source.getHeight() - scanLineCount);

			/**
			 * read the next lines and convert them to gray, then to 1 bit per
			 * pixel
			 */
			source.readLines(buffer, 0, scanLinesPerIteration);

			cs.toGray(buffer, samplesPerLine, scanLinesPerIteration, sourceBitDepth, packBuffer, 0);
			int bufferCounter = 0;
			for (int line = 0; line < scanLinesPerIteration; line++) {
				int curBit = 0x80;
				for (int pixel = 0; pixel < samplesPerLine * 8; pixel += 8) {
					// Each gray byte darker than BIT_THRESHOLD sets its bit, so in the JBIG2
					// bitmap a set bit marks a dark pixel. This is the opposite of
					// thresholdToBits, where set bits mark light pixels.
					remappedImage[outPos] |= ((packBuffer[bufferCounter++] & 0xFF) < BIT_THRESHOLD) ? curBit : 0;

					curBit >>= 1;
					if (curBit == 0) {
						curBit = 0x80;
						outPos++;
					}
				}

				// A row whose width is not a multiple of 8 ends part way through a byte. Skipping
				// to the next byte pads every row to whole bytes, matching the ((w + 7) / 8) row
				// size of the output array.
				if (curBit != 0x80)
					outPos++;
			}
			scanLineCount += scanLinesPerIteration;
			DebugLog.debug(scanLineCount + " " + (System.currentTimeMillis() - current) + " ms");
		}

		try {
			Jbig2Bitmap bitmap = new Jbig2Bitmap(remappedImage, samplesPerLine, source.getHeight(), true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			Jbig2Writer.writeBitmap(out, bitmap, 72, 72, true, false);
			PDFStream newStream = new PDFStream();

			newStream.put("Type", new PdfName("XObject"));
			newStream.put("Subtype", new PdfName("Image"));
			newStream.put("ColorSpace", new PdfName("DeviceGray"));
			newStream.put("BitsPerComponent", new PdfNumber(1));
			newStream.put("Width", new PdfNumber(samplesPerLine));
			newStream.put("Height", new PdfNumber(source.getHeight()));

			PDFStream imgStream = img.getDict();
			PdfObject imgMask = imgStream.getEntry("ImageMask");
			if (imgMask != null)
				newStream.put("ImageMask", imgMask);
			newStream.setData(out.toByteArray(), "JBIG2Decode");

			/** copy any mask **/
			copyMaskEntries(imgStream, newStream);

			return newStream;

		} catch (Jbig2Exception e) {
			throw new PDFException("Error compressing to JBIG2.", e);
		}
	}

	/**
	 * Encoder the object as Jpeg.
	 * 
	 * @return the filtered stream.
	 */
	private static PDFStream encodeJpeg(ImageSource source, PdfColorSpace cs, float quality, PdfColorSpace out_cs, PDFStream imgStream, boolean bDirectCmyk)
			throws PDFException, IOException {
		int w = source.getWidth();
		int h = source.getHeight();

		if (out_cs == null) {
			out_cs = baseColorSpace(cs);
			if (out_cs == null) {
				throw new PDFException("Unsupported color space for JPEG: " + cs.getDescription());
			}
		}

		/**
		 * Encode PDF image using JpegWriter
		 */
		if (out_cs instanceof RgbColorSpace) {
			BufferedImage out = toRgbImage(cs, source);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			JpegWriter.write(bo, out, 72, 72, quality);

			PDFStream newStream = new PDFStream();

			newStream.put("Type", new PdfName("XObject"));
			newStream.put("Subtype", new PdfName("Image"));
			newStream.put("ColorSpace", new PdfName("DeviceRGB"));
			newStream.put("BitsPerComponent", new PdfNumber(8));
			newStream.put("Width", new PdfNumber(w));
			newStream.put("Height", new PdfNumber(h));
			newStream.setData(bo.toByteArray(), "DCTDecode");

			/**
			 * copy any mask
			 */
			copyMaskEntries(imgStream, newStream);

			return newStream;

		} else if (out_cs instanceof GrayColorSpace) {
			BufferedImage out = toGrayImage(cs, source);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			JpegWriter.write(bo, out, 72, 72, quality);

			PDFStream newStream = new PDFStream();

			newStream.put("Type", new PdfName("XObject"));
			newStream.put("Subtype", new PdfName("Image"));
			newStream.put("ColorSpace", new PdfName("DeviceGray"));
			newStream.put("BitsPerComponent", new PdfNumber(8));
			newStream.put("Width", new PdfNumber(w));
			newStream.put("Height", new PdfNumber(h));
			newStream.setData(bo.toByteArray(), "DCTDecode");

			/**
			 * copy any mask
			 */
			copyMaskEntries(imgStream, newStream);

			return newStream;
		} else if (out_cs instanceof CmykColorSpace && (JavaVersion.getMajor() >= 9 || (JavaVersion.getMinor() >= 7 && bDirectCmyk))) {
			BufferedImage out = toRgbImage(cs, source);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			JpegWriter.write(bo, out, 72, 72, quality);

			PDFStream newStream = new PDFStream();

			newStream.put("Type", new PdfName("XObject"));
			newStream.put("Subtype", new PdfName("Image"));
			newStream.put("ColorSpace", new PdfName("DeviceRGB"));
			newStream.put("BitsPerComponent", new PdfNumber(8));
			newStream.put("Width", new PdfNumber(w));
			newStream.put("Height", new PdfNumber(h));
			newStream.setData(bo.toByteArray(), "DCTDecode");

			/**
			 * copy any mask
			 */
			copyMaskEntries(imgStream, newStream);

			return newStream;
		} else if (out_cs instanceof CmykColorSpace) {
			BufferedImage out = toCmykImage(cs, source);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			JpegWriter.writeCmyk(bo, out, 72, 72, quality);

			PDFStream newStream = new PDFStream();

			newStream.put("Type", new PdfName("XObject"));
			newStream.put("Subtype", new PdfName("Image"));
			newStream.put("ColorSpace", new PdfName("DeviceCMYK"));
			newStream.put("BitsPerComponent", new PdfNumber(8));
			newStream.put("Width", new PdfNumber(w));
			newStream.put("Height", new PdfNumber(h));
			newStream.setData(bo.toByteArray(), "DCTDecode");

			/**
			 * copy any mask
			 */
			copyMaskEntries(imgStream, newStream);

			return newStream;
		} else {
			/**
			 * unsupported
			 */
			return null;
		}
	}

	/**
	 * Encodes the object as JPEG 2000.
	 * 
	 * @return the filtered stream.
	 */
	private static PDFStream encodeJpx(ImageSource source, PdfColorSpace cs, float quality, PdfColorSpace out_cs, PDFStream imgStream) throws PDFException,
			IOException {
		int w = source.getWidth();
		int h = source.getHeight();

		// With no requested color space, the device family is derived from the source space. A
		// failure here is reported as an exception rather than producing a stream.
		if (out_cs == null) {
			out_cs = baseColorSpace(cs);
			if (out_cs == null) {
				throw new PDFException("Unsupported color space: " + cs.getDescription());
			}
		}

		/*
		 * Encode PDF image using JpxWriter
		 */
		if (out_cs instanceof RgbColorSpace) {
			BufferedImage out = toRgbImage(cs, source);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			JpxWriter.write(bo, out, 72, 72, quality);

			PDFStream newStream = new PDFStream();

			newStream.put("Type", new PdfName("XObject"));
			newStream.put("Subtype", new PdfName("Image"));
			newStream.put("ColorSpace", new PdfName("DeviceRGB"));
			newStream.put("BitsPerComponent", new PdfNumber(8));
			newStream.put("Width", new PdfNumber(w));
			newStream.put("Height", new PdfNumber(h));
			newStream.setData(bo.toByteArray(), "JPXDecode");

			/**
			 * copy any mask
			 */
			copyMaskEntries(imgStream, newStream);

			return newStream;

		} else if (out_cs instanceof GrayColorSpace) {
			BufferedImage out = toGrayImage(cs, source);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			JpxWriter.write(bo, out, 72, 72, quality);

			PDFStream newStream = new PDFStream();

			newStream.put("Type", new PdfName("XObject"));
			newStream.put("Subtype", new PdfName("Image"));
			newStream.put("ColorSpace", new PdfName("DeviceGray"));
			newStream.put("BitsPerComponent", new PdfNumber(8));
			newStream.put("Width", new PdfNumber(w));
			newStream.put("Height", new PdfNumber(h));
			newStream.setData(bo.toByteArray(), "JPXDecode");

			/**
			 * copy any mask
			 */
			copyMaskEntries(imgStream, newStream);

			return newStream;
		} else if (out_cs instanceof CmykColorSpace) {
			BufferedImage out = toCmykImage(cs, source);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			JpxWriter.write(bo, out, 72, 72, quality);

			PDFStream newStream = new PDFStream();

			newStream.put("Type", new PdfName("XObject"));
			newStream.put("Subtype", new PdfName("Image"));
			newStream.put("ColorSpace", new PdfName("DeviceCMYK"));
			newStream.put("BitsPerComponent", new PdfNumber(8));
			newStream.put("Width", new PdfNumber(w));
			newStream.put("Height", new PdfNumber(h));
			newStream.setData(bo.toByteArray(), "JPXDecode");

			/**
			 * copy any mask
			 */
			copyMaskEntries(imgStream, newStream);

			return newStream;
		} else {
			/**
			 * unsupported
			 */
			return null;
		}
	}

	/**
	 * Map ImageParams color codes to PdfColorSpace's
	 * 
	 * @param colorSpaceType
	 *            colorspace code to map: 1 color, 2 grayscale, 3 CMYK, 4
	 *            bitonal
	 * @return PdfColorSpace instance or null if the passed in ImageParams code was
	 *         not recognized
	 */
	private static PdfColorSpace colorSpaceForCode(int colorSpaceType) {
		// Codes 2 and 4 share the gray space. Bitonal output is told apart by the caller, which
		// checks for code 4.
		if (colorSpaceType == 1) {
			return RgbColorSpace.getInstance();
		} else if (colorSpaceType == 2 || colorSpaceType == 4) {
			return GrayColorSpace.getInstance();
		} else if (colorSpaceType == 3) {
			return CmykColorSpace.getInstance();
		}
		return null;
	}

	/**
	 * copies soft/hard mask entries from the original stream
	 * 
	 * @param imgStream
	 *            image stream to copy from
	 * @param newStream
	 *            new stream to write to
	 */
	private static void copyMaskEntries(PDFStream imgStream, PDFStream newStream) throws PDFException {
		// A Mask entry takes precedence, so an SMask is not copied when a Mask is present. Raw entries are copied so
		// that indirect references remain references.
		if (imgStream.getEntry(MASK_KEY) != null) {
			newStream.put(MASK_KEY, imgStream.getRaw(MASK_KEY));
		} else if (imgStream.getEntry(SMASK_KEY) != null) {
			newStream.put(SMASK_KEY, imgStream.getRaw(SMASK_KEY));
		}
	}

	/**
	 * Creates a new RGB image from the image source.
	 * 
	 * @return new BufferedImage in RGB format.
	 */
	private static BufferedImage toRgbImage(PdfColorSpace cs, ImageSource source) throws PDFException {
		int w = source.getWidth();
		int h = source.getHeight();

		int sourceBands = source.getNumComponents();

		// This budget counts samples rather than bytes, so the int buffer may take up to four
		// times MAX_CHUNK_BYTES. The rgbMap output still holds the full image, at 3 bytes per
		// pixel.
		int buffer[] = new int[(Math.min(MAX_CHUNK_BYTES / (w * sourceBands), source.getHeight()) * w * sourceBands)];
		byte[] rgbMap = new byte[w * h * 3];

		int scanLineCount = 0;

		int dataBufferIndex = 0;
		while (scanLineCount < h) {
			long current = System.currentTimeMillis();
			int lines = source.readLines(buffer, 0, Math.min(MAX_CHUNK_BYTES / (w * sourceBands), source.getHeight()));
			cs.toRgb(buffer, w, lines, source.getBitsPerComponent(), rgbMap, dataBufferIndex);
			// The output offset advances by 3 bytes per pixel for each line returned by readLines.
			// It follows the number of lines actually read, not the number requested.
			dataBufferIndex += w * lines * 3;
			scanLineCount += lines;
			DebugLog.debug(scanLineCount + " " + (System.currentTimeMillis() - current) + " ms");

		}

		WritableRaster rgbRaster = Raster.createInterleavedRaster(new DataBufferByte(rgbMap, rgbMap.length), w, h, w * 3, 3, new int[] { 0, 1, 2 }, null);
		return new BufferedImage(RGB_MODEL, rgbRaster, false, null);
	}

	/**
	 * Creates a new Gray image from the image source.
	 * 
	 * @return new {@link BufferedImage} the image in Gray format.
	 */
	private static BufferedImage toGrayImage(PdfColorSpace cs, ImageSource source) throws PDFException {

		int w = source.getWidth();
		int h = source.getHeight();

		int sourceBands = source.getNumComponents();

		int buffer[] = new int[(Math.min((MAX_CHUNK_BYTES / (w * sourceBands)), source.getHeight()) * w * sourceBands)];
		int scanLineCount = 0;
		BufferedImage rgbSrc = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		byte[] grayMap = ((DataBufferByte) (rgbSrc.getRaster().getDataBuffer())).getData();
		int dataBufferIndex = 0;
		while (scanLineCount < h) {
			long current = System.currentTimeMillis();
			int lines = source.readLines(buffer, 0, Math.min((MAX_CHUNK_BYTES / (w * sourceBands)), source.getHeight()));
			cs.toGray(buffer, w, lines, source.getBitsPerComponent(), grayMap, dataBufferIndex);
			// Gray output is one byte per pixel, so the offset advances by w bytes per line read.
			dataBufferIndex += w * lines;
			scanLineCount += lines;
			DebugLog.debug(scanLineCount + " " + (System.currentTimeMillis() - current) + " ms");
		}
		return rgbSrc;
	}

	/**
	 * Creates a new CMYK image from the image source.
	 * 
	 * @param cs
	 *            color space of the source data.
	 * @param source
	 *            image source to read the samples from.
	 * @return new {@link BufferedImage} the given image in CMYK format.
	 */
	private static BufferedImage toCmykImage(PdfColorSpace cs, ImageSource source) throws PDFException {

		int w = source.getWidth();
		int h = source.getHeight();
		int sourceBands = source.getNumComponents();

		int buffer[] = new int[(Math.min((MAX_CHUNK_BYTES / (w * sourceBands)), source.getHeight()) * w * sourceBands)];
		int scanLineCount = 0;
		ICC_ColorSpace cmykColorSpace = CmykColorSpace.getInstance().getIccColorSpace();

		// CMYK conversion needs an ICC profile. Without one, the method fails rather than
		// producing uncolored data.
		if (cmykColorSpace == null) {
			throw new PDFException("Missing CMYK profile");
		}

		// The raster is pixel-interleaved with 4 bands, so each pixel takes w * 4 consecutive
		// bytes per row.
		WritableRaster cmykRaster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, w, h, 4, null);

		ComponentColorModel ccm = new ComponentColorModel(cmykColorSpace, new int[] { 8, 8, 8, 8 }, false, false, Transparency.OPAQUE,
				DataBuffer.TYPE_BYTE);

		BufferedImage cmykImage = new BufferedImage(ccm, cmykRaster, false, null);
		byte[] cmykChunk = ((DataBufferByte) cmykRaster.getDataBuffer()).getData();

		int dataBufferIndex = 0;
		while (scanLineCount < h) {
			long current = System.currentTimeMillis();
			int lines = source.readLines(buffer, 0, Math.min((MAX_CHUNK_BYTES / (w * sourceBands)), source.getHeight()));
			cs.toCmyk(buffer, w, lines, source.getBitsPerComponent(), cmykChunk, dataBufferIndex, cmykColorSpace);
			// CMYK output is four interleaved bytes per pixel.
			dataBufferIndex += w * lines * 4;
			scanLineCount += lines;
			DebugLog.debug(scanLineCount + " " + (System.currentTimeMillis() - current) + " ms");
		}

		return cmykImage;
	}

	/**
	 * Thresholds the image to one bit per pixel, each row padded to a full
	 * byte. Set bits mark light pixels.
	 * 
	 * @return byte[] containing the packed bits.
	 */
	private static byte[] thresholdToBits(PdfColorSpace cs, ImageSource source) throws PDFException {

		int w = source.getWidth();

		int sourceBands = source.getNumComponents();

		int buffer[] = new int[(Math.min((MAX_CHUNK_BYTES / (w * sourceBands * 4)), source.getHeight()) * w * sourceBands)];
		byte packBuffer[] = new byte[w * (Math.min((MAX_CHUNK_BYTES / (w * sourceBands * 4)), source.getHeight()))];
		byte[] rgbMap = new byte[((w + 7) / 8) * source.getHeight()];

		int sourceBitDepth = source.getBitsPerComponent();
		int scanLineCount = 0;
		int dataBufferIndex = 0;

		while (scanLineCount < source.getHeight()) {

			long current = System.currentTimeMillis();
			// Same chunking as encodeJbig2: about MAX_CHUNK_BYTES of int samples at 4 bytes each,
			// and never more than the lines remaining.
			int scanLines = Math.min((MAX_CHUNK_BYTES / (w * sourceBands * 4)), source.getHeight() - scanLineCount);

			source.readLines(buffer, 0, scanLines);
			cs.toGray(buffer, w, scanLines, sourceBitDepth, packBuffer, 0);

			int bufferCounter = 0;
			for (int line = 0; line < scanLines; line++) {
				int curBit = 0x80;
				for (int pixel = 0; pixel < w * 8; pixel += 8) {
					// Light pixels set their bit here, so in a DeviceGray 1-bit image a 1 means
					// white. This is the reverse of the JBIG2 path, where set bits mark dark
					// pixels.
					if ((packBuffer[bufferCounter++] & 0xFF) >= BIT_THRESHOLD) {
						rgbMap[dataBufferIndex] |= curBit;
					}

					curBit >>= 1;
					if (curBit == 0) {
						curBit = 0x80;
						dataBufferIndex++;
					}
				}

				// Pads each row to a whole byte. For example, w = 10 gives 2 bytes per row, and
				// the next row starts at a fresh byte.
				if (curBit != 0x80)
					dataBufferIndex++;
			}
			scanLineCount += scanLines;
			DebugLog.debug(scanLineCount + " " + (System.currentTimeMillis() - current) + " ms");
		}

		return rgbMap;
	}

	/**
	 * Gets the device color space (RGB, gray or CMYK) to encode an image of the
	 * given color space with.
	 * 
	 * @param cs
	 *            color space to get the base color space for
	 * @return PdfColorSpace instance to use as the base color space, or null if
	 *         none applies.
	 */
	private static PdfColorSpace baseColorSpace(PdfColorSpace cs) {
		ColorSpaceFamily jpxColorSpace = cs.getFamily();
		PdfColorSpace baseCs = null;
		// The device family decides first. ICC spaces map by their number of components, Pattern
		// maps to RGB, Lab maps to gray, and Separation follows its alternate space recursively.
		// Any other space returns null.
		if (jpxColorSpace instanceof RgbColorSpace) {
			baseCs = jpxColorSpace;
		} else if (jpxColorSpace instanceof GrayColorSpace) {
			baseCs = jpxColorSpace;
		} else if (jpxColorSpace instanceof CmykColorSpace) {
			baseCs = jpxColorSpace;
		} else if (cs instanceof IccColorSpace) {
			IccColorSpace icc = (IccColorSpace) cs;
			ICC_ColorSpace iccCs = icc.getIccColorSpace();
			if (iccCs.getType() == ColorSpace.TYPE_RGB) {
				baseCs = RgbColorSpace.getInstance();
			} else if (iccCs.getType() == ColorSpace.TYPE_CMYK) {
				baseCs = CmykColorSpace.getInstance();
			} else if (iccCs.getType() == ColorSpace.TYPE_GRAY) {
				baseCs = GrayColorSpace.getInstance();
			}
		} else if (cs instanceof PatternColorSpace) {
			baseCs = RgbColorSpace.getInstance();
		} else if (cs instanceof LabColorSpace) {
			baseCs = GrayColorSpace.getInstance();
		} else if (cs instanceof SeparationColorSpace) {
			baseCs = baseColorSpace(((SeparationColorSpace) cs).getAlternate());
		}

		return baseCs;
	}

	/**
	 * Gets the pdf colorspace name of an image.
	 * 
	 * @param image
	 *            to get the color space name for.
	 * @return String representing the color space name.
	 */
	public static String colorSpaceName(PdfImage image) {
		return image.getColorSpace().getName();
	}

	/**
	 * Color image: neither grayscale nor indexed.
	 * 
	 * @param image
	 *            to test.
	 * @return true if image is a color image.
	 */
	public static boolean isColor(PdfImage image) {
		// Any color space other than DeviceGray, CalGray or Indexed counts as color, including
		// CMYK, Lab and ICC spaces.
		return !isMultiBitGray(image) && !isBilevelGray(image) && !isIndexed(image);
	}

	/**
	 * Does the image have multi-bit samples and is in grayscale (CalGray or
	 * DeviceGray)?
	 * 
	 * @param image
	 *            to test.
	 * @return true if image is multi-bit grayscale.
	 */
	public static boolean isMultiBitGray(PdfImage image) {
		String cs = colorSpaceName(image);
		if (("DeviceGray".equalsIgnoreCase(cs) || "CalGray".equalsIgnoreCase(cs)) && image.getBitsPerComponent() > 1)
			return true;
		return false;
	}

	/**
	 * Is the image B/W (1-bit, grayscale)?
	 * 
	 * @param image
	 *            to test.
	 * @return true if image is B/W (1-bit grayscale).
	 */
	public static boolean isBilevelGray(PdfImage image) {
		String cs = colorSpaceName(image);
		if (("DeviceGray".equalsIgnoreCase(cs) || "CalGray".equalsIgnoreCase(cs)) && image.getBitsPerComponent() == 1)
			return true;
		return false;
	}

	/**
	 * Is the image Indexed?
	 * 
	 * @param image
	 *            to test.
	 * @return true if image is indexed.
	 */
	public static boolean isIndexed(PdfImage image) {
		return "Indexed".equalsIgnoreCase(colorSpaceName(image));
	}

	/**
	 * Gets the pixel size of an image scaled down so that it fits maxPixel,
	 * when both given sizes exceed maxPixel.
	 * 
	 * @param imgW
	 *            int image width in pixels
	 * @param imgH
	 *            int image height in pixels
	 * @param imgWidth
	 *            float image width compared against maxPixel
	 * @param imgHeight
	 *            float image height compared against maxPixel
	 * @param maxPixel
	 *            int max size, 0 or less for no limit.
	 * @return Dimension which represents the size of the resampled image.
	 */
	public static Dimension scaledSize(int imgW, int imgH, float imgWidth, float imgHeight, int maxPixel) {
		Dimension size = new Dimension(imgW, imgH);
		if (maxPixel > 0) {
			float pixelW = imgWidth;
			float pixelH = imgHeight;
			// The image is resized only when both dimensions exceed maxPixel, and the aspect ratio
			// is kept. For example, 3000x2000 with maxPixel 1000 gives a ratio of 0.5 and a size
			// of 1500x1000.
			if (pixelW > maxPixel && pixelH > maxPixel) {
				float ratio = Math.min(maxPixel / pixelW, maxPixel / pixelH);
				// We don't want the image to go below 1x1
				int newWidth = (int) Math.max(1, imgW * ratio);
				int newHeight = (int) Math.max(1, imgH * ratio);
				size.setSize(newWidth, newHeight);
			}
		}
		return size;
	}
}
