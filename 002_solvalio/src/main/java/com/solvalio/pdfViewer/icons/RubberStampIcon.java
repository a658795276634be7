/*
 * Fills a stamp silhouette, a rounded handle on a wide base, plus a separate plate beneath it, all
 * in foregroundColor or disabledColor.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * A rubber stamp: a stamp annotation.
 */
public class RubberStampIcon extends AnnotationIcon {

	public RubberStampIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setPaint(enabled ? foregroundColor : disabledColor);
		GeneralPath stamp = new GeneralPath();
		stamp.moveTo(384, 448);
		// The two curves swell the handle out from its neck at x 384..640 to a peak at (512, 128).
		stamp.curveTo(256, 320, 320, 128, 512, 128);
		stamp.curveTo(704, 128, 768, 320, 640, 448);
		stamp.lineTo(640, 576);
		stamp.lineTo(896, 576);
		stamp.lineTo(896, 768);
		stamp.lineTo(128, 768);
		stamp.lineTo(128, 576);
		stamp.lineTo(384, 576);
		stamp.closePath();
		g2.fill(stamp);
		g2.fill(new Rectangle2D.Double(128, 832, 768, 64));
	}
}
