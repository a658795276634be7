package com.solvalio.pdf.shape.group;

import com.solvalio.pdf.TextPosition;
import com.solvalio.pdf.TextPositionWithContext;
import com.solvalio.pdf.TextSelection;
import com.solvalio.util.DebugLog;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text of a page laid out as line groups, one group per text format, so it can be searched and
 * selected. Positions into it are index-into-lines plus an inner position within that group.
 */
public class SearchableText extends AbstractShape {
	private List<LineGroup> lines = new ArrayList<LineGroup>();
	private Rectangle2D bounds;
	private AffineTransform viewTransform;
	private AffineTransform inverseViewTransform;
	private AffineTransform inversePageTransform;
	private AffineTransform pageTransform;
	
	/**
	 * Shared, never-modified position at offset 0; emptyRange returns it as both ends so callers
	 * get a zero-length range instead of null when there are no lines.
	 */
	private static final Item.Position originPosition = new Item.Position(0);
	private static final Item.Position[] emptyRange = { originPosition, originPosition };
	
	public SearchableText(List<PlacedText> placedText, AffineTransform pageTransform, AffineTransform viewTransform) {
		setViewTransform(viewTransform);
		setInverseTransform(pageTransform);
		
		// Collect the text that takes part in the layout.
		List<PlacedText> unprepared = new ArrayList<PlacedText>();
		for (PlacedText text: placedText) {
			// Invisible or empty nodes never reach the layout, so they can never be matched or
			// selected.
			if (text.isVisible() && text.hasText()) {
				unprepared.add(text);
			}
		}
		
		// Group nodes by format. The group with the most items is processed first.
		List<ShapeUtil.Group> groups = ShapeUtil.groupByFormat(unprepared);
		// Descending by item count; equal sizes compare as 0, and since Collections.sort is
		// stable, such groups keep the order groupByFormat gave them.
		Collections.sort(groups,  
			new Comparator<ShapeUtil.Group>() {
				@Override
				public int compare (ShapeUtil.Group g1, ShapeUtil.Group g2) {
					return g1.items.size() > g2.items.size() ? -1 : g1.items.size() == g2.items.size() ? 0 : 1;
				}
			});

		ShapeUtil util = new ShapeUtil();
		for (ShapeUtil.Group group: groups) {
			ListIterator<PlacedText> itg = group.items.listIterator();
			List<Path> paths = new ArrayList<Path>();
			while (itg.hasNext()) {
				Path path = new Path(itg.next());
				paths.add(path);
			}
			List<TextLine> lines = util.layoutLines(paths);
			// One LineGroup per format group, added in sorted order; the index of a group in this
			// list is what IndexedPosition.index refers to.
			this.lines.add(new LineGroup(lines, group.key));
		}
	}

	/**
	 * Transform point from view to local PDF coordinates
	 * 
	 * @param p		point in view coordinates
	 * @return		point in PDF coordinates
	 */
	private Point2D toPdfPoint(Point2D p) {
		// A view transform that could not be inverted leaves this null, and points are then used
		// unchanged.
		if (inverseViewTransform != null) {
			return inverseViewTransform.transform(p,  null);
		} else {
			return p;
		}
	}

	/**
	 * Transform point with the inverse of the page transform.
	 * 
	 * @param p			point in page coordinates
	 * @return			transformed point
	 */
	Point2D toViewPoint(Point2D p) {
		// Never null after construction, because setInverseTransform falls back to identity; the
		// check only guards calls made before that.
		if (inversePageTransform != null)
			return inversePageTransform.transform(p, null);
		else 
			return p;
	}

	/**
	 * Return all text positions on the page.
	 * 
	 * @param pageNumber	page number for text positions
	 * @return				list of TextPositions
	 */
	public Vector<TextPosition> getAllPositions(int pageNumber) {
		List<TextMatch> matches = new Vector<TextMatch>();
		try {
			// A failure partway through returns whatever positions were collected before it, not
			// an empty list.
			collectPositions(matches);
		}
		catch (AbstractShape.ShapeException e) {
			if (DebugLog.isEnabled())
				e.printStackTrace();
		}

		return toPositions(matches, pageNumber);
	}

