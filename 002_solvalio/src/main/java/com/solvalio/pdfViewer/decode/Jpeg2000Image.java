/*
 * Treats a JPEG 2000 PDF stream as an image, opening a fresh Jpeg2000Source over the stream
 * dictionary whenever pixels are needed. When the dictionary gives no ColorSpace, the constructor
 * probes the codestream once to choose gray, RGB or CMYK. The probing reader is used only for that
 * choice.
 */
package com.solvalio.pdfViewer.decode;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.AnnotationContext;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.jpeg.ImageSource;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdfViewer.color.CmykColorSpace;
import com.solvalio.pdfViewer.color.GrayColorSpace;
import com.solvalio.pdfViewer.color.RgbColorSpace;
import com.solvalio.tiles.Jpeg2000Exception;

import java.io.IOException;

public class Jpeg2000Image extends StreamImage {

	public Jpeg2000Image(PDFStream imgDict, DocumentContext fdc, AnnotationContext ac) throws PDFException {
		super(imgDict, fdc, ac);

		if (imgDict.getValue("ColorSpace") == null) {
			try {
				Jpeg2000Source reader = new Jpeg2000Source(dict);
				int space = reader.getColorSpaceType();
				// Type codes map as written: 1 to RGB, 2 to gray, 5 to CMYK. Any other code falls
				// back to the component count; for example, 3 components give RGB, and a count
				// other than 1, 3 or 4 fails.
				if (space == 1) { // enumerated color space
					colorSpace = RgbColorSpace.getInstance();
				} else if (space == 2) {
					colorSpace = GrayColorSpace.getInstance();
				} else if (space == 5) {
					colorSpace = CmykColorSpace.getInstance();
				} else {
					// Contains no valid color space so we have to fall back to
					// component count
					if (reader.getNumComponents() == 1) {
						colorSpace = GrayColorSpace.getInstance();
					} else if (reader.getNumComponents() == 3) {
						colorSpace = RgbColorSpace.getInstance();
					} else if (reader.getNumComponents() == 4) {
						colorSpace = CmykColorSpace.getInstance();
					} else {
						throw new PDFException("Unrecognized JPEG 2000 color space: " + space + ", " + reader.getNumComponents());
					}
				}
			} catch (IOException e) {
				throw new PDFException("Error reading JPEG 2000 image.", e);
			} catch (Jpeg2000Exception e) {
				throw new PDFException("Error reading JPEG 2000 image.", e);
			}
		}
	}

	@Override
	public ImageSource openStream() throws PDFException {
		// PDFExceptions pass through unchanged. Anything else thrown, errors included, is wrapped,
		// so callers only ever see PDFException.
		try {
			return new Jpeg2000Source(dict);
		} catch (PDFException pdfe) {
			throw pdfe;
		} catch (Throwable e) {
			throw new PDFException("Error reading JPEG 2000 image", e);
		}
	}
}
