/*
 * Flattens its lines once, in the constructor, into one string with a parallel list of corners and
 * a parallel list of line indexes, so position lookups and range walks work on character indexes
 * alone. Line feeds between lines take a slot in all three lists with null corners; the geometry
 * methods skip them, and appendRange turns them into line or paragraph ends by the gap between the
 * lines. Range methods check their bounds first and throw ShapeException outside the text.
 */
package com.solvalio.pdf.shape.group;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * The lines of one format of text, in reading order. Its text is the lines' text, each line
 * ending with a line feed but the last; a position counts characters of that text.
 */
public class LineGroup extends Item {
	private List<TextLine> lines;
	/** The format of the lines' text. */
	private String key;

	/**
	 * Same length as corners and lineOfChar, index i of each describing one character: lines "ab"
	 * and "c" give "ab\nc", corners a, b, null, c and line indexes 0, 0, 0, 1.
	 */
	private StringBuilder text = new StringBuilder();
	/** The corners of each character of the text; null for the line feeds. */
	private List<Point2D.Double[]> corners = new ArrayList<Point2D.Double[]>();
	/** The line of each character of the text (a line feed belongs to the line it ends). */
	private List<Integer> lineOfChar = new ArrayList<Integer>();
	private Rectangle2D bounds;

	public LineGroup(List<TextLine> lines, String key) {
		this.lines = lines;
		this.key = key;
		for (int i = 0; i < lines.size(); i++) {
			TextLine line = lines.get(i);
			if (i > 0) {
				text.append('\n');
				// The line feed has no geometry; null marks it and keeps the three lists aligned.
				corners.add(null);
				lineOfChar.add(Integer.valueOf(i - 1));
			}
			String s = line.getText();
			for (int k = 0; k < s.length(); k++) {
				text.append(s.charAt(k));
				corners.add(line.getCharCorners(k));
				lineOfChar.add(Integer.valueOf(i));
			}
			if (bounds == null)
				bounds = (Rectangle2D) line.getBounds().clone();
			else
				bounds.add(line.getBounds());
		}
	}

	public List<TextLine> getTextLines() {
		return lines;
	}

	/**
	 * The rectangle around the lines; null when there are none.
	 */
	public Rectangle2D getBounds() {
		return bounds;
	}

	public int length() {
		return text.length();
	}

	public String getText() {
		return text.toString();
	}

	private void checkRange(int start, int end) throws AbstractShape.ShapeException {
		// Empty ranges and ranges ending at the end of the text pass; start and end may equal
		// length().
		if (start < 0 || end > text.length() || start > end)
			throw new AbstractShape.ShapeException("Range " + start + "-" + end + " outside the text of " + text.length() + " characters");
	}

	@Override
	public Position[] findRange(Position position) throws AbstractShape.ShapeException {
		if (text.length() == 0)
			return null;
		// A null position stands for the end of the text.
		int p = position == null ? text.length() : position.index;
		checkRange(p, p);
		// the line of the character at the position, or of the one before it at the end of a line
		int at = p < text.length() && text.charAt(p) != '\n' ? p : Math.max(0, p - 1);
		int start = at;
		// In "ab\ncd", position 2 (on the line feed) gives 0 to 2; positions 3 and 5 give 3 to 5.
		while (start > 0 && text.charAt(start - 1) != '\n')
			start--;
		int end = at;
		while (end < text.length() && text.charAt(end) != '\n')
			end++;
		return new Position[] { new Position(start), new Position(end) };
	}

	/**
	 * The distance from a point to the nearest character; 0 inside one.
	 */
	double distance(double x, double y) {
		double best = Double.MAX_VALUE;
		// Distance to each character's axis-aligned box, 0 inside it or on its edge; with no
		// characters the result stays Double.MAX_VALUE.
		for (Point2D.Double[] c : corners) {
			if (c == null)
				continue;
			Rectangle2D r = box(c);
			double dx = Math.max(0, Math.max(r.getMinX() - x, x - r.getMaxX()));
			double dy = Math.max(0, Math.max(r.getMinY() - y, y - r.getMaxY()));
			best = Math.min(best, Math.sqrt(dx * dx + dy * dy));
		}
		return best;
	}

	/**
	 * Whether a point stands on a character (exact) or inside the rectangle of a line.
	 */
	boolean contains(double x, double y, boolean exact) {
		if (exact)
			return distance(x, y) == 0;
		for (TextLine line : lines) {
			if (line.getBounds().contains(x, y))
				return true;
		}
		return false;
	}

