/*
 * Strokes one open path for a paper clip: down the right side, round the bottom, up the left side,
 * over the top and back down inside. Each quadTo rounds a corner, and the radii shrink from 160 at
 * the outer bottom to 112 at the top and 64 at the inner bottom. This keeps the inner loop, x 448
 * to 576, within the outer one, x 352 to 672.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * A paper clip: a file attached to the page.
 */
public class FileAttachmentIcon extends AnnotationIcon {

	public FileAttachmentIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setStroke(new BasicStroke(70, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setPaint(enabled ? foregroundColor : disabledColor);
		GeneralPath clip = new GeneralPath();
		clip.moveTo(672, 320);
		clip.lineTo(672, 736);
		clip.quadTo(672, 896, 512, 896);
		clip.quadTo(352, 896, 352, 736);
		clip.lineTo(352, 224);
		clip.quadTo(352, 112, 464, 112);
		clip.quadTo(576, 112, 576, 224);
		clip.lineTo(576, 704);
		clip.quadTo(576, 768, 512, 768);
		clip.quadTo(448, 768, 448, 704);
		clip.lineTo(448, 320);
		g2.draw(clip);
	}
}
