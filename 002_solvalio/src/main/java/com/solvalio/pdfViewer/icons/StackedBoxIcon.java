/*
 * Paints two equal rounded-rectangle outlines stacked vertically, each 5120 wide and 3840 tall
 * with corner radius 640 and a square-cornered hole inside, separated by a 640-unit gap. Both
 * fills share one dark paint, or disabledColor when not enabled, and the caller's transform is
 * restored at the end.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class StackedBoxIcon extends AbstractIcon {

	public StackedBoxIcon(int size) {
		this.size = size;
	}
	
	@Override
	protected void drawIcon(Graphics2D g2d, boolean isEnabled) {
		LinkedList<AffineTransform> transforms = new LinkedList<AffineTransform>();
		
		transforms.push(g2d.getTransform());
		g2d.transform(new AffineTransform(.1f, 0, 0, .1f, 0f, 0f));
		
		// box bottom
		GeneralPath gp = new GeneralPath();
		gp.moveTo(3200f,	5760f);
		gp.lineTo(7040f,	5760f);
		gp.curveTo(7393f,	5760f,7680f,6047f,7680f,6400f);
		gp.lineTo(7680f,8960f);
		gp.curveTo(7680f,9312f,7393f,9600f,7040f,9600f);
		gp.lineTo(3200f,	9600f);
		gp.curveTo(2848f,	9600f,2560f,9313f,2560f,8960f);
		gp.lineTo(2560f,	6400f);
		gp.curveTo(2560f,	6047f,2847f,5760f,3200f,5760f);
		gp.closePath();
		// The inner rectangle runs counter to the outer contour, so the non-zero winding rule
		// leaves a 640-wide border around a hole.
		gp.moveTo(3200f,	6400f);
		gp.lineTo( 3200f,	8960f);
		gp.lineTo( 7040f,	8960f);
		gp.lineTo( 7040f,	6400f);
		gp.lineTo( 3200f,	6400f);
		gp.closePath();
		
		g2d.setPaint(isEnabled ? new Color(0x252525) : disabledColor);
		
		g2d.fill(gp);
		
		gp = new GeneralPath();
		gp.moveTo(3200f,	1280f);
		gp.lineTo(7040f,	1280f);
		gp.curveTo(7393f,	1280f,7680f,1568f,7680f,1920f);
		gp.lineTo(7680f,4480f);
		gp.curveTo(7680f,4832f,7393f,5120f,7040f,5120f);
		gp.lineTo(3200f,	5120f);
		gp.curveTo(2848f,	5120f,2560f,4833f,2560f,4480f);
		gp.lineTo(2560f,	1920f);
		gp.curveTo(2560f,	1567f,2847f,1280f,3200f,1280f);
		gp.closePath();
		gp.moveTo(3200f,	1920f);
		gp.lineTo( 3200f,	4480f);
		gp.lineTo( 7040f,	4480f);
		gp.lineTo( 7040f,	1920f);
		gp.lineTo( 3200f,	1920f);
		gp.closePath();
	
		// No setPaint here: the upper box reuses the paint chosen for the lower one.
		g2d.fill(gp);
		
		g2d.setTransform(transforms.pop());

	}

}
