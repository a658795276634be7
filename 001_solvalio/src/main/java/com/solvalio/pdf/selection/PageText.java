/*
 * Builds page text on demand. It joins the page's decoded content streams, collects TextRuns with
 * TextRunCollector in the space of transform, and, for selection and search, sorts them and merges
 * them into lines. Area and cursor selections trim those lines and wrap the survivors in a
 * TextSelectionImpl. Plain text goes to TextRunFormatter, and quad extraction goes through
 * SearchableText. Nothing is cached between calls.
 */
package com.solvalio.pdf.selection;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.TextPosition;
import com.solvalio.pdf.TextPositionWithContext;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.shape.group.PlacedText;
import com.solvalio.pdf.shape.group.SearchableText;
import com.solvalio.pdfViewer.font.FontFactory;
import com.solvalio.pdfViewer.page.PDFPage;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Vector;

/**
 * The text of a page, as runs placed by a transform from the user space of the page: selected by
 * an area or between two points, searched, or read whole. The runs are read anew from the
 * page's content for each call, since selecting and formatting them merges and trims them in
 * place.
 */
public class PageText {
	/**
	 * Only page, fontFactory and transform are kept; every call reads runs fresh from them.
	 */
	private PDFPage page;
	private FontFactory fontFactory;
	private AffineTransform transform;

	/**
	 * @param page
	 *            the page whose content is read
	 * @param fontFactory
	 *            what the fonts of the content are made with
	 * @param transform
	 *            the transform from the user space of the page to the space the text is placed
	 *            in (and the areas and points of the calls are given in)
	 */
	public PageText(PDFPage page, FontFactory fontFactory, AffineTransform transform) {
		this.page = page;
		this.fontFactory = fontFactory;
		this.transform = transform;
	}

	/**
	 * The transform from the user space of a page to its display before rotation: the top left
	 * corner of the crop box at the origin, y going down, one unit a point.
	 */
	public static AffineTransform getDisplayTransform(Rectangle2D cropBox) {
		// Flips y and moves the crop box's top left corner to 0,0. With a crop box of 0,0 to
		// 612,792, the user-space point (100,700) maps to (100,92).
		return new AffineTransform(1, 0, 0, -1, -cropBox.getMinX(), cropBox.getMaxY());
	}

	/**
	 * The runs of text the page shows, in the order its content shows them.
	 */
	public Vector collectRuns() throws PDFException {
		TextRunCollector collector = new TextRunCollector(fontFactory);
		// The page resources give the names of the fonts and forms that the content uses.
		return collector.collect(readContents(), page.getResources(), transform);
	}

