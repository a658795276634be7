/*
 * Paints a white check mark over a disc of fixed blue, ignoring the annotation colour; the disc
 * spans 96 to 928, centred on 512. The check is an open two-segment path stroked 110 units wide
 * with round joins, so its corner at (448, 688) is rounded.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;

/**
 * A check mark in a blue disc: a comment completed.
 */
public class CompletedIcon extends AnnotationIcon {

	public CompletedIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setPaint(enabled ? new Color(0x2F6FB5) : disabledColor);
		g2.fill(new Ellipse2D.Double(96, 96, 832, 832));
		g2.setPaint(Color.white);
		g2.setStroke(new BasicStroke(110, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		GeneralPath check = new GeneralPath();
		check.moveTo(288, 528);
		check.lineTo(448, 688);
		check.lineTo(736, 352);
		g2.draw(check);
	}
}
