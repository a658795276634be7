/*
 * Prepares JPEG (DCT) image streams for painting. The constructor records which DCT filter name
 * the stream carries. Rendering wraps the bytes from decodeUntil in a JpegSource and picks a
 * PdfColorSpace: the declared space when its component count matches the JPEG, otherwise one
 * chosen from the JPEG's color transform or component count. The resulting PreparedImage pairs
 * that space and a ColorConvertingPainter with the source, optionally device-adjusted and scaled.
 */
package com.solvalio.pdf.jpeg;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.GraphicsWrapper;
import com.solvalio.pdf.jpeg.decode.DecodeException;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.font.AnnotationContext;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdfViewer.color.CmykColorSpace;
import com.solvalio.pdfViewer.color.PdfColorSpace;
import com.solvalio.pdfViewer.color.GrayColorSpace;
import com.solvalio.pdfViewer.color.IndexedColorSpace;
import com.solvalio.pdfViewer.color.RgbColorSpace;

import java.awt.Rectangle;

public class JpegFilter extends StreamImageFilter {
	private String filterName;
	
	/**
	 * "DCTDecode" is checked before "DCT"; a stream carrying neither is rejected at construction.
	 */
	public JpegFilter(PDFStream fStream, DocumentContext docCtx, AnnotationContext annotCtx) throws PDFException {
		super(fStream, docCtx, annotCtx);
		
		if (fStream.hasFilter("DCTDecode")) {
			filterName = "DCTDecode";
		} else if (fStream.hasFilter("DCT")) {
			filterName = "DCT";
		} else {
			throw new PDFException("Invalid JPEG filter.");
		}
	}
	
	/**
	 * The declared space wins when its component count matches the JPEG. Otherwise the transform
	 * value decides, and for any other value the component count does. For example, transform 2
	 * gives RGB, an unknown transform with 4 components gives CMYK, and 2 components throws.
	 */
	private PdfColorSpace chooseColorSpace(int adobeColorTransform, int nComponents) throws PDFException {
		if (imageColorSpace.getNumComponents() == nComponents) 
			return imageColorSpace;
		
		switch (adobeColorTransform) {
		case 0:
			return GrayColorSpace.getInstance();
		case 2:
			return RgbColorSpace.getInstance();
		case 4:
			return CmykColorSpace.getInstance();
		default:
			// Try to convert based on nComponents
			if (nComponents == 1)
				return GrayColorSpace.getInstance();
			if (nComponents == 3)
				return RgbColorSpace.getInstance();
			if (nComponents == 4)
				return CmykColorSpace.getInstance();
			throw new PDFException("Unable to decode JPEG image.");
		}
	}

	/**
	 * Must make the same choice as chooseColorSpace, because the painter and the PreparedImage's
	 * color space are picked separately for the same image.
	 */
	private ColorConvertingPainter createColorModel(int adobeColorTransform, int nComponents) throws PDFException {
		if (imageColorSpace.getNumComponents() == nComponents) 
			return new ColorConvertingPainter(imageColorSpace);
		
		switch (adobeColorTransform) {
		case 0:
			return new ColorConvertingPainter(GrayColorSpace.getInstance());
		case 2:
			return new ColorConvertingPainter(RgbColorSpace.getInstance());
		case 4:
			return new ColorConvertingPainter(CmykColorSpace.getInstance());
		default:
			// Try to convert based on nComponents
			if (nComponents == 1)
				return new ColorConvertingPainter(GrayColorSpace.getInstance());
			if (nComponents == 3)
				return new ColorConvertingPainter(RgbColorSpace.getInstance());
			if (nComponents == 4)
				return new ColorConvertingPainter(CmykColorSpace.getInstance());	
			throw new PDFException("Unable to decode JPEG image.");
		}
	}
	
	@Override
	protected PreparedImage createRenderedImage(GraphicsWrapper gw, Rectangle destRect, float sx, float sy) throws PDFException {
		try {
			JpegSource jpegSource = new JpegSource(stream.decodeUntil(filterName));
			ImageSource src = jpegSource;
			
			ColorConvertingPainter painter = createColorModel(jpegSource.getColorTransform(), jpegSource.getNumComponents());
			
			// Indexed spaces skip device adjustment; all others are wrapped when
			// DeviceAdjustedSource reports it is required for this graphics.
			if (DeviceAdjustedSource.isRequired(gw) && !(imageColorSpace instanceof IndexedColorSpace))
				src = new DeviceAdjustedSource(src, gw);

			PdfColorSpace colorSpace = chooseColorSpace(jpegSource.getColorTransform(), jpegSource.getNumComponents());
			
			// An exact 1:1 scale only restricts the source to destRect; any other scale lets
			// ScaledSource handle both the region and the scaling.
			if (sx == 1 && sy == 1) {
				src.setRegion(destRect);
				return new PreparedImage(src, colorSpace, painter);
			} else {
				ScaledSource outSource = ScaledSource.create(src, destRect, sx, sy);
				return new PreparedImage(outSource, colorSpace, painter);
			}

		} catch (DecodeException e) {
			throw new PDFException("Error creating JPEG Image", e);
		}
	}

	@Override
	public ImageSource createSource() throws PDFException {
		try {
			return new JpegSource(stream.decodeUntil(filterName));
		} catch (DecodeException e) {
			throw new PDFException("Error creating JPEG source", e);
		}
	}

	@Override
	public int getComponentCount() {
		// Reports the declared space's count, which may differ from the JPEG's own component
		// count.
		return imageColorSpace.getNumComponents();
	}

}
