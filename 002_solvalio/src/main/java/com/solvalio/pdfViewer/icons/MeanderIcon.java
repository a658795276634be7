/*
 * Draws a fixed black-and-white figure: a black I-shaped stripe on a slightly larger white
 * I-shaped backing, optionally framed by black and white border marks and optionally given a
 * quarter turn. The two constructor flags select these variants, and describe adds them to the
 * superclass text so each combination reads differently. drawIcon stacks its transforms (the 0.1
 * scale, then the rotation when requested) and pops them in reverse at the end. Every coordinate
 * lies on a grid of 426.667 units, one twentieth of 8533.333.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class MeanderIcon extends ScalableIcon {
	/**
	 * When true, drawIcon adds the border marks around the figure.
	 */
	private boolean rectangular = false;
	/**
	 * When true, drawIcon applies a quarter-turn transform before any path is filled.
	 */
	private boolean rotated = false;
	
	/**
	 * Returns 8534: the largest coordinate the paths reach (8533.333, at the bottom border marks),
	 * rounded up and given in units before the 0.1 scale.
	 */
	@Override
	protected int getSize() {
		return 8534;
	}
	
	/**
	 * Stores the size as given, without FontSizeUtil scaling; only this constructor assigns the
	 * two variant flags.
	 */
	public MeanderIcon(int sz, boolean isRectangular, boolean isRotated) {
		size = sz;
		rectangular = isRectangular;
		rotated = isRotated;
	}
	/**
	 * Appends "Rect" and then "Rot" for each flag that is set, so a rectangular rotated icon gives
	 * the superclass text plus "RectRot" and a plain one gives it unchanged.
	 */
	@Override
	public String describe(){
		return super.describe() + (rectangular ? "Rect" : "") + (rotated ? "Rot" : "");
	}

	@Override
	protected void drawIcon(Graphics2D g2d, boolean enabled) {
		LinkedList<AffineTransform> states = new LinkedList<AffineTransform>();
		states.push(g2d.getTransform());

		// Scales by 0.1 so design coordinates of up to 8533.333 shrink to at most 853.3 in the
		// incoming space.
		g2d.transform(new AffineTransform(0.1f, 0, 0, 0.1f, 0, 0));
		
		// The scaled transform is pushed as a second entry so the end of the method can step back
		// through both layers.
		if (rotated) {
			states.push(g2d.getTransform());
			// Applied after the scale, this maps a design point (x, y) to (8533.333 - y, x): (0,
			// 0) moves to (8533.333, 0) and (0, 8533.333) moves to (0, 0). On screen this is a
			// clockwise quarter turn that keeps the figure inside the 0 to 8533.333 square.
			g2d.transform(new AffineTransform(0, 1, -1, 0, 8533.333, 0));
		}
		
		GeneralPath background = new GeneralPath();
		background.moveTo(1280, 1280);
		background.lineTo(1280, 853.333);
		background.lineTo(2560, 853.333);
		background.lineTo(2560, 1280);
		background.lineTo(2986.667, 1280);
		background.lineTo(2986.667, 853.333);
		background.lineTo(4266.667, 853.333);
		background.lineTo(4266.667, 1280);
		background.lineTo(4693.333, 1280);
		background.lineTo(4693.333, 1706.667);
		background.lineTo(4266.667, 1706.667);
		background.lineTo(4266.667, 2133.333);
		background.lineTo(3413.333, 2133.333);
		background.lineTo(3413.333, 6400);
		background.lineTo(4266.667, 6400);
		background.lineTo(4266.667, 6826.667);
		background.lineTo(4693.333, 6826.667);
		background.lineTo(4693.333, 7253.333);
		background.lineTo(4266.667, 7253.333);
		background.lineTo(4266.667, 7680);
		background.lineTo(2986.667, 7680);
		background.lineTo(2986.667, 7253.333);
		background.lineTo(2560, 7253.333);
		background.lineTo(2560, 7680);
		background.lineTo(1280, 7680);
		background.lineTo(1280, 7253.333);
		background.lineTo(853.333, 7253.333);
		background.lineTo(853.333, 6826.667);
		background.lineTo(1280, 6826.667);
		background.lineTo(1280, 6400);
		background.lineTo(2133.333, 6400);
		background.lineTo(2133.333, 2133.333);
		background.lineTo(1280, 2133.333);
		background.lineTo(1280, 1706.667);
		background.lineTo(853.333, 1706.667);
		background.lineTo(853.333, 1280);
		background.closePath();
		// The colours are fixed, and the enabled flag is not read anywhere in this method, so a
		// disabled icon draws the same way.
		g2d.setPaint(Color.WHITE);
		g2d.fill(background);
		
		// One outline that retraces some of its edges, forming top and bottom bars from x 1280 to
		// 4266.667 joined by a stem from x 2560 to 2986.667. It must be filled after the backing
		// so the black lands on top of the white.
		GeneralPath stripes = new GeneralPath();
		stripes.moveTo(1280, 1280);
		stripes.lineTo(2560, 1280);
		stripes.lineTo(2560, 1706.667);
		stripes.lineTo(2986.667, 1706.667);
		stripes.lineTo(2986.667, 1280);
		stripes.lineTo(4266.667, 1280);
		stripes.lineTo(4266.667, 1706.667);
		stripes.lineTo(2986.667, 1706.667);
		stripes.lineTo(2986.667, 6826.667);
		stripes.lineTo(4266.667, 6826.667);
		stripes.lineTo(4266.667, 7253.333);
		stripes.lineTo(2986.667, 7253.333);
		stripes.lineTo(2986.667, 6826.667);
		stripes.lineTo(2560, 6826.667);
		stripes.lineTo(2560, 7253.333);
		stripes.lineTo(1280, 7253.333);
		stripes.lineTo(1280, 6826.667);
		stripes.lineTo(2560, 6826.667);
		stripes.lineTo(2560, 1706.667);
		stripes.lineTo(1280, 1706.667);
		stripes.closePath();

		// This paint also colours the border marks filled later, which set no colour of their own.
		g2d.setPaint(Color.BLACK);
		g2d.fill(stripes);

		
		// If the borders are rectangular
		if (rectangular) {
			// Each edge mark is 853.333 long and 426.667 thick, repeating every 1280 units (1280,
			// 2560, 3840 and so on), with L-shaped marks at the corners. The frame spans x 0 to
			// 5973.333 and y 0 to 8533.333, which is 14 by 20 grid steps.
			GeneralPath vertices = new GeneralPath();
			// Border marks, filled black
			vertices.moveTo(0,0);
			vertices.lineTo(853.333, 0);
			vertices.lineTo(853.333, 426.667);
			vertices.lineTo(426.667, 426.667);
			vertices.lineTo(426.667, 853.333);
			vertices.lineTo(0, 853.333);
			vertices.closePath();
			
			vertices.moveTo(1280, 0);
			vertices.lineTo(2133.333, 0);
			vertices.lineTo(2133.333, 426.667);
			vertices.lineTo(1280, 426.667);
			vertices.closePath();
			
			vertices.moveTo(2560, 0);
			vertices.lineTo(3413.333, 0);
			vertices.lineTo(3413.333, 426.667);
			vertices.lineTo(2560, 426.667);
			vertices.closePath();

			vertices.moveTo(3840, 0);
			vertices.lineTo(4693.333, 0);
			vertices.lineTo(4693.333, 426.667);
			vertices.lineTo(3840, 426.667);
			vertices.closePath();
			
			vertices.moveTo(5120, 0);
			vertices.lineTo(5973.333, 0);
			vertices.lineTo(5973.333, 853.333);
			vertices.lineTo(5546.667, 853.333);
			vertices.lineTo(5546.667, 426.667);
			vertices.lineTo(5120, 426.667);
			vertices.closePath();

			vertices.moveTo(5546.667, 1280);
			vertices.lineTo(5973.333, 1280);
			vertices.lineTo(5973.333, 2133.333);
			vertices.lineTo(5546.667, 2133.333);
			vertices.closePath();
			
			vertices.moveTo(5546.667, 2560);
			vertices.lineTo(5973.333, 2560);
			vertices.lineTo(5973.333, 3413.333);
			vertices.lineTo(5546.667, 3413.333);
			vertices.closePath();
			
			vertices.moveTo(5546.667, 3840);
			vertices.lineTo(5973.333, 3840);
			vertices.lineTo(5973.333, 4693.333);
			vertices.lineTo(5546.667, 4693.333);
			vertices.closePath();

			vertices.moveTo(5546.667, 5120);
			vertices.lineTo(5973.333, 5120);
			vertices.lineTo(5973.333, 5973.333);
			vertices.lineTo(5546.667, 5973.333);
			vertices.closePath();
			
			vertices.moveTo(5546.667, 6400);
			vertices.lineTo(5973.333, 6400);
			vertices.lineTo(5973.333, 7253.333);
			vertices.lineTo(5546.667, 7253.333);
			vertices.closePath();
			
			vertices.moveTo(5546.667, 7680);
			vertices.lineTo(5973.333, 7680);
			vertices.lineTo(5973.333, 8533.333);
			vertices.lineTo(5120, 8533.333);
			vertices.lineTo(5120, 8106.667);
			vertices.lineTo(5546.667, 8106.667);
			vertices.closePath();
			
			vertices.moveTo(1280, 8106.667);
			vertices.lineTo(2133.333, 8106.667);
			vertices.lineTo(2133.333, 8533.333);
			vertices.lineTo(1280, 8533.333);
			vertices.closePath();
			
			vertices.moveTo(2560, 8106.667);
			vertices.lineTo(3413.333, 8106.667);
			vertices.lineTo(3413.333, 8533.333);
			vertices.lineTo(2560, 8533.333);
			vertices.closePath();
			
			vertices.moveTo(3840, 8106.667);
			vertices.lineTo(4693.333, 8106.667);
			vertices.lineTo(4693.333, 8533.333);
			vertices.lineTo(3840, 8533.333);
			vertices.closePath();
			
			vertices.moveTo(0, 7680);
			vertices.lineTo(426.667, 7680);
			vertices.lineTo(426.667, 8106.667);
			vertices.lineTo(853.333, 8106.667);
			vertices.lineTo(853.333, 8533.333);
			vertices.lineTo(0, 8533.333);
			vertices.closePath();

			vertices.moveTo(0, 1280);
			vertices.lineTo(426.667, 1280);
			vertices.lineTo(426.667, 2133.333);
			vertices.lineTo(0, 2133.333);
			vertices.closePath();
			
			vertices.moveTo(0, 2560);
			vertices.lineTo(426.667, 2560);
			vertices.lineTo(426.667, 3413.333);
			vertices.lineTo(0, 3413.333);
			vertices.closePath();
			
			vertices.moveTo(0, 3840);
			vertices.lineTo(426.667, 3840);
			vertices.lineTo(426.667, 4693.333);
			vertices.lineTo(0, 4693.333);
			vertices.closePath();
			
			vertices.moveTo(0, 5120);
			vertices.lineTo(426.667, 5120);
			vertices.lineTo(426.667, 5973.333);
			vertices.lineTo(0, 5973.333);
			vertices.closePath();
			
			vertices.moveTo(0, 6400);
			vertices.lineTo(426.667, 6400);
			vertices.lineTo(426.667, 7253.333);
			vertices.lineTo(0, 7253.333);
			vertices.closePath();
			
			// This fill uses the black paint still set from the stripes, so it has to stay after
			// that setPaint call.
			g2d.fill(vertices);

			// Each black mark gets a white strip one grid step deep on its inner side. For
			// example, the top mark at y 0 to 426.667 is backed by white at y 426.667 to 853.333,
			// and each corner L gets a 426.667 square inside its bend.
			vertices = new GeneralPath();
			// Inner parts of the border marks, filled white
			vertices.moveTo(853.333, 426.667);
			vertices.lineTo(426.667, 426.667);
			vertices.lineTo(426.667, 853.333);
			vertices.lineTo(853.333, 853.333);
			vertices.closePath();

			vertices.moveTo(1280, 426.667);
			vertices.lineTo(2133.333, 426.667);
			vertices.lineTo(2133.333, 853.333);
			vertices.lineTo(1280, 853.333);
			vertices.closePath();

			vertices.moveTo(2560, 426.667);
			vertices.lineTo(3413.333, 426.667);
			vertices.lineTo(3413.333, 853.333);
			vertices.lineTo(2560, 853.333);
			vertices.closePath();
			
			vertices.moveTo(3840, 426.667);
			vertices.lineTo(4693.333, 426.667);
			vertices.lineTo(4693.333, 853.333);
			vertices.lineTo(3840, 853.333);
			vertices.closePath();
			
			vertices.moveTo(5120, 853.333);
			vertices.lineTo(5546.667, 853.333);
			vertices.lineTo(5546.667, 426.667);
			vertices.lineTo(5120, 426.667);
			vertices.closePath();
			
			vertices.moveTo(5120, 1280);
			vertices.lineTo(5546.667, 1280);
			vertices.lineTo(5546.667, 2133.333);
			vertices.lineTo(5120, 2133.333);
			vertices.closePath();
			
			vertices.moveTo(5120, 2560);
			vertices.lineTo(5546.667, 2560);
			vertices.lineTo(5546.667, 3413.333);
			vertices.lineTo(5120, 3413.333);
			vertices.closePath();
			
			vertices.moveTo(5120, 3840);
			vertices.lineTo(5546.667, 3840);
			vertices.lineTo(5546.667, 4693.333);
			vertices.lineTo(5120, 4693.333);
			vertices.closePath();
			
			vertices.moveTo(5120, 5120);
			vertices.lineTo(5546.667, 5120);
			vertices.lineTo(5546.667, 5973.333);
			vertices.lineTo(5120, 5973.333);
			vertices.closePath();
			
			vertices.moveTo(5120, 6400);
			vertices.lineTo(5546.667, 6400);
			vertices.lineTo(5546.667, 7253.333);
			vertices.lineTo(5120, 7253.333);
			vertices.closePath();
			
			vertices.moveTo(5546.667, 7680);
			vertices.lineTo(5120, 7680);
			vertices.lineTo(5120, 8106.667);
			vertices.lineTo(5546.667, 8106.667);
			vertices.closePath();
			
			vertices.moveTo(1280, 7680);
			vertices.lineTo(2133.333, 7680);
			vertices.lineTo(2133.333, 8106.667);
			vertices.lineTo(1280, 8106.667);
			vertices.closePath();
			
			vertices.moveTo(2560, 7680);
			vertices.lineTo(3413.333, 7680);
			vertices.lineTo(3413.333, 8106.667);
			vertices.lineTo(2560, 8106.667);
			vertices.closePath();
			
			vertices.moveTo(3840, 7680);
			vertices.lineTo(4693.333, 7680);
			vertices.lineTo(4693.333, 8106.667);
			vertices.lineTo(3840, 8106.667);
			vertices.closePath();
			
			vertices.moveTo(853.333, 7680);
			vertices.lineTo(426.667, 7680);
			vertices.lineTo(426.667, 8106.667);
			vertices.lineTo(853.333, 8106.667);
			vertices.closePath();
			
			vertices.moveTo(426.667, 1280);
			vertices.lineTo(853.333, 1280);
			vertices.lineTo(853.333, 2133.333);
			vertices.lineTo(426.667, 2133.333);
			vertices.closePath();
			
			vertices.moveTo(426.667, 2560);
			vertices.lineTo(853.333, 2560);
			vertices.lineTo(853.333, 3413.333);
			vertices.lineTo(426.667, 3413.333);
			vertices.closePath();
			
			vertices.moveTo(426.667, 3840);
			vertices.lineTo(853.333, 3840);
			vertices.lineTo(853.333, 4693.333);
			vertices.lineTo(426.667, 4693.333);
			vertices.closePath();
			
			vertices.moveTo(426.667, 5120);
			vertices.lineTo(853.333, 5120);
			vertices.lineTo(853.333, 5973.333);
			vertices.lineTo(426.667, 5973.333);
			vertices.closePath();
			
			vertices.moveTo(426.667, 6400);
			vertices.lineTo(853.333, 6400);
			vertices.lineTo(853.333, 7253.333);
			vertices.lineTo(426.667, 7253.333);
			vertices.closePath();
			
			g2d.setPaint(Color.WHITE);
			g2d.fill(vertices);


			
		}
		// The pops must match the pushes above. Without rotation this single pop restores the
		// original transform; with rotation it drops back to the scaled transform, and the next
		// pop completes the restore.
		g2d.setTransform(states.pop()); // Undo the innermost transformation
		if (rotated) {
			g2d.setTransform(states.pop()); // Restore the original transformation
		}//rotated
		
	}

}
