package com.solvalio.pdf.selection;

import com.solvalio.licensing.LicenseValidator;
import com.solvalio.pdf.TextPosition;
import com.solvalio.pdf.TextPositionWithContext;
import com.solvalio.pdf.dialogs.PdfUtil;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

public class TextRun implements Comparable {

	private String text;
	private Vector charPositions;
	private double width;
	private double ascent;
	private double descent;
	private double angle;
	private double spaceWidth;

	private AffineTransform transform;
	private Rectangle2D bounds;
	private Point2D.Double topLeft;
	private Point2D.Double bottomLeft;
	private Point2D.Double topRight;
	private Point2D.Double bottomRight;
	private Line2D.Double baseline;
	/**
	 * Whether the glyphs of the run are painted; text shown in the invisible or the clipping-only
	 * rendering mode is not.
	 */
	private boolean visible = true;

	private static final double OVERLAP_RATIO = 0.75;

	public TextRun(String text, double width, Vector charPositions, double ascent, double descent, double spaceWidth) {
		this.text = text;
		this.width = width;
		this.ascent = ascent;
		this.descent = descent;
		this.spaceWidth = spaceWidth;

		this.transform = new AffineTransform();

		// Positions are copied into a new list, so the caller's list is not changed by later
		// appends or collapses.
		this.charPositions = new Vector(charPositions);

		bounds = new Rectangle2D.Double(0, -this.descent, width, this.descent + this.ascent);
		updateBounds();
	}

	/**
	 * Set the text.
	 * 
	 * @param text
	 *            the new text
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Set the transform.
	 * 
	 * @param transform
	 *            the new transform
	 */
	public void setTransform(AffineTransform transform) {
		this.transform = transform;
		updateBounds();
	}

	/**
	 * Append char.
	 * 
	 * @param c
	 *            the c
	 * @param charWidth
	 *            the char width
	 */
	public void appendChar(char c, double charWidth) {
		// The new char begins at the old width, so positions stay ascending offsets from the run
		// origin.
		charPositions.add(new Double(width));
		width += charWidth;
		bounds = new Rectangle2D.Double(0, -descent, width, descent + ascent);
		text = new StringBuffer(String.valueOf(text)).append(c).toString();
	}

	/**
	 * Append a text run onto the current one.
	 * 
	 * @param run
	 *            the text run to append
	 */
	public void appendRun(TextRun run) {
		for (int i = 0; i < run.charPositions.size(); i++) {
			double newVal = ((Double) run.charPositions.get(i)).doubleValue();
			// The appended run's offsets are shifted by this run's width; both runs must share a
			// text space.
			charPositions.add(new Double(newVal + width));
		}
		width += run.width;

		bounds = new Rectangle2D.Double(0, -descent, width, descent + ascent);
		text = new StringBuffer(String.valueOf(text)).append(run.text).toString();
	}

