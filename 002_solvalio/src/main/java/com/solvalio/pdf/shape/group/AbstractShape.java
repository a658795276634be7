/*
 * Maps between character offsets of the shape's plain text and group-relative positions, and runs
 * text, quad, metric and outline collectors over ranges that may span groups. Every method works
 * from getLines afresh, so that list must give the same groups in the same order between calls
 * that share positions. forRange puts a range in order and splits it into pieces for each group,
 * handed to a GroupRange; the public collect and append methods differ only in what they do with
 * each piece and between groups. The search methods run a regular expression over the plain text
 * and turn each match back into positions through matchAt and TextFieldContext.
 */
package com.solvalio.pdf.shape.group;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Laid-out text made of groups of lines. Its plain text is the groups' text, each group but the
 * last ending with a line feed; an offset counts characters of it. A position in it is the index
 * of a group and the position inside the group (an IndexedPosition); a plain position stands for
 * an offset.
 */
public abstract class AbstractShape extends Item {

	/**
	 * A position or range that does not belong to the text.
	 */
	public static class ShapeException extends Exception {
		public ShapeException(String message) {
			super(message);
		}
	}

	/** How the text of the whole shape is written. */
	private static final Format TEXT_FORMAT = new Format(Format.LINE_BREAK, Format.LINE_BREAK, Format.LINE_BREAK, " ");

	/** A word: characters other than white space standing together. */
	private static final Pattern WORD = Pattern.compile("\\S+");

	public abstract List<LineGroup> getLines();

	public abstract Rectangle2D getBounds();

	public Rectangle2D getBoundingRect() {
		return getBounds();
	}

	public abstract void accept(ShapeVisitor visitor);

	/**
	 * Ends the text of a group before the next one.
	 */
	public void appendLine(StringBuffer b, Item line, Format format) {
		b.append(format.blockEnd());
	}

	/**
	 * The text of the shape, its groups written with their line ends.
	 */
	protected void appendText(StringBuffer buffer) {
		List<LineGroup> lines = getLines();
		for (int g = 0; g < lines.size(); g++) {
			LineGroup group = lines.get(g);
			// Written before every group but the first, so n groups get n-1 block ends and the
			// text has none at either end.
			if (g > 0)
				appendLine(buffer, group, TEXT_FORMAT);
			// A new builder for each group keeps each group's characters apart until they are
			// copied into the buffer.
			TextBuilder builder = new TextBuilder(TEXT_FORMAT);
			try {
				// Inside a group each line feed becomes a line or paragraph end; with TEXT_FORMAT
				// both are line feeds.
				group.appendRange(builder, 0, group.length());
			} catch (ShapeException e) {
				// the whole of a group is always its own range
				throw new IllegalStateException(e);
			}
			buffer.append(builder.text);
		}
	}

	/**
	 * The plain text of the shape, which offsets count.
	 */
	protected void appendPlainText(StringBuffer buffer) {
		List<LineGroup> lines = getLines();
		for (int g = 0; g < lines.size(); g++) {
			if (g > 0)
				buffer.append('\n');
			buffer.append(lines.get(g).getText());
		}
	}

	/**
	 * Rebuilt on every call, so each search sees the groups getLines gives at that moment.
	 */
	private String plainText() {
		StringBuffer buffer = new StringBuffer();
		appendPlainText(buffer);
		return buffer.toString();
	}

	/**
	 * The lengths of the groups before it plus one separator each; group 2 after groups of 3 and 5
	 * starts at 3+1+5+1 = 10.
	 */
	private int groupStart(int group) {
		int start = 0;
		List<LineGroup> lines = getLines();
		for (int g = 0; g < group; g++)
			start += lines.get(g).length() + 1;
		return start;
	}

	/**
	 * The position at an offset of the plain text; an offset past the end gives the end.
	 */
	public Position positionOf(int offset) {
		List<LineGroup> lines = getLines();
		// With no groups a plain Position is returned, so indexed may only be called once callers
		// have checked for groups, because it casts the result to IndexedPosition.
		if (lines.isEmpty())
			return new Position(0);
		int start = 0;
		for (int g = 0; g < lines.size(); g++) {
			int length = lines.get(g).length();
			// The <= test gives an offset that falls on a separator to the end of the group before
			// it. With groups of 3 and 5, offset 3 gives (0, 3), offset 4 gives (1, 0) and a
			// negative offset gives (0, 0).
			if (offset <= start + length)
				return new IndexedPosition(g, new Position(Math.max(0, offset - start)));
			start += length + 1;
		}
		// Past the end: offset 20 with groups of 3 and 5 gives (1, 5).
		int last = lines.size() - 1;
		return new IndexedPosition(last, new Position(lines.get(last).length()));
	}

