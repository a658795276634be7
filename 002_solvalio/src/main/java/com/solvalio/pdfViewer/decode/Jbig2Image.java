/*
 * Decodes a 1-bit JBIG2-compressed PDF image into packed bytes. It serves them either as a gray
 * ImageSource for tiled rendering or as a two-color BufferedImage. The constructor rejects any bit
 * depth other than 1 and reads Decode to decide on inversion. decodeBytes is the single decode
 * path: it resolves optional shared globals, decodes the page, inverts if needed, and keeps the
 * result in a soft cache that openStream and getImage both read.
 */
package com.solvalio.pdfViewer.decode;

import com.solvalio.jbig2.decoder.Jbig2Decoder;
import com.solvalio.jbig2.decoder.Jbig2Globals;
import com.solvalio.jbig2.error.Jbig2Exception;
import com.solvalio.jbig2.image.Jbig2Bitmap;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.ObjectCache;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.document.PdfDocument;
import com.solvalio.pdf.filter.PackedBitSource;
import com.solvalio.pdf.font.AnnotationContext;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.content.GraphicsWrapper;
import com.solvalio.pdf.jpeg.ColorConvertingPainter;
import com.solvalio.pdf.jpeg.ImageElement;
import com.solvalio.pdf.jpeg.ImageResampler;
import com.solvalio.pdf.jpeg.ImageSource;
import com.solvalio.pdf.jpeg.RenderTask;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.color.PdfColorSpace;
import com.solvalio.pdfViewer.color.GrayColorSpace;
import com.solvalio.util.DebugLog;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.lang.ref.SoftReference;

public class Jbig2Image extends ImageElement {
	private static final String GLOBALS_KEY = "JBIG2Globals"; //$NON-NLS-1$

	/**
	 * Class-wide lock that serialises lookup and creation of the per-document globals cache below,
	 * so two threads never build separate caches or decode the same globals twice.
	 */
	private static final String EMPTY_LOCK = ""; //$NON-NLS-1$

	/**
	 * A soft reference to the decoded image buffer
	 */
	private SoftReference<byte[]> decodedCache;

	private boolean invert = true;

	private static final byte[] BILEVEL_PALETTE;
	static {
		BILEVEL_PALETTE = new byte[2];
		BILEVEL_PALETTE[1] = (byte) 255;
	}
	/**
	 * Two-entry palette: bit 0 shows as 0 (black) and bit 1 as 255 (white) in red, green and blue
	 * alike. With inversion on, a bit the decoder stores as 1 becomes 0 and so is drawn black.
	 */
	private static final ColorModel BILEVEL_COLOR_MODEL = new IndexColorModel(1, 2, BILEVEL_PALETTE, BILEVEL_PALETTE,
			BILEVEL_PALETTE);

	public Jbig2Image(PDFStream imgDict, DocumentContext fdc, AnnotationContext ac) throws PDFException {
		super(imgDict, fdc, ac);
		if (PdfUtil.toInt(imgDict.getValue("BitsPerComponent")) != 1) //$NON-NLS-1$
			throw new PDFException("Invalid JBIG2 Image"); //$NON-NLS-1$
		if (imgDict.getValue("Decode") != null) { //$NON-NLS-1$
			PdfArray decode = (PdfArray) imgDict.getValue("Decode"); //$NON-NLS-1$
			// Only the first two entries are compared, so any other array, such as [0 1], keeps
			// inversion on.
			if (decode.size() >= 2 && PdfUtil.toDouble(decode.get(0)) == 1.0f
					&& PdfUtil.toDouble(decode.get(1)) == 0.0f) {
				// A decode array of [1 0] turns off the default inversion
				invert = false;
			}
		}
	}

	/**
	 * Retrieves a JBIG2 globals decoder for the PDF stream.
	 * 
	 * @param imgDict
	 *            a PDF stream object
	 * @return a JBIG2 globals decoder, or null if the stream has none
	 */
	private static Jbig2Globals getGlobalsDecoder(PDFStream imgDict) throws Jbig2Exception, PDFException {
		PdfDictionary globalsParams = findJbig2Params(imgDict);
		if (globalsParams == null)
			return null;

		PDFStream globalsStream = (PDFStream) globalsParams.getValue(GLOBALS_KEY);
		if (globalsStream == null)
			return null;

		// Globals for a document live in an ObjectCache in its property map, keyed by the globals
		// stream's cache key, so images sharing one globals stream decode it only once. A stream
		// with no owning document is decoded afresh on every call.
		PdfDocument ownerDoc = globalsStream.getDocument();
		if (ownerDoc != null) {
			synchronized (EMPTY_LOCK) {
				ObjectCache docCache = (ObjectCache) ownerDoc.getPropertyMap().get("JBIG2GlobalCTX"); //$NON-NLS-1$
				if (docCache == null) {
					docCache = new ObjectCache();
					ownerDoc.getPropertyMap().put("JBIG2GlobalCTX", docCache); //$NON-NLS-1$
				}

				Jbig2Globals globalsDecoder = (Jbig2Globals) docCache.get(globalsStream.getCacheKey());
				if (globalsDecoder == null) {
					byte[] globalsBytes = globalsStream.getDecodedData();
					globalsDecoder = Jbig2Decoder.decodeGlobals(globalsBytes, true);
					docCache.put(globalsStream.getCacheKey(), globalsDecoder);
				}

				return globalsDecoder;
			}
		} else {
			byte[] globalsBytes = globalsStream.getDecodedData();
			return Jbig2Decoder.decodeGlobals(globalsBytes, true);
		}

	}