	/**
	 * Find all occurrences of specified text.
	 * 
	 * @param searchText	search string
	 * @param pageNumber	page number
	 * @param matchCase		If true the case of the search text is respected.
	 * @param wholeWord		If true search for whole words only.
	 * @return 				list of SearchResult.
	 */
	public List<SearchResult> findMatches(String searchText, int pageNumber, boolean matchCase, boolean wholeWord) {
		Pattern pattern = buildPattern(searchText, matchCase, wholeWord);
		ArrayList<SearchResult> matches = new ArrayList<SearchResult>();
		
		try {
			// Errors while scanning are only printed when debugging is on; the caller gets a
			// partial or empty list and no exception.
			scanSearchResults(matches, pattern, pageNumber);
		}
		catch (AbstractShape.ShapeException e) {
			if (DebugLog.isEnabled())
				e.printStackTrace();
		}
		
		return matches;
	}

	/**
	 * Return all text matches on the page along with their context.
	 * 
	 * @param searchText	search string
	 * @param pageNumber	page number for text matches
	 * @param matchCase		If true the case of the search text is respected.
	 * @param wholeWord		If true search for whole words only.
	 * @return				list of TextPositions with context
	 */
	public Vector<TextPositionWithContext> findMatchContexts(
			String searchText, int pageNumber, 
			boolean matchCase, boolean wholeWord) {
		List<SearchResult> matches = findMatches(searchText, pageNumber, matchCase, wholeWord);
		
		Vector<TextPositionWithContext> contexts = new Vector<TextPositionWithContext>();
		
		for (SearchResult match: matches)
			contexts.add(match.toTextPositionWithContext(viewTransform, pageTransform, pageNumber));
		
		return contexts;
	}

	/**
	 * Find all occurrences of specified text and return them as runs
	 * without context.
	 * 
	 * @param searchText	search string
	 * @param matchCase		If true the case of the search text is respected.
	 * @param wholeWord		If true search for whole words only.
	 * @param pageIndex		page index
	 * @return 				list of TextMatch
	 */
	public List<TextMatch> findMatchRuns(
			String searchText, 
			boolean matchCase, boolean wholeWord, 
			int pageIndex) {
		Pattern pattern = buildPattern(searchText, matchCase, wholeWord);

		return collectMatchesLimited(pattern, pageIndex);
	}
	
	/**
	 * Find all occurrences of specified text as text positions.
	 * 
	 * @param searchText	search string
	 * @param matchCase		If true the case of the search text is respected.
	 * @param wholeWord		If true search for whole words only.
	 * @param pageIndex		page index
	 * @return 				list of TextPosition
	 */
	public Vector<TextPosition> findPositions(
			String searchText, 
			boolean matchCase, boolean wholeWord, 
			int pageIndex) {
		List<TextMatch> matches = findMatchRuns(searchText, matchCase, wholeWord, pageIndex);
		
		return toPositions(matches, pageIndex);
	}
	
	/**
	 * Search for text, returning the matches with the text before and after them.
	 * 
	 * @param searchText		the text for which to search
	 * @param pageNumber		page number
	 * @param matchCase			if true the case of the search text is respected
	 * @param wholeWord			match whole words only
	 */
	public Vector<TextPositionWithContext> searchWithContext(
			String searchText, 
			int pageNumber, 
			boolean matchCase, boolean wholeWord) {
		// The fuzzy pattern runs against getPlainText(), so start and end are offsets into that
		// string and are mapped back through positionOf.
		Pattern pattern = buildFuzzyPattern(searchText, matchCase, wholeWord); 
		Matcher matcher = pattern.matcher(getPlainText());

		Vector<TextPositionWithContext> matches = new Vector<TextPositionWithContext>();

		while (matcher.find())
		{
			int start = matcher.start();
			int end = matcher.end();

			Item.Position start1 = positionOf(start);
			Item.Position end1 = positionOf(end);

			TextFieldContext context = 
					new TextFieldContext(this, start1, end1);
			
			// Text from the start of the item containing the match up to the match start.
			String before = textFrom(start1);
			// Uses end - 1, the last matched character, so the range looked up is that character's
			// item even when end lies just past it. For a match at offsets 10 to 14 the item of
			// offset 13 is used, and text runs from offset 14 to that item's end.
			String after = textBetween(positionOf(end - 1), end1);
			
			SearchResult result = 
				new SearchResult(
						pageNumber, 
						before, 
						context.text(),
						after, 
						context.shape(), 
						context.quads(), 
						context.width());

		    matches.add(result.toTextPositionWithContext(viewTransform, pageTransform, pageNumber));
		}
		
		return matches;
	}
	
