/*
 * Walks a TJ array at parse time against the live text state. Each string becomes a run holding
 * its characters and the text transform at its start, and the live position then moves past it;
 * each number shifts the live position. Drawing replays the runs with a copy of the style and
 * stroke taken before the walk.
 */
package com.solvalio.pdfViewer.operators;

import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.graphics.GraphicsContext;
import com.solvalio.pdfViewer.layers.VisibilityGroup;
import com.solvalio.pdfViewer.resources.GraphicsState;
import com.solvalio.pdfViewer.resources.TextStyle;

import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.Vector;

/**
 * TJ: strings with position adjustments between them (thousandths of the font size, moving the
 * other way). Made, it moves the state's text position past the whole array.
 */
public class ShowTextArrayOperator extends Operator {
	private Vector runs = new Vector();
	private TextStyle style;
	private Stroke stroke;

	public ShowTextArrayOperator(PdfArray array, GraphicsState state, VisibilityGroup optionalContent) {
		this.optionalContent = optionalContent;
		style = (TextStyle) state.getTextState().clone();
		stroke = state.createStroke();
		TextStyle live = state.getTextState();
		for (int i = 0; i < array.size(); i++) {
			PdfObject item = array.getEntry(i);
			if (item instanceof PDFString) {
				char[] chars = ((PDFString) item).getChars();
				runs.addElement(new Object[] { chars, ShowTextOperator.textTransform(live) });
				ShowTextOperator.advance(live, chars);
			} else if (item instanceof PdfNumber && live.getFont() != null) {
				// Numbers are ignored while there is no font. A number of -250 at font size 12
				// gives a shift of 3; horizontally it is multiplied by the horizontal scale,
				// vertically it is added to textY as is.
				double shift = -PdfUtil.toDouble(item) / 1000.0 * live.getFont().getSize();
				if (live.getFont().isVertical())
					live.textY += shift;
				else
					live.textX += shift * live.getHorizontalScale();
			}
		}
	}

	public void draw(GraphicsContext gc) {
		if (!isVisible() || style.getFont() == null)
			return;
		for (int i = 0; i < runs.size(); i++) {
			Object[] run = (Object[]) runs.elementAt(i);
			ShowTextOperator.drawText(gc, (char[]) run[0], style, (AffineTransform) run[1], stroke);
		}
	}
}
