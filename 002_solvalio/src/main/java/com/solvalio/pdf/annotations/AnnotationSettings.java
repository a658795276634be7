/*
 * Global static settings shared by every viewer in the program. A change affects every selection
 * frame drawn after it.
 */
package com.solvalio.pdf.annotations;

import java.awt.BasicStroke;
import java.awt.Color;

/**
 * How selected annotations are marked on the page: the stroke and color of the frame drawn around
 * a selected annotation component. With either of them null, no frame is drawn.
 */
public class AnnotationSettings {
	/**
	 * Width 1, with dashes 3 on and 3 off starting at phase 0, and a miter limit of 10.
	 */
	private static BasicStroke selectionStroke = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 3f, 3f }, 0f);
	/**
	 * A light blue, about RGB 128, 166, 222 out of 255.
	 */
	private static Color selectionColor = new Color(0.5f, 0.65f, 0.87f);

	public static BasicStroke getSelectionStroke() {
		return selectionStroke;
	}

	public static void setSelectionStroke(BasicStroke stroke) {
		selectionStroke = stroke;
	}

	public static Color getSelectionColor() {
		return selectionColor;
	}

	public static void setSelectionColor(Color color) {
		selectionColor = color;
	}
}
