/*
 * Paints an icon built from filled vector paths: a horizontal bar, a gray body shape above it,
 * and, when the plus flag is set, a cross in the lower-left corner with edge pieces drawn over it.
 * drawIcon saves the current transform, scales by 0.1, fills each path in turn, then restores the
 * transform.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

import com.solvalio.pdf.dialogs.PdfUtil;

public class LockIcon extends AbstractIcon {
	/**
	 * When true, drawIcon adds the cross overlay and describe appends "Plus", so the two variants
	 * report different descriptions.
	 */
	private boolean plus = false;

	/**
	 * Leaves plus false, so no cross is drawn.
	 */
	public LockIcon(int iSize) {
		size = iSize;
	}
	
	public LockIcon(int iSize, boolean bPlus) {
		size = iSize;
		plus = bPlus;
	}
	
	@Override
	public String describe() {
		return super.describe() + (plus?"Plus":"");
	}

	@Override
	protected void drawIcon(Graphics2D g2d, boolean enabled) {
		// Holds the single transform pushed below; the pop at the end restores it.
		LinkedList<AffineTransform> savedTransforms = new LinkedList<AffineTransform>();
		
		// save xform
		savedTransforms.push(g2d.getTransform());

		// set base scale to 1/10
		g2d.transform(new AffineTransform(0.1f, 0, 0, 0.1f, 0, 0));
		
		// draw bar
		GeneralPath gp = new GeneralPath();
		gp.moveTo(1920,8320);
		gp.lineTo(7680, 8320);
		gp.lineTo(7680, 8960);
		gp.lineTo(1920, 8960);
		gp.closePath();		
		// Inherited fillColor when enabled, otherwise disabledColor for every shape.
		g2d.setPaint(enabled?fillColor:disabledColor);
		g2d.fill(gp);
		
		//start gray
		gp = new GeneralPath();
		gp.moveTo(2490,6720);
		gp.lineTo(3200,6720);
		gp.curveTo(3729, 6720, 4160, 6289, 4160, 5760);
		gp.curveTo(4160, 5264, 3941, 4645, 3600, 4258);
		gp.curveTo(3351, 3976, 3200, 3606, 3200, 3200);
		gp.curveTo(3200, 2316, 3916, 1600, 4800, 1600);
		gp.curveTo(5684, 1600, 6400, 2316, 6400, 3200);
		gp.curveTo(6400, 3606, 6249, 3976, 6000, 4258);
		gp.curveTo(5659, 4645, 5440, 5264, 5440, 5760);
		gp.curveTo(5640, 6289, 5871, 6720, 6400, 6720);
		gp.lineTo(7110, 6720);
		gp.curveTo(7259, 6720, 7370, 6823, 7321, 6962);
		gp.lineTo(7642, 7575);
		gp.curveTo(7668, 7648, 7680, 7714, 7680, 7792);
		gp.lineTo(7680, 8000);
		gp.lineTo(1920, 8000);
		gp.lineTo(1920, 7792);
		gp.curveTo(1920, 7714, 1932, 7648, 1958, 7575);
		gp.lineTo(2179, 6962);
		gp.curveTo(2230, 6822, 2341, 6720, 2490, 6720);
		gp.closePath();
		g2d.setPaint(enabled?grayColor:disabledColor);
		g2d.fill(gp);

		// Cross y values are written as 9600 minus an offset; the cross spans x 0 to 5120 and y
		// 4480 (9600-5120) to 9600.
		if (plus) {
			gp = new GeneralPath();
			gp.moveTo(0, 9600-3200);
			gp.lineTo(1920, 9600-3200);
			gp.lineTo(1920, 9600-5120);
			gp.lineTo(3200, 9600-5120);
			gp.lineTo(3200, 9600-3200);
			gp.lineTo(5120, 9600-3200);
			gp.lineTo(5120, 9600-1920);
			gp.lineTo(3200, 9600-1920);
			gp.lineTo(3200, 9600);
			gp.lineTo(1920, 9600);
			gp.lineTo(1920, 9600-1920);
			gp.lineTo(0, 9600-1920);
			gp.closePath();
			g2d.setPaint(enabled?new Color(0x76A797):disabledColor);
			g2d.fill(gp);
			
			// Five closed sub-paths along parts of the cross outline, filled after the cross so
			// they paint over its pixels.
			gp = new GeneralPath();
			gp.moveTo(0,9600-3200);
			gp.lineTo(1920, 9600-3200);
			gp.lineTo(1920, 9600-5120);
			gp.lineTo(1280, 9600-5120);
			gp.lineTo(1280, 9600-3840);
			gp.lineTo(0, 9600-3840);
			gp.closePath();
			gp.moveTo(1920,9600-5120);
			gp.lineTo(3200, 9600-5120);
			gp.lineTo(3200, 9600-5760);
			gp.lineTo(1920, 9600-5760);
			gp.closePath();
			gp.moveTo(3200, 9600-5120);
			gp.lineTo(3200, 9600 - 3200);
			gp.lineTo(5120, 9600 - 3200);
			gp.lineTo(5120, 9600-3840);
			gp.lineTo(3840, 9600-3840);
			gp.lineTo(3840, 9600-5120);
			gp.closePath();
			gp.moveTo(5120,9600 - 3200);
			gp.lineTo(5120, 9600-1920);
			gp.lineTo(5760,9600-1920);
			gp.lineTo(5760, 9600-3200);
			gp.closePath();
			gp.moveTo(5120, 9600 - 1920);
			gp.lineTo(3200, 9600 - 1920);
			gp.lineTo(3200, 9600);
			gp.lineTo(3840,9600);
			gp.lineTo(3840, 9600-1280);
			gp.lineTo(5120, 9600-1280);
			gp.closePath();
			
			// Uses the graphics background color, or white when PdfUtil.colorsMatch reports that
			// background as black.
			g2d.setPaint(PdfUtil.colorsMatch(g2d.getBackground(), Color.BLACK) ? Color.white : g2d.getBackground());
			g2d.fill(gp);			
		}
		
		// Without this restore, later painting on the same Graphics2D would stay scaled by 0.1.
		g2d.setTransform(savedTransforms.pop());
	}
}
