/*
 * Paints a speaker shape in a space scaled by 0.1 that is undone at the end: a gray body of a
 * small rectangle and a widening cone, with two arc bands to its right in fillColor; when
 * disabled, every part uses disabledColor.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class SpeakerIcon extends AbstractIcon {
	public SpeakerIcon(int size) {
		this.size = size;
	}
	
	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		LinkedList<AffineTransform> transforms = new LinkedList<AffineTransform>();
		
		transforms.push(g2.getTransform());
		g2.transform(new AffineTransform(0.1f, 0, 0, 0.1f, 0, 0));

		GeneralPath path = new GeneralPath();
		// Outer band: its outer arc reaches x 8320 and its inner arc 7680 at y 5120, so it is 640
		// thick, with both ends on x 6080.
		path.moveTo(6080, 7660);
		path.curveTo(7343, 7503, 8320, 6425, 8320, 5120);
		path.curveTo(8320, 3815, 7343, 2737, 6080, 2580);
		path.lineTo(6080, 3227);
		path.curveTo(6988, 3379, 7680, 4169, 7680, 5120);
		path.curveTo(7680, 6071, 6988, 6861, 6080, 7013);
		path.lineTo(6080, 7660);
		path.closePath();
		g2.setPaint(enabled? fillColor : disabledColor);
		g2.fill(path);

		// Inner band reuses the fillColor paint and spans x 6400 to 7040 at y 5120, again 640
		// thick.
		path = new GeneralPath();
		path.moveTo(6080, 6360);
		path.curveTo(6632, 6218, 7040, 5716, 7040, 5120);
		path.curveTo(7040, 4524, 6632, 4022, 6080, 3880);
		path.lineTo(6080, 4566);
		path.curveTo(6271, 4676, 6400, 4883, 6400, 5120);
		path.curveTo(6400, 5357, 6271, 5564, 6080, 5674);
		path.lineTo(6080, 6360);
		path.closePath();
		g2.fill(path);

		path = new GeneralPath();
		// Body rectangle from x 640 to 2560 with rounded left corners and a 320 step at x 1280; a
		// 320 gap separates it from the cone at 2880.
		path.moveTo(960, 3520);
		path.lineTo(1280, 3520);
		path.lineTo(1280, 3200);
		path.lineTo(2560, 3200);
		path.lineTo(2560, 7040);
		path.lineTo(1280, 7040);
		path.lineTo(1280, 6720);
		path.lineTo(960, 6720);
		path.curveTo(740, 6720, 640, 6576, 640, 6400);
		path.lineTo(640, 3840);
		path.curveTo(640, 3664, 740, 3520, 960, 3520);
		path.closePath();
		g2.setPaint(enabled? grayColor : disabledColor);
		g2.fill(path);

		path = new GeneralPath();
		// Cone: its narrow edge at x 2880 runs from y 3200 to 7040 and widens to a rounded rim
		// from y 640 to 9600 between x 5120 and 5760.
		path.moveTo(5440, 640);
		path.lineTo(5440, 640);
		path.curveTo(5616, 640, 5760, 784, 5760, 960);
		path.lineTo(5760, 9280);
		path.curveTo(5760, 9456, 5616, 9600, 5440, 9600);
		path.lineTo(5440, 9600);
		path.curveTo(5264, 9600, 5120, 9456, 5120, 9280);
		path.lineTo(2880, 7040);
		path.lineTo(2880, 3200);
		path.lineTo(5120, 960);
		path.curveTo(5120, 784, 5264, 640, 5440, 640);
		path.closePath();
		g2.fill(path);

		g2.setTransform(transforms.pop());
	}
}
