package com.solvalio.pdf.resources.fonts;

import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.errors.PDFErrorHandling;
import com.solvalio.pdf.images.DctImage;
import com.solvalio.pdf.images.ImageMaskImage;
import com.solvalio.pdf.images.StreamImage;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.dialogs.ObjectCache;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.util.RenderHints;
import com.solvalio.pdfViewer.color.PdfColorSpace;
import com.solvalio.pdfViewer.color.ColorSpaces;
import com.solvalio.pdfViewer.color.GrayColorSpace;
import com.solvalio.pdfViewer.layers.VisibilityGroup;
import com.solvalio.pdfViewer.imaging.CcittImage;
import com.solvalio.pdfViewer.imaging.EmptyImage;
import com.solvalio.pdfViewer.imaging.Jbig2Image;
import com.solvalio.pdfViewer.imaging.JpxImage;
import com.solvalio.pdfViewer.imaging.RasterImage;

/**
 * Turns image streams into StreamImage objects, caching decoded images by their object reference.
 */
public class ImageFactory {
	private static final String IMAGE_MASK_KEY = "ImageMask"; //$NON-NLS-1$
	
	//image cache keyed by object reference
	private ObjectCache<PDFReference, StreamImage> imageCache = new ObjectCache<PDFReference, StreamImage>();
	private DocumentContext document;

	public ImageFactory(DocumentContext document) {
		this.document = document;
	}
	
	/**
	 * @param imageObj the image stream
	 * @return <code>true</code> if an image with the same object reference is in the cache already
	 */
	public boolean isCached (PDFStream imageObj) {
		PDFReference ref = imageObj.getReference();
		
		StreamImage image = imageCache.get (ref);
		return image != null;
	}

	public StreamImage getImage (PDFStream imageObj, GraphicsState gstate)
			throws PDFException {
		PDFReference ref = imageObj.getReference();

		// The cache key ignores the graphics state, so a hit returns the image decoded under the
		// gstate and color space of the first call.
		StreamImage image = imageCache.get (ref);
		if (image == null) {
			// A stream without a ColorSpace entry uses the default color space.
			PdfColorSpace cs = ColorSpaces.getDefault();
			PdfObject csObj = imageObj.get("ColorSpace");
			if (csObj != null) {
				cs = document.getColorSpace(csObj, gstate);
			}
			image = decodeImage(imageObj, cs, gstate);

			// Streams without a reference are never cached and are decoded again on every call.
			if (ref != null)
				imageCache.put (ref, image);
		}

		return image;
	}
	
	private StreamImage decodeImage (PDFStream stream, PdfColorSpace _colorSpace, GraphicsState gstate) throws PDFException{
		try {
			// The mask test comes before the filter tests, so an image mask wins over any filter.
			// createImage copies "IM" to this key.
			if (stream.get(IMAGE_MASK_KEY) != null && PdfUtil.isTrue(stream.get(IMAGE_MASK_KEY)))
				return new ImageMaskImage(stream, document, gstate);
	
			//layers
			VisibilityGroup layer = null;
			PdfDictionary oc = (PdfDictionary)stream.getResolved("OC");
			
			if (oc != null)
				layer = new VisibilityGroup(oc, document.getOptionalContent());
			
			StreamImage imgsource;
			// Filters are tested in this order. CCITT is used only with a gray color space;
			// anything else falls through to RasterImage.
			if (stream.hasFilter("DCTDecode") || stream.hasFilter("DCT")) {
				imgsource = new DctImage(stream, document, gstate);
				imgsource.setLayer(layer);
			} else if (stream.hasFilter("JPXDecode")) {
				imgsource = new JpxImage(stream, document, gstate);
				imgsource.setLayer(layer);
			} else if (stream.hasFilter("JBIG2Decode")) {
				imgsource = new Jbig2Image(stream, document, gstate);
				imgsource.setLayer(layer);
			} else if (stream.hasFilter("ccittfaxdecode") && _colorSpace instanceof GrayColorSpace) {
				imgsource = new CcittImage(stream, document, gstate);
				imgsource.setLayer(layer);
			} else {
				imgsource = new RasterImage(stream, document, gstate);
				imgsource.setLayer(layer);
			}
			
			return imgsource;
		} catch (Throwable e) {
			// Unless parse errors are set to throw, a failed decode yields an empty image sized
			// from Width and Height, so rendering can go on.
			if (PDFErrorHandling.isThrowParseException()) {
				if (e instanceof PDFException)
					throw (PDFException)e;
				
				throw new PDFException (
						"Error creating image: " + e.getMessage(), e);
			}
			
			return EmptyImage.create(PdfUtil.getInt(stream.get("Width")),
					PdfUtil.getInt(stream.get("Height")));
		}
	}

	/**
	 * Removes an image from the cache.
	 * 
	 * @param imageRef reference of the image stream
	 */
	public void evict(PDFReference imageRef) {
		imageCache.remove(imageRef);
	}
	
	/**
	 * Creates a <code>StreamImage</code> object representing the image data in an embedded stream.
	 * Abbreviated inline image keys are copied to their full names first.
	 * 
	 * @param resources The <code>PageResources</code> containing colorspace resources required by the image stream
	 * @param imgStream The inline image data
	 * @param gs	The current graphic state
	 * @param params A <code>RenderHints</code> containing rendering hints for this operation
	 * @return the decoded image
	 * @throws PDFException
	 */
	public StreamImage createImage (DocumentContext resources, PDFStream imgStream, GraphicsState gs, RenderHints params) throws PDFException {
		// Inline image keys are copied to their full names before anything reads them. The
		// abbreviation stays, and an existing full key is overwritten.
		renameKey(imgStream, "CS", "ColorSpace");
		renameKey(imgStream, "BPC", "BitsPerComponent");
		renameKey(imgStream, "D", "Decode");
		renameKey(imgStream, "F", "Filter");
		renameKey(imgStream, "H", "Height");
		renameKey(imgStream, "IM", IMAGE_MASK_KEY);
		renameKey(imgStream, "W", "Width");
		renameKey(imgStream, "DP", "DecodeParms");
		
		PdfColorSpace cs = ColorSpaces.getDefault();
		PdfObject csObj = imgStream.get("ColorSpace");
		if (csObj != null) {
			// Inline images resolve color spaces through the given resources and hints, and their
			// result is not cached.
			cs = resources.resolveColorSpace(csObj, gs, params);
		}
		return decodeImage(imgStream, cs, gs);
	}
	
	private  void renameKey(PDFStream iSource, String oldName, String newName) throws PDFException {
		if (iSource.get(oldName) != null) {
			iSource.set(newName, iSource.get(oldName));
		}
	}
}
