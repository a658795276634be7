/*
 * Fills two bars as text, then strokes a red zigzag under them; both dim to disabledColor.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * Text with a wavy line under it: squiggly underlined text.
 */
public class SquigglyIcon extends AnnotationIcon {

	public SquigglyIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setPaint(enabled ? foregroundColor : disabledColor);
		g2.fill(new Rectangle2D.Double(160, 256, 704, 96));
		g2.fill(new Rectangle2D.Double(160, 448, 704, 96));
		g2.setStroke(new BasicStroke(50, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setPaint(enabled ? new Color(0xD02020) : disabledColor);
		GeneralPath wave = new GeneralPath();
		wave.moveTo(128, 736);
		// x takes 128, 256 ... 768, giving six teeth that each dip to y 800 at x + 64 and rise
		// back to 736. The wave spans 128..896, a little wider than the bars at 160..864.
		for (int x = 128; x < 896; x += 128) {
			wave.lineTo(x + 64, 800);
			wave.lineTo(x + 128, 736);
		}
		g2.draw(wave);
	}
}
