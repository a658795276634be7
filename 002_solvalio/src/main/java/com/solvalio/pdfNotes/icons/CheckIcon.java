/*
 * Fills a single rounded check-mark outline in the inherited fillColor when enabled, or
 * disabledColor otherwise. Drawing happens inside a 0.1 scale, so path coordinates up to about
 * 9500 land near 950 units in the caller's space. The caller's transform is pushed first and
 * restored at the end.
 */
package com.solvalio.pdfNotes.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfViewer.icons.AbstractIcon;

public class CheckIcon extends AbstractIcon {

	public CheckIcon(int size) {
		this.size = size;
	}
	
	/**
	 * Sets fillColor to 0x76A797 whatever value green has; this is the colour describe() checks
	 * for.
	 */
	public CheckIcon(int size, boolean green) {
		this.size = size;
		fillColor = new Color(0x76A797);
	}

	@Override
	public String describe() {
		// Appends "Green" only when PdfUtil.colorsEqual reports that fillColor matches 0x76A797.
		return super.describe() + (PdfUtil.colorsEqual(fillColor, new Color(0x76A797)) ? "Green" : "");
	};
	
	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		LinkedList<AffineTransform> transforms = new LinkedList<AffineTransform>();
		transforms.push(g2.getTransform());

		g2.transform(new AffineTransform(0.1f, 0f, 0f, 0.1f, 0f, 0f));

		GeneralPath gp = new GeneralPath();
		// The outline starts at the inner vertex (3840, 5760), runs to the upper-right tip, and
		// comes back through the rounded bottom point near (3840, 8800) and the left tip before
		// closing.
		gp.moveTo(3840, 5760);
		gp.lineTo(7774, 1826);
		gp.curveTo(7898, 1702, 8102, 1702, 8226, 1826);
		gp.lineTo(9374, 2974);
		gp.curveTo(9498, 3098, 9498, 3302, 9374, 3426);
		gp.lineTo(4066, 8734);
		gp.curveTo(3942, 8858, 3738, 8858, 3614, 8734);
		gp.lineTo(866, 5986);
		gp.curveTo(742, 5862, 742, 5658, 866, 5534);
		gp.lineTo(2014, 4386);
		gp.curveTo(2138, 4262, 2342, 4262, 2466, 4386);
		gp.lineTo(3840, 5760);
		gp.closePath();
		
		g2.setPaint(enabled ? fillColor : disabledColor);
		g2.fill(gp);

		g2.setTransform(transforms.pop());
	}

}