	private String textFrom(Item.Position position) {
		try {
			// rangeOf may return null when the group finds no range, which makes range[0] throw
			// here; only ShapeException falls back to "".
			Item.Position[] range = rangeOf(position);
			TextFieldContext context = new TextFieldContext(this, range[0], position);
			return context.text();
		} catch (ShapeException e) {
			DebugLog.report(new RuntimeException(e));
			return "";
		}
	}

	private String textBetween(Item.Position start, Item.Position end) {
		try {
			Item.Position[] range = rangeOf(start);
			TextFieldContext context = new TextFieldContext(this, end, range[1]);
			return context.text();
		} catch (ShapeException e) {
			DebugLog.report(new RuntimeException(e));
			return "";
		}
	}

	/**
	 * Search for text (fuzzy, ignores hyphens).
	 * 
	 * @param searchText		text to match. Ignores apparent hyphen breaks.
	 * @param searchCase		if true match case of search text.
	 * @param wholeWord			if true match whole word only.
	 * @param pageIndex			page index
	 * @return					list of results as TextPosition
	 */
	public Vector<TextPosition> searchPositions(
			String searchText, 
			boolean searchCase, boolean wholeWord, 
			int pageIndex) {
		Pattern pattern = buildFuzzyPattern(searchText, searchCase, wholeWord);
		Matcher matcher = pattern.matcher(getPlainText());

		Vector<TextPosition> matches = new Vector<TextPosition>();
		
		while (matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();

			Item.Position start1 = positionOf(start);
			Item.Position end1 = positionOf(end);

			TextFieldContext context = 
				new TextFieldContext(this, start1, end1);

			TextMatch match = new TextMatch(context.text(), context.shape(), context.width(), context.quads());

			matches.add(
				match.toTextPositionWithContext(
					viewTransform, 
					pageTransform, 
					pageIndex));
		}

		return matches;
	}

	/**
	 * Helper method to return list of TextPositions from list of TextMatch.
	 * 
	 * @param matches			list of TextMatch
	 * @param pageIndex			page index
	 * @return					list of TextPosition
	 */
	private Vector<TextPosition> toPositions(List<TextMatch> matches, int pageIndex) {
		Vector<TextPosition> sites = new Vector<TextPosition>();
		
		for (TextMatch match: matches) {
			sites.add(match.toTextPositionWithContext(viewTransform, pageTransform, pageIndex));
		}
		
		return sites;
	}

	/**
	 * Find each contiguous run of characters that are not contained in
	 * the specified text.
	 * 
	 * @param text				characters that separate runs
	 * @return					list of TextMatch
	 */
	public List<TextMatch> findRuns(String text) {
		Pattern pattern = escapedCharsPattern(text);
		
		return collectMatches(pattern);
	}

	/**
	 * Find each contiguous run of characters that are not contained in
	 * the specified text.
	 * 
	 * @param text				characters that separate runs
	 * @param pageIndex			page index
	 * @return					list of TextPosition
	 */
	public Vector<TextPosition> findPositionsOf(String text, int pageIndex) {
		List<TextMatch> matches = findRuns(text);
		
		return toPositions(matches, pageIndex);
	}

	/**
	 * Collect matches for specified pattern.
	 * 
	 * @param pattern			the pattern to match
	 * @return					list of matches
	 */
	private List<TextMatch> collectMatches(Pattern pattern) {
		Vector<TextMatch> matches = new Vector<TextMatch>();

		try {
			scanMatches(matches, pattern);
		}
		catch (AbstractShape.ShapeException e) {
			if (DebugLog.isEnabled())
				e.printStackTrace();
		}

		return matches;
	}
	
	/**
	 * Collect matches for specified pattern. The page index is not used.
	 * 
	 * @param pattern			the pattern to match
	 * @param pageIndex			page index
	 * @return					list of matches
	 */
	public List<TextMatch> collectMatchesLimited(Pattern pattern, int pageIndex) {
		Vector<TextMatch> matches = new Vector<TextMatch>();

		try {
			scanMatches(matches, pattern);
		}
		catch (AbstractShape.ShapeException e) {
			if (DebugLog.isEnabled())
				e.printStackTrace();
		}

		return matches;
	}

