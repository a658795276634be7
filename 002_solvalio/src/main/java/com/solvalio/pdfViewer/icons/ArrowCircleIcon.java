/*
 * Paints a right-pointing arrow inside a ring, both in the fill color passed to the constructor.
 * Coordinates use a grid centered on 5120, which a 0.1 scale maps to 512 in the caller's user
 * space. The caller's transform is saved before scaling and restored at the end so the scale does
 * not leak into later painting.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class ArrowCircleIcon extends AbstractIcon {
	public static final Color DARK_BLUE = new Color(0x4D82B8);
	public static final Color LIGHT_BLUE = new Color (0xA6C1DC);

	public ArrowCircleIcon(int iSize, Color fillColor) {
		size = iSize;
		this.fillColor = fillColor;
	}

	@Override
	protected void drawIcon(Graphics2D g2d, boolean bEnabled) {
		LinkedList<AffineTransform> transforms = new LinkedList<AffineTransform>();

		transforms.push(g2d.getTransform());
		g2d.transform(new AffineTransform(0.1f, 0, 0, 0.1f, 0, 0));

		GeneralPath p = new GeneralPath();
		p.moveTo(5892, 2747);
		p.lineTo(8039, 4894);
		p.curveTo(8163, 5018, 8163, 5222, 8039, 5346);
		p.lineTo(5892, 7493);
		p.curveTo(5768, 7617, 5616, 7680, 5440, 7680);
		p.lineTo(4281, 7680);
		p.curveTo(4215, 7680, 4159, 7642, 4133, 7581);
		p.curveTo(4108, 7520, 4121, 7454, 4168, 7407);
		p.lineTo(5815, 5760);
		p.lineTo(2560, 5760);
		p.curveTo(2384, 5760, 2240, 5616, 2240, 5440);
		p.lineTo(2240, 4800);
		p.curveTo(2240, 4624, 2384, 4480, 2560, 4480);
		p.lineTo(5815, 4480);
		p.lineTo(4168, 2833);
		p.curveTo(4121, 2786, 4108, 2720, 4133, 2659);
		p.curveTo(4159, 2598, 4215, 2560, 4281, 2560);
		p.lineTo(5440, 2560);
		p.curveTo(5616, 2560, 5768, 2623, 5892, 2747);
		p.closePath();
		g2d.setPaint(fillColor);
		g2d.fill(p);

		p = new GeneralPath();
		p.moveTo(5120, 9600);
		p.curveTo(2646, 9600, 640, 7594, 640, 5120);
		p.curveTo(640, 2646, 2646, 640, 5120, 640);
		p.curveTo(7594, 640, 9600, 2646, 9600, 5120);
		p.curveTo(9600, 7594, 7594, 9600, 5120, 9600);
		p.closePath();
		// This inner circle, radius 3840, runs opposite to the outer one, radius 4480, so under
		// the default non-zero winding rule its inside stays empty and only a 640-unit ring is
		// filled.
		p.moveTo(1280, 5120);
		p.curveTo(1280, 7241, 2999, 8960, 5120, 8960);
		p.curveTo(7241, 8960, 8960, 7241, 8960, 5120);
		p.curveTo(8960, 2999, 7241, 1280, 5120, 1280);
		p.curveTo(2999, 1280, 1280, 2999, 1280, 5120);
		p.closePath();
		g2d.fill(p);

		g2d.setTransform(transforms.pop());
	}

}
