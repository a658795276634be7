/*
 * Builds a page model from its page dictionary: the constructor reads MediaBox, CropBox and Rotate
 * through Parent inheritance, clips the other boxes into the crop box and normalizes the rotation,
 * and every display size and transform afterwards derives from the crop box. Content is decoded on
 * demand, its streams joined into one byte run, and read into content commands that getContentList
 * caches until flushCache; annotations are cached separately under the page's lock. Text queries
 * each build a new PageText, and painting, printing and drawAllContent all funnel into
 * paintContent with their own base transform, logging PDFException instead of throwing it.
 */
package com.solvalio.pdfViewer.page;

import com.solvalio.content.errors.ErrorHandler;
import com.solvalio.content.render.ContentInterpreter;
import com.solvalio.content.render.PagePainter;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.TextPosition;
import com.solvalio.pdf.TextPositionWithContext;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.content.ContentOperatorRecorder;
import com.solvalio.pdf.content.GraphicsWrapper;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.dialogs.CountingPushbackInputStream;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.selection.PageText;
import com.solvalio.pdf.shape.group.SearchableText;
import com.solvalio.pdfViewer.graphics.GraphicsContext;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.LayerManager;
import com.solvalio.pdfViewer.resources.PageContent;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.util.DebugLog;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Vector;

/**
 * A page read from its page dictionary. MediaBox, CropBox, Rotate and Resources are inherited
 * from the Pages nodes above the page when the page itself lacks them.
 */
public class PDFPage implements IPDFPage, PageContent, ErrorHandler {
	/** US Letter, the media box of a page that gives none. */
	private static final double DEFAULT_WIDTH = 612;
	private static final double DEFAULT_HEIGHT = 792;

	protected IPDFDocument pdfDocument;
	protected PdfDictionary pageDictionary;
	protected Rectangle2D mediaBox;
	/**
	 * Never null after the two-argument constructor: a missing or unusable CropBox becomes a copy
	 * of the media box.
	 */
	protected Rectangle2D cropBox;
	/**
	 * Bleed, trim and art boxes are not inherited and are clipped into the crop box; their getters
	 * fall back to it when null, which happens only with the protected constructor.
	 */
	protected Rectangle2D bleedBox;
	protected Rectangle2D trimBox;
	protected Rectangle2D artBox;
	/**
	 * Always 0, 90, 180 or 270 once normalizeRotation has run.
	 */
	protected int rotation;

	/**
	 * What the content of the page is read with; the document's when it gives one.
	 */
	protected FormFieldContext formContext;

	/**
	 * The content of the page as content commands; read on first use, dropped by flushCache.
	 */
	private List<ContentCommand> contentList;

	/**
	 * The annotations of the page, in the order of its /Annots; read on first use.
	 */
	protected Vector<Annotation> annotations;

	/**
	 * A page whose dictionary and boxes the subclass sets up.
	 */
	protected PDFPage(IPDFDocument document) {
		// Leaves pageDictionary and every box null; methods that read cropBox throw
		// NullPointerException until the subclass assigns it.
		pdfDocument = document;
	}

	public PDFPage(IPDFDocument document, PdfDictionary pageDictionary) throws PDFException {
		this.pdfDocument = document;
		this.pageDictionary = pageDictionary;

		mediaBox = readBox(getInheritedAttribute(pageDictionary, "MediaBox"));
		// A missing, non-array or empty MediaBox falls back to the 612 by 792 default.
		if (mediaBox == null)
			mediaBox = new Rectangle2D.Double(0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT);

		cropBox = clipToMedia(readBox(getInheritedAttribute(pageDictionary, "CropBox")), mediaBox);
		// Clipped to the crop box rather than the media box, so these boxes never reach outside
		// what is displayed.
		bleedBox = clipToMedia(readBox(pageDictionary.get("BleedBox")), cropBox);
		trimBox = clipToMedia(readBox(pageDictionary.get("TrimBox")), cropBox);
		artBox = clipToMedia(readBox(pageDictionary.get("ArtBox")), cropBox);

		rotation = normalizeRotation(getInheritedAttribute(pageDictionary, "Rotate"));
	}