	/**
	 * Get all positions matching the pattern.
	 * 
	 * @param pattern			the pattern to match
	 * @param pageIndex			page index
	 * @return					list of TextPosition
	 */
	public Vector<TextPosition> positionsOf(Pattern pattern, int pageIndex) {
		List<TextMatch> matches = collectMatchesLimited(pattern, pageIndex);
	
		return toPositions(matches, pageIndex);
	}
	
	/**
	 * Create a pattern matching runs of characters that are not contained
	 * in the specified text.
	 * 
	 * @param text				characters that separate runs
	 * @return					the pattern
	 */
	private Pattern escapedCharsPattern(String text) {
		// Builds a negated class, so for text " ," the pattern is [^ ,]+ and matches every run
		// free of spaces and commas. Empty text gives "[^]+", which Pattern.compile rejects.
		StringBuffer buffer = new StringBuffer("[^");
		
		// Escape the characters that are special inside a character class.
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			// Only these five characters are special inside a character class, so only they are
			// escaped.
			if (ch == '\\') buffer.append("\\\\");
			else if (ch == '[') buffer.append("\\[");
			else if (ch == ']') buffer.append("\\]");
			else if (ch == '-') buffer.append("\\-");
			else if (ch == '&') buffer.append("\\&");
			else buffer.append(ch);
		}
		
		buffer.append("]+");
		