	/**
	 * Merge a text run onto the current one.
	 * 
	 * @param run
	 *            the run
	 * @param gap
	 *            the gap
	 */
	public void mergeRun(TextRun run, double gap) {
		// Get the combined shape of both runs.
		GeneralPath gp = new GeneralPath(getShape());
		gp.append(run.getShape(), true);

		double newGap = gap;
		AffineTransform inverse = null;

		try {
			inverse = transform.createInverse();
		} catch (NoninvertibleTransformException e) {
			if (LicenseValidator.isDebugMode())
				e.printStackTrace();

			inverse = new AffineTransform();
		}

		// Bounds are recomputed in this run's own text space from the combined outline, so the
		// merged box covers both runs even when the other run has a different transform.
		bounds = inverse.createTransformedShape(gp).getBounds2D();
		updateBounds();

		Point2D newPt = new Point2D.Double(newGap, 0);
		// The gap is a distance in device space; only the linear part of the inverse is applied,
		// so translation does not shift it into a position.
		inverse.deltaTransform(newPt, newPt);
		newGap = newPt.getX();

		// If there's a decent gap, insert a space then extend the width by the
		// gap size.
		if (gap > getScaledSpaceWidth() * .3) {
			text = new StringBuffer(String.valueOf(text)).append(' ').toString();
			charPositions.add(new Double(width));
		}
		width += newGap;

		// Add each char in the run to the current merged run.
		for (int i = 0; i < run.charPositions.size(); i++) {
			// Each appended char offset is taken from the other run's text space, through device
			// space, into this run's text space, then shifted by the current width.
			Point2D oldPt = new Point2D.Double(((Double) run.charPositions.get(i)).doubleValue(), 0);
			run.transform.deltaTransform(oldPt, oldPt);
			inverse.deltaTransform(oldPt, oldPt);

			double newVal = oldPt.getX();
			charPositions.add(new Double(newVal + width));
		}

		Point2D oldWidthPt = new Point2D.Double(run.getWidth(), 0);
		run.transform.deltaTransform(oldWidthPt, oldWidthPt);
		inverse.deltaTransform(oldWidthPt, oldWidthPt);

		width += oldWidthPt.getX();

		// Concat both strings.
		text = new StringBuffer(String.valueOf(text)).append(run.text).toString();
	}
	
	/**
	 * Extend the width of the run.
	 * @param width
	 */
	public void extendWidth(double width) {
		this.width += width;
	}

	/**
	 * Trim the front and back of the run to the specified rect.
	 * 
	 * @param rect
	 *            the rect
	 * 
	 * @return true, if successful
	 */
	public boolean trimToRect(Rectangle2D rect) {
		// Divide each letter into 3 equal width regions and check if they
		// intersect the rect
		// The first is considered an intersection
		// The last one doesn't

		// Check the front of the seltext
		int i;
		Rectangle2D.Double trRect = new Rectangle2D.Double();
		double startPos = -1, endPos = -1;
		int startIndex = -1, endIndex = -1;

		// Each char is probed by its middle third, from the base up to half the ascent; the first
		// hit marks the start, and the first later miss ends the selection.
		for (i = 0; i < charPositions.size(); i++) {
			double pos = ((Double) charPositions.get(i)).doubleValue();
			// The last char has no next position, so its width runs to the end of the run.
			double cWidth = width - pos;
			if (i < charPositions.size() - 1)
				cWidth = ((Double) charPositions.get(i + 1)).doubleValue() - pos;

			trRect.x = pos + cWidth / 3;
			trRect.width = cWidth / 3;
			trRect.y = 0;
			trRect.height = ascent * .5;

			boolean intersects = transform.createTransformedShape(trRect).intersects(rect);

			if (startPos == -1) {
				if (intersects) {
					startPos = pos;
					startIndex = i;
				}
			} else {
				if (!intersects) {
					endPos = pos;
					endIndex = i;
					break;
				}
			}
		}

		if (startPos == -1)
			return false;

		// No miss after the start means the selection reaches the end of the text.
		if (endPos == -1) {
			endPos = width;
			endIndex = text.length();
		}

		this.text = text.substring(startIndex, endIndex);
		this.bounds = new Rectangle2D.Double(startPos, -descent, endPos - startPos, descent + ascent);
		updateBounds();
		return true;
	}

	/**
	 * Get the width of the string in the text run.
	 * 
	 * @return the width of the string
	 */
	public double getWidth() {
		return width;
	}

