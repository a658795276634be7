/*
 * Draws two overlapping pages with folded corners at a tenth scale, with an optional plus badge at
 * the lower left. When not layered, the pages are red and teal outlines with clear interiors. When
 * layered, white is painted behind both pages first, and the pages use grayColor and fillColor.
 * Each layer paints over the one before it: backing, back page, front page, gray strip, then
 * badge.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

import com.solvalio.pdf.dialogs.PdfUtil;

/**
 * Document glyph; the two-argument constructor always sets layered, so "Plus" never appears
 * without "Layers".
 */
public class StackedPagesIcon extends AbstractIcon {
	/**
	 * Used for the front page when not layered; redColor does the same for the back page.
	 */
	protected Color tealColor = new Color(0x33CCCC);
	protected Color redColor = new Color(0xCC3333);
	/**
	 * Set only by the two-argument constructor, so the one-argument constructor gives red and teal
	 * outlines with no backing and no badge.
	 */
	private boolean layered = false;
	private boolean plus = false;
	
	public StackedPagesIcon(int iSize) {
		size = iSize;
	}
	
	public StackedPagesIcon(int iSize, boolean bPlus) {
		size = iSize;
		layered = true;
		plus = bPlus;
	}

	@Override
	public String describe() {
		// The one-argument constructor adds no suffix; the two-argument one gives "Layers", or
		// "LayersPlus" when the plus flag is set.
		return super.describe() + (layered?"Layers":"") + (plus?"Plus":"");
	}

