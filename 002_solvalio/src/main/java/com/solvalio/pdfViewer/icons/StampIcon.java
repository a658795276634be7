/*
 * Paints one of two pictures on a 1024-unit grid, chosen by the image flag: a filled stamp
 * outline, or a stroked frame with a round shape and a polygon in fixed colours. When disabled,
 * every part takes disabledColor, so the picture becomes one flat shade.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * A rubber stamp; for a stamp made of an image, a picture frame with a hill and a sun.
 */
public class StampIcon extends AnnotationIcon {
	private final boolean image;

	/**
	 * @param image true for a stamp made of an image
	 */
	public StampIcon(int size, boolean image) {
		this.size = size;
		this.image = image;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		if (!image) {
			g2.setPaint(enabled ? foregroundColor : disabledColor);
			GeneralPath stamp = new GeneralPath();
			// The two handle curves meet at (512, 128), so the outline is symmetric about x = 512;
			// the body then spans 128 to 896 across and 576 to 768 down.
			stamp.moveTo(384, 448);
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
			// This is a separate plate below the body, leaving a 64-unit gap from 768 to 832.
			g2.fill(new Rectangle2D.Double(128, 832, 768, 64));
			return;
		}
		g2.setStroke(new BasicStroke(60, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setPaint(enabled ? foregroundColor : disabledColor);
		g2.draw(new Rectangle2D.Double(128, 192, 768, 640));
		g2.setPaint(enabled ? new Color(0xEDC87E) : disabledColor);
		g2.fill(new Ellipse2D.Double(608, 288, 160, 160));
		GeneralPath hill = new GeneralPath();
		hill.moveTo(160, 800);
		hill.lineTo(416, 448);
		hill.lineTo(608, 704);
		hill.lineTo(704, 576);
		hill.lineTo(864, 800);
		hill.closePath();
		g2.setPaint(enabled ? new Color(0x6EC7AA) : disabledColor);
		g2.fill(hill);
	}
}
