/*
 * Unions a palm, four fingers and a rotated thumb into one Area, fills it white and strokes it
 * black with a 48-unit pen. The second drawIcon argument is never read, so the hand looks the same
 * enabled or disabled.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

/**
 * Open hand for the drag-to-scroll cursor: four spread fingers and a thumb over the palm, white
 * with a black outline in fixed colours like its closed counterpart StairsIcon.
 */
public class OpenHandIcon extends ScalableIcon {

	@Override
	protected int getSize() {
		// The hand fills the 1024-unit design space.
		return 1024;
	}

	public OpenHandIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2d, boolean forceEnabled) {
		// Merging the parts as an Area makes the stroke follow only the combined silhouette, with
		// no seams where the fingers overlap the palm.
		Area hand = new Area(new RoundRectangle2D.Float(256, 448, 576, 512, 256, 256));
		// Fingers, index to little finger, from left to right; the middle ones reach highest.
		hand.add(new Area(new RoundRectangle2D.Float(272, 128, 128, 480, 128, 128)));
		// Each finger is 128 wide with 128 arcs, so its tip is a half circle; the tops at y 128,
		// 64, 96 and 224 set the finger lengths.
		hand.add(new Area(new RoundRectangle2D.Float(416, 64, 128, 544, 128, 128)));
		hand.add(new Area(new RoundRectangle2D.Float(560, 96, 128, 512, 128, 128)));
		hand.add(new Area(new RoundRectangle2D.Float(704, 224, 128, 400, 128, 128)));
		// The thumb, leaning out to the lower left.
		Area thumb = new Area(new RoundRectangle2D.Float(96, 480, 352, 128, 128, 128));
		// The pivot (272, 544) is the rectangle's own centre, so the thumb tilts 40 degrees in
		// place before it is merged.
		thumb.transform(java.awt.geom.AffineTransform.getRotateInstance(Math.toRadians(40), 272, 544));
		hand.add(thumb);

		g2d.setPaint(Color.WHITE);
		g2d.fill(hand);
		g2d.setPaint(Color.BLACK);
		g2d.setStroke(new BasicStroke(48));
		g2d.draw(hand);
	}
}