	@Override
	protected void drawIcon(Graphics2D g2d, boolean enabled) {
		LinkedList<AffineTransform> savedTransforms = new LinkedList<AffineTransform>();
		
		// save xform
		savedTransforms.push(g2d.getTransform());

		// set base scale to 1/10
		g2d.transform(new AffineTransform(0.1f, 0, 0, 0.1f, 0, 0));
		
		GeneralPath gp = new GeneralPath();
		
		// Layered mode paints both page silhouettes white first so the gray and fill outlines that
		// follow have an opaque backing.
		if (layered) {
			// white backing behind both pages
			gp.moveTo(2560,0);
			gp.lineTo(7790,0);
			gp.curveTo(8142, 0, 8446, 126, 8695, 375);
			gp.lineTo(9865, 1545);
			gp.curveTo(10114, 1794, 10240, 2098, 10240, 2450);
			gp.lineTo(10240, 8960);
			gp.lineTo(2560, 8960);
			gp.closePath();
	
			g2d.setPaint(Color.WHITE);
			g2d.fill(gp);
			
			// gp is not reset here, so the second fill repaints the first page too; both end up
			// white either way.
			gp.moveTo(0,1280);
			gp.lineTo(5230,1280);
			gp.curveTo(5582, 1280, 5886, 1406, 6135, 1655);
			gp.lineTo(7305, 2825);
			gp.curveTo(7554, 3074, 7680, 3378, 7680, 3730);
			gp.lineTo(7680, 10240);
			gp.lineTo(0, 10240);
			gp.closePath();
			
			g2d.fill(gp);
		}
		
		// Back page outline: outer edge, folded corner triangle, and inner border traced as one
		// path so the fill rule leaves the inside hollow.
		gp = new GeneralPath();
		// In icon units this page spans 256..1024 across and 0..896 down, and its inner border is
		// inset by 64 on every side.
		gp.moveTo(2560,0);
		gp.lineTo(7790,0);
		gp.curveTo(8142, 0, 8446, 126, 8695, 375);
		gp.lineTo(9865, 1545);
		gp.curveTo(10114, 1794, 10240, 2098, 10240, 2450);
		gp.lineTo(10240, 8960);
		gp.lineTo(2560, 8960);
		gp.closePath();
		gp.moveTo(8320, 960);
		gp.lineTo(8320,1920);
		gp.lineTo(9280,1920);
		gp.closePath();
		gp.moveTo(3200,640);
		gp.lineTo(3200, 8320);
		gp.lineTo(9600,8320);
		gp.lineTo(9600, 2880);
		gp.curveTo(9600, 2704, 9456, 2560, 9280, 2560);
		gp.lineTo(7680,2560);
		gp.lineTo(7680, 960);
		gp.curveTo(7680, 784, 7536, 640, 7360, 640);
		gp.lineTo(3200, 640);
		gp.closePath();
		
		// Enabled color depends on mode: gray for layered, red otherwise; disabled overrides both.
		g2d.setPaint(enabled?layered?grayColor:redColor:disabledColor);
		g2d.fill(gp);

		// Front page is offset by (-2560, +1280) from the back page and drawn over it.
		gp = new GeneralPath();
		// In icon units the front page spans 0..768 across and 128..1024 down, so it covers the
		// back page's lower left.
		gp.moveTo(0,1280);
		gp.lineTo(5230,1280);
		gp.curveTo(5582, 1280, 5886, 1406, 6135, 1655);
		gp.lineTo(7305, 2825);
		gp.curveTo(7554, 3074, 7680, 3378, 7680, 3730);
		gp.lineTo(7680, 10240);
		gp.lineTo(0, 10240);
		gp.closePath();
		
		gp.moveTo(5760, 2240);
		gp.lineTo(5760,3200);
		gp.lineTo(6720,3200);
		gp.closePath();
		
		gp.moveTo(640, 1920);
		gp.lineTo(640, 9600);
		gp.lineTo(7040,9600);
		gp.lineTo(7040, 4160);
		gp.curveTo(7040, 3944, 6896, 3840, 6720, 3840);
		gp.lineTo(5120,3840);
		gp.lineTo(5120, 2240);
		gp.curveTo(5120, 2064, 4976, 1920, 4800, 1920);
		gp.lineTo(640, 1920);
		gp.closePath();
		
		// Enabled and layered gives fillColor, enabled and not layered gives tealColor, and
		// disabled gives disabledColor.
		g2d.setPaint(enabled?layered?fillColor:tealColor:disabledColor);
		g2d.fill(gp);

		// Gray strip along the back page's left and bottom edges at x 2560..3200, drawn on top so
		// it shows through beside the front page.
		gp = new GeneralPath();
		// Starting at y 1920, just below the front page's top border, the strip recolours only the
		// parts of the back page's border that show through the front page's hollow. The bottom
		// part stops at x 7040, where the front page's right border begins. When not layered, this
		// turns those red parts gray.
		gp.moveTo(0+2560, 8960);
		gp.lineTo(2560, 1920);
		gp.lineTo(2560+640, 1920);
		gp.lineTo(2560+640, 8320);
		gp.lineTo(2560+4480, 8320);
		gp.lineTo(2560+4480, 8960);
		gp.closePath();

		g2d.setPaint(enabled?grayColor:disabledColor);
		g2d.fill(gp);

		// Same plus badge as the lock icon, but the outline here extends to 10240 so it also
		// covers the bottom edge of the front page.
		if (plus) {
			// The cross has a horizontal arm at 0..5120 by 6400..7680 and a vertical arm at
			// 1920..3200 by 4480..9600, which is 0..512 by 640..768 and 192..320 by 448..960 in
			// icon units.
			GeneralPath gp2 = new GeneralPath();
			gp2.moveTo(0, 9600-3200);
			gp2.lineTo(1920, 9600-3200);
			gp2.lineTo(1920, 9600-5120);
			gp2.lineTo(3200, 9600-5120);
			gp2.lineTo(3200, 9600-3200);
			gp2.lineTo(5120, 9600-3200);
			gp2.lineTo(5120, 9600-1920);
			gp2.lineTo(3200, 9600-1920);
			gp2.lineTo(3200, 9600);
			gp2.lineTo(1920, 9600);
			gp2.lineTo(1920, 9600-1920);
			gp2.lineTo(0, 9600-1920);
			gp2.closePath();
			g2d.setPaint(enabled?new Color(0x76A797):disabledColor);
			g2d.fill(gp2);
			
			// These seven pieces form a border 640 wide around the cross on every side except the
			// left, where the arm starts at x 0.
			gp2 = new GeneralPath();
			gp2.moveTo(0,9600-3200);
			gp2.lineTo(1920, 9600-3200);
			gp2.lineTo(1920, 9600-5120);
			gp2.lineTo(1280, 9600-5120);
			gp2.lineTo(1280, 9600-3840);
			gp2.lineTo(0, 9600-3840);
			gp2.closePath();
			gp2.moveTo(1920,9600-5120);
			gp2.lineTo(3200, 9600-5120);
			gp2.lineTo(3200, 9600-5760);
			gp2.lineTo(1920, 9600-5760);
			gp2.closePath();
			gp2.moveTo(3200, 9600-5120);
			gp2.lineTo(3200, 9600 - 3200);
			gp2.lineTo(5120, 9600 - 3200);
			gp2.lineTo(5120, 9600-3840);
			gp2.lineTo(3840, 9600-3840);
			gp2.lineTo(3840, 9600-5120);
			gp2.closePath();
			gp2.moveTo(5120,9600 - 3200);
			gp2.lineTo(5120, 9600-1920);
			gp2.lineTo(5760,9600-1920);
			gp2.lineTo(5760, 9600-3200);
			gp2.closePath();
			gp2.moveTo(5120, 9600 - 1920);
			gp2.lineTo(3200, 9600 - 1920);
			gp2.lineTo(3200, 10240);
			gp2.lineTo(3840, 10240);
			gp2.lineTo(3840, 9600-1280);
			gp2.lineTo(5120, 9600-1280);
			gp2.closePath();
			gp2.moveTo(0, 9600-1920);
			gp2.lineTo(1920, 9600-1920);
			gp2.lineTo(1920, 10240);
			gp2.lineTo(1280, 10240);
			gp2.lineTo(1280, 9600-1280);
			gp2.lineTo(0, 9600-1280);
			gp2.closePath();
			gp2.moveTo(1920, 10240);
			gp2.lineTo(3200, 10240);
			gp2.lineTo(3200, 9600);
			gp2.lineTo(1920, 9600);
			gp2.closePath();
			
			// Badge outline takes the background color, falling back to white on black so it stays
			// visible.
			g2d.setPaint(PdfUtil.colorsMatch(g2d.getBackground(), Color.BLACK) ? Color.white : g2d.getBackground());
			g2d.fill(gp2);
		}
		
		// Restores the transform saved before the tenth scale, so g2 returns to the caller with
		// its own transform.
		g2d.setTransform(savedTransforms.pop());
	}
}
