package com.solvalio.core;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.TextPosition;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.selection.TextRun;
import com.solvalio.pdf.selection.TextRunCollector;
import com.solvalio.pdf.selection.TextSelectionImpl;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Vector;

/**
 * A page of a PDFCore, read for its text. Its text is placed in page space: points from the top
 * left corner of the crop box as the page is shown (turned by its rotation), y down.
 */
public class PDFPage extends com.solvalio.pdfViewer.page.PDFPage {
	private PDFCore core;
	private int pageIndex;
	private AffineTransform pageTransform;

	PDFPage(PDFCore core, com.solvalio.pdf.objects.PdfDictionary pageDictionary, int pageIndex) throws PDFException {
		// The page reads its boxes and rotation itself; it is not one of a viewer's documents.
		super(null, pageDictionary);
		this.core = core;
		this.pageIndex = pageIndex;
		pageTransform = createPageTransform();
	}

	@Override
	public int getPageIndex() {
		return pageIndex;
	}

	/**
	 * The transform from the user space of the page to page space.
	 */
	public AffineTransform getPageTransform() {
		return new AffineTransform(pageTransform);
	}

	private AffineTransform createPageTransform() {
		Rectangle2D crop = getCropBox();
		double w = crop.getWidth();
		double h = crop.getHeight();
		AffineTransform rotate;
		switch (getPageRotation()) {
		case 90:
			rotate = new AffineTransform(0, 1, -1, 0, h, 0);
			break;
		case 180:
			rotate = new AffineTransform(-1, 0, 0, -1, w, h);
			break;
		case 270:
			rotate = new AffineTransform(0, -1, 1, 0, 0, w);
			break;
		default:
			rotate = new AffineTransform();
		}
		// y flipped so that it runs down from the top of the crop box
		rotate.concatenate(new AffineTransform(1, 0, 0, -1, -crop.getMinX(), crop.getMaxY()));
		return rotate;
	}

	/**
	 * The runs of text the page shows, in page space, in the order its content shows them. Each
	 * call reads them anew, since formatting them merges and trims them in place.
	 */
	public Vector collectRuns() throws PDFException {
		TextRunCollector collector = new TextRunCollector(core.getFontFactory());
		return collector.collect(readContents(), getResources(), pageTransform);
	}

	/**
	 * The decoded content of the page, its streams joined by line feeds.
	 */
	private byte[] readContents() throws PDFException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfObject contents = getPageDictionary().get("Contents"); //$NON-NLS-1$
		if (contents instanceof PDFStream) {
			byte[] data = ((PDFStream) contents).getDecodedData();
			out.write(data, 0, data.length);
		} else if (contents instanceof PdfArray) {
			PdfArray array = (PdfArray) contents;
			for (int i = 0; i < array.size(); i++) {
				PdfObject stream = array.get(i);
				if (stream instanceof PDFStream) {
					byte[] data = ((PDFStream) stream).getDecodedData();
					out.write(data, 0, data.length);
					out.write('\n');
				}
			}
		}
		return out.toByteArray();
	}

	/**
	 * The lines of text of the page in reading order, each a run.
	 */
	private Vector readLines() throws PDFException {
		Vector runs = collectRuns();
		Collections.sort(runs);
		return TextRun.mergeRuns(runs, true);
	}

	/**
	 * The text of the page inside an area of page space, or null when none is.
	 */
	public TextSelection getTextInArea(Rectangle2D area) throws PDFException {
		core.checkExtractPermission();

		LinkedHashSet selected = new LinkedHashSet();
		Vector lines = readLines();
		for (int i = 0; i < lines.size(); i++) {
			TextRun line = (TextRun) lines.get(i);
			if (line.trimToRect(area))
				selected.add(line);
		}
		if (selected.isEmpty())
			return null;
		return new TextSelectionImpl(selected);
	}

	/**
	 * The text between two points of page space, as a mouse selects it: from the first point to
	 * the end of its line, the lines after it, and its last line up to the second point. A point
	 * between lines starts (or ends) the selection with the whole line after (or before) it. The
	 * points may come in either order. Null when no text lies between them.
	 */
	public TextSelection getTextWithCursors(Point2D start, Point2D end) throws PDFException {
		core.checkExtractPermission();

		Vector lines = readLines();
		int first = lineAtOrAfter(lines, start);
		int firstOfEnd = lineAtOrAfter(lines, end);
		if (first > firstOfEnd || (first == firstOfEnd && start.getX() > end.getX())) {
			Point2D tmp = start;
			start = end;
			end = tmp;
			first = firstOfEnd;
		}
		int last = lineAtOrBefore(lines, end);

		LinkedHashSet selected = new LinkedHashSet();
		for (int i = first; i <= last; i++) {
			TextRun line = (TextRun) lines.get(i);
			Rectangle2D bounds = line.getShape().getBounds2D();
			double left = bounds.getMinX() - 1;
			double right = bounds.getMaxX() + 1;
			if (i == first && contains(bounds, start))
				left = start.getX();
			if (i == last && contains(bounds, end))
				right = end.getX();
			if (right < left)
				continue;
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
		core.checkExtractPermission();

		return TextRun.findTextRuns(searchText, readLines(), matchCase, wholeWord);
	}
}