	/**
	 * The position nearest a point: on the line nearest it, before the character it stands on
	 * when in the first half of it, else after it. A point at or past the end of a line stands
	 * after its line feed, at the start of the next line.
	 */
	Position positionAt(double x, double y) {
		int nearest = -1;
		double best = Double.MAX_VALUE;
		for (int i = 0; i < corners.size(); i++) {
			Point2D.Double[] c = corners.get(i);
			if (c == null)
				continue;
			Rectangle2D r = box(c);
			// The vertical gap weighs a million times the horizontal one: a character on the
			// point's row 50 units across scores 50, one a unit above scores 1,000,000.
			double dy = Math.max(0, Math.max(r.getMinY() - y, y - r.getMaxY()));
			double dx = Math.max(0, Math.max(r.getMinX() - x, x - r.getMaxX()));
			// a character on the point's line wins over a nearer one above or below
			double d = dy * 1e6 + dx;
			if (d < best) {
				best = d;
				nearest = i;
			}
		}
		if (nearest < 0)
			return new Position(0);
		Point2D.Double[] c = corners.get(nearest);
		// the half of the character along its baseline
		double along = (x - c[0].x) * (c[1].x - c[0].x) + (y - c[0].y) * (c[1].y - c[0].y);
		// along is the dot product with the baseline and length the baseline's squared length, so
		// along/length is how far across the point lies; baseline (0,0) to (10,0) and x = 6 give
		// 60 and 100.
		double length = c[0].distanceSq(c[1]);
		boolean lineEnds = nearest + 1 < text.length() && text.charAt(nearest + 1) == '\n';
		// Only for the last character of a line that is not the last; the small tolerance lets a
		// point on the right edge count as past it despite rounding.
		if (lineEnds && along >= length * (1 - 1e-9))
			return new Position(nearest + 2);
		// Past the middle goes after the character: 2 * 60 > 100 gives nearest + 1.
		return new Position(along * 2 > length ? nearest + 1 : nearest);
	}

	private static Rectangle2D box(Point2D.Double[] c) {
		// The bounding box of all corners, which also covers rotated characters.
		Rectangle2D r = new Rectangle2D.Double(c[0].x, c[0].y, 0, 0);
		for (int i = 1; i < c.length; i++)
			r.add(c[i]);
		return r;
	}

	void collectText(TextCollector collector, int start, int end) throws AbstractShape.ShapeException {
		checkRange(start, end);
		// Line feeds are copied as they are, so the collected text matches the plain text.
		collector.text.append(text, start, end);
	}

	void appendRange(TextBuilder builder, int start, int end) throws AbstractShape.ShapeException {
		checkRange(start, end);
		for (int i = start; i < end; i++) {
			if (text.charAt(i) == '\n')
				builder.text.append(isParagraphEnd(lineOfChar.get(i).intValue()) ? builder.format.paragraphEnd() : builder.format.lineEnd());
			else
				builder.text.append(text.charAt(i));
		}
	}

	/**
	 * Whether the gap below a line (to the next) is taller than the line.
	 */
	private boolean isParagraphEnd(int line) {
		if (line + 1 >= lines.size())
			return false;
		Rectangle2D a = lines.get(line).getBounds();
		Rectangle2D b = lines.get(line + 1).getBounds();
		// Taken both ways, so it works whichever line lies higher in y; overlapping lines give a
		// negative gap. A line ending at 100, the next starting at 125 and a height of 10 give 25
		// > 10, a paragraph.
		double gap = Math.max(b.getMinY() - a.getMaxY(), a.getMinY() - b.getMaxY());
		return gap > lines.get(line).getHeight();
	}

	/**
	 * One quadrilateral for each line of the range, from its first character to its last.
	 */
	void collectQuads(QuadCollector collector, int start, int end) throws AbstractShape.ShapeException {
		checkRange(start, end);
		int i = start;
		while (i < end) {
			// Line feeds are skipped and also end a run of characters, so each line gives its own
			// quad.
			if (corners.get(i) == null) {
				i++;
				continue;
			}
			int line = lineOfChar.get(i).intValue();
			int last = i;
			// Extends over the following characters of the same line, up to the end of the range.
			while (last + 1 < end && corners.get(last + 1) != null && lineOfChar.get(last + 1).intValue() == line)
				last++;
			Point2D.Double[] first = corners.get(i);
			Point2D.Double[] lastCorners = corners.get(last);
			// Left edge from the first character, right edge from the last; the points are copied
			// so collectors never hold the corner objects stored here.
			collector.quads.add(new Point2D.Double[] { copy(first[0]), copy(lastCorners[1]), copy(first[2]), copy(lastCorners[3]) });
			i = last + 1;
		}
	}

	void collectMetrics(MetricsCollector collector, int start, int end) throws AbstractShape.ShapeException {
		checkRange(start, end);
		for (int i = start; i < end; i++) {
			Point2D.Double[] c = corners.get(i);
			if (c != null)
				collector.height = Math.max(collector.height, c[0].distance(c[2]));
		}
	}

	void collectOutline(OutlineCollector collector, int start, int end) throws AbstractShape.ShapeException {
		QuadCollector quads = new QuadCollector();
		// The range is checked inside collectQuads, so a bad range throws before anything is added
		// to the outline.
		collectQuads(quads, start, end);
		for (Point2D[] q : quads.quads) {
			// Each quad is traced top left, top right, bottom right, bottom left and closed, one
			// subpath for each line.
			collector.outline.moveTo((float) q[2].getX(), (float) q[2].getY());
			collector.outline.lineTo((float) q[3].getX(), (float) q[3].getY());
			collector.outline.lineTo((float) q[1].getX(), (float) q[1].getY());
			collector.outline.lineTo((float) q[0].getX(), (float) q[0].getY());
			collector.outline.closePath();
		}
	}

	private static Point2D.Double copy(Point2D.Double p) {
		return new Point2D.Double(p.x, p.y);
	}
}
