/*
 * Fills a grey disc and strokes one white line over it, horizontal by default or diagonal when
 * slashed. When disabled, only the disc changes to disabledColor.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;

/**
 * A bar in a grey disc: a comment cancelled; struck through with a slash when marked.
 */
public class CancelledIcon extends AnnotationIcon {
	private boolean slashed = false;

	public CancelledIcon(int size) {
		this.size = size;
	}

	/**
	 * @param slashed true to show the cancel mark as a slash instead of a bar
	 */
	public CancelledIcon(int size, boolean slashed) {
		this.size = size;
		this.slashed = slashed;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setPaint(enabled ? new Color(0x808080) : disabledColor);
		g2.fill(new Ellipse2D.Double(96, 96, 832, 832));
		g2.setPaint(Color.white);
		g2.setStroke(new BasicStroke(110, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		// Both choices are 384 units wide and pass through the disc centre at 512,512; the slash
		// rises from lower left to upper right.
		if (slashed) {
			g2.draw(new Line2D.Double(320, 704, 704, 320));
		} else {
			g2.draw(new Line2D.Double(320, 512, 704, 512));
		}
	}
}