	/**
	 * Is the text available.
	 * 
	 * @param text
	 *            the string to search for
	 * @param str
	 *            the string to search in
	 * @param fMatchCase
	 *            whether to search with case sensitivity
	 * @param fMatchWholeWords
	 *            whether text must match whole words
	 * 
	 * @return the index of the text in the string, or -1 if not found
	 */
	private static int indexOfWord(String text, String str, boolean fMatchCase, boolean fMatchWholeWords, int iFrom) {

		int ind = -1;

		// The text searched has its quotes normalized too, so curly and straight quotes match both
		// ways.
		str = normalizeQuotes(str);

		if (text == null || str == null) {

		} else if (!fMatchCase) {
			ind = str.toLowerCase().indexOf(text.toLowerCase(), iFrom);
		} else {
			ind = str.indexOf(text, iFrom);
		}

		if (ind >= 0 && fMatchWholeWords) {
			// A hit touching a letter or digit on either side is skipped, and the search resumes
			// one char later; only ASCII letters and digits count as word chars.
			if (ind > 0 && isWordChar(str.charAt(ind - 1))) {
				return indexOfWord(text, str, fMatchCase, fMatchWholeWords, ind + 1);
			} else if (ind + text.length() < str.length() && isWordChar(str.charAt(ind + text.length()))) {
				return indexOfWord(text, str, fMatchCase, fMatchWholeWords, ind + 1);
			}
		}

		return ind;
	}

	private static boolean isWordChar(char c) {
		if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z')) {
			return true;
		} else if ('0' <= c && c <= '9') {
			return true;
		}

