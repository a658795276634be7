/*
 * Exposes an image stream, identified by an indirect reference, through the ImageSource queries.
 * Each getter calls loadSource, which resolves the reference to its stream and asks the document
 * resources for the matching StreamImage, then reads one property from that image.
 */
package com.solvalio.pdf.resources.fonts;

import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.images.ImageUtil;
import com.solvalio.pdf.images.StreamImage;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.resources.ImageSource;
import com.solvalio.pdfViewer.document.DocumentUtil;

import java.awt.image.BufferedImage;

public class CachedImage extends ImageBase implements ImageSource {
	/**
	 * @param pdfDoc The resources of the document to which this image belongs
	 * @param objRef The indirect reference for the image stream
	 */
	public CachedImage (DocumentContext pdfDoc, PDFReference objRef) {
		super(pdfDoc, objRef);
	}
	
	/**
	 * @see com.solvalio.pdf.resources.ImageSource#toBufferedImage()
	 */
	@Override
	public BufferedImage toBufferedImage() throws PDFException {
		// When the owning document is restricted, the decoded image is passed to ImageUtil.stamp
		// before it is returned; the other getters report properties without any stamping.
		BufferedImage bufIm = loadSource().getBufferedImage();
		if (DocumentUtil.isRestricted(resources.getDocument()))
			ImageUtil.stamp(bufIm);
		 
		return bufIm;
	}

	@Override
	public int getWidth() throws PDFException {
		return loadSource().getPixelWidth ();
	}
	
	@Override
	public int getHeight() throws PDFException {
		return loadSource().getPixelHeight();
	}
	
	@Override
	public String getColorSpace() throws PDFException {
		return loadSource().getColorSpaceName();
	}
	
	@Override
	public String getFilterName() throws PDFException {
		return loadSource().getFilter();
	}

	@Override
	public int getBitsPerComponent() throws PDFException {
		return loadSource().getBitDepth();
	}
	
	@Override
	public int getComponentCount() throws PDFException {
		return loadSource().getNumComponents();
	}
	
	
	/**
	 * Resolves the reference on every call and passes a null graphics state, so the image is
	 * looked up without any content-stream state; a reference that does not resolve to a stream
	 * fails the cast.
	 */
	protected StreamImage loadSource() throws PDFException {
		return resources.getImage((PDFStream)reference.resolve(), null);
	}
}