	/**
	 * The value of an inheritable page attribute (Resources, MediaBox, CropBox, Rotate): the
	 * page's own, else that of the nearest Pages node above it that has one; null when none has.
	 */
	public static PdfObject getInheritedAttribute(PdfDictionary page, String key) throws PDFException {
		IdentityHashMap<PdfDictionary, Boolean> seen = new IdentityHashMap<PdfDictionary, Boolean>();
		PdfDictionary node = page;
		// put returns the previous mapping, so a node met a second time ends the walk: a page
		// whose Parent chain loops back gives null instead of looping forever.
		while (node != null && seen.put(node, Boolean.TRUE) == null) {
			PdfObject value = node.get(key);
			if (value != null)
				return value;
			PdfObject parent = node.get("Parent");
			// A Parent that is not a dictionary ends the walk as if the root were reached.
			node = parent instanceof PdfDictionary ? (PdfDictionary) parent : null;
		}
		return null;
	}

	private static Rectangle2D readBox(PdfObject box) throws PDFException {
		if (!(box instanceof PdfArray))
			return null;
		Rectangle2D rect = RectUtil.toRectangle((PdfArray) box);
		// Boxes with no area are dropped: [0 0 0 792] gives null, so the caller uses its default.
		if (rect == null || rect.getWidth() <= 0 || rect.getHeight() <= 0)
			return null;
		return rect;
	}

	/**
	 * A box cut to the part inside bounds; bounds itself when there is no box or nothing of it is
	 * inside.
	 */
	private static Rectangle2D clipToMedia(Rectangle2D box, Rectangle2D bounds) {
		if (box == null)
			return (Rectangle2D) bounds.clone();
		Rectangle2D clipped = box.createIntersection(bounds);
		// A crop box of [0 0 700 900] on a 612 by 792 media box becomes 612 by 792; one wholly
		// outside the media box becomes a copy of it.
		if (clipped.getWidth() <= 0 || clipped.getHeight() <= 0)
			return (Rectangle2D) bounds.clone();
		return clipped;
	}

	/**
	 * Rotate taken to 0, 90, 180 or 270: -90 is 270, 450 is 90, and a value between multiples of
	 * 90 goes down to the multiple below it.
	 */
	private static int normalizeRotation(PdfObject rotate) throws PDFException {
		if (rotate == null)
			return 0;
		// Java's remainder keeps the sign: -90 % 360 is -90, moved to 270 below.
		int degrees = rotate.intValue() % 360;
		if (degrees < 0)
			degrees += 360;
		// Rounds down to a quarter turn: 100 gives 90, 45 gives 0.
		return degrees - degrees % 90;
	}

	public PdfDictionary getPageDictionary() {
		return pageDictionary;
	}

	/**
	 * The resource dictionary of the page, inherited when the page has none; null when no node
	 * has one.
	 */
	public PdfDictionary getResources() throws PDFException {
		// Null only for a page made with the protected constructor whose subclass set no
		// dictionary.
		if (pageDictionary == null)
			return null;
		PdfObject resources = getInheritedAttribute(pageDictionary, "Resources");
		return resources instanceof PdfDictionary ? (PdfDictionary) resources : null;
	}

	public IPDFDocument getIDocument() {
		return pdfDocument;
	}

	/**
	 * The index of this page among the pages of its document, or -1 when it is not one of them.
	 */
	public int getPageIndex() {
		if (pdfDocument == null)
			return -1;
		// A linear search by identity over the document's pages; paintContent calls this on every
		// paint.
		for (int i = 0; i < pdfDocument.getPageCount(); i++) {
			if (pdfDocument.getIPage(i) == this)
				return i;
		}
		return -1;
	}

	public Rectangle2D getMediaBox() {
		return mediaBox;
	}

