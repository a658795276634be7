/*
 * Draws three filled shapes under a 0.1 scale. A connecting shape in the fixed colour 0xEDC87E
 * comes first, then two rounded squares at the top right and bottom left, both in grayColor
 * because the paint stays set between the last two fills. When disabled, all three use
 * disabledColor. The caller's transform is pushed first and restored at the end.
 */
package com.solvalio.pdfNotes.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

import com.solvalio.pdfViewer.icons.AbstractIcon;

/**
 * Draws Layers icon
 *  
 */
public class LayersIcon extends AbstractIcon {

	public LayersIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		LinkedList<AffineTransform> transforms = new LinkedList<AffineTransform>();
		transforms.push(g2.getTransform());

		g2.transform(new AffineTransform(0.1f, 0f, 0f, 0.1f, 0f, 0f));

		GeneralPath gp = new GeneralPath();
		gp.moveTo(2560, 2240);
		gp.lineTo(5440, 2240);
		gp.lineTo(5440, 4160);
		// Cubic corners approximate quarter circles. Here the radius is 640 and the control points
		// sit 353 from their end points (about 0.552 × 640); the 320-radius corners use 176 in the
		// same way.
		gp.curveTo(5440, 4513, 5727, 4800, 6080, 4800);
		gp.lineTo(8000, 4800);
		gp.lineTo(8000, 7680);
		gp.curveTo(8000, 7856, 7856, 8000, 7680, 8000);
		gp.lineTo(4800, 8000);
		gp.lineTo(4800, 6080);
		gp.curveTo(4800, 5727, 4513, 5440, 4160, 5440);
		gp.lineTo(2240, 5440);
		gp.lineTo(2240, 2560);
		gp.curveTo(2240, 2384, 2384, 2240, 2560, 2240);
		gp.closePath();

		g2.setPaint(enabled ? new Color(0xEDC87E) : disabledColor);
		g2.fill(gp);

		gp = new GeneralPath();
		gp.moveTo(8960, 960);
		gp.lineTo(6080, 960);
		gp.curveTo(5904, 960, 5760, 1104, 5760, 1280);
		gp.lineTo(5760, 4160);
		gp.curveTo(5760, 4336, 5904, 4480, 6080, 4480);
		gp.lineTo(8960, 4480);
		gp.curveTo(9136, 4480, 9280, 4336, 9280, 4160);
		gp.lineTo(9280, 1280);
		gp.curveTo(9280, 1104, 9136, 960, 8960, 960);
		gp.closePath();

		g2.setPaint(enabled ? grayColor : disabledColor);
		g2.fill(gp);

		// No setPaint precedes this shape's fill, so it reuses the paint chosen for the
		// upper-right square.
		gp = new GeneralPath();
		gp.moveTo(4160, 5760);
		gp.lineTo(1280, 5760);
		gp.curveTo(1104, 5760, 960, 5904, 960, 6080);
		gp.lineTo(960, 8960);
		gp.curveTo(960, 9136, 1104, 9280, 1280, 9280);
		gp.lineTo(4160, 9280);
		gp.curveTo(4336, 9280, 4480, 9136, 4480, 8960);
		gp.lineTo(4480, 6080);
		gp.curveTo(4480, 5904, 4336, 5760, 4160, 5760);
		gp.closePath();
		g2.fill(gp);

		g2.setTransform(transforms.pop());
	}
}
