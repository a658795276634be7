/*
 * Fills a note with its lower-right corner cut off, then outlines it and draws the fold and three
 * text lines with one pen. When enabled the fill is pale yellow and the lines foregroundColor;
 * when disabled the fill is white and the lines disabledColor.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

/**
 * A sticky note with a folded corner: a text note.
 */
public class NoteIcon extends AnnotationIcon {

	public NoteIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		GeneralPath note = new GeneralPath();
		note.moveTo(128, 128);
		note.lineTo(896, 128);
		note.lineTo(896, 640);
		note.lineTo(640, 896);
		note.lineTo(128, 896);
		note.closePath();
		g2.setPaint(enabled ? new Color(0xFFE880) : Color.white);
		g2.fill(note);
		g2.setStroke(new BasicStroke(50, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setPaint(enabled ? foregroundColor : disabledColor);
		g2.draw(note);
		// These two lines run from the ends of the cut to (640, 640), closing the fold triangle.
		g2.draw(new Line2D.Double(896, 640, 640, 640));
		g2.draw(new Line2D.Double(640, 640, 640, 896));
		// y takes 320, 448 and 576, giving three text lines.
		for (int y = 320; y <= 576; y += 128) {
			g2.draw(new Line2D.Double(256, y, 768, y));
		}
	}
}
