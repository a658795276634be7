package com.solvalio.pdfNotes.icons;

import com.solvalio.pdfViewer.icons.ScalableIcon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;

/**
 * The rotate cursor shown over a rotation handle: three quarters of a circle ending in an arrow
 * head, black on a white halo so that it shows on any page, drawn in the 1024-unit space.
 */
public class CursorImage extends ScalableIcon {

	public CursorImage(int size) {
		this.size = size;
	}

	@Override
	protected int getSize() {
		return 1024;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		// The arc runs counter-clockwise from 90 degrees (top) through 270 degrees.
		Arc2D arc = new Arc2D.Double(224, 224, 576, 576, 90, 270, Arc2D.OPEN);
		GeneralPath head = new GeneralPath();
		head.moveTo(800, 512);
		head.lineTo(672, 352);
		head.lineTo(928, 352);
		head.closePath();

		g2.setPaint(Color.white);
		g2.setStroke(new BasicStroke(160, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.draw(arc);
		g2.draw(head);

		g2.setPaint(enabled ? Color.black : disabledColor);
		g2.setStroke(new BasicStroke(80, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.draw(arc);
		g2.fill(head);
	}
}
