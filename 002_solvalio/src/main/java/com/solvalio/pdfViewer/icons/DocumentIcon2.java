/*
 * Paints a page with a cut top-right corner in three layers: a white page, a gray outline band
 * over it, then four triangles in the fill color. Each layer covers what earlier ones drew, so the
 * fill order matters, and every layer switches to disabledColor when bEnabled is false. A 0.1
 * scale maps the grid into the caller's user space, and the caller's transform is restored at the
 * end.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

/**
 * Document page with four triangular markers at its edges
 */
public class DocumentIcon2 extends AbstractIcon {

	public DocumentIcon2(int iSize) {
		size = iSize;
	}

	@Override
	protected void drawIcon(Graphics2D g2d, boolean bEnabled) {
		LinkedList<AffineTransform> transforms = new LinkedList<AffineTransform>();

		transforms.push(g2d.getTransform());
		g2d.transform(new AffineTransform(0.1f, 0, 0, 0.1f, 0, 0));

		GeneralPath p = new GeneralPath();
		p.moveTo(1280.0000f, 640.0000f);
		p.lineTo(6510.0000f, 640.0000f);
		p.curveTo(6862.0000f, 640.0000f, 7166.0000f, 766.0000f, 7415.0000f, 1015.0000f);
		p.lineTo(8585.0000f, 2185.0000f);
		p.curveTo(8834.0000f, 2434.0000f, 8960.0000f, 2738.0000f, 8960.0000f, 3090.0000f);
		p.lineTo(8960.0000f, 9600.0000f);
		p.lineTo(1280.0000f, 9600.0000f);
		p.lineTo(1280.0000f, 640.0000f);
		p.closePath();
		g2d.setPaint(bEnabled ? Color.WHITE:disabledColor);
		g2d.fill(p);

		// Same page outline again, followed by an inner contour running the other way; under the
		// non-zero winding rule the space between them forms a band 640 units wide that narrows to
		// 320 at each edge's midpoint, where the inner contour bulges outward.
		p = new GeneralPath();
		p.moveTo(1280.0000f, 640.0000f);
		p.lineTo(6510.0000f, 640.0000f);
		p.curveTo(6862.0000f, 640.0000f, 7166.0000f, 766.0000f, 7415.0000f, 1015.0000f);
		p.lineTo(8585.0000f, 2185.0000f);
		p.curveTo(8834.0000f, 2434.0000f, 8960.0000f, 2738.0000f, 8960.0000f, 3090.0000f);
		p.lineTo(8960.0000f, 9600.0000f);
		p.lineTo(1280.0000f, 9600.0000f);
		p.lineTo(1280.0000f, 640.0000f);
		p.closePath();
		p.moveTo(1920.0000f, 1280.0000f);
		p.lineTo(1920.0000f, 4747.0000f);
		p.lineTo(1755.0000f, 4846.0000f);
		p.curveTo(1656.0000f, 4905.0000f, 1600.0000f, 5004.0000f, 1600.0000f, 5120.0000f);
		p.curveTo(1600.0000f, 5236.0000f, 1656.0000f, 5335.0000f, 1755.0000f, 5394.0000f);
		p.lineTo(1920.0000f, 5493.0000f);
		p.lineTo(1920.0000f, 8960.0000f);
		p.lineTo(4747.0000f, 8960.0000f);
		p.lineTo(4846.0000f, 9125.0000f);
		p.curveTo(4905.0000f, 9224.0000f, 5004.0000f, 9280.0000f, 5120.0000f, 9280.0000f);
		p.curveTo(5236.0000f, 9280.0000f, 5335.0000f, 9224.0000f, 5394.0000f, 9125.0000f);
		p.lineTo(5493.0000f, 8960.0000f);
		p.lineTo(8320.0000f, 8960.0000f);
		p.lineTo(8320.0000f, 5493.0000f);
		p.lineTo(8485.0000f, 5394.0000f);
		p.curveTo(8584.0000f, 5335.0000f, 8640.0000f, 5236.0000f, 8640.0000f, 5120.0000f);
		p.curveTo(8640.0000f, 5004.0000f, 8584.0000f, 4905.0000f, 8485.0000f, 4846.0000f);
		p.lineTo(8320.0000f, 4747.0000f);
		p.lineTo(8320.0000f, 3520.0000f);
		p.curveTo(8320.0000f, 3344.0000f, 8176.0000f, 3200.0000f, 8000.0000f, 3200.0000f);
		p.lineTo(6400.0000f, 3200.0000f);
		p.curveTo(6400.0000f, 2667.0000f, 6400.0000f, 2133.0000f, 6400.0000f, 1600.0000f);
		p.curveTo(6400.0000f, 1424.0000f, 6256.0000f, 1280.0000f, 6080.0000f, 1280.0000f);
		p.lineTo(5493.0000f, 1280.0000f);
		p.lineTo(5394.0000f, 1115.0000f);
		p.curveTo(5335.0000f, 1016.0000f, 5236.0000f, 960.0000f, 5120.0000f, 960.0000f);
		p.curveTo(5004.0000f, 960.0000f, 4905.0000f, 1016.0000f, 4846.0000f, 1115.0000f);
		p.lineTo(4747.0000f, 1280.0000f);
		p.lineTo(1920.0000f, 1280.0000f);
		p.closePath();
		// This triangle runs the same way as the inner contour, so its winding cancels the outer
		// one and it is cut out of the gray band, letting the white page show through as the fold.
		p.moveTo(7040.0000f, 1600.0000f);
		p.lineTo(7040.0000f, 2560.0000f);
		p.lineTo(8000.0000f, 2560.0000f);
		p.lineTo(7040.0000f, 1600.0000f);
		p.closePath();
		g2d.setPaint(bEnabled ? grayColor:disabledColor);
		g2d.fill(p);

		// Base 1920 wide at y 7360, apex on the inner edge at the bottom midpoint, facing the
		// narrowed part of the band.
		p = new GeneralPath();
		p.moveTo(5120.0000f, 8960.0000f);
		p.lineTo(6080.0000f, 7360.0000f);
		p.lineTo(4160.0000f, 7360.0000f);
		p.closePath();
		g2d.setPaint(bEnabled ? fillColor:disabledColor);
		g2d.fill(p);

		// No setPaint before this and the next two fills: they reuse the paint set for the bottom
		// triangle, so moving them above that call would paint them gray.
		p = new GeneralPath();
		p.moveTo(8320.0000f, 5120.0000f);
		p.lineTo(6720.0000f, 4160.0000f);
		p.lineTo(6720.0000f, 6080.0000f);
		p.closePath();
		g2d.fill(p);

		p = new GeneralPath();
		p.moveTo(1920.0000f, 5120.0000f);
		p.lineTo(3520.0000f, 4160.0000f);
		p.lineTo(3520.0000f, 6080.0000f);
		p.closePath();
		g2d.fill(p);

		p = new GeneralPath();
		p.moveTo(5120.0000f, 1280.0000f);
		p.lineTo(6080.0000f, 2880.0000f);
		p.lineTo(4160.0000f, 2880.0000f);
		p.closePath();
		g2d.fill(p);

		g2d.setTransform(transforms.pop());
	}

}
