/*
 * Paints three filled shapes in a 0.1-scaled copy of the caller's transform: a large outline
 * shape, a small connecting piece, and a ring at the top-left. The connector and the ring share
 * one paint, because the ring never sets its own; it is drawn in fillColor when enabled and in
 * disabledColor otherwise. size, fillColor and disabledColor are inherited fields. The original
 * transform is pushed first and restored after the last fill.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class FrameIcon extends AbstractIcon {
	
	public FrameIcon(int iSize) {
		size = iSize;
	}
	
	@Override
	protected void drawIcon(Graphics2D g2d, boolean bEnabled) {
		LinkedList<AffineTransform> tLevels = new LinkedList<AffineTransform>();
		tLevels.push(g2d.getTransform());
		// With the 0.1 scale, the outline's span of 1280..8960 becomes 128..896 before the
		// caller's own transform applies.
		g2d.transform(new AffineTransform(0.10f, 0.00f, 0.00f, 0.10f, 0.00f,	0.00f));
		
		{
			GeneralPath p0 = new GeneralPath();
			p0.moveTo(1280.00, 8960.00);
			p0.lineTo(6510.00, 8960.00);
			p0.curveTo(6862.00, 8960.00, 7166.00, 8834.00, 7415.00, 8585.00);
			p0.lineTo(8585.00, 7415.00);
			p0.curveTo(8834.00, 7166.00, 8960.00, 6862.00, 8960.00, 6510.00);
			p0.lineTo(8960.00, 1280.00);
			// The outline bends around the ring: the curves through (3168,1280) and (1920,3168)
			// skirt the point (1600,1600), so the outline leaves room for the circle drawn last.
			p0.lineTo(3168.00, 1280.00);
			p0.curveTo(3189.00, 1383.00, 3200.00, 1490.00, 3200.00, 1600.00);
			p0.curveTo(3200.00, 1710.00, 3189.00, 1817.00, 3168.00, 1920.00);
			p0.lineTo(8320.00, 1920.00);
			p0.lineTo(8320.00, 6080.00);
			p0.curveTo(8320.00, 6256.00, 8176.00, 6400.00, 8000.00, 6400.00);
			p0.lineTo(6400.00, 6400.00);
			p0.lineTo(6400.00, 8000.00);
			p0.curveTo(6400.00, 8176.00, 6256.00, 8320.00, 6080.00, 8320.00);
			p0.lineTo(1920.00, 8320.00);
			p0.lineTo(1920.00, 3168.00);
			p0.lineTo(1920.00, 3168.00);
			p0.curveTo(1817.00, 3189.00, 1710.00, 3200.00, 1600.00, 3200.00);
			p0.curveTo(1490.00, 3200.00, 1383.00, 3189.00, 1280.00, 3168.00);
			p0.lineTo(1280.00, 8960.00);
			p0.closePath();
			// A second small closed piece near the rounded corner; it is filled together with the
			// outline in the same paint.
			p0.moveTo(7038.00, 8057.00);
			p0.curveTo(7039.00, 8038.00, 7040.00, 8019.00, 7040.00, 8000.00);
			p0.lineTo(7040.00, 7040.00);
			p0.lineTo(8000.00, 7040.00);
			p0.curveTo(8019.00, 7040.00, 8038.00, 7039.00, 8057.00, 7038.00);
			p0.lineTo(7038.00, 8057.00);
			p0.closePath();
			// Uses the same colour literal as WarningIcon's triangle.
			g2d.setPaint(bEnabled ? new Color(15583358) : disabledColor);
			g2d.fill(p0);
		}


		{
			GeneralPath p0 = new GeneralPath();
			p0.moveTo(2414.00, 2978.00);
			p0.lineTo(3055.00, 3498.00);
			p0.curveTo(3110.00, 3512.00, 3153.00, 3520.00, 3181.00, 3520.00);
			p0.curveTo(3368.00, 3520.00, 3520.00, 3368.00, 3520.00, 3181.00);
			p0.curveTo(3520.00, 3152.00, 3509.00, 3104.00, 3490.00, 3044.00);
			p0.lineTo(2978.00, 2414.00);
			p0.curveTo(2840.00, 2646.00, 2646.00, 2840.00, 2414.00, 2978.00);
			p0.closePath();
			// This paint also applies to the ring below, which has no setPaint of its own.
			g2d.setPaint(bEnabled ? fillColor : disabledColor);
			g2d.fill(p0);
		}


		{
			GeneralPath p0 = new GeneralPath();
			// A circle centred on (1600,1600) with radius 1280, which becomes centre (160,160) and
			// radius 128 after scaling.
			p0.moveTo(1600.00, 320.00);
			p0.curveTo(2307.00, 320.00, 2880.00, 893.00, 2880.00, 1600.00);
			p0.curveTo(2880.00, 2307.00, 2307.00, 2880.00, 1600.00, 2880.00);
			p0.curveTo(893.00, 2880.00, 320.00, 2307.00, 320.00, 1600.00);
			p0.curveTo(320.00, 893.00, 893.00, 320.00, 1600.00, 320.00);
			p0.closePath();
			// This inner subpath winds against the circle, so the non-zero fill rule leaves it as
			// a hole in the disc.
			p0.moveTo(1734.00, 1062.00);
			p0.curveTo(1763.00, 948.00, 1731.00, 836.00, 1647.00, 754.00);
			p0.curveTo(1562.00, 673.00, 1449.00, 644.00, 1336.00, 677.00);
			p0.curveTo(1018.00, 767.00, 767.00, 1018.00, 677.00, 1336.00);
			p0.curveTo(644.00, 1449.00, 673.00, 1562.00, 754.00, 1647.00);
			p0.curveTo(836.00, 1731.00, 948.00, 1763.00, 1062.00, 1734.00);
			p0.lineTo(1062.00, 1734.00);
			p0.curveTo(1176.00, 1706.00, 1260.00, 1625.00, 1292.00, 1512.00);
			p0.curveTo(1323.00, 1406.00, 1406.00, 1323.00, 1512.00, 1292.00);
			p0.curveTo(1625.00, 1260.00, 1706.00, 1176.00, 1734.00, 1062.00);
			p0.lineTo(1734.00, 1062.00);
			p0.closePath();
			g2d.fill(p0);
		}
		g2d.setTransform(tLevels.pop());
	}
	
}
