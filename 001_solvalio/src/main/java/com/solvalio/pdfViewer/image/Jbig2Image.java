/*
 * Reads a 1-bit JBIG2 image stream's size, decode values, data bytes and optional globals when it
 * is constructed. It decodes the first JBIG2 page into a BufferedImage only when an image is
 * requested. Full-size output wraps the page bitmap in a 1-bit packed raster whose two-entry
 * palette comes from the decode values. An output smaller in both directions is mapped to 8-bit
 * gray and resampled instead. findDecodeParms and getJbig2Globals locate the JBIG2Globals stream,
 * both for the instance and for the static decodeAllPages and decodeFirstPage helpers.
 */
package com.solvalio.pdfViewer.image;

import com.solvalio.jbig2.decoder.Jbig2Decoder;
import com.solvalio.jbig2.error.Jbig2Exception;
import com.solvalio.jbig2.page.Jbig2Page;
import com.solvalio.licensing.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.raster.ByteResampler;
import com.solvalio.pdf.raster.SampleMapper;
import com.solvalio.pdf.dialogs.PdfUtil;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Vector;

/**
 * Image decoder for JBIG2 encoded image streams.
 */
public class Jbig2Image extends ImageBase {

	private int width;
	private int height;
	/**
	 * The JBIG2 bytes passed to Jbig2Decoder, taken from decodeUpTo with the JBIG2Decode filter
	 * name.
	 */
	private byte[] jbig2Data;
	/**
	 * Decoded JBIG2Globals stream, or null when the decode parameters hold none.
	 */
	private byte[] globalsData;
	/**
	 * The gray level for bit 0 and the gray level for bit 1, in that order.
	 */
	private int[] decodeRange;
	private IndexColorModel bilevelModel;
	
	/** JBIG2 Globals Reference in a decode params dictionary */
	private static final String JBIG2_GLOBALS_KEY = "JBIG2Globals";
	/**
	 * Bit 0 maps to 255 (white) and bit 1 maps to 0 (black).
	 */
	private static final int[] DEFAULT_DECODE = { 0xFF, 0 };
	/** Grayscale, 8 bits, 256 indexes */
	private static IndexColorModel GRAYSCALE_MODEL;
	
	static {

		// Setup color model for 8 bit grayscale
		int numColors = 256;
		byte[] palette = new byte[numColors];
		for (int i = 0; i < palette.length; i++) {
			palette[i] = (byte) i;
		}
		// Identity palette, so index i is drawn as gray level i.
		GRAYSCALE_MODEL = new IndexColorModel(8, numColors, palette, palette, palette);
	}

	/** Since we only need 1 band, this can be pre-calculated */
	private static final int[] SINGLE_BAND_OFFSET = new int[1];
		
	/**
	 * <p>
	 * Reads the image size, decode values and JBIG2 data from the stream.
	 * </p>
	 * 
	 * @param stream the image stream
	 * @throws PDFException if the image is not a 1 bit per component image
	 */
	public Jbig2Image(PDFStream stream) throws PDFException {
		// Validate Input
		if (PdfUtil.getInt(stream.get(BITS_PER_COMPONENT_KEY)) != 1) {
			// Only 1 bit per component is accepted. ImageFactory catches this and substitutes a
			// blank image.
			throw new PDFException("Invalid JBIG2 Image");
		}
		
		width = PdfUtil.getInt(stream.get(WIDTH_KEY));
		height = PdfUtil.getInt(stream.get(HEIGHT_KEY));

		decodeRange = DEFAULT_DECODE;
		if (stream.get(DECODE_KEY) != null) {
			PdfArray decode = (PdfArray)stream.get(DECODE_KEY);
			// Validate the decode array size
			if (decode.size() >= 2) {
				decodeRange = new int[2];
				// Each decode value d becomes (1 - d) * 255, capped at 255. Decode [0 1] gives 255
				// and 0, the same as the default, while [1 0] gives 0 and 255, which inverts the
				// image. Arrays with fewer than two entries keep the default.
				decodeRange[0] = (int)Math.min(255, (1 - PdfUtil.getDouble(decode.get(0))) * 255);
				decodeRange[1] = (int)Math.min(255, (1 - PdfUtil.getDouble(decode.get(1))) * 255);
			}
		}
		
		byte[] palette = { (byte)decodeRange[0], (byte)decodeRange[1] };
		// A two-color, 1-bit palette: index 0 uses decodeRange[0] and index 1 uses decodeRange[1].
		bilevelModel = new IndexColorModel(1, 2, palette, palette, palette);

		// Adding in the Globals data
		jbig2Data = stream.decodeUpTo("JBIG2Decode");
		globalsData = getJbig2Globals(stream);
	}
	
	public int getHeight() {
		return height;
	}
	
	public int getWidth() {
		return width;
	}
	

