/*
 * Turns a path painting keyword into fill, stroke, closing and winding rule once at parse time. It
 * copies the path and the state's stroke, and on draw fills and then strokes the stored path.
 */
package com.solvalio.pdfViewer.operators;

import com.solvalio.pdf.objects.PdfKeyword;
import com.solvalio.pdfViewer.graphics.GraphicsContext;
import com.solvalio.pdfViewer.layers.VisibilityGroup;
import com.solvalio.pdfViewer.resources.GraphicsState;

import java.awt.BasicStroke;
import java.awt.geom.GeneralPath;

/**
 * A path painting operator (f, F, f*, S, s, B, B*, b, b*) with its path in device space and the
 * stroke of the state it was parsed in.
 */
public class PathOperator extends Operator {
	private GeneralPath path;
	private boolean fill;
	private boolean stroke;
	private BasicStroke lineStroke;

	public PathOperator(GeneralPath path, PdfKeyword operator, GraphicsState state, VisibilityGroup optionalContent) {
		String op = operator.getKeyword();
		this.optionalContent = optionalContent;
		this.path = new GeneralPath(path);
		fill = !op.equals("S") && !op.equals("s");
		// Fill covers every keyword but S and s, stroke every keyword starting with S, s, B or b,
		// so f, F and f* only fill.
		stroke = op.startsWith("S") || op.startsWith("s") || op.startsWith("B") || op.startsWith("b");
		// s, b and b* close the path before it is painted.
		if (op.equals("s") || op.startsWith("b"))
			this.path.closePath();
		this.path.setWindingRule(op.endsWith("*") ? GeneralPath.WIND_EVEN_ODD : GeneralPath.WIND_NON_ZERO);
		if (stroke)
			lineStroke = state.createStroke();
	}

	public void draw(GraphicsContext gc) {
		if (!isVisible())
			return;
		if (fill)
			gc.fill(path);
		if (stroke) {
			gc.graphics.setStroke(lineStroke);
			gc.stroke(path);
		}
	}
}
