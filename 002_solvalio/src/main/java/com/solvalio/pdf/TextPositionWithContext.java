package com.solvalio.pdf;

import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 * A search match with the text around it on its page, for showing it in a list of results.
 */
public class TextPositionWithContext extends TextPosition {
	private String beforeText;
	private String afterText;

	public TextPositionWithContext(int pageIndex, String beforeText, String text, String afterText, Shape enclosingShape,
			Point2D[] quadrilateral, double angle) {
		super(text, enclosingShape, quadrilateral, angle, pageIndex);
		this.beforeText = beforeText;
		this.afterText = afterText;
	}

	public String getBeforeText() {
		return beforeText;
	}

	public String getAfterText() {
		return afterText;
	}

	@Override
	public String toString() {
		return beforeText + getText() + afterText;
	}
}
