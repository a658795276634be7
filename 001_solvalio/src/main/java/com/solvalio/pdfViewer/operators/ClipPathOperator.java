/*
 * Copies the path, sets its winding rule from the operator, and clips the graphics with it on each
 * draw.
 */
package com.solvalio.pdfViewer.operators;

import com.solvalio.pdfViewer.graphics.GraphicsContext;

import java.awt.geom.GeneralPath;

/**
 * W or W*: intersects the clip with the path (in device space) under the operator's winding rule.
 */
public class ClipPathOperator extends Operator {
	private GeneralPath path;

	/**
	 * @param rule "W" for the non-zero winding rule, "W*" for even-odd
	 */
	public ClipPathOperator(GeneralPath path, String rule) {
		this.path = new GeneralPath(path);
		// Any rule other than "W*", null included, gives non-zero winding.
		this.path.setWindingRule("W*".equals(rule) ? GeneralPath.WIND_EVEN_ODD : GeneralPath.WIND_NON_ZERO);
	}

	public void draw(GraphicsContext gc) {
		gc.graphics.clip(path);
	}
}