	private static PdfDictionary findJbig2Params(PDFStream imgDict) throws PDFException {
		PdfObject filterObj = imgDict.getValue("Filter");
		if (filterObj != null) {
			if (filterObj instanceof PdfArray) {
				PdfArray filterArr = (PdfArray) filterObj;

				// DecodeParms is read as an array parallel to Filter, so the entry at the
				// JBIG2Decode position holds its parameters. A missing or non-dictionary entry
				// lets the loop run on and end in null.
				PdfArray params = (PdfArray) imgDict.getValue("DecodeParms");
				for (int i = 0; i < filterArr.size(); ++i) {
					PdfName filter = (PdfName) filterArr.get(i);
					if (filter.nameEquals("JBIG2Decode")) {
						if (params != null && params.get(i) != null) {
							if (params.get(i) instanceof PdfDictionary)
								return (PdfDictionary) params.get(i);
						}
					}
				}
			} else if (filterObj instanceof PdfName) {
				PdfName filter = (PdfName) filterObj;
				if (filter.nameEquals("JBIG2Decode"))
					return (PdfDictionary) imgDict.getValue("DecodeParms");
			}
		}
		return null;
	}

	/**
	 * Decodes a JBIG2 image from a PDF stream object.
	 * 
	 * @param imgDict
	 *            a PDF stream object
	 * @return the decoded JBIG2 bitmap
	 * @throws Jbig2Exception
	 *             if the stream cannot be decoded or holds no page
	 */
	public static Jbig2Bitmap decodeImage(PDFStream imgDict) throws Jbig2Exception, PDFException {
		Jbig2Globals globalsDecoder = getGlobalsDecoder(imgDict);

		// The globals are null when the stream has none. A null page result is turned into a
		// Jbig2Exception below.
		Jbig2Bitmap bitmap = Jbig2Decoder.decodePage(globalsDecoder, imgDict.decodeUpTo("JBIG2Decode"), true);

		if (bitmap != null)
			return bitmap;
		throw new Jbig2Exception("No JBIG2 Pages."); //$NON-NLS-1$

	}

	@Override
	public int getNumComponents() {
		return 1;
	}

	private synchronized byte[] decodeBytes() throws PDFException {
		// The soft reference lets the collector drop the bytes under memory pressure, and a
		// cleared reference just triggers a fresh decode. Bytes are cached only after inversion,
		// so a cache hit is never flipped twice.
		if (decodedCache != null) {
			byte[] bytes = decodedCache.get();
			if (bytes != null)
				return bytes;
		}

		try {
			Jbig2Bitmap bitmap = decodeImage(dict);
			byte[] bytes = bitmap.getBytes();
			if (invert) {
				// invert every bit
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] ^= -1;
				}
			}

			decodedCache = new SoftReference<byte[]>(bytes);
			return bytes;

		} catch (Jbig2Exception e) {
			throw new PDFException("Error reading JBIG2 image.", e); //$NON-NLS-1$
		}
	}

	@Override
	public ImageSource openStream() throws PDFException {
		// Each call gets a new reader over the same cached bytes, read as sourceWidth by
		// sourceHeight 1-bit samples.
		return new PackedBitSource(new ByteArrayInputStream(decodeBytes()), sourceWidth, sourceHeight);
	}

	@Override
	public PdfColorSpace getColorSpace() {
		return GrayColorSpace.getInstance();
	}

	@Override
	protected RenderTask createBlock(GraphicsWrapper gx, Rectangle bounds, float scaleW, float scaleH)
			throws PDFException {
		ImageSource img = openStream();
		GrayColorSpace gray = GrayColorSpace.getInstance();
		// At exactly 1:1 the source is only clipped to bounds. Any other scale goes through a
		// resampler over bounds, and both paths paint through a gray converter.
		if (scaleW == 1.0f && scaleH == 1.0f) {
			img.setRegion(bounds);
			return new RenderTask(img, gray, new ColorConvertingPainter(gray));
		} else {
			ImageResampler res = ImageResampler.create(img, bounds, scaleW, scaleH);
			return new RenderTask(res, gray, new ColorConvertingPainter(gray));
		}
	}

	@Override
	public synchronized BufferedImage getImage() {
		try {
			byte[] bits = decodeBytes();
			DataBuffer db = new DataBufferByte(bits, bits.length);
			// A 1-bit packed raster starts each row on a byte boundary; for example, width 10
			// takes 2 bytes per row. The decoded bytes are wrapped with that row layout.
			WritableRaster raster = Raster.createPackedRaster(db, getDecodedWidth(), getDecodedHeight(), 1, null);
			return new BufferedImage(BILEVEL_COLOR_MODEL, raster, false, null);
		} catch (PDFException e) {
			DebugLog.log(e);
			return new PlaceholderImage(getWidth(), getHeight()).getImage();
		}
	}

	@Override
	protected void renderForPrinter(GraphicsWrapper gx, float widthRatio, float heightRatio) throws PDFException {
		// Without imageData, the whole decoded bitmap is drawn in strips; otherwise rendering goes
		// through renderScaled with the given ratios.
		if (imageData == null) {
			drawInStrips(gx, getImage());
		} else {
			renderScaled(gx, widthRatio, heightRatio);
		}
	}
}
