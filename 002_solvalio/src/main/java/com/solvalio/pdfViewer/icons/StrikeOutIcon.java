/*
 * Paints two bars as lines of text, then a thinner bar across the middle in the strike colour,
 * drawn last so it lies on top of them.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * Text struck through by a red line: struck out text.
 */
public class StrikeOutIcon extends AnnotationIcon {

	public StrikeOutIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setPaint(enabled ? foregroundColor : disabledColor);
		g2.fill(new Rectangle2D.Double(160, 320, 704, 96));
		g2.fill(new Rectangle2D.Double(160, 608, 704, 96));
		g2.setPaint(enabled ? new Color(0xD02020) : disabledColor);
		// The bar runs from 96 to 928, 64 units past each end of the text bars, so the strike
		// stays visible beyond them.
		g2.fill(new Rectangle2D.Double(96, 480, 832, 64));
	}
}
