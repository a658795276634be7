/*
 * Draws a diagonal bar from lower left to upper right as one filled parallelogram. The second
 * constructor replaces the inherited fill colour, and the size is stored unscaled.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class SlashIcon extends AbstractIcon {

	public SlashIcon(int sz) {
		size = sz;
	}
	
	public SlashIcon(int sz, Color c){
		size = sz;
		fillColor = c;
	}

	@Override
	protected void drawIcon(Graphics2D g2d, boolean enabled) {
		LinkedList<AffineTransform> states = new LinkedList<AffineTransform>();
		states.push(g2d.getTransform());

		g2d.transform(new AffineTransform(0.1f, 0, 0, 0.1f, 0, 0));

		// The long edges lie on x + y = 9780 and x + y = 10700, about 650 units apart, which is 65
		// after the 0.1 scale.
		GeneralPath path = new GeneralPath();
		path.moveTo(1280, 8500);
		path.lineTo(8500, 1280);
		path.lineTo(8960, 1740);
		path.lineTo(1740, 8960);
		path.closePath();
		g2d.setPaint(enabled ? fillColor : disabledColor);
		g2d.fill(path);

		g2d.setTransform(states.pop()); // Eliminating the Scale transformation
	}

}
