/*
 * Draws a sheet with a folded corner from two GeneralPaths, the sheet outline and the crease.
 * Drawing happens on a copy of the Graphics that is disposed in finally, so the caller's color,
 * stroke and hints are left untouched. DEFAULT is shared by every component.
 */
package com.solvalio.pdf.annotations.actions;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;

/**
 * The small note sign drawn on an annotation component whose annotation has a text: a sheet with
 * a folded corner, in the color of the annotation.
 */
public class NoteMarker {
	/**
	 * The marker at its usual size, 12 by 14 pixels.
	 */
	public static final NoteMarker DEFAULT = new NoteMarker(12, 14);

	private final int width;
	private final int height;

	public NoteMarker(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Paints the marker with its top left corner at x, y; a focused marker gets a thicker outline.
	 */
	public void paint(Graphics g, int x, int y, Color fill, Color outline, boolean focused) {
		Graphics2D g2d = (Graphics2D) g.create();
		try {
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// The fold is a third of the width but never under 2: width 12 gives 4, and width 4
			// gives 2.
			int fold = Math.max(2, width / 3);

			// The sheet, its top right corner cut off by the fold.
			GeneralPath sheet = new GeneralPath();
			sheet.moveTo(x, y);
			sheet.lineTo(x + width - fold, y);
			sheet.lineTo(x + width, y + fold);
			sheet.lineTo(x + width, y + height);
			sheet.lineTo(x, y + height);
			sheet.closePath();

			GeneralPath corner = new GeneralPath();
			corner.moveTo(x + width - fold, y);
			corner.lineTo(x + width - fold, y + fold);
			corner.lineTo(x + width, y + fold);

			if (fill != null) {
				g2d.setColor(fill);
				g2d.fill(sheet);
			}
			// With a null outline only the fill is drawn, with no border or text lines; a null
			// fill leaves the sheet transparent.
			if (outline != null) {
				g2d.setColor(outline);
				g2d.setStroke(new BasicStroke(focused ? 2f : 1f));
				g2d.draw(sheet);
				g2d.draw(corner);
				// Three lines of "text" on the sheet.
				g2d.setStroke(new BasicStroke(1f));
				for (int line = 1; line <= 3; line++) {
					// Places the lines at quarters of the height below the fold: for 12 by 14 with
					// fold 4 they fall at y + 6, y + 9 and y + 11.
					int ly = y + fold + line * (height - fold) / 4;
					g2d.drawLine(x + 2, ly, x + width - 3, ly);
				}
			}
		} finally {
			g2d.dispose();
		}
	}
}