		return Pattern.compile(buffer.toString());
	}
	
	/**
	 * Create a pattern to match text possibly containing curly quotes.
	 * If curly quotes are present each is expanded to a character set.
	 * 
	 * @param searchText		text to find
	 * @param matchCase			if true the case of the search text is respected
	 * @param wholeWord			if true match only whole words
	 * @return					the pattern
	 */
	private Pattern buildPattern(String searchText, boolean matchCase, boolean wholeWord) {
		if (searchText != null) {
			searchText = 
				Pattern.quote(searchText)
					.replaceAll("[\u201c\u201d]", "\\\\E[\"\u201c\u201d]\\\\Q")
					.replaceAll("[\u2018\u2019]", "\\\\E['\u2018\u2019]\\\\Q");
		}
		
		// With null searchText this concatenates the string "null", since the null check above
		// only guards the quoting.
		if (wholeWord)
			searchText = "\\b" + searchText + "\\b";
		
		if (!matchCase) {
			return Pattern.compile(searchText, 
					Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		} else
			return Pattern.compile(searchText);
	}

	
	private static boolean isCjk(int codePoint) {
		// Only the CJK Unified Ideographs block counts; other CJK ranges fall through to the
		// ordinary character branch.
		if (codePoint >= 0x4e00 && codePoint <= 0x9fff)
			return true;
		return false;
	}

	/**
	 * Build fault tolerant search pattern. Include optional soft hyphens and
	 * up to two spaces following a soft hyphen. Include optional soft hyphen for
	 * all but the last character in word. This search expression will not return
	 * a match if more than two spaces follow a dash interrupting the search term.
	 * 
	 * @param searchText		text to find
	 * @param matchCase			if true the case of the search text is respected
	 * @param wholeWord			if true match only whole words
	 */
	public static Pattern buildFuzzyPattern(String searchText, boolean matchCase, boolean wholeWord) {
		if (searchText == null)
			searchText = "";
		
		StringBuilder out = new StringBuilder();
		
		int i = 0;
		// Stops one short of the last character so every pattern piece added inside may be
		// followed by a separator; the last character is added alone below.
		for (; i < searchText.length() - 1; i++) {
			if (searchText.charAt(i) == ' ')
				out.append("(((-|\\u00AD) {0,2})|(\\s+))");
			else if (searchText.charAt(i) == '-')
				out.append("(-|(\\u00AD {0,2}))");
			else if (isCjk(searchText.charAt(i))
				&& isCjk(searchText.charAt(i + 1))) {
				out.append("\\Q").append(searchText.charAt(i)).append("\\E")
					.append("(((-|\\u00AD) {0,2})|(\\s*))");
			}
			else {
				out.append("\\Q").append(searchText.charAt(i))
					.append("\\E")
					.append("(\\u00AD {0,2})?");
			}
		}
		// False only for empty input, which produces an empty pattern that matches at every
		// offset.
		if (i < searchText.length())
			out.append("\\Q").append(searchText.charAt(i)).append("\\E");
			
		// Each character sits in its own \Q...\E, so the curly-quote rewrite swaps one such quoted
		// character for a class accepting straight and curly forms.
		searchText = out.toString()
				.replaceAll("[\u201c\u201d]", "\\\\E[\"\u201c\u201d]\\\\Q")
				.replaceAll("[\u2018\u2019]", "\\\\E['\u2018\u2019]\\\\Q");
		if (wholeWord)
			searchText = "\\b" + searchText + "\\b";
			
		if (matchCase) {
			return Pattern.compile(searchText);
		} else {
			return Pattern.compile(searchText, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		}
	}

	@Override
	public List<LineGroup> getLines() {
		return lines;
	}
	
	/**
	 * Get bounding rectangle of all line groups.
	 * 
	 * @return					bounding rectangle
	 */
	@Override
	public Rectangle2D getBounds() {
		// Computed once and cached; changes to lines afterwards are not seen. With no lines this
		// stays null and null is returned.
		if (bounds == null && !lines.isEmpty()) {
			Iterator<LineGroup> it = lines.iterator();
			// Cloned so that add() below grows the cached rectangle, not the first group's own
			// bounds.
			bounds = (Rectangle2D)it.next().getBounds().clone();
			while (it.hasNext()) {
				LineGroup group = it.next();
				bounds.add(group.getBounds());
			}
		}
		return bounds;
	}
	
	/**
	 * Get all text as string.
	 * 
	 * @return				all text
	 */
	public String getText() {
		StringBuffer buffer = new StringBuffer();
		appendText(buffer);
		return buffer.toString();
	}
	
	/**
	 * Get all text as string. The returned string is used for searching.
	 * 
	 * @return				all text
	 */
	protected String getPlainText() {
		StringBuffer buffer = new StringBuffer();
		appendPlainText(buffer);
		return buffer.toString();
	}
	
	/**
	 * Return range between specified points
	 * 
	 * @param start			point at start of range
	 * @param end			point at end of range
	 * @return				range between specified points
	 */
	Item.Position[] rangeBetween(Point2D start, Point2D end) {
		if (getLines().isEmpty())
			return emptyRange;
		Item.Position[] result = positionsBetween(start.getX(), start.getY(), end.getX(), end.getY(), false);
		// Dragging backwards gives start after end; swapping keeps result[0] <= result[1] for
		// callers that walk the range forward.
		if (IndexedPosition.compare(result[0], result[1]) > 0) {
			Item.Position tmp = result[0];
			result[0] = result[1];
			result[1] = tmp;
		}
		return result;
	}

	private void setViewTransform(AffineTransform viewTransform) {
		this.viewTransform = viewTransform;
		try {
			inverseViewTransform = viewTransform.createInverse();
		} catch (NoninvertibleTransformException e) {
			inverseViewTransform = null;
		}
	}

	@Override
	public Rectangle2D getBoundingRect() {
		return getBounds();
	}
	
	public boolean hitTest(Point2D p, int pageIndex) {
		p = toPdfPoint(p);
		return hitTestPoint(p, pageIndex, false);
	}

	/**
	 * Insert the range into the ordered collection, merging it with
	 * the ranges it overlaps.
	 * @param ranges
	 * @param range
	 */
	void addRange(List<Item.Position[]> ranges, Item.Position[] range) {
		// Ranges are kept sorted by offset and non-overlapping. The incoming range array is
		// mutated to the merged span.
		if (ranges.isEmpty()) {
			ranges.add(range);
		} else {
			List<Item.Position[]> newRanges = new ArrayList<Item.Position[]>();
			boolean inserted = false;
			ListIterator<Item.Position[]> it = ranges.listIterator();
			while (it.hasNext()) {
				Item.Position[] r = it.next();
				int s = offsetOf(range[0]);
				int e = offsetOf(range[1]);
				int s1 = offsetOf(r[0]);
				int e1 = offsetOf(r[1]);
				
				// r ends before the new range starts: keep it as is.
				if (e1 < s) {
					newRanges.add(r);
				} else if (e < s1) {
					newRanges.add(range);
					inserted = true;
					newRanges.add(r);
					break;
				} else  {
					// Overlapping or touching ranges are absorbed; the merged range takes the
					// earlier start and the later end. Offsets are re-read each pass, so the grown
					// range is compared against the next one.
					if (s1 < s) {
						range[0] = r[0];
					}
					if (e1 >= e) { 
						range[1] = r[1];
					}
				}
			}
			if (!inserted) {
				newRanges.add(range);
			}
			while (it.hasNext()) {
				newRanges.add(it.next());
			}
			ranges.clear();
			ranges.addAll(newRanges);
		}
	}

	@Override
	public void appendLine(StringBuffer b, Item line, Format defaultFormat) {
		b.append(defaultFormat.lineEnd());
	}

	private void setInverseTransform(AffineTransform pageTransform) {
		this.pageTransform = pageTransform;
		try {
			this.inversePageTransform = pageTransform.createInverse();
		}
		catch (NoninvertibleTransformException e) {
			DebugLog.report(new RuntimeException(e));
			// Identity fallback keeps toViewPoint and getViewToPageTransform working; points are
			// then left in page coordinates.
			inversePageTransform = new AffineTransform();
		}
		
	}


	public TextSelectionImpl selectBetween(Point2D start, Point2D end) {
		start = toPdfPoint(start);
		end = toPdfPoint(end);
		return new TextSelectionImpl(this, start, end);
	}

	public TextSelectionImpl selectAt(Point2D gesture) {
		return new TextSelectionImpl(this, toPdfPoint(gesture));
	}

	public AffineTransform getViewTransform() {
		return viewTransform;
	}
	
	/**
	 * Extract the text covered by the specified quads.
	 * 
	 * @param quads				quads covering the text
	 * @return					extracted text
	 */
	public String extractText(Vector<Point2D[]> quads) {
		SelectionTextBuilder b = new SelectionTextBuilder(this, quads);
		return b.buildText();
	}

	/**
	 * Create a text selection at the specified point.
	 * 
	 * @param gesture			view coordinates of location
	 * @return					text selection of contiguous characters at point
	 */
	public TextSelection selectionAtPoint(Point2D gesture) {
		Point2D p = toPdfPoint(gesture);
		
		// When the point lies outside all text the resulting position may be null; rangeOf then
		// uses the last group.
		Item.Position position = positionAt(p.getX(), p.getY(), false);
		try {
			Item.Position[] range = rangeOf(position);
			if (range != null)
				return new TextSelectionImpl(this, range[0], range[1]);
		} catch (ShapeException e) {
			String message = "Failed to create text selection: " + e;
			// With debugging on the failure is rethrown; otherwise it is logged and an empty
			// selection at the point is returned.
			if (DebugLog.isEnabled())
				throw new RuntimeException(message, e);
			else
				DebugLog.warn(message);
		}

		return new TextSelectionImpl(this, p);
	}

	/**
	 * Find range of item at specified position.
	 * @param position
	 * @return range, or null if there are no lines or no range
	 * @throws ShapeException 
	 */
	private Item.Position[] rangeOf(Item.Position position) throws ShapeException {
		List<LineGroup> lines = getLines();
		if (lines.isEmpty())
			return null;
		
		// A missing or out-of-bounds position is clamped to the last line group.
		int index = (position == null || position.index >= lines.size()) ? 
				lines.size() - 1 : position.index;
		Item.Position pos = position instanceof IndexedPosition ?
				((IndexedPosition)position).inner : null;
		Item item = lines.get(index);
		// Only IndexedPosition carries an inner position; other kinds pass null to findRange.
		Item.Position[] range = item.findRange(pos);
		
		if (range != null)
			return new Item.Position[] { 
				new IndexedPosition(index, range[0]), 
				new IndexedPosition(index, range[1]) };
		else 
			return null;
	}

	@Override
	public void accept(ShapeVisitor visitor) {
		visitor.visitSearchableText(this);
	}

	public TextSelection selectionInRect(Rectangle2D gesture) {
		Shape selectionShape = gesture;
		if (inverseViewTransform != null)
			selectionShape = inverseViewTransform.createTransformedShape(gesture);
		
		List<PlacedText> shapes = new ArrayList<PlacedText>();
		ShapeIntersector intersector = new ShapeIntersector(shapes, selectionShape);
		accept(intersector);
		
		return new ElementSelection(shapes, this);
	}

	/**
	 * Get page transform used to construct this shape.
	 * 
	 * @return		the page transform
	 */
	public AffineTransform getPageTransform() {
		return pageTransform;
	}

	public AffineTransform getViewToPageTransform() {
		// View transform applied after the inverse page transform, mapping page coordinates
		// through PDF space into view space.
		AffineTransform transform = new AffineTransform(viewTransform);
		transform.concatenate(inversePageTransform);
		return transform;
	}

}
