/*
 * Builds the shading object for a shading dictionary. It reads ShadingType, resolves the
 * ColorSpace entry through the context's color space factory, and hands the dictionary, context,
 * converter and transform to the class for that type. Types 4 to 7 need the dictionary to be a
 * stream. Any other case ends in a PDFException.
 */
package com.solvalio.pdfViewer.shading;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.color.ColorConverter;
import com.solvalio.pdfViewer.resources.FormFieldContext;

import java.awt.geom.AffineTransform;

/**
 * Builds the shading that a shading dictionary describes.
 */
public class ShadingFactory {

	/**
	 * @param transform maps the shading's coordinates to the space it is painted in, or null when
	 *            they are in that space already
	 */
	public static Shading createShading(PdfDictionary dict, FormFieldContext context, AffineTransform transform) throws PDFException {
		int type = PdfUtil.toInt(dict.get("ShadingType"));
		// The color space is resolved before the type is checked, so it is built even when the
		// type then leads to the exception.
		ColorConverter colorSpace = context.getColorSpaceFactory().createColorSpace(dict.get("ColorSpace"), null, context);
		if (type == 1)
			return new FunctionShading(dict, context, colorSpace, transform);
		if (type == 2)
			return new AxialShading(dict, context, colorSpace, transform);
		if (type == 3)
			return new RadialShading(dict, context, colorSpace, transform);
		// Types 4 and 5 share one class, as do 6 and 7 below. A plain dictionary with one of these
		// types falls through to the exception.
		if ((type == 4 || type == 5) && dict instanceof PDFStream)
			return new TriangleShading((PDFStream) dict, context, colorSpace, transform);
		if ((type == 6 || type == 7) && dict instanceof PDFStream)
			return new CoonsShading((PDFStream) dict, context, colorSpace, transform);
		throw new PDFException("Shading type not implemented: " + type);
	}
}
