/*
 * Builds one open path of straight runs joined by quadratic half-turns, then strokes it rather
 * than filling it, in grayColor or, when disabled, disabledColor.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * A paper clip: the files attached to a document.
 */
public class AttachmentIcon extends AbstractIcon {

	public AttachmentIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		// One wire bent into three nested loops, the outer one open at the upper right.
		GeneralPath clip = new GeneralPath();
		clip.moveTo(672, 320);
		clip.lineTo(672, 736);
		// Each pair of quadTo calls makes a U-turn, with the control point at a corner and the end
		// point at the middle. For example, the path goes from 672,736 via control 672,896 to
		// 512,896.
		clip.quadTo(672, 896, 512, 896);
		clip.quadTo(352, 896, 352, 736);
		clip.lineTo(352, 224);
		clip.quadTo(352, 112, 464, 112);
		clip.quadTo(576, 112, 576, 224);
		clip.lineTo(576, 704);
		clip.quadTo(576, 768, 512, 768);
		clip.quadTo(448, 768, 448, 704);
		clip.lineTo(448, 320);
		g2.setPaint(enabled ? grayColor : disabledColor);
		// Round caps and joins round off the two free ends at y 320 and smooth where straight runs
		// meet curves.
		g2.setStroke(new BasicStroke(72, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.draw(clip);
	}
}
