/*
 * Passes text, visibility and geometry through to its TextRun and derives the format key that
 * ShapeUtil groups texts by. Layout works on copies from copyRun, so this run stays as given.
 */
package com.solvalio.pdf.shape.group;

import com.solvalio.pdf.selection.TextRun;

import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 * A string of text as a page shows it: its run of characters placed in the space of the page's
 * text.
 */
public class PlacedText {
	private TextRun run;

	public PlacedText(TextRun run) {
		this.run = run;
	}

	/**
	 * Whether the glyphs are painted (not in an invisible or clipping-only rendering mode).
	 */
	public boolean isVisible() {
		return run.isVisible();
	}

	/**
	 * Whether there is anything to read: a character other than white space.
	 */
	public boolean hasText() {
		// trim drops characters up to and including the space, so text made only of spaces or
		// control characters counts as empty.
		return run.getText().trim().length() > 0;
	}

	public String getText() {
		return run.getText();
	}

	/**
	 * The format the text is grouped by: its height on the page, from the bottom of its descent
	 * to the top of its ascent (to a tenth of a unit), and the direction of its baseline (to a
	 * degree).
	 */
	public String getFormat() {
		// Height 11.96 rounds to 120 tenths, written 12.0, and angle 0 gives "12.0/0"; texts whose
		// height and angle round to the same values share a group.
		long size = Math.round(run.getHeight() * 10);
		long degrees = Math.round(Math.toDegrees(run.getAngle()));
		return size / 10.0 + "/" + degrees;
	}

	/**
	 * The quadrilateral around the text, in the text's space.
	 */
	public Shape getShape() {
		return run.getShape();
	}

	/**
	 * The corners of the text: bottom left, bottom right, top left, top right.
	 */
	public Point2D.Double[] getCorners() {
		return run.getCorners();
	}

	/**
	 * A copy of the run, to be laid out (laying out merges runs in place).
	 */
	TextRun copyRun() {
		// subRun over the full length gives a separate run holding the whole text.
		return run.subRun(0, run.getText().length());
	}

	TextRun getRun() {
		return run;
	}
}
