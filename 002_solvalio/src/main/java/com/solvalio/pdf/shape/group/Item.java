/*
 * Defines the position type and the collector objects that AbstractShape and LineGroup fill while
 * walking a range. The collectors only hold results and the walkers append to them, so one
 * collector gathers the pieces of several groups in turn. Subclasses answer findRange for their
 * own positions.
 */
package com.solvalio.pdf.shape.group;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.Vector;

/**
 * A piece of laid-out text in which positions can be taken: a position is a boundary between two
 * characters, counted from the start of the piece's text. A range runs from one position up to
 * (not including the character at) another. The collectors gather what a range covers.
 */
public abstract class Item {

	/**
	 * A boundary in the text of an item, as the number of characters before it.
	 */
	public static class Position {
		public final int index;

		public Position(int index) {
			this.index = index;
		}

		@Override
		public String toString() {
			return String.valueOf(index);
		}
	}

	/**
	 * The text of ranges, written out with a format.
	 */
	public static class TextBuilder {
		/**
		 * One builder serves every group of a write, so their pieces come out in order in one
		 * buffer.
		 */
		public final StringBuffer text = new StringBuffer();
		public final Format format;

		public TextBuilder(Format format) {
			this.format = format;
		}
	}

	/**
	 * The plain text of a range: lines end with a line feed.
	 */
	public static class TextCollector {
		/**
		 * Filled with the raw characters, keeping the line feeds between lines and between groups.
		 */
		public final StringBuffer text = new StringBuffer();
	}

	/**
	 * One quadrilateral for each line a range covers, its corners bottom left, bottom right, top
	 * left, top right.
	 */
	public static class QuadCollector {
		public final Vector<Point2D[]> quads = new Vector<Point2D[]>();
	}

	/**
	 * The height of the tallest character of a range.
	 */
	public static class MetricsCollector {
		/**
		 * Starts at 0 and only grows through max, so a range without characters leaves 0.
		 */
		public double height;
	}

	/**
	 * The outline around the characters of a range.
	 */
	public static class OutlineCollector {
		/**
		 * Gets one closed subpath for each line quad.
		 */
		public final GeneralPath outline = new GeneralPath();
	}

	/**
	 * The range of the line (its characters, without its line end) at a position; null when the
	 * item has no text.
	 */
	public abstract Position[] findRange(Position position) throws AbstractShape.ShapeException;
}