	/**
	 * The offset in the plain text of a position.
	 */
	public int offsetOf(Position position) {
		// The inner index counts characters in its group, so offsetOf(positionOf(k)) is k for any
		// k in the text; (1, 2) after a first group of 3 gives 6.
		if (position instanceof IndexedPosition)
			return groupStart(position.index) + ((IndexedPosition) position).inner.index;
		// A plain position already is an offset and is returned unchanged.
		return position.index;
	}

	/**
	 * Plain positions are mapped through positionOf. Indexed ones are checked here only for their
	 * group index; their inner index is checked by the group's range methods.
	 */
	private IndexedPosition indexed(Position position) throws ShapeException {
		if (!(position instanceof IndexedPosition))
			return (IndexedPosition) positionOf(position.index);
		if (position.index < 0 || position.index >= getLines().size())
			throw new ShapeException("No group " + position.index);
		return (IndexedPosition) position;
	}

	/**
	 * The position nearest a point, in the group nearest it. When exact, only a point standing
	 * on a character has a position; null when there is none.
	 */
	public Position positionAt(double x, double y, boolean exact) {
		List<LineGroup> lines = getLines();
		int best = -1;
		double bestDistance = Double.MAX_VALUE;
		for (int g = 0; g < lines.size(); g++) {
			LineGroup group = lines.get(g);
			// In exact mode groups the point does not touch are skipped, so the result is null
			// when it stands on no character.
			if (exact && !group.contains(x, y, true))
				continue;
			double d = group.distance(x, y);
			// Strictly less keeps the earlier group on a tie.
			if (d < bestDistance) {
				bestDistance = d;
				best = g;
			}
		}
		if (best < 0)
			return null;
		return new IndexedPosition(best, lines.get(best).positionAt(x, y));
	}

	public Position[] positionsBetween(double x1, double y1, double x2, double y2, boolean exact) {
		// Each end is looked up on its own; in exact mode either may be null, and the pair is not
		// put in order.
		return new Position[] { positionAt(x1, y1, exact), positionAt(x2, y2, exact) };
	}

	/**
	 * Whether a point stands on a character (exact) or inside the rectangle of a line.
	 */
	public boolean hitTestPoint(Point2D p, int pageIndex, boolean exact) {
		for (LineGroup group : getLines()) {
			if (group.contains(p.getX(), p.getY(), exact))
				return true;
		}
		return false;
	}

	@Override
	public Position[] findRange(Position position) throws ShapeException {
		return rangeAt(position);
	}

	/**
	 * The range of the line at a position; null for no position or no text.
	 */
	public Position[] rangeAt(Position position) throws ShapeException {
		if (position == null || getLines().isEmpty())
			return null;
		// The group check above makes positionOf give an indexed position here.
		IndexedPosition p = indexed(position);
		Position[] range = getLines().get(p.index).findRange(p.inner);
		if (range == null)
			return null;
		// The group's line range is wrapped again with the group index, so it can be passed back
		// into the range methods.
		return new Position[] { new IndexedPosition(p.index, range[0]), new IndexedPosition(p.index, range[1]) };
	}

	/**
	 * What is done with the part of a range in one group, and between two groups.
	 */
	private interface GroupRange {
		void apply(LineGroup group, int start, int end) throws ShapeException;

		void between();
	}

	private void forRange(Position start, Position end, GroupRange action) throws ShapeException {
		// A missing end or a shape without groups does nothing, and the collectors are left as
		// they were.
		if (start == null || end == null || getLines().isEmpty())
			return;
		IndexedPosition s = indexed(start);
		IndexedPosition e = indexed(end);
		// The ends are swapped into reading order, so a range may be given backwards.
		if (IndexedPosition.compare(s, e) > 0) {
			IndexedPosition t = s;
			s = e;
			e = t;
		}
		// With groups of 3, 4 and 5 characters, from (0, 2) to (2, 1): apply(g0, 2, 3), between,
		// apply(g1, 0, 4), between, apply(g2, 0, 1).
		for (int g = s.index; g <= e.index; g++) {
			LineGroup group = getLines().get(g);
			if (g > s.index)
				action.between();
			// Only the first and last group are cut; groups in between are covered from 0 to their
			// length.
			action.apply(group, g == s.index ? s.inner.index : 0, g == e.index ? e.inner.index : group.length());
		}
	}

