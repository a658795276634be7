/*
 * Draws a framed picture made of two green ground shapes, a blue upper area with a round cut-out,
 * and a gray frame, all in path units scaled by 0.1. The shapes are filled in that order. Each
 * colour becomes the disabled colour when enabled is false. The caller's transform is saved first
 * and restored at the end.
 */
package com.solvalio.pdfNotes.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

import com.solvalio.pdfViewer.icons.AbstractIcon;

public class ImageIcon2 extends AbstractIcon {

	/**
	 * Constructs a new custom ImageIcon2 icon.
	 *
	 * @param newSize Desired size to make Icon
	 */
	public ImageIcon2(int newSize) {
		super();
		this.size = newSize;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvalio.pdfViewer.icons.AbstractIcon#drawIcon(java.awt.Graphics2D, boolean)
	 */
	@Override
	protected void drawIcon(Graphics2D g2d, boolean enabled) {
		LinkedList<AffineTransform> transformStack = new LinkedList<>();
		transformStack.push(g2d.getTransform());
		
		// uniform scale for AA
		AffineTransform at = new AffineTransform(.1f, 0f, 0f, .1f, 0f, 0f);
		g2d.transform(at);
		
		// first lower shape
		GeneralPath bpath = new GeneralPath();
		bpath.moveTo(5048, 6149);
		bpath.curveTo(3676, 5601, 3179, 4764, 1600, 6080);
		bpath.lineTo(1600, 6697);
		bpath.lineTo(1715, 6741);
		bpath.curveTo(3009, 7239, 4015, 6983, 5048, 6149);
		bpath.closePath();
		g2d.setPaint(enabled ? new Color(0x6EC7AA) : disabledColor);
		g2d.fill(bpath);
		
		// second lower shape, same paint
		GeneralPath lbpath = new GeneralPath();
		// Filled with the paint still set for the first shape, so these two fills must stay
		// together after that setPaint.
		lbpath.moveTo(1600, 7040);
		lbpath.curveTo(5760, 8640, 6720, 2560, 8640, 5440);
		lbpath.lineTo(8640, 8000);
		lbpath.lineTo(1600, 8000);
		lbpath.lineTo(1600, 7040);
		lbpath.closePath();
		g2d.fill(lbpath);
		
		// upper area with the sun cut out
		GeneralPath sunPath = new GeneralPath();
		// The outline runs along the top and right edges, then follows curves back to the left
		// edge. The circle below is traced the other way, so the non-zero winding rule leaves it
		// empty.
		sunPath.moveTo(1600, 2240);
		sunPath.lineTo(8640, 2240);
		sunPath.lineTo(8640, 4908);
		sunPath.curveTo(8362, 4585, 8007, 4324, 7563, 4334);
		sunPath.curveTo(7082, 4345, 6659, 4675, 6317, 4981);
		sunPath.curveTo(5979, 5284, 5665, 5610, 5327, 5912);
		sunPath.curveTo(5083, 5824, 4845, 5716, 4599, 5592);
		sunPath.curveTo(4206, 5393, 3797, 5154, 3358, 5081);
		sunPath.curveTo(2693, 4972, 2109, 5279, 1600, 5670);
		sunPath.lineTo(1600, 2240);
		sunPath.closePath();
		
		sunPath.moveTo(4480, 2560);
		// Circle of radius 1280 centred at (4480, 3840), built from four cubic arcs; each control
		// point sits about 707 units from its end point, roughly 0.552 of the radius.
		sunPath.curveTo(3773, 2560, 3200, 3133, 3200, 3840);
		sunPath.curveTo(3200, 4547, 3773, 5120, 4480, 5120);
		sunPath.curveTo(5187, 5120, 5760, 4547, 5760, 3840);
		sunPath.curveTo(5760, 3133, 5187, 2560, 4480, 2560);
		sunPath.closePath();
		
		g2d.setPaint(enabled ? new Color(0x2584E5) : disabledColor);
		g2d.fill(sunPath);
		
		// show rect
		GeneralPath rectPath = new GeneralPath();
		// The frame is 640 units wide. Its opening, 1280 to 8960 by 1920 to 8320, leaves a
		// 320-unit margin around the picture shapes, which span 1600 to 8640 and 2240 to 8000.
		rectPath.moveTo(640, 1280);
		rectPath.lineTo(9600, 1280);
		rectPath.lineTo(9600, 8960);
		rectPath.lineTo(640, 8960);
		rectPath.closePath();
		
		rectPath.moveTo(1280, 1920);
		rectPath.lineTo(1280, 8320);
		rectPath.lineTo(8960, 8320);
		rectPath.lineTo(8960, 1920);
		rectPath.closePath();
		
		g2d.setPaint(enabled ? grayColor : disabledColor);
		g2d.fill(rectPath);

		// restore the old transform
		g2d.setTransform(transformStack.pop());
	}
}
