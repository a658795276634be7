/*
 * Reads the pattern's Matrix and PatternType and wraps the shading or tiling it describes in a
 * PatternPaint. The PatternPaint alone applies the Matrix, so the shading and the tiling
 * themselves are built in pattern space.
 */
package com.solvalio.pdfViewer.shading;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.util.DebugLog;

import java.awt.Color;
import java.awt.geom.AffineTransform;

/**
 * Makes Java paints of pattern dictionaries, for display lists whose user space is the page's
 * default space (the pattern space is that space moved by the pattern's Matrix).
 */
public class PatternFactory {

	/**
	 * A shading pattern (PatternType 2) or a tiling pattern (1) as a paint. An uncolored tiling
	 * pattern paints in black until PatternPaint.setColor gives its color.
	 */
	public PatternPaint createPaint(PdfDictionary pattern, FormFieldContext context) throws PDFException {
		AffineTransform matrix = new AffineTransform();
		PdfObject m = pattern.get("Matrix");
		// Without a Matrix array, pattern space is user space itself.
		if (m instanceof PdfArray)
			matrix = new AffineTransform(PdfUtil.toFloatArray((PdfArray) m));
		int type = PdfUtil.toInt(pattern.get("PatternType"));
		if (type == 2)
			return new PatternPaint(ShadingFactory.createShading((PdfDictionary) pattern.get("Shading"), context, null), matrix);
		if (type == 1 && pattern instanceof PDFStream) {
			// Null marks a colored pattern; TilingShading also reads PaintType and ignores a color
			// given for a colored one.
			Color color = PdfUtil.toInt(pattern.get("PaintType")) == 2 ? Color.BLACK : null;
			// An identity patternToUser keeps the cell in pattern space, and problems in the cell
			// go to the debug log as title: message.
			TilingShading tiling = new TilingShading((PDFStream) pattern, new PageResources(null, null), context, new AffineTransform(), color,
					(title, message, page) -> DebugLog.warn(title + ": " + message));
			return new PatternPaint(tiling, matrix);
		}
		// A type 1 pattern given as a plain dictionary, with no content stream, fails here too.
		throw new PDFException("Unknown pattern type: " + type);
	}
}