	public void collectText(final TextCollector collector, Position start, Position end) throws ShapeException {
		forRange(start, end, new GroupRange() {
			public void apply(LineGroup group, int s, int e) throws ShapeException {
				group.collectText(collector, s, e);
			}

			public void between() {
				// One line feed for each separator, as in the plain text, so collecting a whole
				// shape gives exactly its plain text.
				collector.text.append('\n');
			}
		});
	}

	/**
	 * The text of a range, written with the builder's format.
	 */
	public void appendRange(final TextBuilder builder, Position start, Position end) throws ShapeException {
		forRange(start, end, new GroupRange() {
			public void apply(LineGroup group, int s, int e) throws ShapeException {
				group.appendRange(builder, s, e);
			}

			public void between() {
				// The builder's format decides what separates groups, as appendLine does for
				// appendText.
				builder.text.append(builder.format.blockEnd());
			}
		});
	}

	public void collectQuads(final QuadCollector collector, Position start, Position end) throws ShapeException {
		forRange(start, end, new GroupRange() {
			public void apply(LineGroup group, int s, int e) throws ShapeException {
				group.collectQuads(collector, s, e);
			}

			// Nothing lies between groups for quads, metrics or outlines; each group adds its own.
			public void between() {
			}
		});
	}

	public void collectMetrics(final MetricsCollector collector, Position start, Position end) throws ShapeException {
		forRange(start, end, new GroupRange() {
			public void apply(LineGroup group, int s, int e) throws ShapeException {
				group.collectMetrics(collector, s, e);
			}

			public void between() {
			}
		});
	}

	public void collectOutline(final OutlineCollector collector, Position start, Position end) throws ShapeException {
		forRange(start, end, new GroupRange() {
			public void apply(LineGroup group, int s, int e) throws ShapeException {
				group.collectOutline(collector, s, e);
			}

			public void between() {
			}
		});
	}

	/**
	 * Every (non-empty) match of the pattern in the plain text.
	 */
	public void scanMatches(List<TextMatch> matches, Pattern pattern) throws ShapeException {
		// Matching runs on the plain text, so a pattern can span lines and groups, which appear
		// there as line feeds.
		Matcher matcher = pattern.matcher(plainText());
		while (matcher.find()) {
			// Zero-length matches, such as those of a pattern like x*, are skipped because they
			// cover no characters.
			if (matcher.end() > matcher.start())
				matches.add(matchAt(matcher.start(), matcher.end()));
		}
	}

	/**
	 * Every (non-empty) match of the pattern with the text before and after it on its line.
	 */
	public void scanSearchResults(ArrayList<SearchResult> results, Pattern pattern, int pageNumber) throws ShapeException {
		String text = plainText();
		Matcher matcher = pattern.matcher(text);
		while (matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			if (end == start)
				continue;
			// Line feeds of the plain text bound the line, whether they end a line inside a group
			// or a whole group. In "ab\ncd ef" a match of ef from 6 to 8 gives lineStart 3 and
			// lineEnd 8, so "cd " comes before and nothing after; a match at 0 makes lastIndexOf
			// return -1 and lineStart 0.
			int lineStart = text.lastIndexOf('\n', start - 1) + 1;
			int lineEnd = text.indexOf('\n', end);
			if (lineEnd < 0)
				lineEnd = text.length();
			results.add(new SearchResult(pageNumber, text.substring(lineStart, start), text.substring(end, lineEnd),
					matchAt(start, end)));
		}
	}

	/**
	 * Every word of the text with its place.
	 */
	public void collectPositions(List<TextMatch> matches) throws ShapeException {
		scanMatches(matches, WORD);
	}

	/**
	 * Offsets become positions through positionOf, so an end that falls on a separator stays at
	 * the end of the earlier group and the match takes in nothing of the next group.
	 */
	private TextMatch matchAt(int start, int end) {
		TextFieldContext context = new TextFieldContext(this, positionOf(start), positionOf(end));
		return new TextMatch(context.text(), context.shape(), context.width(), context.quads());
	}
}
