/*
 * Gathers static helpers the comment panels use for painting hints and look-and-feel colors.
 */
package com.solvalio.pdf.comment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.UIManager;

/**
 * Look and feel helpers of the comment panels.
 */
public class UIUtils {

	private UIUtils() {
	}

	/**
	 * Smooths the text and the shapes painted through g.
	 */
	public static void applyRenderingHints(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// Pure stroke control draws lines at their exact geometry instead of snapping them to
		// pixels.
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
	}

	/**
	 * The color the look and feel gives key, or defaultColor when it gives none.
	 */
	public static Color getColor(String key, Color defaultColor) {
		Color color = UIManager.getColor(key);
		// UIManager gives null for a key the look and feel does not define.
		return color != null ? color : defaultColor;
	}
}
