/*
 * Fills a square band in fillColor, or disabledColor when disabled, by drawing an outer and an
 * inner square as one path at a tenth scale. The caller's transform is restored afterwards.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

/**
 * Empty square frame outline
 */
public class SquareFrameIcon extends AbstractIcon {

	/**
	 * Leaves fillColor as inherited from AbstractIcon.
	 */
	public SquareFrameIcon(int iSize) {
		size = iSize;
	}
	
	public SquareFrameIcon(int size, Color fillColor) {
		this.size = size;
		// Replaces the inherited fillColor with the given colour, which drawIcon uses for the band
		// when enabled.
		this.fillColor = fillColor;
	}

	@Override
	protected void drawIcon(Graphics2D g2d, boolean bEnabled) {
		LinkedList<AffineTransform> transforms = new LinkedList<AffineTransform>();

		transforms.push(g2d.getTransform());
		g2d.transform(new AffineTransform(0.1f, 0, 0, 0.1f, 0, 0));

		GeneralPath p = new GeneralPath();
		// At a tenth scale the outer square spans 128..896 and the inner one 192..832, leaving a
		// band 64 wide.
		p.moveTo(1280.0000f, 1280.0000f);
		p.lineTo(8960.0000f, 1280.0000f);
		p.lineTo(8960.0000f, 8960.0000f);
		p.lineTo(1280.0000f, 8960.0000f);
		p.closePath();
		// Inner square wound opposite to the outer so the frame is a 640-unit band with an empty
		// centre.
		p.moveTo(1920.0000f, 1920.0000f);
		p.lineTo(1920.0000f, 8320.0000f);
		p.lineTo(8320.0000f, 8320.0000f);
		p.lineTo(8320.0000f, 1920.0000f);
		p.closePath();
		g2d.setPaint(bEnabled ? fillColor:disabledColor);
		g2d.fill(p);

		// Restores the caller's transform saved before scaling.
		g2d.setTransform(transforms.pop());
	}

}