	/**
	 * The decoded content of the page, its streams joined by line feeds.
	 */
	private byte[] readContents() throws PDFException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Vector streams = page.getContentStreams();
		for (int i = 0; i < streams.size(); i++) {
			byte[] data = ((PDFStream) streams.get(i)).getDecodedData();
			out.write(data, 0, data.length);
			// A line feed after each stream keeps a token at the end of one stream from joining
			// the first token of the next.
			out.write('\n');
		}
		return out.toByteArray();
	}

	/**
	 * The lines of text of the page in reading order, each a run.
	 */
	private Vector readLines() throws PDFException {
		Vector runs = collectRuns();
		// Sorted by TextRun's own ordering, so mergeRuns receives the runs in reading order.
		Collections.sort(runs);
		return TextRun.mergeRuns(runs, true);
	}

	/**
	 * The text of the page as its lines read, one line of text a line.
	 */
	public String getText() throws PDFException {
		// Takes the runs unsorted, in content order, and leaves their arrangement to
		// TextRunFormatter.
		return new TextRunFormatter(collectRuns()).getText();
	}

	/**
	 * Whether the page shows any text other than white space.
	 */
	public boolean hasText() throws PDFException {
		Vector runs = collectRuns();
		for (int i = 0; i < runs.size(); i++) {
			if (((TextRun) runs.get(i)).getText().trim().length() > 0)
				return true;
		}
		return false;
	}

	/**
	 * The text of the page inside an area, or null when none is.
	 */
	public TextSelection getTextInArea(Rectangle2D area) throws PDFException {
		// A LinkedHashSet keeps the lines in reading order and holds each one at most once.
		LinkedHashSet selected = new LinkedHashSet();
		Vector lines = readLines();
		for (int i = 0; i < lines.size(); i++) {
			TextRun line = (TextRun) lines.get(i);
			// trimToRect cuts the line down in place, and only the lines it returns true for are
			// kept.
			if (line.trimToRect(area))
				selected.add(line);
		}
		if (selected.isEmpty())
			return null;
		return new TextSelectionImpl(selected);
	}

	/**
	 * The text between two points, as a mouse selects it: from the first point to the end of its
	 * line, the lines after it, and its last line up to the second point. A point between lines
	 * starts (or ends) the selection with the whole line after (or before) it. The points may
	 * come in either order. Null when no text lies between them.
	 */
	public TextSelection getTextWithCursors(Point2D start, Point2D end) throws PDFException {
		Vector lines = readLines();
		int first = lineAtOrAfter(lines, start);
		int firstOfEnd = lineAtOrAfter(lines, end);
		// The points are swapped when start's line comes after end's, or when they share a line
		// and start lies to the right. Dragging right to left along one line therefore selects the
		// same text as dragging left to right.
		if (first > firstOfEnd || (first == firstOfEnd && start.getX() > end.getX())) {
			Point2D tmp = start;
			start = end;
			end = tmp;
			first = firstOfEnd;
		}
		// When end lies above every line, last is -1, the loop does not run, and null is returned.
		int last = lineAtOrBefore(lines, end);

		LinkedHashSet selected = new LinkedHashSet();
		for (int i = first; i <= last; i++) {
			TextRun line = (TextRun) lines.get(i);
			Rectangle2D bounds = line.getShape().getBounds2D();
			// A margin of one unit on each side lets the whole line pass trimToRect when no point
			// bounds it.
			double left = bounds.getMinX() - 1;
			double right = bounds.getMaxX() + 1;
			// A point cuts its line only when its y falls within the line; a point between lines
			// leaves that line whole.
			if (i == first && contains(bounds, start))
				left = start.getX();
			if (i == last && contains(bounds, end))
				right = end.getX();
			// Skipped when the first point lies to the right of the end of its line, so nothing of
			// that line is selected.
			if (right < left)
				continue;
			// The rectangle is one unit taller above and below, so glyphs at the edge of the
			// line's bounds are kept.
			Rectangle2D rect = new Rectangle2D.Double(left, bounds.getMinY() - 1, right - left, bounds.getHeight() + 2);
			if (line.trimToRect(rect))
				selected.add(line);
		}
		if (selected.isEmpty())
			return null;
		return new TextSelectionImpl(selected);
	}

	private static boolean contains(Rectangle2D lineBounds, Point2D p) {
		return p.getY() >= lineBounds.getMinY() && p.getY() <= lineBounds.getMaxY();
	}

	/**
	 * The first line that reaches down to the point or below it; the number of lines when none.
	 */
	private static int lineAtOrAfter(Vector lines, Point2D p) {
		for (int i = 0; i < lines.size(); i++) {
			// Lines are scanned in sorted order with y growing downward, as in the display space.
			if (((TextRun) lines.get(i)).getShape().getBounds2D().getMaxY() >= p.getY())
				return i;
		}
		return lines.size();
	}

	/**
	 * The last line that reaches up to the point or above it; -1 when none.
	 */
	private static int lineAtOrBefore(Vector lines, Point2D p) {
		for (int i = lines.size() - 1; i >= 0; i--) {
			if (((TextRun) lines.get(i)).getShape().getBounds2D().getMinY() <= p.getY())
				return i;
		}
		return -1;
	}

	/**
	 * Every occurrence of the text on the page, each with its position.
	 */
	public Vector<TextPosition> findText(String searchText, boolean matchCase, boolean wholeWord) throws PDFException {
		// Search runs over the merged lines, so a match can span runs that merging joined.
		return TextRun.findTextRuns(searchText, readLines(), matchCase, wholeWord);
	}

	/**
	 * Every occurrence of the text on the page, each with its position, the index of the page
	 * and the text around it on its line.
	 */
	public Vector<TextPositionWithContext> findTextWithContext(String searchText, boolean matchCase, boolean wholeWord)
			throws PDFException {
		return TextRun.findTextPositions(searchText, readLines(), page.getPageIndex(), matchCase, wholeWord);
	}

	/**
	 * The text of the page laid out in lines for searching and selecting. Its text stands in the
	 * space the runs are placed in, which is also its page and view space: points and shapes go in
	 * and come out in that space.
	 */
	public SearchableText getSearchableText() throws PDFException {
		Vector runs = collectRuns();
		List<PlacedText> placed = new ArrayList<PlacedText>();
		for (int i = 0; i < runs.size(); i++)
			placed.add(new PlacedText((TextRun) runs.get(i)));
		// Identity transforms, because the runs already stand in the space the caller works in.
		return new SearchableText(placed, new AffineTransform(), new AffineTransform());
	}

	/**
	 * The text covered by quadrilaterals given in the user space of the page (as the QuadPoints
	 * of a text markup annotation): on each, from the middle of its left side to the middle of its
	 * right side, its corners in the order bottom left, bottom right, top left, top right (or top
	 * left, top right, bottom left, bottom right). Lines end with line feeds.
	 */
	public String getTextInQuads(Vector<Point2D[]> quads) throws PDFException {
		Vector<Point2D[]> placed = new Vector<Point2D[]>();
		for (Point2D[] quad : quads) {
			Point2D[] q = new Point2D[quad.length];
			for (int i = 0; i < quad.length; i++)
				q[i] = transform.transform(quad[i], null);
			placed.add(q);
		}
		return getSearchableText().extractText(placed);
	}
}
