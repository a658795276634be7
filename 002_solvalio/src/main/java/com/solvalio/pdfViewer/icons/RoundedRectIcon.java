/*
 * Paints one rounded square spanning 1280 to 8960 on each axis in the fill color or disabledColor,
 * scaled by 0.1 with the caller's transform restored afterwards.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class RoundedRectIcon extends AbstractIcon {

	public RoundedRectIcon(int iSize) {
		size = iSize;
	}

	@Override
	protected void drawIcon(Graphics2D g2d, boolean bEnabled) {
		LinkedList<AffineTransform> transforms = new LinkedList<AffineTransform>();

		transforms.push(g2d.getTransform());
		g2d.transform(new AffineTransform(0.1f, 0, 0, 0.1f, 0, 0));

		GeneralPath p = new GeneralPath();
		p.moveTo(1920.0000f, 1280.0000f);
		p.lineTo(8320.0000f, 1280.0000f);
		// Corner radius is 640; the control point 353 units in from each corner end (8320 to 8673)
		// is 640 times about 0.552, the usual factor for a cubic that approximates a quarter
		// circle.
		p.curveTo(8673.0000f, 1280.0000f, 8960.0000f, 1567.0000f, 8960.0000f, 1920.0000f);
		p.lineTo(8960.0000f, 8320.0000f);
		p.curveTo(8960.0000f, 8673.0000f, 8673.0000f, 8960.0000f, 8320.0000f, 8960.0000f);
		p.lineTo(1920.0000f, 8960.0000f);
		p.curveTo(1567.0000f, 8960.0000f, 1280.0000f, 8673.0000f, 1280.0000f, 8320.0000f);
		p.lineTo(1280.0000f, 1920.0000f);
		p.curveTo(1280.0000f, 1567.0000f, 1567.0000f, 1280.0000f, 1920.0000f, 1280.0000f);
		p.closePath();
		g2d.setPaint(bEnabled ? fillColor:disabledColor);
		g2d.fill(p);

		g2d.setTransform(transforms.pop());
	}

}
