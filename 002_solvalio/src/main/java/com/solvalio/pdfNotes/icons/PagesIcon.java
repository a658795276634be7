/*
 * Draws two small bars in fillColor and two rectangular frames in grayColor, or all four in
 * disabledColor when disabled. Everything is drawn under a 0.1 scale, and the caller's transform
 * is restored at the end.
 */
package com.solvalio.pdfNotes.icons;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

import com.solvalio.pdfViewer.icons.AbstractIcon;

public class PagesIcon extends AbstractIcon {

	public PagesIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		LinkedList<AffineTransform> transforms = new LinkedList<AffineTransform>();
		transforms.push(g2.getTransform());

		g2.transform(new AffineTransform(0.1f, 0f, 0f, 0.1f, 0f, 0f));

		GeneralPath gp = new GeneralPath();
		gp.moveTo(2560, 8640);
		gp.lineTo(1920, 8640);
		gp.lineTo(1920, 9600);
		gp.lineTo(2560, 9600);
		gp.closePath();
		gp.moveTo(2560, 640);
		gp.lineTo(1920, 640);
		gp.lineTo(1920, 1600);
		gp.lineTo(2560, 1600);
		gp.closePath();

		g2.setPaint(enabled ? fillColor : disabledColor);
		g2.fill(gp);

		gp = new GeneralPath();
		gp.moveTo(8320, 1920);
		gp.lineTo(1920, 1920);
		gp.lineTo(1920, 5120);
		gp.lineTo(8320, 5120);
		gp.closePath();
		// Wound opposite to the outer rectangle, so the default non-zero winding rule leaves it
		// empty. The result is a frame 640 wide on each side: outer 1920..8320 minus inner
		// 2560..7680.
		gp.moveTo(2560, 2560);
		gp.lineTo(7680, 2560);
		gp.lineTo(7680, 4480);
		gp.lineTo(2560, 4480);
		gp.closePath();

		g2.setPaint(enabled ? grayColor : disabledColor);
		g2.fill(gp);

		gp = new GeneralPath();
		gp.moveTo(5760, 5760);
		gp.lineTo(1920, 5760);
		gp.lineTo(1920, 8320);
		gp.lineTo(5760, 8320);
		gp.closePath();
		gp.moveTo(2560, 6400);
		gp.lineTo(5120, 6400);
		gp.lineTo(5120, 7680);
		gp.lineTo(2560, 7680);
		gp.closePath();
		// No setPaint runs before this fill, so the second frame reuses grayColor or disabledColor
		// from the previous fill.
		g2.fill(gp);

		g2.setTransform(transforms.pop());
	}
}
