/*
 * Draws a right-pointing triangle with rounded corners as one filled path, in the fill colour when
 * enabled and the disabled colour otherwise. The size is stored as given, without FontSizeUtil
 * scaling.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class PlayIcon extends AbstractIcon {
	public PlayIcon(int sz){
		size = sz;
	}
	
	@Override
	protected void drawIcon(Graphics2D g2d, boolean enabled) {
		LinkedList<AffineTransform> states = new LinkedList<AffineTransform>();
		states.push(g2d.getTransform());

		g2d.transform(new AffineTransform(0.1f, 0, 0, 0.1f, 0, 0));
		
		// The flat left edge runs along x 1920 and the tip is centred on y 5120, so after the 0.1
		// scale the shape spans x 192 to 896.
		GeneralPath path = new GeneralPath();
		path.moveTo(2878, 1364);
		path.lineTo(8635, 4573);
		path.curveTo(8842, 4688, 8960, 4887, 8960, 5120);
		path.curveTo(8960, 5353, 8842, 5552, 8635, 5667);
		path.lineTo(2878, 8876);
		path.curveTo(2674, 8989, 2442, 8988, 2239, 8872);
		path.curveTo(2036, 8756, 1920, 8559, 1920, 8328);
		path.lineTo(1920, 1912);
		path.curveTo(1920, 1681, 2036, 1484, 2239, 1368);
		path.curveTo(2442, 1252, 2674, 1251, 2878, 1364);
		path.closePath();
		
		g2d.setPaint(enabled ? fillColor : disabledColor);
		g2d.fill(path);
		g2d.setTransform(states.pop()); // Eliminating the Scale transformation
	}

}
