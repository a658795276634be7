/*
 * Draws two outlined boxes of unequal height side by side with both top edges at y = 1920, plus a
 * short bar at each outer edge level with that top side. Drawing happens in a 0–10240 space scaled
 * down by 0.1. The bars use fillColor and the boxes grayColor, each replaced by disabledColor when
 * disabled.
 */
package com.solvalio.pdfNotes.icons;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

import com.solvalio.pdfViewer.icons.AbstractIcon;

public class ColumnTopIcon extends AbstractIcon {
	/**
	 * Creates a new column icon of size size.
	 * 
	 * @param size
	 */
	public ColumnTopIcon(int size) {
		this.size = size;
	}

	/**
	 * @see com.solvalio.pdfViewer.icons.AbstractIcon#drawIcon(java.awt.Graphics2D, boolean)
	 */
	@Override
	protected void drawIcon(Graphics2D g2d, boolean bEnabled) {
		// Saves the incoming transform so that it can be restored after drawing.
		LinkedList<AffineTransform> transforms = new LinkedList<AffineTransform>();
		transforms.push(g2d.getTransform());

		// Scale to 0-1024
		g2d.transform(new AffineTransform(0.1f, 0, 0, .1f, 0, 0));

		// Edge bars span y 1920–2560, the same band as the top side of each frame.
		GeneralPath gp = new GeneralPath();
		gp.moveTo(8640, 1920);
		gp.lineTo(8640, 2560);
		gp.lineTo(9600, 2560);
		gp.lineTo(9600, 1920);
		gp.lineTo(8640, 1920);
		gp.closePath();
		
		gp.moveTo(640, 1920);
		gp.lineTo(640, 2560);
		gp.lineTo(1600, 2560);
		gp.lineTo(1600, 1920);
		gp.lineTo(640, 1920);
		gp.closePath();

		g2d.setPaint(bEnabled ? fillColor : disabledColor);
		g2d.fill(gp);

		gp = new GeneralPath();
		gp.moveTo(1920, 1920);
		gp.lineTo(1920, 8320);
		gp.lineTo(5120, 8320);
		gp.lineTo(5120, 1920);
		gp.lineTo(1920, 1920);
		gp.closePath();

		// This inner subpath runs opposite to the outer one, so the default non-zero winding rule
		// leaves a hole and the box is drawn as a 640-unit frame.
		gp.moveTo(2560, 7680);
		gp.lineTo(2560, 2560);
		gp.lineTo(4480, 2560);
		gp.lineTo(4480, 7680);
		gp.lineTo(2560, 7680);
		gp.closePath();

		g2d.setPaint(bEnabled ? grayColor : disabledColor);
		g2d.fill(gp);

		gp = new GeneralPath();
		gp.moveTo(5760, 1920);
		gp.lineTo(5760, 5760);
		gp.lineTo(8320, 5760);
		gp.lineTo(8320, 1920);
		gp.lineTo(5760, 1920);
		gp.closePath();

		gp.moveTo(6400, 5120);
		gp.lineTo(6400, 2560);
		gp.lineTo(7680, 2560);
		gp.lineTo(7680, 5120);
		gp.lineTo(6400, 5120);
		gp.closePath();

		// Reuses the grayColor/disabledColor paint set above for the right box.
		g2d.fill(gp);

		// restoring graphics settings
		g2d.setTransform(transforms.pop());
	}
}
