/*
 * Draws two outlined boxes of unequal height side by side, both vertically centred on y = 5120,
 * with a short bar at each outer edge at that same height. Drawing happens in a 0–10240 space
 * scaled down by 0.1. The bars use fillColor and the boxes grayColor, each replaced by
 * disabledColor when disabled.
 */
package com.solvalio.pdfNotes.icons;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

import com.solvalio.pdfViewer.icons.AbstractIcon;

public class ColumnIcon extends AbstractIcon {
	/**
	 * Creates a new column icon of size size.
	 * 
	 * @param size
	 */
	public ColumnIcon(int size) {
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

		// Edge bars span y 4800–5440, centred on 5120, which is also the vertical centre of both
		// boxes.
		GeneralPath gp = new GeneralPath();
		gp.moveTo(8640, 4800);
		gp.lineTo(8640, 5440);
		gp.lineTo(9600, 5440);
		gp.lineTo(9600, 4800);
		gp.lineTo(8640, 4800);
		gp.closePath();

		gp.moveTo(640, 4800);
		gp.lineTo(640, 5440);
		gp.lineTo(1600, 5440);
		gp.lineTo(1600, 4800);
		gp.lineTo(640, 4800);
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

		// This inner subpath runs opposite to the outer one, so GeneralPath's default non-zero
		// winding rule leaves it unfilled and the box becomes a 640-unit frame. Tracing it the
		// same way would fill the box solid.
		gp.moveTo(2560, 7680);
		gp.lineTo(2560, 2560);
		gp.lineTo(4480, 2560);
		gp.lineTo(4480, 7680);
		gp.lineTo(2560, 7680);
		gp.closePath();

		g2d.setPaint(bEnabled ? grayColor : disabledColor);
		g2d.fill(gp);

		gp = new GeneralPath();
		gp.moveTo(5760, 3200);
		gp.lineTo(5760, 7040);
		gp.lineTo(8320, 7040);
		gp.lineTo(8320, 3200);
		gp.lineTo(5760, 3200);
		gp.closePath();

		gp.moveTo(6400, 6400);
		gp.lineTo(6400, 3840);
		gp.lineTo(7680, 3840);
		gp.lineTo(7680, 6400);
		gp.lineTo(6400, 6400);
		gp.closePath();

		// Reuses the grayColor/disabledColor paint set above, since no new paint is set for the
		// right box.
		g2d.fill(gp);

		// restoring graphics settings
		g2d.setTransform(transforms.pop());
	}
}
