/*
 * Pairs a merged run with the paths ShapeUtil gave to it; LineGroup reads its text, the corners of
 * each character, its bounds and its height.
 */
package com.solvalio.pdf.shape.group;

import com.solvalio.pdf.selection.TextRun;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * A line of text: the run its paths were merged into, left to right, and the paths on it.
 */
public class TextLine {
	private TextRun run;
	private List<Path> paths;

	TextLine(TextRun run, List<Path> paths) {
		this.run = run;
		this.paths = paths;
	}

	public String getText() {
		return run.getText();
	}

	public List<Path> getPaths() {
		return paths;
	}

	/**
	 * The corners of a character of the line (bottom left, bottom right, top left, top right).
	 */
	Point2D.Double[] getCharCorners(int index) {
		// A subRun of one character gives the corners of that character alone.
		return run.subRun(index, index + 1).getCorners();
	}

	Rectangle2D getBounds() {
		// Bounds of the run's shape, which LineGroup joins into its own bounds and compares for
		// paragraph gaps.
		return run.getShape().getBounds2D();
	}

	/**
	 * The height of the line: from its baseline to the top of its characters.
	 */
	double getHeight() {
		return run.getHeight();
	}
}
