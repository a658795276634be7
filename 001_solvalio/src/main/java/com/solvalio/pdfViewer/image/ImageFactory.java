/*
 * Chooses a decoder for an image stream and reuses decoders for streams that are referenced
 * objects. loadImage looks up the stream's reference in an ObjectCache and builds a decoder only
 * when none is cached. createInlineImage copies abbreviated inline-image keys to their full names
 * and then builds without caching. buildImage picks the decoder in this order: image mask, then
 * filter, then resolved color space. Any failure yields a BlankImage of the stream's Width and
 * Height.
 */
package com.solvalio.pdfViewer.image;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.logging.PrintLogger;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.dialogs.ObjectCache;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfViewer.color.ColorConverter;
import com.solvalio.pdfViewer.color.GrayColorSpace;
import com.solvalio.pdfViewer.color.IccColorSpace;
import com.solvalio.pdfViewer.color.IndexedColorSpace;
import com.solvalio.pdfViewer.color.RgbColorSpace;
import com.solvalio.pdfViewer.layers.VisibilityGroup;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.PageResources;

/**
 * Factory class for creating ImageDecoder concrete implementations. 
 * This factory returns subclass implementations based on the filter and
 * color space of the image stream.
 */
public class ImageFactory {

	private static final String IMAGE_MASK_KEY = "ImageMask";
	private static final String INLINE_DECODE_KEY = "Decode";
	/** DP abbreviation, or full DecodeParms key for inline image dictionaries */
	private static final String DECODE_PARMS_ABBR = "DP", DECODE_PARMS_FULL_KEY = "DecodeParms";
	
	/**
	 * Cache keyed by PDFReference and private to this factory instance. Only loadImage writes to
	 * it, so every value in it is an ImageDecoder.
	 */
	private ObjectCache imageCache;
	
	public ImageFactory() {
		imageCache = new ObjectCache();
	}
	
	public ImageDecoder loadImage(PDFStream img, PageResources pr, FormFieldContext formContext) throws PDFException {
		PDFReference ref = img.getReference();
		
		ImageDecoder decoder = (ImageDecoder) imageCache.get(ref);
		if (decoder != null) {
			return decoder;
		}
		
		decoder = buildImage(img, pr, formContext);
		
		// A stream with no reference is rebuilt on every call and never cached.
		if (ref != null) {
			imageCache.put(ref, decoder);
		}
		
		return decoder;
	}
	
	private static final String COLOR_SPACE_ABBR = "CS";
	private static final String BITS_PER_COMPONENT_ABBR = "BPC";
	private static final String DECODE_ABBR = "D";
	private static final String FILTER_ABBR = "F";
	private static final String HEIGHT_ABBR = "H";
	private static final String IMAGE_MASK_ABBR = "IM";
	private static final String WIDTH_ABBR = "W";
	
	public ImageDecoder createInlineImage(PDFStream img, PageResources pr, FormFieldContext formContext) throws PDFException {
		// The abbreviated keys must be copied before buildImage runs, because buildImage and the
		// decoders read only the full names.
		copyEntry(img, COLOR_SPACE_ABBR, "ColorSpace");
		copyEntry(img, BITS_PER_COMPONENT_ABBR, "BitsPerComponent");
		copyEntry(img, DECODE_ABBR, INLINE_DECODE_KEY);
		copyEntry(img, FILTER_ABBR, "Filter");
		copyEntry(img, HEIGHT_ABBR, "Height");
		copyEntry(img, IMAGE_MASK_ABBR, IMAGE_MASK_KEY);
		copyEntry(img, WIDTH_ABBR, "Width");
		
		// The DecodeParms key is copied last, together with the other entries before building.
		copyEntry(img, DECODE_PARMS_ABBR, DECODE_PARMS_FULL_KEY);
		
		return buildImage(img, pr, formContext);
	}
	
	private void copyEntry(PDFStream stream, String abbrKey, String fullKey) throws PDFException {
		// A full-name entry is replaced only when the abbreviation is present, and the abbreviated
		// entry is left in the stream.
		if (stream.get(abbrKey) != null) {
			stream.put(fullKey, stream.get(abbrKey));
		}
	}
		
	private ImageDecoder buildImage(PDFStream img, PageResources pageResources, FormFieldContext formContext)
			throws PDFException {
		ImageDecoder decoder = null;

		try {
			// Checking for a stencil mask
			if (img.get(IMAGE_MASK_KEY) != null && PdfUtil.getBoolean(img.get(IMAGE_MASK_KEY))) {
				// A stencil mask is decided before anything else. It is built from the stream
				// alone, with no color space, mask callback or optional content group.
				decoder = new StencilImage(img);
			} else {
				// determine the color space of the image 
				ColorConverter converter = RgbColorSpace.getInstance();
				PdfObject colorSpace = img.get("ColorSpace");// get the color space
				if (colorSpace != null) {
					converter = formContext.getColorSpaceFactory().createColorSpace(colorSpace, pageResources, formContext);
				}
				
				// Images can have an explicit mask or a soft mask, the explicit
				// mask is checked first
				ImageCallback maskCallback = null;
				
				if (img.get("Mask") != null) {
					// An explicit Mask takes priority over SMask. The callback gets false for a
					// Mask and true for an SMask.
					maskCallback = new ImageCallback(img, false, converter);					
				} else if (img.get("SMask") != null) {
					maskCallback = new ImageCallback(img, true, converter);
				}
				
				VisibilityGroup oc = null;
				PdfDictionary ocConfig = (PdfDictionary) img.get("OC");
				if (ocConfig != null) {
					oc = new VisibilityGroup(ocConfig, formContext.getOptionalContentProperties());
				}
				
				// check if this is a DCT (JPEG) encoded image
				if (img.hasFilter("DCTDecode")
						|| img.hasFilter("DCT")) {
					decoder = new JpegImage(img, converter, maskCallback);
					decoder.setOptionalContent(oc);
				} else if (img.hasFilter("JPXDecode")) {					
					decoder = new JpxImage(img, converter, maskCallback);
					decoder.setOptionalContent(oc);
				} else if (img.hasFilter("JBIG2Decode")) {						
					decoder = new Jbig2Image(img);
					decoder.setOptionalContent(oc);
				} else if (converter instanceof RgbColorSpace ){					
					decoder = new DecodedImage(img, converter, maskCallback);
					decoder.setOptionalContent(oc);
				} else if (converter instanceof GrayColorSpace) {					
					// A gray color space leads to IndexedImage, which is given no converter.
					decoder = new IndexedImage(img, maskCallback);
					decoder.setOptionalContent(oc);
				} else if (converter instanceof IccColorSpace) {
					decoder = new DecodedImage(img, converter, maskCallback);
					decoder.setOptionalContent(oc);
				} else if (converter instanceof IndexedColorSpace) {
					decoder = new PaletteImage(img, (IndexedColorSpace)converter, maskCallback);
					decoder.setOptionalContent(oc);
				} else {
					// default to 8-bit per component mapping image to the resolved
					// color space
					decoder = new DecodedImage(img, converter, maskCallback);
					decoder.setOptionalContent(oc);
				}
			}
		} catch (Throwable t) {
			// Any Throwable is caught here, including the Jbig2Image check for a non-1-bit image.
			// The error is logged and replaced by a blank image sized from Width and Height.
			PrintLogger.log(t, "Error creating image: ");
			ImageSize sz = new ImageSize(PdfUtil.getInt(img.get("Width")),
					PdfUtil.getInt(img.get("Height")));
			decoder = new BlankImage(sz.build());
		}

		return decoder;
	}
	
}
