/*
 * Fills one downward triangle in black, or in disabledColor when forceEnabled is false, at a 0.1
 * scale that is undone afterwards.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class DropdownIcon extends AbstractIcon{
	public DropdownIcon(int size) {
		this.size = size;
	}
	
	@Override
	protected void drawIcon(Graphics2D g2d, boolean forceEnabled) {
		LinkedList<AffineTransform> transforms = new LinkedList<AffineTransform>();
		transforms.push(g2d.getTransform());		
		g2d.transform(new AffineTransform(.1f, 0, 0, .1f, 0, 0));
	
		GeneralPath triangle = new GeneralPath();
		// The base spans x 2880 to 7360 at y 3840, and the apex sits at (5120,6400) above its
		// midpoint, so the triangle is 4480 wide and 2560 tall.
		triangle.moveTo(	2880,	3840	);
		triangle.lineTo(	7360,	3840	);
		triangle.lineTo(	5120,	6400	);
		triangle.closePath();

		g2d.setPaint(forceEnabled? Color.BLACK : disabledColor);
		g2d.fill(triangle);
		
		g2d.setTransform(transforms.pop());
	}
}