	public Rectangle2D getCropBox() {
		return cropBox;
	}

	public Rectangle2D getBleedBox() {
		return bleedBox != null ? bleedBox : cropBox;
	}

	public Rectangle2D getTrimBox() {
		return trimBox != null ? trimBox : cropBox;
	}

	public Rectangle2D getArtBox() {
		return artBox != null ? artBox : cropBox;
	}

	public int getPageRotation() {
		return rotation;
	}

	public double getDisplayWidth() {
		// The crop box size as stored, not turned by the page's rotation.
		return cropBox.getWidth();
	}

	public double getDisplayHeight() {
		return cropBox.getHeight();
	}

	public double getDisplayX() {
		return cropBox.getX();
	}

	public double getDisplayY() {
		return cropBox.getY();
	}

	public String getTabbingOrder() {
		if (pageDictionary == null)
			return null;
		try {
			PdfObject tabs = pageDictionary.get("Tabs");
			// Only a name is accepted; any other value, or a read failure, gives null.
			return tabs instanceof PdfName ? tabs.getStringValue() : null;
		} catch (PDFException e) {
			return null;
		}
	}

	/**
	 * The context the content of the page is read with: the one the document set, else a context
	 * of its own (whose content then belongs to no layer).
	 */
	public FormFieldContext getFormFieldContext() {
		// Created once and kept, so later readers share the same context and its LayerManager.
		if (formContext == null)
			formContext = new FormFieldContext(pdfDocument, new LayerManager());
		return formContext;
	}

	/**
	 * The content streams of the page, in the order they are drawn.
	 */
	public Vector getContentStreams() throws PDFException {
		Vector streams = new Vector();
		PdfObject contents = pageDictionary != null ? pageDictionary.get("Contents") : null;
		if (contents instanceof PDFStream) {
			streams.add(contents);
		} else if (contents instanceof PdfArray) {
			PdfArray array = (PdfArray) contents;
			for (int i = 0; i < array.size(); i++) {
				PdfObject stream = array.get(i);
				// Array entries that are not streams are skipped; a page with no Contents gives an
				// empty vector.
				if (stream instanceof PDFStream)
					streams.add(stream);
			}
		}
		return streams;
	}