	/**
	 * <p>
	 * Decodes the full image and, when a smaller size is requested in both
	 * directions, converts it to gray and reduces it to that size.
	 * </p>
	 * 
	 * @param scaledWidth the requested width
	 * @param scaledHeight the requested height
	 * @return the decoded image
	 * @throws PDFException if the data holds no page or cannot be decoded
	 */
	protected BufferedImage renderImage(int scaledWidth, int scaledHeight) throws PDFException {
		try {		
			// Decode the data from the stream
			Vector jbig2Pages = Jbig2Decoder.decode(globalsData, jbig2Data, true);

			// Validate and extract the single page that is available
			if (jbig2Pages == null || jbig2Pages.size() <= 0) {
				throw new PDFException("No JBIG2 Pages Present");
			}
			Jbig2Page jbig2Page = (Jbig2Page) jbig2Pages.get(0);
			byte[] data = jbig2Page.getBitmap();
			// Each bitmap row is padded to whole bytes, and long arithmetic keeps the product from
			// overflowing. Width 10 and height 5 need 2 * 5 = 10 bytes.
			if (data == null || data.length < ((width + 7L) / 8) * height) {
				throw new PDFException("Invalid JBIG2 Image");
			}

			// Check if a smaller image was requested
			if ((scaledWidth < width) && (scaledHeight < height)) {
				// Expand the bilevel data to 8-bit gray using the decode values
				data = ByteResampler.resample(SampleMapper
						.map(data, width, height, decodeRange, 1), scaledWidth, scaledHeight);

				// Pixel stride 1, line stride scaledWidth and the single band offset {0} read the
				// resampled array as one gray byte per pixel, row after row.
				WritableRaster raster = Raster.createInterleavedRaster(new DataBufferByte(data, data.length), scaledWidth,
						scaledHeight, scaledWidth, 1, SINGLE_BAND_OFFSET, null);
				return new BufferedImage(GRAYSCALE_MODEL, raster, false, null);
			} else {
				// Used when the requested size is not smaller in both directions: 1 bit per pixel
				// on byte-padded rows, matching the length check above.
				WritableRaster raster = Raster.createPackedRaster(
						new DataBufferByte(data, data.length), width,
						height, 1, null);

				return new BufferedImage(bilevelModel, raster, false, null);
			}
		} catch (Jbig2Exception e) {
			// Decoder failures are rethrown as PDFException carrying the same message.
			LicenseValidator.printStackTraceIfDebug(e);
			throw new PDFException(e.getMessage());
		}
	}

	/**
	 * <p>
	 * Creates the image at its full size.
	 * </p>
	 */
	public synchronized BufferedImage createImage() {
		// Always requests the full width and height.
		return getImage(width, height);
	}
	
	/*
	 * <p>
	 * Search the filters if available, find the JBIG2Decode filter and then
	 * extract the JBIG2Globals key from the stream
	 * </p>
	 */
	private static byte[] getJbig2Globals(PDFStream stream) throws PDFException {
		PdfDictionary decodeParms = findDecodeParms(stream);

		if (decodeParms != null) {
			// The JBIG2Globals entry is cast to a stream, and its decoded bytes are returned.
			PDFStream globalsStream = (PDFStream) decodeParms.get(JBIG2_GLOBALS_KEY);
			if (globalsStream != null)
				return globalsStream.getDecodedData();
		}

		return null;
	}

	/*
	 * <p>
	 * Search the filter arrays to find the JBIG2 Decode Params
	 * </p>
	 */
	private static PdfDictionary findDecodeParms(PDFStream stream) throws PDFException {
		// Check input
		PdfObject filters = stream.get(FILTER_KEY);
		if (filters == null) {
			return null;
		}

		PdfDictionary jbig2DecodeParms = null;

		// Filter can be an array or name, handle both cases
		if (filters instanceof PdfArray) {
			PdfArray filtersArray = (PdfArray) filters;
			// Decode parameter entries line up with filters by index.
			PdfArray parmsArray = (PdfArray) stream.get(DECODE_PARMS_KEY);
			
			// Enumerate the filters looking for jbig2
			for (int i = 0; i < filtersArray.size(); i++) {
				PdfName filter = (PdfName) filtersArray.get(i);

				if (filter.nameEquals("JBIG2Decode")) {
					// If decodeParms exists break and exit the loop
					// if not, we need to continue looking.
					if (parmsArray != null && parmsArray.get(i) != null && parmsArray.get(i) instanceof PdfDictionary) {
						// The first JBIG2Decode filter that has a dictionary at its index wins.
						// One without a dictionary does not stop the search.
						jbig2DecodeParms = (PdfDictionary) parmsArray.get(i);
						break;
					}
				}
			}	
		} else if (filters instanceof PdfName) {
			// Only a single filter specified, find it!
			PdfName filter = (PdfName) filters;

			if (filter.nameEquals("JBIG2Decode")) {
				// With a single filter name, DecodeParms is expected to be a dictionary.
				jbig2DecodeParms = (PdfDictionary) stream.get(DECODE_PARMS_KEY);
			}
		}

		return jbig2DecodeParms;
	}

	/**
	 * <p>
	 * Decode all the available pages from the stream. Each page is returned
	 * in a vector.
	 * </p>
	 * 
	 * @param stream the image stream
	 * @return the decoded pages
	 */
	public static Vector decodeAllPages(PDFStream stream) throws PDFException, Jbig2Exception {
		// Unlike renderImage, this returns every decoded page and does not check for an empty
		// result.
		byte[] data  = stream.decodeUpTo("JBIG2Decode");
		return Jbig2Decoder.decode(getJbig2Globals(stream), data, true);
	}

	/**
	 * <p>
	 * Decode the first page of JBIG2 data from the stream.
	 * </p>
	 * 
	 * @param stream the image stream
	 * @return the first decoded page
	 * @throws Jbig2Exception if the data holds no page
	 */
	public static Jbig2Page decodeFirstPage(PDFStream stream) throws Jbig2Exception, PDFException {
		byte[] data  = stream.decodeUpTo("JBIG2Decode");
		Vector jbig2Pages = Jbig2Decoder.decode(getJbig2Globals(stream), data, true);

		// Validate and extract the single page that is available
		if (jbig2Pages == null || jbig2Pages.size() <= 0) {
			// An empty result is reported as Jbig2Exception here, where renderImage throws
			// PDFException.
			throw new Jbig2Exception("No JBIG2 Pages.");
		}
		return (Jbig2Page) jbig2Pages.get(0);
	}

}
