/*
 * Draws a 4 × 4 checkerboard of 2560-unit squares covering the whole 0–10240 space, which is then
 * scaled down by 0.1. The eight squares whose column plus row index is odd get a colour lightened
 * from fillColor by the shade level, and the other eight get fillColor itself. When disabled, the
 * two sets use disabledColor.brighter() and disabledColor instead.
 */
package com.solvalio.pdfNotes.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

import com.solvalio.pdfViewer.icons.AbstractIcon;

/**
 * Grid lines icon
 */

public class GridIcon extends AbstractIcon {
	/** Shading of the grid lines */
	private int shade = 3;

	/**
	 * Per-shade-level increments added to fillColor's red, green and blue. With the default shade
	 * of 3, the light squares are fillColor plus (108, 75, 42), each channel capped at 255.
	 */
	private final static int RED_STEP = 36;

	private final static int GREEN_STEP = 25;

	private final static int BLUE_STEP = 14;

	/**
	 * Creates a GridIcon of specified size
	 * 
	 * @param size
	 */
	public GridIcon(int size) {
		// Keeps the default shade of 3.
		this.size = size;
	}

	/**
	 * Creates a grid icon of specified size and shade
	 * 
	 * @param size
	 * @param shade
	 */
	public GridIcon(int size, int shade) {
		// shade multiplies the colour steps, so a shade of 0 makes both sets of squares the same
		// colour as fillColor.
		this.size = size;
		this.shade = shade;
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

		// Squares with an odd column + row index, for example column 0, row 3 at x 0–2560, y
		// 7680–10240; these get the lighter colour.
		GeneralPath grid = new GeneralPath();
		grid.moveTo(0, 7680);
		grid.lineTo(2560, 7680);
		grid.lineTo(2560, 10240);
		grid.lineTo(0, 10240);
		grid.closePath();

		grid.moveTo(0, 2560);
		grid.lineTo(2560, 2560);
		grid.lineTo(2560, 5120);
		grid.lineTo(0, 5120);
		grid.closePath();

		grid.moveTo(5120, 2560);
		grid.lineTo(7680, 2560);
		grid.lineTo(7680, 5120);
		grid.lineTo(5120, 5120);
		grid.closePath();

		grid.moveTo(7680, 7680);
		grid.lineTo(7680, 10240);
		grid.lineTo(5120, 10240);
		grid.lineTo(5120, 7680);
		grid.closePath();

		grid.moveTo(2560, 7680);
		grid.lineTo(2560, 5120);
		grid.lineTo(5120, 5120);
		grid.lineTo(5120, 7680);
		grid.closePath();

		grid.moveTo(2560, 2560);
		grid.lineTo(2560, 0);
		grid.lineTo(5120, 0);
		grid.lineTo(5120, 2560);
		grid.closePath();

		grid.moveTo(7680, 5120);
		grid.lineTo(7680, 7680);
		grid.lineTo(10240, 7680);
		grid.lineTo(10240, 5120);
		grid.closePath();

		grid.moveTo(10240, 0);
		grid.lineTo(10240, 2560);
		grid.lineTo(7680, 2560);
		grid.lineTo(7680, 0);
		grid.closePath();

		// Fill with lighter color than the border
		g2d.setPaint(bEnabled ? new Color(Math.min(255, fillColor.getRed() + shade * RED_STEP), Math.min(255, fillColor.getGreen() + shade * GREEN_STEP), Math.min(255, fillColor.getBlue() + shade * BLUE_STEP)) : disabledColor.brighter());
		g2d.fill(grid);

		// The remaining eight squares, with an even column + row index, drawn in fillColor itself.
		grid = new GeneralPath();
		grid.moveTo(0, 7680);
		grid.lineTo(2560, 7680);
		grid.lineTo(2560, 5120);
		grid.lineTo(0, 5120);
		grid.closePath();

		grid.moveTo(0, 2560);
		grid.lineTo(2560, 2560);
		grid.lineTo(2560, 0);
		grid.lineTo(0, 0);
		grid.closePath();

		grid.moveTo(5120, 2560);
		grid.lineTo(7680, 2560);
		grid.lineTo(7680, 0);
		grid.lineTo(5120, 0);
		grid.closePath();

		grid.moveTo(7680, 7680);
		grid.lineTo(7680, 5120);
		grid.lineTo(5120, 5120);
		grid.lineTo(5120, 7680);
		grid.closePath();

		grid.moveTo(2560, 7680);
		grid.lineTo(2560, 10240);
		grid.lineTo(5120, 10240);
		grid.lineTo(5120, 7680);
		grid.closePath();

		grid.moveTo(2560, 2560);
		grid.lineTo(2560, 5120);
		grid.lineTo(5120, 5120);
		grid.lineTo(5120, 2560);
		grid.closePath();

		grid.moveTo(7680, 10240);
		grid.lineTo(7680, 7680);
		grid.lineTo(10240, 7680);
		grid.lineTo(10240, 10240);
		grid.closePath();

		grid.moveTo(10240, 5120);
		grid.lineTo(10240, 2560);
		grid.lineTo(7680, 2560);
		grid.lineTo(7680, 5120);
		grid.closePath();

		g2d.setPaint(bEnabled ? fillColor : disabledColor);
		g2d.fill(grid);

		// restoring graphics settings
		g2d.setTransform(transforms.pop());
	}
}