	/**
	 * The content of the page as one new stream (its content streams in order, unfiltered), with
	 * the page's /Resources and a /BBox of its crop box, to be used as a form XObject.
	 */
	public PDFStream getFormStream() throws PDFException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		Vector streams = getContentStreams();
		for (int i = 0; i < streams.size(); i++) {
			byte[] data = ((PDFStream) streams.get(i)).getDecodedData();
			content.write(data, 0, data.length);
			// A newline after each stream keeps the last token of one stream from running into the
			// first of the next, so a 'Q' ending one stream and a 'q' starting the next stay two
			// operators.
			content.write('\n');
		}
		PDFStream stream = new PDFStream();
		stream.setStreamData(content.toByteArray(), null);
		PdfDictionary resources = getResources();
		if (resources != null)
			stream.put("Resources", resources);
		// The form's bounding box is the crop box in user space, so content outside it is clipped
		// when the form is drawn.
		stream.put("BBox", RectUtil.toPdfRect(cropBox));
		return stream;
	}

	/**
	 * From the user space of the page to its display: the top left corner of the crop box, as the
	 * page is shown (turned by its rotation), at the origin, y going down.
	 */
	public AffineTransform getTransform() {
		double w = cropBox.getWidth();
		double h = cropBox.getHeight();
		AffineTransform transform;
		switch (rotation) {
		case 90:
			// A quarter turn: a display point (x, y) goes to (h - y, x), so for a 612 by 792 page
			// the top left corner lands at (792, 0) and the turned page is 792 wide.
			transform = new AffineTransform(0, 1, -1, 0, h, 0);
			break;
		case 180:
			transform = new AffineTransform(-1, 0, 0, -1, w, h);
			break;
		case 270:
			transform = new AffineTransform(0, -1, 1, 0, 0, w);
			break;
		default:
			transform = new AffineTransform();
		}
		// Concatenated last, so it acts first: user space goes to the unturned display, then the
		// switch's turn applies.
		transform.concatenate(getPageToDisplay());
		return transform;
	}

	/**
	 * The content of the page (its content streams in order) as content commands, read once;
	 * the list is the page's own, so that commands changed in it are what the page holds until
	 * flushCache. Content that cannot be read to its end gives the commands before the fault.
	 */
	public List<ContentCommand> getContentList() throws PDFException {
		// Filled on first call and not synchronized, unlike getAnnotations; callers editing the
		// list change what later calls return.
		if (contentList == null)
			contentList = loadContentList();
		return contentList;
	}

	/**
	 * Reads the content streams of the page into content commands, with the page's resources.
	 */
	protected List<ContentCommand> loadContentList() throws PDFException {
		// The streams of a page are one content: an operator may end in the next stream.
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		Vector streams = getContentStreams();
		for (int i = 0; i < streams.size(); i++) {
			byte[] data = ((PDFStream) streams.get(i)).getDecodedData();
			content.write(data, 0, data.length);
			// The newline separates streams just as getFormStream does, so both readings tokenize
			// the same bytes.
			content.write('\n');
		}
		return readCommands(content.toByteArray());
	}

	/**
	 * The content of one stream to be drawn on the page (e.g. what an editor has drawn since the
	 * page was read) as content commands, read with the page's resources.
	 */
	protected List<ContentCommand> getRenderedContentElements(PDFStream stream) throws PDFException {
		return readCommands(stream.getDecodedData());
	}

	/**
	 * Content read into content commands with the page's resources; content that cannot be read
	 * to its end gives the commands before the fault.
	 */
	private List<ContentCommand> readCommands(byte[] content) throws PDFException {
		FormFieldContext context = getFormFieldContext();
		// A context that is already a DocumentContext is used as is; otherwise a new one is built
		// from its optional content configuration on every read.
		DocumentContext documentContext = context instanceof DocumentContext ? (DocumentContext) context
				: new DocumentContext(pdfDocument, context.getOptionalContentConfig(), null);
		PdfDictionary resources = getResources();
		ContentOperatorRecorder recorder = new ContentOperatorRecorder(new PageResources(null, resources), documentContext, resources);
		try {
			// Only PDFException is caught and logged; getOperations then returns what was recorded
			// before it, and any other exception reaches the caller.
			recorder.processContent(new CountingPushbackInputStream(new ByteArrayInputStream(content)));
		} catch (PDFException e) {
			DebugLog.log(e);
		}
		return recorder.getOperations();
	}

	/**
	 * Drops what was read from the page's content, which is read again when next asked for.
	 */
	public void flushCache() {
		// Annotations are not dropped here; only the content list is read again.
		contentList = null;
	}

	/**
	 * Paints the content of the page onto g, whose space is the display of the page (y going
	 * down) moved by the corner of the crop box: a point of user space (x, y) is painted at
	 * (x, minY + maxY - y) of the crop box.
	 */
	public void drawAllContent(GraphicsWrapper g) {
		// Mirrors y about the middle of the crop box without moving x: for a crop box from y 0 to
		// 792, user y 0 is painted at 792 and 792 at 0.
		paintContent(g.graphics, new AffineTransform(1, 0, 0, -1, 0, cropBox.getMinY() + cropBox.getMaxY()));
	}

	/**
	 * The annotations of the page, in the order of its /Annots, read once (see
	 * getAnnotationsList), by one thread: the page view reads them on the event thread while a
	 * host may ask for them on its own.
	 */
	public synchronized Vector<Annotation> getAnnotations() throws PDFException {
		// Synchronized on the page, so two threads asking at once read the list only once.
		if (annotations == null)
			annotations = getAnnotationsList();
		return annotations;
	}

	/**
	 * Reads the annotations of the page. A page read for its content alone, of no viewer
	 * document, has no annotation objects: the list is empty. The pages of a viewer document
	 * (PDFPageImpl) read their /Annots.
	 */
	protected Vector<Annotation> getAnnotationsList() throws PDFException {
		// Empty but not null, so getAnnotations caches it and does not ask again.
		return new Vector<Annotation>();
	}

	/**
	 * The text of the page, placed in the display of its crop box before rotation (top left
	 * corner at the origin, y going down, one unit a point), where a page view shows a selection.
	 */
	public PageText getPageText() {
		// A new PageText is built on every call, so each text method below extracts the page's
		// text anew.
		return new PageText(this, getFormFieldContext().getFontFactory(), PageText.getDisplayTransform(cropBox));
	}

	/**
	 * The text inside an area; null when none is.
	 */
	public TextSelection getTextInArea(Rectangle2D area) throws PDFException {
		return getPageText().getTextInArea(area);
	}

	/**
	 * The text between two points, as a mouse selects it; null when no text lies between them.
	 */
	public TextSelection getTextWithCursors(Point2D start, Point2D end) throws PDFException {
		return getPageText().getTextWithCursors(start, end);
	}

	/**
	 * Every occurrence of the text on the page, each with its position.
	 */
	public Vector<TextPosition> findText(String searchText, boolean matchCase, boolean wholeWords) throws PDFException {
		return getPageText().findText(searchText, matchCase, wholeWords);
	}

	/**
	 * Every occurrence of the text on the page, each with its position and the words around it.
	 */
	public Vector<TextPositionWithContext> findTextWithContext(String searchText, boolean matchCase, boolean wholeWords)
			throws PDFException {
		return getPageText().findTextWithContext(searchText, matchCase, wholeWords);
	}

	/**
	 * The text of the page, in lines.
	 */
	public String getText() throws PDFException {
		return getPageText().getText();
	}

	/**
	 * The text of the page as a searchable, selectable whole, placed in the page's display space
	 * before rotation (as the other text methods).
	 */
	public SearchableText getSearchableText() throws PDFException {
		return getPageText().getSearchableText();
	}

	/**
	 * The text under the quadrilaterals (each four points of the page's user space, as a text
	 * markup's QuadPoints give them).
	 */
	public String getTextInQuads(Vector<Point2D[]> quads) throws PDFException {
		return getPageText().getTextInQuads(quads);
	}

	/**
	 * Whether the page shows any text.
	 */
	public boolean hasText() throws PDFException {
		return getPageText().hasText();
	}

	/**
	 * The runs of text the page shows, in the order its content shows them (what the document's
	 * text, lines and positions are formatted from).
	 */
	public Vector getObjects() throws PDFException {
		return getPageText().collectRuns();
	}

	/**
	 * Paints the page as paintPage(g2d) does, with its annotations over it when drawAnnotations
	 * is set; a page of no viewer document has none to paint (PDFPageImpl paints them).
	 */
	public void paintPage(Graphics2D g2d, boolean drawAnnotations) {
		paintPage(g2d);
	}

	/**
	 * Paints the page at one unit a point: the top left corner of its crop box at the origin, y
	 * going down, before the page's rotation.
	 */
	public void paintPage(Graphics2D g2d) {
		paintContent(g2d, getPageToDisplay());
	}

	/**
	 * Prints the page into the imageable area of format. The page is turned by its rotation, and
	 * by a further quarter turn when settings ask to auto-rotate and the page and the area differ
	 * in orientation; it is then shrunk or expanded to the area as settings ask, and centred or
	 * put at the area's top left corner.
	 */
	public void printPage(Graphics2D g2d, PageFormat format, PrintSettings settings) {
		int turn = rotation;
		double width = cropBox.getWidth();
		double height = cropBox.getHeight();
		if (turn % 180 != 0) {
			width = cropBox.getHeight();
			height = cropBox.getWidth();
		}
		double areaWidth = format.getImageableWidth();
		double areaHeight = format.getImageableHeight();
		// Square pages never auto-rotate; a 612 by 792 portrait page in a 792 by 612 landscape
		// area gets a further 90 degrees and is measured as 792 by 612.
		if (settings != null && settings.m_AutoRotate && width != height && (width > height) != (areaWidth > areaHeight)) {
			turn = (turn + 90) % 360;
			double w = width;
			width = height;
			height = w;
		}

		double scale = 1;
		if (settings != null) {
			// The scale that fits both axes: a 612 by 792 page in a 540 by 720 area gives
			// min(0.88, 0.91), so 0.88 when shrinking is allowed. Without settings the page prints
			// at scale 1 from the area's corner, turned by nothing beyond its own rotation.
			double fit = Math.min(areaWidth / width, areaHeight / height);
			if ((settings.m_ShrinkToMargins && fit < 1) || (settings.m_ExpandToMargins && fit > 1))
				scale = fit;
		}

		double x = format.getImageableX();
		double y = format.getImageableY();
		if (settings != null && settings.m_CenterInPage) {
			// Centring uses the scaled size, so a page smaller than the area keeps equal margins.
			x += (areaWidth - width * scale) / 2;
			y += (areaHeight - height * scale) / 2;
		}

		AffineTransform transform = new AffineTransform();
		transform.translate(x, y);
		transform.scale(scale, scale);
		// The unturned crop size goes in, because getRotation needs the size before the turn to
		// bring the turned area back to the origin.
		transform.concatenate(getRotation(turn, cropBox.getWidth(), cropBox.getHeight()));
		transform.concatenate(getPageToDisplay());
		// Points pass through in reverse order: page to display, the turn, the scale, then the
		// move into the imageable area.
		paintContent(g2d, transform);
	}

	/**
	 * From page space to the display of the crop box: its top left corner at the origin, y
	 * going down.
	 */
	private AffineTransform getPageToDisplay() {
		return new AffineTransform(1, 0, 0, -1, -cropBox.getX(), cropBox.getY() + cropBox.getHeight());
	}

	/**
	 * Turns a width x height area clockwise by degrees (0, 90, 180, 270), keeping it at the
	 * origin.
	 */
	private static AffineTransform getRotation(int degrees, double width, double height) {
		AffineTransform turn = new AffineTransform();
		if (degrees == 90) {
			// Turning by π/2 sends (x, y) to (-y, x), and adding height brings it back: with width
			// 612 and height 792, (0, 0) goes to (792, 0) and (0, 792) to (0, 0).
			turn.translate(height, 0);
			turn.rotate(Math.PI / 2);
		} else if (degrees == 180) {
			turn.translate(width, height);
			turn.rotate(Math.PI);
		} else if (degrees == 270) {
			// (x, y) goes to (y, width - x), so the turned area spans 0 to width vertically.
			turn.translate(0, width);
			turn.rotate(-Math.PI / 2);
		}
		return turn;
	}

	/**
	 * Interprets the content of the page onto g2d, with baseTransform taking page space to the
	 * space of g2d. An error that stops the content is logged; the page stays as far as drawn.
	 */
	protected void paintContent(Graphics2D g2d, AffineTransform baseTransform) {
		try {
			Vector renderers = new Vector();
			// One PagePainter drawing through a GraphicsContext over g2d is the only renderer.
			renderers.add(new PagePainter(new GraphicsContext(g2d)));
			PageResources resources = new PageResources(null, getResources());
			ContentInterpreter.render(getContentStreams(), resources, getFormFieldContext(), renderers, new Vector(), this,
					getPageIndex(), baseTransform);
		} catch (PDFException e) {
			DebugLog.log(e);
		}
	}

	/**
	 * An error met in the content of the page: it is logged and the rest of the page drawn.
	 */
	public void reportError(String title, String message, int pageNumber) {
		// pageNumber is 0-based and shown 1-based: 0 is reported as page 1.
		DebugLog.warn(title + " (page " + (pageNumber + 1) + "): " + message); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
