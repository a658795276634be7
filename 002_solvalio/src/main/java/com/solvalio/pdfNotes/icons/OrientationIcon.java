/*
 * Draws two H-shaped marks along the top edge in fillColor, above three outlined boxes of
 * different heights in grayColor, all in a 0–10240 space scaled down by 0.1. When vertical is set,
 * the whole drawing is turned a quarter turn clockwise within the square before the paths are
 * filled. describe appends "Vert" or "Horiz" to the base description.
 */
package com.solvalio.pdfNotes.icons;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

import com.solvalio.pdfViewer.icons.AbstractIcon;

public class OrientationIcon extends AbstractIcon {
	/** Indicates whether this icon should display a vertical or horizontal flux */
	private boolean vertical = false;

	/**
	 * Creates a new orientation icon of size size. If vertical is true, the icon is drawn rotated by a quarter turn
	 * 
	 * @param size
	 * @param vertical
	 */
	public OrientationIcon(int size, boolean vertical) {
		this.size = size;
		this.vertical = vertical;
	}

	/**
	 * @see com.solvalio.pdfViewer.icons.AbstractIcon#describe()
	 */
	@Override
	public String describe() {
		return super.describe() + (vertical ? "Vert" : "Horiz"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @see com.solvalio.pdfViewer.icons.AbstractIcon#drawIcon(java.awt.Graphics2D, boolean)
	 */
	@Override
	protected void drawIcon(Graphics2D g2d, boolean bEnabled) {
		// The caller's original transform is pushed first, so it is the last one popped.
		LinkedList<AffineTransform> transforms = new LinkedList<AffineTransform>();
		transforms.push(g2d.getTransform());

		// Scale to 0-1024
		g2d.transform(new AffineTransform(0.1f, 0, 0, .1f, 0, 0));

		if (vertical) {
			// Pushes the scaled transform as a second entry, so the stack holds two entries in the
			// vertical case and one otherwise.
			transforms.push(g2d.getTransform());
			// The matrix (0, 1, -1, 0, 10240, 0) maps (x, y) to (10240 − y, x), a quarter turn
			// that keeps the drawing inside the square. For example, the H mark's corner (1920, 0)
			// moves to (10240, 1920), so the marks run down the right edge instead of along the
			// top.
			g2d.transform(new AffineTransform(0, 1, -1, 0, 10240, 0));
		}

		GeneralPath lines = new GeneralPath();
		// Each H is two 640-wide uprights, 1920 tall, joined by a crossbar at y 640–1280, traced
		// as one outline.
		lines.moveTo(1920, 0);
		lines.lineTo(2560, 0);
		lines.lineTo(2560, 640);
		lines.lineTo(3840, 640);
		lines.lineTo(3840, 0);
		lines.lineTo(4480, 0);
		lines.lineTo(4480, 1920);
		lines.lineTo(3840, 1920);
		lines.lineTo(3840, 1280);
		lines.lineTo(2560, 1280);
		lines.lineTo(2560, 1920);
		lines.lineTo(1920, 1920);
		lines.closePath();

		lines.moveTo(5760, 0);
		lines.lineTo(6400, 0);
		lines.lineTo(6400, 640);
		lines.lineTo(7680, 640);
		lines.lineTo(7680, 0);
		lines.lineTo(8320, 0);
		lines.lineTo(8320, 1920);
		lines.lineTo(7680, 1920);
		lines.lineTo(7680, 1280);
		lines.lineTo(6400, 1280);
		lines.lineTo(6400, 1920);
		lines.lineTo(5760, 1920);
		lines.closePath();

		g2d.setPaint(bEnabled ? fillColor : disabledColor);

		g2d.fill(lines);

		lines = new GeneralPath();
		lines.moveTo(640, 2560);
		lines.lineTo(2560, 2560);
		lines.lineTo(2560, 8320);
		lines.lineTo(640, 8320);
		lines.closePath();

		// Each inner subpath runs opposite to its outer box, so the default non-zero winding rule
		// leaves it as a hole and each box is drawn as a 640-unit frame.
		lines.moveTo(1920, 3200);
		lines.lineTo(1280, 3200);
		lines.lineTo(1280, 7680);
		lines.lineTo(1920, 7680);
		lines.closePath();

		lines.moveTo(7680, 3200);
		lines.lineTo(9600, 3200);
		lines.lineTo(9600, 8960);
		lines.lineTo(7680, 8960);
		lines.closePath();

		lines.moveTo(8960, 3840);
		lines.lineTo(8320, 3840);
		lines.lineTo(8320, 8320);
		lines.lineTo(8960, 8320);
		lines.closePath();

		lines.moveTo(3840, 3840);
		lines.lineTo(6400, 3840);
		lines.lineTo(6400, 7680);
		lines.lineTo(3840, 7680);
		lines.closePath();

		lines.moveTo(5760, 4480);
		lines.lineTo(4480, 4480);
		lines.lineTo(4480, 7040);
		lines.lineTo(5760, 7040);
		lines.closePath();

		g2d.setPaint(bEnabled ? grayColor : disabledColor);

		g2d.fill(lines);

		// restoring graphics settings
		g2d.setTransform(transforms.pop());
		// In the vertical case the first pop only restores the scaled transform. This second pop
		// restores the caller's original transform; without it the Graphics2D would stay scaled by
		// 0.1.
		if (vertical) {
			g2d.setTransform(transforms.pop());
		}
	}
}
