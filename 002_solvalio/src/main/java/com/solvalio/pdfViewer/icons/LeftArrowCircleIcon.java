/*
 * Fills a disc in the colour given at construction and strokes a white left arrow over it. The
 * arrow is a shaft from x 736 to 320 at y 512 plus an open head meeting the shaft at (320, 512).
 * The disc spans 64 to 960, centred on 512, and the 110-unit arrow stays inside it.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

/**
 * An arrow pointing left in a disc: go to the previous page.
 */
public class LeftArrowCircleIcon extends ScalableIcon {
	/**
	 * Two public colours callers can pass as circleColor; drawIcon uses whatever Color was passed
	 * in.
	 */
	public static final Color DARK_BLUE = new Color(0x1F4E85);
	public static final Color LIGHT_BLUE = new Color(0x6C9BD2);

	private final Color circleColor;

	/**
	 * @param circleColor the colour of the disc, e.g. DARK_BLUE or LIGHT_BLUE
	 */
	public LeftArrowCircleIcon(int size, Color circleColor) {
		this.size = size;
		this.circleColor = circleColor;
	}

	@Override
	protected int getSize() {
		// Drawn on the 1024-unit grid of AbstractIcon.
		return 1024;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setPaint(enabled ? circleColor : disabledColor);
		g2.fill(new Ellipse2D.Double(64, 64, 896, 896));
		g2.setPaint(Color.white);
		g2.setStroke(new BasicStroke(110, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.draw(new Line2D.Double(320, 512, 736, 512));
		GeneralPath head = new GeneralPath();
		head.moveTo(544, 288);
		head.lineTo(320, 512);
		head.lineTo(544, 736);
		g2.draw(head);
	}
}