		return false;
	}

	/**
	 * Get the context before.
	 * 
	 * @param str
	 *            the str
	 * @param ind
	 *            the ind
	 * 
	 * @return the context before
	 */
	private static String contextBefore(String str, int ind) {
		int c = 10;
		// If fewer than 10 chars come before the match, the whole prefix is returned without
		// trimming to a word.
		if (ind - c <= 0) {
			return str.substring(0, ind);
		}

		String ret = str.substring(ind - c, ind);

		// The first space is cut off along with what comes before it, so the context does not
		// begin partway through a word.
		int i = ret.indexOf(" ");
		if (i >= 0) {
			ret = ret.substring(i + 1);
		}

		return ret;
	}

	/**
	 * Context after.
	 * 
	 * @param str
	 *            the str
	 * @param ind
	 *            the ind
	 * @return the string
	 */
	private static String contextAfter(String str, int ind) {
		int c = 30;
		if (ind + c >= str.length()) {
			return str.substring(ind, str.length());
		}

		String ret = str.substring(ind, ind + c);

		// The window is cut at its last space, so the context does not end partway through a word.
		int i = ret.lastIndexOf(" ");
		if (i >= 0) {
			ret = ret.substring(0, i);
		}

		return ret;
	}

	/**
	 * Find the text position of each occurrence of the search text in the
	 * runs.
	 * 
	 * @param searchText
	 *            the search text
	 * @param runs
	 *            the runs
	 * 
	 * @return the vector
	 */
	public static Vector findTextRuns(String searchText, Vector runs, boolean fMatchCase, boolean fMatchWholeWords) {
		Vector textPositions = new Vector();

		if (runs != null && runs.size() > 0) {
			for (int i = 0; i < runs.size(); i++) {

				searchText = normalizeQuotes(searchText);
				TextRun run = (TextRun) runs.get(i);

				if (run != null) {
					String str = run.getText();

					int index = indexOfWord(searchText, str, fMatchCase, fMatchWholeWords, 0);

					while (index >= 0) {
						int endIndex = index + searchText.length();
						textPositions.add(run.subRun(index, endIndex).toTextPosition());

						// Searching again from index + 1 lets matches overlap; "aa" in "aaa" gives
						// two hits.
						index = indexOfWord(searchText, str, fMatchCase, fMatchWholeWords, index + 1);
					}
				}
			}
		}

		return textPositions;
	}

	/**
	 * Sub run.
	 * 
	 * @param start
	 *            the start
	 * @param end
	 *            the end
	 * 
	 * @return the text run
	 */
	public TextRun subRun(int start, int end) {
		Vector subPos = new Vector();

		double startPos = ((Double) charPositions.get(start)).doubleValue();
		subPos.add(new Double(0.0));
		for (int i = start + 1; i < end; i++) {
			double value = ((Double) charPositions.get(i)).doubleValue() - startPos;
			subPos.add(new Double(value));
		}

		// With no position at end, the sub run reaches the end of the whole run.
		double subWidth = width - startPos;
		if (charPositions.size() >= end + 1)
			subWidth = ((Double) charPositions.get(end)).doubleValue() - startPos;

		AffineTransform subTransform = new AffineTransform(getTransform());
		// The sub run's positions start at zero, so its transform is shifted by the first char's
		// offset to keep it in place.
		subTransform.translate(startPos, 0);
		TextRun subRun = new TextRun(text.substring(start, end), subWidth, subPos, ascent, descent, spaceWidth);
		subRun.setTransform(subTransform);
		subRun.visible = visible;

		return subRun;
	}

	/**
	 * Find the text position of each occurrence of the search text in the
	 * runs, along with the text around it.
	 * 
	 * @param searchText
	 *            the search text
	 * @param runs
	 *            the runs
	 * @param pageIndex
	 *            the page index
	 * 
	 * @return the vector
	 */
	public static Vector findTextPositions(String searchText, Vector runs, int pageIndex, boolean fMatchCase, boolean fMatchWholeWords) {
		Vector textPositions = new Vector();

		if (runs != null && runs.size() > 0) {
			searchText = normalizeQuotes(searchText);

			for (int i = 0; i < runs.size(); i++) {
				TextRun run = (TextRun) runs.get(i);

				if (run != null) {
					String str = run.getText();
					int index = indexOfWord(searchText, str, fMatchCase, fMatchWholeWords, 0);

					while (index >= 0) {
						int endIndex = index + searchText.length();
						textPositions.add(run.subRun(index, endIndex).toTextPositionWithContext(pageIndex, "(P" + (pageIndex + 1) + ") " + contextBefore(str, index), str.substring(index, endIndex), contextAfter(str, endIndex)));
						
						index = indexOfWord(searchText, str, fMatchCase, fMatchWholeWords, index + 1);
					}
				}
			}
		}

		return textPositions;
	}

	/**
	 * Filter through the specified text runs, returning only those whose string
	 * value contains the search text. Useful for when a text run contains
	 * several words or small blocks of text.
	 * 
	 * @param searchText
	 *            the search text
	 * @param runs
	 *            the runs
	 */
	public static Vector filterContaining(String searchText, Vector runs, boolean fMatchCase, boolean fMatchWholeWords) {
		Vector filteredRuns = new Vector();

		if (runs != null && runs.size() > 0) {
			searchText = normalizeQuotes(searchText);
			
			for (int i = 0; i < runs.size(); i++) {
				TextRun run = (TextRun) runs.get(i);

				if (run != null) {
					String s = run.getText();

					if (indexOfWord(searchText, s, fMatchCase, fMatchWholeWords, 0) > -1) {
						filteredRuns.add(run);
					}

				}
			}
		}

		return filteredRuns;
	}

	/**
	 * Normalize curly double quotes and single quotes to be (") and (')
	 * respectively, so that searches match regardless of the quote style.
	 */
	private static String normalizeQuotes(String s) {
		if (s != null) {
			s = s.replaceAll("[\\u201C\\u201D]", "\"").replaceAll("[\\u2018\\u2019]", "'");
		}
		return s;
	}

	/**
	 * Merge the text runs. Runs at the same angle that overlap vertically and
	 * lie close enough together are consolidated into fewer text runs. If
	 * fAlreadySorted is false, the gap between runs is taken as an absolute
	 * value.
	 * 
	 * @param runs
	 *            the a collection of text runs to be merged
	 * @param fAlreadySorted
	 *            indicates whether the runs have already been sorted
	 * @return A single collection of text runs
	 */
	public static Vector mergeRuns(Vector runs, boolean fAlreadySorted) {
		Vector mergedRuns = new Vector();

		if (runs != null && runs.size() > 0) {
			TextRun run = (TextRun) runs.get(0);
			mergedRuns.add(run);

			// Run through the text runs to check if there are any duplicate
			// characters.
			run.collapseDoubledChars();

			// Run through the list of text runs on the page checking if each is
			// on the same line as another one. If they are, combine them
			// together.
			for (int i = 1; i < runs.size(); i++) {
				TextRun nextRun = (TextRun) runs.get(i);
				nextRun.collapseDoubledChars();

				if (TextRun.sameBaseline(nextRun, run)) {
					Line2D nextBase = nextRun.getBaseline();
					Line2D base = run.getBaseline();

					// A run with equal text starting within 0.15 of the space width is dropped, and
					// the kept run stays the comparison target.
					if (PdfUtil.textEquals(nextRun.getText(), run.getText()) && nextBase.getP1().distance(base.getP1()) <= 0.15 * run.getScaledSpaceWidth()) {
						// Skip the same text at almost the same position.
						nextRun = run;
					} else if (!TextRun.overlapsVertically(nextRun, run)) {
						// We ignore strings on different lines
						mergedRuns.add(nextRun);
					} else {
						// Gap runs from the end of the previous merged baseline to the start of
						// the next one; a negative gap means overlap, and the absolute value is
						// used only when the input was not sorted.
						double gap = nextBase.getP1().getX() - base.getP2().getX();
						if (!fAlreadySorted) {
							gap = Math.abs(gap);
						}

						// With a scaled space width of 10, runs up to 18 units apart join; a wider
						// gap starts a new merged run on the same line.
						if (gap <= run.getScaledSpaceWidth() * 1.8) {
							run.mergeRun(nextRun, gap);
							// After a merge the merged run stays the comparison target, so a third
							// run is measured against the combined baseline.
							nextRun = run;
						} else {
							mergedRuns.add(nextRun);
						}
					}
				} else {
					mergedRuns.add(nextRun);
				}

				run = nextRun;
			}
		}
		return mergedRuns;
	}

	// Removes a repeated char whose position is within 0.15 * space width of
	// the previous one in text space
	private void collapseDoubledChars() {
		for (int i = 1; i < text.length(); i++) {
			// The index check keeps text and charPositions in step; text can be longer than the
			// position list, and chars past it are never collapsed.
			if (text.charAt(i) == text.charAt(i - 1) && i < charPositions.size()) {
				if (
						new Double((((Double) charPositions.get(i)).doubleValue() - ((Double) charPositions.get(i - 1)).doubleValue())).compareTo(new Double(0.15 * spaceWidth))
						<= 0) {
					charPositions.remove(i);
					text = text.substring(0, i).concat(text.substring(i + 1, text.length()));
					// Stepping back rechecks the same index against its new neighbour, so a run of
					// three copies collapses to one.
					i--;
				}
			}
		}
	}

	/**
	 * Update the baseline representing the line drawn along the bottom left and
	 * right of the text run.
	 */
	private void updateBaseline() {
		Point2D.Double start = new Point2D.Double(bounds.getMinX(), 0);
		Point2D.Double end = new Point2D.Double(bounds.getMaxX(), 0);

		transform.transform(start, start);
		transform.transform(end, end);

		baseline = new Line2D.Double(start, end);
	}

	/**
	 * Update the bounds.
	 */
	private void updateBounds() {
		topLeft = new Point2D.Double(bounds.getMinX(), bounds.getMaxY());
		topRight = new Point2D.Double(bounds.getMaxX(), bounds.getMaxY());
		bottomLeft = new Point2D.Double(bounds.getMinX(), bounds.getMinY());
		bottomRight = new Point2D.Double(bounds.getMaxX(), bounds.getMinY());

		transform.transform(topLeft, topLeft);
		transform.transform(topRight, topRight);
		transform.transform(bottomLeft, bottomLeft);
		transform.transform(bottomRight, bottomRight);

		// The angle is taken from the top edge in device space, and sorting and baseline tests
		// rely on it.
		angle = Math.atan2(topRight.getY() - topLeft.getY(), topRight.getX() - topLeft.getX());
		updateBaseline();
	}

	/**
	 * Get the baseline.
	 * 
	 * @return the baseline
	 */
	public Line2D getBaseline() {
		return baseline;
	}

	/**
	 * Get the start point.
	 * 
	 * @return the start point
	 */
	public Point2D getStartPoint() {
		return baseline.getP1();
	}

	/**
	 * Get the height
	 * 
	 * @return the height
	 */
	public double getHeight() {
		return topLeft.distance(bottomLeft);
	}

	/**
	 * Get the corners (as [4] points) of the string.
	 * 
	 * @return the corners
	 */
	public Point2D.Double[] getCorners() {
		return new Point2D.Double[] { bottomLeft, bottomRight, topLeft, topRight };
	}

	/**
	 * Get the shape of the string.
	 * 
	 * @return the shape
	 */
	public Shape getShape() {
		GeneralPath path = new GeneralPath();

		path.moveTo((float) topLeft.getX(), (float) topLeft.getY());
		path.lineTo((float) topRight.getX(), (float) topRight.getY());
		path.lineTo((float) bottomRight.getX(), (float) bottomRight.getY());
		path.lineTo((float) bottomLeft.getX(), (float) bottomLeft.getY());
		path.closePath();

		return path;
	}

	/**
	 * Get the scaled space width.
	 * 
	 * @return the scaled space width
	 */
	public double getScaledSpaceWidth() {
		Point2D.Double base = new Point2D.Double(0.0, 0.0);
		Point2D.Double hMostPt = new Point2D.Double(spaceWidth, 0.0);

		transform.transform(base, base);
		transform.transform(hMostPt, hMostPt);

		// The space width is measured as a device-space length along the text direction, so scaling
		// and rotation are both included.
		return base.distance(hMostPt);
	}

	/**
	 * Get the text.
	 * 
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Get the transform.
	 * 
	 * @return the transform
	 */
	public AffineTransform getTransform() {
		return transform;
	}

	/**
	 * Determine if the value is zero.
	 * 
	 * @param val
	 *            the value to check
	 * @return true if the value is zero
	 */
	private boolean isZero(double val) {
		// Angles under 0.01 radians in magnitude count as level text.
		if (Math.abs(val) < .01) {
			return true;
		}

		return false;
	}

	/**
	 * Checks to see if two text runs overlap vertically by 75% of their text
	 * height.
	 * 
	 * @param run1
	 *            the run1
	 * @param run2
	 *            the run2
	 * 
	 * @return true, if successful
	 */
	private static boolean overlapsVertically(TextRun run1, TextRun run2) {
		double run1MinY = Math.min(run1.topLeft.y, run1.bottomLeft.y);
		double run1MaxY = Math.max(run1.topLeft.y, run1.bottomLeft.y);
		double run2MinY = Math.min(run2.topLeft.y, run2.bottomLeft.y);
		double run2MaxY = Math.max(run2.topLeft.y, run2.bottomLeft.y);

		double commonMinY = Math.max(run1MinY, run2MinY);
		double commonMaxY = Math.min(run1MaxY, run2MaxY);

		if (commonMinY < commonMaxY) {
			// The overlap is divided by each run's signed height, so a flipped run gives a
			// negative ratio; one run covered by at least 75 percent is enough.
			double ratio1 = (commonMaxY - commonMinY) / (run1.bottomLeft.y - run1.topLeft.y);
			double ratio2 = (commonMaxY - commonMinY) / (run2.bottomLeft.y - run2.topLeft.y);

			if (Math.max(ratio1, ratio2) >= OVERLAP_RATIO) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Determines the order of the runs.
	 */
	public int compareTo(Object obj) {
		TextRun run = (TextRun) obj;
		// Runs at about the same angle sort left to right when they share a line, and otherwise by
		// baseline Y; runs at other angles put level text first, then sort by angle.
		if (TextRun.sameBaseline(this, run)) {
			Line2D baseline = getBaseline();
			Line2D runBaseline = run.getBaseline();

			if (TextRun.overlapsVertically(this, run)) {
				// Runs with equal start X on the same line compare as equal.
				if (baseline.getX1() > runBaseline.getX1()) {
					return 1;
				} else if (baseline.getX1() < runBaseline.getX1()) {
					return -1;
				} else {
					return 0;
				}
			}
			if (baseline.getY1() > runBaseline.getY1()) {
				return 1;
			}

			return -1;
		}

		if (isZero(angle) && !isZero(run.angle)) {
			return -1;
		} else if (!isZero(angle) && isZero(run.angle)) {
			return 1;
		}
		if (angle < run.angle) {
			return -1;
		} else {
			return 1;
		}
	}

	/**
	 * Checks to see if two text runs are on the same baseline (within .05 radians).
	 * 
	 * @param run1
	 *            the run1
	 * @param run2
	 *            the run2
	 * 
	 * @return true, if successful
	 */
	public static boolean sameBaseline(TextRun run1, TextRun run2) {
		// The angle tolerance is 0.05 radians, about 2.9 degrees.
		if (Math.abs(run1.angle - run2.angle) < .05) {
			return true;
		}
		return false;
	}

	/**
	 * To string.
	 * 
	 * @return the string
	 */
	public String toString() {
		return new StringBuffer("m_Text=").append(text).append(" ,m_StringWidth=").append(width).append(" ,m_OrigRect=").append(this.bounds).toString();
	}

	/**
	 * Get the angle.
	 * 
	 * @return the angle
	 */
	public double getAngle() {
		return angle;
	}

	/**
	 * Convert text run into a text position object.
	 * 
	 * @return the text position
	 */
	@SuppressWarnings("deprecation")
	public TextPosition toTextPosition() {
		Point2D[] corners = { bottomLeft, bottomRight, topLeft, topRight };

		GeneralPath path = new GeneralPath();
		path.moveTo((float) topLeft.getX(), (float) topLeft.getY());
		path.lineTo((float) topRight.getX(), (float) topRight.getY());
		path.lineTo((float) bottomRight.getX(), (float) bottomRight.getY());
		path.lineTo((float) bottomLeft.getX(), (float) bottomLeft.getY());
		path.closePath();

		return new TextPosition(text, path, corners, angle);
	}

	@SuppressWarnings("deprecation")
	public TextPosition toIndexedTextPosition(int pageIndex) {
		Point2D[] corners = { bottomLeft, bottomRight, topLeft, topRight };

		GeneralPath path = new GeneralPath();
		path.moveTo((float) topLeft.getX(), (float) topLeft.getY());
		path.lineTo((float) topRight.getX(), (float) topRight.getY());
		path.lineTo((float) bottomRight.getX(), (float) bottomRight.getY());
		path.lineTo((float) bottomLeft.getX(), (float) bottomLeft.getY());
		path.closePath();

		return new TextPosition(text, path, corners, angle, pageIndex);
	}
	
	
	private TextPositionWithContext toTextPositionWithContext(int pageIndex, String textBefore, String fullText, String textAfter) {
		Point2D[] corners = { bottomLeft, bottomRight, topLeft, topRight };

		GeneralPath path = new GeneralPath();
		path.moveTo((float) topLeft.getX(), (float) topLeft.getY());
		path.lineTo((float) topRight.getX(), (float) topRight.getY());
		path.lineTo((float) bottomRight.getX(), (float) bottomRight.getY());
		path.lineTo((float) bottomLeft.getX(), (float) bottomLeft.getY());
		path.closePath();

		return new TextPositionWithContext(pageIndex, textBefore, fullText, textAfter, path, corners, angle);
	}
}
