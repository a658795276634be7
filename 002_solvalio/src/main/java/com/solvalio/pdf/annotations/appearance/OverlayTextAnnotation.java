/*
 * Models a redaction annotation of subtype Redact whose marked area is either the inherited
 * rectangle or a list of four-point quads, with an optional overlay text drawn inside that area.
 * Geometry comes from the constructors or from parseSubtypeFields, which reads QuadPoints and
 * flips each y against the page height. revalidate then turns the geometry into lineShape and
 * hitShape, local to the annotation rectangle. createAppearance paints a normal form (border and
 * fill) and an alternate form (interior color plus overlay text laid out by buildTextRuns,
 * wrapText and fitFont). Setters keep the dictionary keys OC, AFC, Q, Repeat, OverlayText, DA and
 * QuadPoints in step with the fields, and the alternateAppearance flag chooses which form is
 * drawn.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.Redaction;
import com.solvalio.pdf.annotations.actions.Appearance;
import com.solvalio.pdf.annotations.actions.BaseAnnotationComponent;
import com.solvalio.pdf.content.GraphicsWrapper;
import com.solvalio.pdf.render.LayoutContext;
import com.solvalio.pdf.content.commands.ConcatMatrixCommand;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.FormElement;
import com.solvalio.pdf.content.commands.RestoreStateCommand;
import com.solvalio.pdf.content.commands.SaveStateCommand;
import com.solvalio.pdf.dialogs.AppearanceBuilder;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdf.dialogs.TransformedPoint;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.form.field.FieldAppearance;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.font.PdfFontFactory;
import com.solvalio.pdfViewer.render.AppearanceForm;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.util.DebugLog;
import com.solvalio.xml.XmlElement;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * Redaction annotation built on the measured-line base; whether quadPoints is empty decides
 * between quad geometry and rectangle geometry in revalidate, copy, getQuadShapes,
 * getCombinedShape and getQuadPaths.
 */
public class OverlayTextAnnotation  extends MeasuredLineAnnotation implements Redaction {

	/**
	 * Each entry holds one quad's four corner points in the y-down space that loadQuadPoints
	 * produces and setPageHeight flips back; an empty list means the rectangle defines the area.
	 */
	private Vector<Point2D[]> quadPoints = new Vector<Point2D[]>();

	/**
	 * Mirrored into the AFC key by setFillColor; when null, paintBorderAndFill strokes the outline
	 * instead of filling it.
	 */
	protected Color fillColor;

	/**
	 * Only stored and reported by the accessor pair below; no drawing path in this class reads it.
	 */
	private boolean quadMode = false;

	/**
	 * Set by revalidate: the union of quads each grown by one unit, or the border rectangle grown
	 * by one unit on every side.
	 */
	private Shape hitShape;

	/**
	 * Returned by getTransferables and shared by every instance, so a caller that changes this
	 * vector changes it for all annotations.
	 */
	private final static Vector<AnnotationHost.LineEndingType> defaultTypes = new Vector<AnnotationHost.LineEndingType>();
	/**
	 * The three default keys plus text color and horizontal alignment; returned by getAllTypes.
	 */
	private final static Vector<AnnotationHost.LineEndingType> allTypes;

	/**
	 * Null or empty means paintInterior paints no text.
	 */
	private String overlayText = null;
	private FontBase fontResource;
	/**
	 * A value of 0 makes buildTextRuns fit the font to each area through fitFont.
	 */
	private float fontSize = 12;
	private Color overlayTextColor = Color.white;
	/**
	 * 0 is left, 1 centered, 2 right, matching the justification values in the XML mapping; any
	 * other value lays out as left.
	 */
	private int overlayAlignment = 0;
	private boolean overlayRepeats = false;
	/**
	 * Degrees, reduced by setRotation to the open range -360 to 360.
	 */
	private int rotation;

	/**
	 * True selects the alternate form in drawContent and the interior color in drawRedaction.
	 */
	private boolean alternateAppearance;

	static {
		defaultTypes.add(AnnotationHost.colorKey);
		defaultTypes.add(AnnotationHost.opacityKey);
		defaultTypes.add(AnnotationHost.internalColorKey);
		// allTypes starts as a copy of the three defaults, so their order is kept before the two
		// text keys are appended.
		allTypes = new Vector<AnnotationHost.LineEndingType>();
		allTypes.addAll(defaultTypes);
		allTypes.add(AnnotationHost.textColorKey);
		allTypes.add(AnnotationHost.alignHorizontalKey);
	}

	public OverlayTextAnnotation(double pageHeight, DocumentContext resourceManager) {
		// Every constructor stamps the current time both in the field and, formatted, in the
		// CreationDate key.
		super(pageHeight, resourceManager);
		creationDate = new Date();
		dictionary.put("CreationDate", RectUtil.formatDate(creationDate));
	}

	public OverlayTextAnnotation(String overlayText, DocumentContext resourceManager) {
		// The string goes to setContents, and the page height is taken as zero.
		super(0, resourceManager);
		creationDate = new Date();
		dictionary.put("CreationDate", RectUtil.formatDate(creationDate));
		setContents(overlayText);
	}

	public OverlayTextAnnotation(DocumentContext resourceManager, Collection<Point2D[]> quadPoints) {
		// Delegating first stamps the creation date, then the quads replace the list and recompute
		// the bounds.
		this(0, resourceManager);
		setQuadPoints(quadPoints);
	}

	public OverlayTextAnnotation(String overlayText, DocumentContext resourceManager, Collection<Point2D[]> quadPoints) {
		this(overlayText, resourceManager);
		setQuadPoints(quadPoints);
	}

	public OverlayTextAnnotation(DocumentContext resourceManager, Rectangle2D rect) {
		// Rectangle mode: the quad list stays empty, so revalidate builds rectangle shapes.
		super(0, resourceManager);
		creationDate = new Date();
		dictionary.put("CreationDate", RectUtil.formatDate(creationDate));
		setRectangle(rect);
	}

	public OverlayTextAnnotation(double pageHeight, DocumentContext resourceManager, Collection<Point2D[]> quadPoints) {
		super(pageHeight, resourceManager);
		creationDate = new Date();
		dictionary.put("CreationDate", RectUtil.formatDate(creationDate));
		setQuadPoints(quadPoints);
	}

	public OverlayTextAnnotation(double pageHeight, DocumentContext resourceManager, Rectangle2D rect) {
		super(pageHeight, resourceManager);
		creationDate = new Date();
		dictionary.put("CreationDate", RectUtil.formatDate(creationDate));
		setRectangle(rect);
	}

	private void setQuadPoints(Collection<Point2D[]> pts) {
		// The list keeps the caller's point arrays themselves, not copies of them.
		quadPoints.clear();
		quadPoints.addAll(pts);
		// With an empty collection updateBounds returns early and the previous bounds stay.
		updateBounds();
	}

	public void setQuadMode(boolean newVal) {
		quadMode = newVal;
	}

	public boolean isQuadMode() {
		return quadMode;
	}

	/**
	 * Update the bounds.
	 */
	private void updateBounds() {
		// No quads means the rectangle set elsewhere remains the bounds.
		if (quadPoints.isEmpty())
			return;
		// Example: quads with x from 10 to 50 and y from 20 to 30 give bounds x 10, y 20, width
		// 40, height 10.
		double xmin = Double.MAX_VALUE;
		double ymin = Double.MAX_VALUE;
		double xmax = Double.MIN_VALUE;
		double ymax = Double.MIN_VALUE;
		for (Point2D[] pts : quadPoints) {
			for (int i = 0; i < pts.length; i++) {
				xmin = Math.min(xmin, pts[i].getX());
				ymin = Math.min(ymin, pts[i].getY());
				xmax = Math.max(xmax, pts[i].getX());
				ymax = Math.max(ymax, pts[i].getY());
			}
		}

		setBounds(xmin, ymin, xmax - xmin, ymax - ymin);

	}

	@Override
	public String getDefaultSubject() {
		// The subject is the localized text for the Redact message key.
		return Messages.bundle.getMessage("Redact"); //$NON-NLS-1$
	}

	@Override
	public JComponent createComponent(Point2D pt, IPDFActionHandler actionHandler) {
		return new BaseAnnotationComponent(this, pt, actionHandler);
	}

	@Override
	public String getSubtype() {
		return "Redact";
	}

	@Override
	protected XmlElement createXmlNode() throws PDFException {
		// Interior color and overlay text are always written; the repeat flag is written only when
		// true.
		XmlElement elem = new XmlElement("redact");

		CommentExporter.writeColor(elem, "interior-color", getInternalColor());
		elem.setAttribute("overlay-text", getOverlayText());
		if (isOverlayTextRepeats())
			elem.setAttribute("overlay-text-repeat", "yes");
		int alignment = getOverlayTextAlignment();
		// 2 maps to right and 1 to centered; every other value maps to left.
		if (alignment == 2)
			elem.setAttribute("justification", "right");
		else if (alignment == 1)
			elem.setAttribute("justification", "centered");
		else
			elem.setAttribute("justification", "left");
		
		// Quad coordinates are exported straight from the dictionary array, in PDF space with y
		// up, not from the y-flipped quadPoints list.
		if (dictionary.get("QuadPoints") != null) {
			CommentExporter.writeNumberArray(elem, "coords", (PdfArray)dictionary.get("QuadPoints"));
		}
		if (getFillColor() != null) {
			CommentExporter.writeColor(elem, "afc", getFillColor());
		}

		return elem;
	}

	protected static void populateDictionary(XmlElement elem, PdfDictionary dict) throws PDFException {
		// Reverse of createXmlNode: each present attribute becomes the matching dictionary key.
		dict.put("Subtype", new PdfName("Redact"));

		if (elem.getAttribute("interior-color") != null)
			dict.put("IC", CommentExporter.parseColorArray(elem.getAttribute("interior-color")));

		String overlayText = elem.getAttribute("overlay-text");
		if (overlayText != null)
			dict.put("OverlayText", new PDFString(overlayText));

		String strOverlayTextRepeats = elem.getAttribute("overlay-text-repeat");
		// A present repeat attribute writes true only for exactly "yes"; any other value writes
		// false.
		if (strOverlayTextRepeats != null)
			dict.put("Repeat", new PdfBoolean(
					PdfUtil.safeEquals((Object) "yes", (Object) strOverlayTextRepeats)));

		String strAlignment = elem.getAttribute("justification");
		// Q is always written: a missing or unknown justification gives 0.
		if (PdfUtil.safeEquals((Object) strAlignment, (Object) "right"))
			dict.put("Q", new PdfNumber(2));
		else if (PdfUtil.safeEquals((Object) strAlignment, (Object) "centered"))
			dict.put("Q", new PdfNumber(1));
		else
			dict.put("Q", new PdfNumber(0));
		
		String strQuadCoords = elem.getAttribute("coords");
		if (strQuadCoords != null) {
			PdfArray coords = CommentExporter.parseNumberList(strQuadCoords);
			dict.put("QuadPoints", coords);
		}
		
		String strafc = elem.getAttribute("afc");
		if (strafc != null) {
			PdfArray strColor = CommentExporter.parseColorArray(strafc);
			dict.put("AFC", strColor);
		}
		
		// The color attribute is stored under OC, the key loadOverlayColor reads back into the
		// border color.
		String strColor = elem.getAttribute("color");
		if (strColor != null) {
			PdfArray color = CommentExporter.parseColorArray(strColor);
			dict.put("OC", color);
		}
	}

	@Override
	public void revalidate() {
		// Quads take precedence; the rectangle is used only when no quads are loaded.
		if (!quadPoints.isEmpty()) {
			updatePathShapes();
		} else {
			updateRectShapes();
		}
	}

	/**
	 * Update the shape for the rectangle annotation
	 */
	private void updateRectShapes() {
		//Do the common rectangle paths
		double strokeWidth = getBorderWidth();
		// Shifting by half the stroke keeps the stroke inside the rectangle; for example width 100
		// and stroke 2 give a shape at x 1 with width 98.
		double offset = strokeWidth / 2;
		// The max keeps each side at least one stroke wide when the rectangle is narrower than
		// twice the stroke.
		double borderWidth = Math.max(strokeWidth, rectangle.width - strokeWidth);
		double borderHeight = Math.max(strokeWidth, rectangle.height - strokeWidth);

		lineShape = new Rectangle2D.Double(offset, offset, borderWidth, borderHeight);
		hitShape = new Rectangle2D.Double(offset - 1, offset - 1, borderWidth + 2, borderHeight + 2);
	}

	/**
	 * Update the shapes for the QuadPoints
	 */
	private void updatePathShapes() {
		// Quads are held in page space, so subtracting the rectangle origin makes both shapes
		// local to the annotation.
		double originX = rectangle.x;
		double originY = rectangle.y;
		GeneralPath path = new GeneralPath();
		Area hitshape = new Area();
		for (Point2D[] pts : quadPoints) {
			// Ordering the corners by angle lets any corner order form a simple, non-crossing
			// outline.
			pts = sortQuadPoints(pts);
			GeneralPath segment = quadToPath(pts, originX, originY);
			path.append(segment, false);
			// Only the hit shape uses the one-unit inflated quad; the drawn outline keeps the
			// exact corners.
			pts = inflateQuad(pts, 1);
			hitshape.add(new Area(quadToPath(pts, originX, originY)));
		}
		lineShape = path;
		hitShape = hitshape;
	}

	/**
	 * Inflate the points in the quad and return the new points
	 * @param pts
	 * @param amount
	 */
	private Point2D[] inflateQuad(Point2D[] pts, int amount) {
		// Each vertex moves by the sum of the normals of its two adjacent edges, both scaled by
		// amount, with the y part negated so the offset runs across each edge.
		Point2D[] newpts = new Point2D[pts.length];
		for (int i = 0; i < pts.length; i++) {
			// For the first vertex the previous corner wraps round to the last one.
			Point2D p1 = i == 0 ? pts[pts.length - 1] : pts[i - 1];
			Point2D p2 = pts[i];
			Point2D n1 = edgeNormal(p1, p2);
			n1.setLocation(n1.getX() * amount, n1.getY() * -amount);

			p1 = p2;
			p2 = i == (pts.length - 1) ? pts[0] : pts[i + 1];

			Point2D n2 = edgeNormal(p1, p2);
			n2.setLocation(n2.getX() * amount, n2.getY() * -amount);

			// n1 is reused to hold the moved vertex, which is stored in a new array so the input
			// stays unchanged.
			n1.setLocation(pts[i].getX() + n1.getX() + n2.getX(), pts[i].getY() + n1.getY() + n2.getY());
			newpts[i] = n1;
		}
		return newpts;
	}

	/**
	 * Compute the normalized edge normal given two points
	 * @param pt1
	 * @param pt2
	 */
	private Point2D edgeNormal(Point2D pt1, Point2D pt2) {
		// Returns the edge components swapped, (dy, dx), scaled to unit length; inflateQuad
		// negates the y part to get the perpendicular. Example: (0,0) to (3,4) gives dx -3, dy -4,
		// f 0.2, result (-0.8, -0.6).
		double dx = pt1.getX() - pt2.getX();
		double dy = pt1.getY() - pt2.getY();
		// The points must differ; a zero-length edge gives f infinite and NaN components when
		// assertions are off.
		assert (dy != 0 || dx != 0);
		double f = 1 / Math.sqrt(dy * dy + dx * dx);
		return new Point2D.Double(dy * f, dx * f);
	}

	/**
	 * Convert the 4 point quad to a path and offset the points with the given
	 * offset.
	 * @param pts
	 * @param originX
	 * @param originY
	 */
	private GeneralPath quadToPath(Point2D[] pts, double originX, double originY) {
		GeneralPath path = new GeneralPath();
		// The path starts at the first corner and then draws to all four, so the first lineTo has
		// zero length; the array needs at least four points.
		path.moveTo((float) (pts[0].getX() - originX), (float) (pts[0].getY() - originY));
		for (int k = 0; k < 4; k++) {
			path.lineTo((float) (pts[k].getX() - originX), (float) (pts[k].getY() - originY));
		}
		path.closePath();
		return path;
	}

	/**
	 * This method takes the 4 points in the quad and sorts them by angle around
	 * the centerpoint of the quad. The quad's points can appear in any order
	 * and will be resorted.
	 */
	private Point2D[] sortQuadPoints(Point2D[] pts) {
		// The center is the plain average of the four corners.
		Point2D.Double center = new Point2D.Double((pts[0].getX() + pts[1].getX() + pts[2].getX() + pts[3].getX()) / 4,
				(pts[0].getY() + pts[1].getY() + pts[2].getY() + pts[3].getY()) / 4);

		Point2D[] newPts = new Point2D[pts.length];
		int index = 0;
		List<Point2D> ptList = new ArrayList<Point2D>(Arrays.asList(pts));

		// A selection sort: each pass takes the remaining point with the largest angle, so the
		// result runs in descending angle. Example: corners at 45, 135, 225 and 315 degrees come
		// out as 315, 225, 135, 45.
		while (ptList.size() > 0) {
			int largestIndex = findNextPointIndex(center, ptList);
			newPts[index] = ptList.get(largestIndex);
			ptList.remove(largestIndex);
			index++;
		}

		return newPts;
	}

	/**
	 * Search the list of points and find the next angle in the sort
	 * 
	 * @param pt
	 * @param points
	 */
	private int findNextPointIndex(Point2D pt, List<Point2D> points) {
		// Ties keep the earliest index, since only a strictly larger angle replaces it.
		int indexOfLargest = 0;
		double largestAngle = angleBetween(pt, points.get(0));
		for (int i = 1; i < points.size(); i++) {
			double angle = angleBetween(pt, points.get(i));
			if (angle > largestAngle) {
				largestAngle = angle;
				indexOfLargest = i;
			}
		}

		return indexOfLargest;
	}

	/**
	 * Determine the angle of p2 around the point pt, in radians normalized to
	 * the range [0, 2*PI).
	 * 
	 * @param pt
	 * @param p2
	 */
	private double angleBetween(Point2D pt, Point2D p2) {
		// atan2 returns a value in (-PI, PI]; adding a full turn maps negatives up, for example
		// -PI/2 becomes 3PI/2.
		double theta = Math.atan2(p2.getY() - pt.getY(), p2.getX() - pt.getX());
		while (theta < 0) {
			theta += 2 * Math.PI;
		}
		return theta;
	}


	/**
	 * Load the QuadPoints from the dictionary
	 * @param dict
	 * @param pageht
	 * @throws PDFException 
	 */
	private void loadQuadPoints(PdfDictionary dict, double pageht) throws PDFException {
		// Any previously loaded quads are dropped before reading.
		quadPoints.clear();

		PdfArray qpts = (PdfArray) dict.get("QuadPoints");
		if (qpts != null) {
			int idx = 0;
			// Eight numbers form one quad; a trailing group of fewer than eight is ignored.
			while (qpts.size() >= idx + 8) {
				Point2D pts[] = new Point2D[4];
				for (int k = 0; k < 4; k++) {
					// The y value is flipped against the page height, for example 700 on a page of
					// 792 becomes 92.
					pts[k] = new Point2D.Double(PdfUtil.toDouble(qpts.get(idx + k * 2)), pageht
							- PdfUtil.toDouble(qpts.get(idx + k * 2 + 1)));
				}
				quadPoints.add(pts);

				idx += 8;
			}

		}
	}
	
	@Override
	protected void parseDictionary(PdfDictionary dictionary, PageResources annotationContext, FormOptions pageContext, double pageHeight)
			throws PDFException {
		// Shapes are rebuilt after the base class and subtype fields are parsed, so they reflect
		// the loaded quads.
		super.parseDictionary(dictionary, annotationContext, pageContext, pageHeight);

		revalidate();
	}

	@Override
	protected void parseSubtypeFields(PdfDictionary dictionary, PageResources annotationContext, FormOptions pageContext, double pageHeight)
			throws PDFException {

		// AFC and IC replace the current colors only when they parse to a color.
		Color c = CommentExporter.parseColor((PdfArray) dictionary.get("AFC"));
		if (c != null)
			fillColor = c;

		Color ic = CommentExporter.parseColor((PdfArray) dictionary.get("IC"));
		if (ic != null)
			internalColor = ic;

		loadQuadPoints(dictionary, pageHeight);

		loadOverlayColor(dictionary);

		// A non-string OverlayText leaves the field unchanged; the same holds for Q and Repeat
		// below.
		PdfObject overlayTextObj = dictionary.get("OverlayText");
		if (overlayTextObj instanceof PDFString)
			overlayText = ((PDFString) overlayTextObj).getText();

		PdfObject alignmentObj = dictionary.get("Q");
		if (alignmentObj instanceof PdfNumber)
			overlayAlignment = ((PdfNumber) alignmentObj).intValue();

		PdfObject repeatObj = dictionary.get("Repeat");
		if (repeatObj instanceof PdfBoolean)
			overlayRepeats = ((PdfBoolean) repeatObj).booleanValue();

		// Resources of the RO form are loaded so FieldAppearance can resolve a font named there.
		PageResources formResources = null;
		PdfObject ro = getDictionary().get("RO");
		// if FormXObject is present load its resources dictionary
		if (ro instanceof PDFStream) {
			PDFStream roStream = (PDFStream) ro;
			formResources = documentContext.createAppearanceForm(roStream, null).getContext();
		}

		// Text color, font and size all come from FieldAppearance, built from this dictionary and
		// those resources.
		FieldAppearance fa = new FieldAppearance(dictionary, formResources, documentContext, null);
		overlayTextColor = fa.getColor();
		fontResource = fa.getFont();
		fontSize = fa.getFontSize();

	}
	
	/**
	 * Load the overlay color (OC) key from the dictionary.
	 */
	private void loadOverlayColor(PdfDictionary dict) throws PDFException {
		PdfObject colorObj = dict.get("OC");
		if (colorObj instanceof PdfArray) {
			Color c = CommentExporter.parseColor((PdfArray) colorObj);
			if (c != null) {
				color = c;
			}
		}
	}

	/**
	 * Create a new copy of this object.
	 */
	@Override
	public BaseAnnotation copy() {
		OverlayTextAnnotation copy = null;
		// The copy is built with page height 0 from the same quads or rectangle, then takes the
		// remaining properties.
		if (!quadPoints.isEmpty()) {
			copy = new OverlayTextAnnotation(0, documentContext, quadPoints);
		} else {
			copy = new OverlayTextAnnotation(0, documentContext, rectangle);
		}
		copyPropertiesTo(copy);

		return copy;
	}

	@Override
	public void copyPropertiesTo(BaseAnnotation baseAnnotation) {
		// The target must be an OverlayTextAnnotation, or the casts below throw
		// ClassCastException.
		super.copyPropertiesTo(baseAnnotation);

		((OverlayTextAnnotation) baseAnnotation).setFillColor(getFillColor());
		((OverlayTextAnnotation) baseAnnotation).setOverlayTextAlignment(getOverlayTextAlignment());
		((OverlayTextAnnotation) baseAnnotation).setOverlayTextColor(getOverlayTextColor());
		((OverlayTextAnnotation) baseAnnotation).setOverlayTextRepeats(overlayRepeats);
		((OverlayTextAnnotation) baseAnnotation).setFontResource(fontResource);
		((OverlayTextAnnotation) baseAnnotation).setRotation(rotation);
		((OverlayTextAnnotation) baseAnnotation).setFontSize(fontSize);
		((OverlayTextAnnotation) baseAnnotation).setOverlayText(overlayText);
	}

	@Override
	public BaseAnnotation clone() {
		// A PDFException is logged and null is returned, so callers must handle null.
		try {
			return cloneWithoutReferences();
		} catch (PDFException e) {
			DebugLog.log(e);
			return null;
		}
	}

	@Override
	public void createAppearance() throws PDFException {
		// The bounding box sits at the origin with the rectangle's size, matching the local shapes
		// from revalidate.
		Rectangle2D.Double bbox = new Rectangle2D.Double(0, 0, getRectangle().getWidth(), getRectangle().getHeight());
		AppearanceBuilder normal = new AppearanceBuilder(bbox, getDocumentContext());
		AppearanceBuilder rollover = new AppearanceBuilder(bbox, getDocumentContext());

		// Streams are registered only when the appearance is marked dirty; one rollover builder is
		// shared by R, D and the RO key.
		if (appearanceDirty) {
			PdfDictionary dict = (PdfDictionary) getDictionary().get("AP");
			if (dict == null) {
				dict = new PdfDictionary();
				getDictionary().put("AP", dict);
			}

			addAppearanceStream("N", dict, normal);
			addAppearanceStream("R", dict, rollover);
			addAppearanceStream("D", dict, rollover);

			addAppearanceStream("RO", getDictionary(), rollover);
			
		}

		// The normal builder gets border and fill; the rollover builder gets interior color and
		// overlay text.
		paintBorderAndFill(normal);

		paintInterior(rollover);

		// Appearance is constructed
		Appearance a = new Appearance(new AppearanceForm(normal.getContent(), null, documentContext));
		a.setAlternateForm(new AppearanceForm(rollover.getContent(), null, documentContext));
		setAppearance(a);
	}

	/**
	 * Paint the border and the fill color in the given AppearanceBuilder
	 * @param builder
	 * @throws PDFException 
	 */
	private void paintBorderAndFill(AppearanceBuilder builder) throws PDFException {
		// A composite is applied only below full opacity.
		if (getOpacity() < 1.0f) {
			AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity());
			builder.applyComposite(ac, getOpacity());
		}

		// stroke: Border color
		builder.setStrokeColor(getColor());

		// nonstroke: fill color
		builder.setFillColor(getFillColor());

		// set border width
		builder.setLineWidth(getStroke().getLineWidth());

		// paint fill color
		if (getFillColor() != null) {
			// With a fill color the shape is painted; without one only its border is stroked.
			builder.paintShape(flipShape(lineShape));
		} else {
			// paint the border edge if no fill color
			builder.strokeShape(flipShape(lineShape));
		}
	}

	private void paintInterior(AppearanceBuilder builder) throws PDFException
	{
		// Without an interior color the area is filled with white.
		if (getInternalColor() != null)
		{
			builder.setFillColor(getInternalColor());
		}
		else
		{
			// Fill the redaction area with white.
			builder.setFillColor(Color.WHITE);
		}
		
		builder.fillShape(flipShape(lineShape));
		
		// making sure overlay text should not be null
		if (!PdfUtil.isEmpty((Object) overlayText)) {
			paintOverlayText(builder);
		}
		
	}


	public void drawRedaction(Graphics origG, Shape redactionArea) {
		// Normal mode fills with the fill color at the annotation's opacity and draws the border;
		// alternate mode leaves the composite alone, fills with the interior color or the graphics
		// background, and draws no border.
		Graphics2D g = (Graphics2D) origG;
		if (!alternateAppearance) {
			AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity());
			g.setComposite(ac);
		}
		Color fillColor = alternateAppearance ? internalColor : this.fillColor;
		if (fillColor != null) {
			g.setColor(fillColor);
			g.fill(redactionArea);
		} else if (alternateAppearance) {
			g.setColor(g.getBackground());
			g.fill(redactionArea);
		}
		if (!alternateAppearance) {
			g.setColor(getColor());
			g.setStroke(getStroke());
			g.draw(redactionArea);
		}
	}

	private double alignmentOffset(double strWidth, Rectangle2D bounds) {
		// Example: bounds 100 wide and a string 40 wide give 30 when centered and 60 when
		// right-aligned; a string wider than the bounds gives a negative shift.
		double xOffset = 0;
		if (overlayAlignment == 1) {
			// center
			xOffset += (bounds.getWidth() - strWidth) / 2;
		} else if (overlayAlignment == 2) {
			// right
			xOffset += (bounds.getWidth() - strWidth);
		}
		return xOffset;
	}
	
	private Vector<String> wrapText(FontBase fontResource, String overlayText, Rectangle2D bounds, boolean repeats)
	{
		// Returns the lines to draw: wrapped lines when the text is too wide, or copies of the
		// text when repeating.
		LayoutContext rh = new LayoutContext();

		Vector<String> children = new Vector<String>();

		double strWidth = fontResource.measureChars(overlayText.toCharArray(), rh);

		// Lines are added while the running total of leadings fits the height; when repeating, the
		// iterator restarts so the lines cycle until the height is used up.
		if (strWidth > bounds.getWidth()) {
			List<String> parts = splitLines(overlayText, fontResource, bounds.getWidth());

			Iterator<String> iter = parts.iterator();
			double h = 0;
			while (iter.hasNext()) {
				h += fontResource.getLeading();
				if (h > bounds.getHeight()) {
					break;
				}
				children.add(iter.next());
				if (!iter.hasNext() && repeats) {
					iter = parts.iterator();
				}
			}
			// Place a first part in the bounds if parts are greater than 1.
			if (children.size() < 1 && parts.size() > 0) {
				children.add(parts.get(0));
			}
		} else {
			if (repeats) {
				// One line is made of as many whole copies as fit the width; for example width 100
				// and text width 30 give three copies, since the fourth reaches 120.
				StringBuffer overlayBuffer = new StringBuffer();
				double offs = 0;
				while ((offs += strWidth) <= bounds.getWidth()) {
					overlayBuffer.append(overlayText);
				}
				double h = 0;
				boolean first = true;
				// That line is repeated once per leading that fits the height, with at least one
				// line kept.
				do {
					h += fontResource.getLeading();
					// Place a first part in the bounds if parts are greater
					// than 1.
					if (h > bounds.getHeight()) {
						if (children.size() < 1 && overlayBuffer.length() > 0) {
							children.add(overlayBuffer.toString());
						}

						break;
					}
					if (first) {
						children.add(0, overlayBuffer.toString());
						first = false;
					} else {
						children.add(overlayBuffer.toString());
					}
				} while (true);
			} else {
				// Text that fits and does not repeat is a single line.
				children.add(overlayText);
			}
		}

		return children;
	}

	private List<String> splitLines(String text, FontBase fontResource, double maxWidth) {
		// Breaks before the first character that overflows; for example characters 10 wide and a
		// limit of 25 split "abcde" into "ab", "cd" and "e".
		List<String> parts = new Vector<String>();
		int startPos = 0;
		String part;
		while (text.length() > 0) {
			int pivot = findBreakIndex(text, fontResource, maxWidth);

			// At least one character is taken, so a character wider than the limit still moves the
			// loop forward.
			if (pivot < 1)
				pivot = 1;

			// startPos stays 0 because text is cut down to the remainder on each pass.
			part = text.substring(startPos, pivot);
			parts.add(part);
			text = text.substring(part.length(), text.length());
		}

		return parts;
	}

	private int findBreakIndex(String subtext, FontBase fontResource, double width) {
		double maxWidth = 0;
		for (int i = 0; i < subtext.length(); i++) {
			// Widths are summed character by character, and the index of the first one pushing the
			// sum past the width is returned.
			maxWidth += fontResource.getCharWidth(subtext.charAt(i));

			if (maxWidth > width)
				return i;
		}
		return subtext.length();
	}

	private List<TextRun> buildTextRuns() {
		// Builds runs for each quad shape, or for the rectangle when there are no quads, with
		// positions relative to the annotation rectangle and y measured up from its bottom.
		Vector<TextRun> results = new Vector<TextRun>();

		List<Shape> shapes = getQuadShapes();
		for (int i = 0; i < shapes.size(); i++) {
			Rectangle2D rectBounds = getRectangle();
			Rectangle2D bounds = shapes.get(i).getBounds2D();

			if (rotation != 0) {
				// With a rotation, both rectangles are turned back by the angle so the layout is
				// done unrotated; paintOverlayText applies the forward rotation.
				TransformedPoint origin = PdfUtil.rotationTransform(-Math.toRadians(rotation), rectBounds);
				rectBounds = origin.transform.createTransformedShape(rectBounds).getBounds2D();
				bounds = origin.transform.createTransformedShape(bounds).getBounds2D();
			}

			FontBase fontResource = this.fontResource;

			if (this.fontSize == 0) {
				// Fitting is done per shape, so different quads can get different sizes.
				fontResource = fitFont(fontResource, bounds);
			}

			double xOffset = bounds.getX() - rectBounds.getX();
			// The first baseline sits one ascent below the shape's top, converted from y-down
			// offsets into an upward distance from the rectangle bottom.
			double yOffset = rectBounds.getHeight() - fontResource.getAscent()
					- (bounds.getY() - rectBounds.getY());

			Vector<String> split = wrapText(fontResource, overlayText, bounds, overlayRepeats);

			for (int lineNo = 0; lineNo < split.size(); lineNo++) {

				String txt = split.get(lineNo);
				double strWidth = fontResource.measureChars(txt.toCharArray(), new LayoutContext());

				// The alignment shift is added for this line and removed after it, so each line
				// starts again from the shape's left edge.
				xOffset = xOffset + alignmentOffset(strWidth, bounds);
				results.add(new TextRun(new Point2D.Double(xOffset, yOffset), fontResource, txt));

				// Each following line moves down by one leading.
				yOffset -= fontResource.getLeading();
				xOffset = xOffset - alignmentOffset(strWidth, bounds);
			}
		}

		return results;
	}

	private FontBase fitFont(FontBase fontResource, Rectangle2D bounds) {
		// Tries sizes 1, 2, 3 and so on and keeps the last size whose width and leading both fit;
		// for example size 7 measuring 98 and size 8 measuring 112 in bounds 100 wide give size 7.
		char[] chars = overlayText.toCharArray();
		LayoutContext rh = new LayoutContext();
		float i = 0;
		do {
			FontBase candidate = fontResource.withSize(++i);
			double textWidth = candidate.measureChars(chars, rh);
			double textHeight = candidate.getLeading();

			if (textWidth > bounds.getWidth() || textHeight > bounds.getHeight()) {
				break;
			}

			fontResource = candidate;
		} while (true);

		// If not even size 1 fits, the font passed in is kept and only raised to size 1 when its
		// size is below that.
		if (fontResource.getSize() < 1) {
			fontResource = fontResource.withSize(1.0f);
		}

		return fontResource;
	}

	
	private void paintOverlayText(AppearanceBuilder builder) throws PDFException {
		
		// Without a font an empty Resources dictionary is set and no text is written.
		ContentStream cs = builder.getContent();
		
		if (getFontResource() != null) {
			builder.addFont(getFontResource(), getFontResource().getName());
		} else {
			cs.put("Resources", new PdfDictionary());
			return;
		}

		// Saving state keeps the rotation from affecting later content in the stream.
		cs.saveState();
		
		// setRotation already reduces modulo 360, so only a zero angle skips the transform.
		if (rotation % 360 != 0) {
			cs.concatenate(PdfUtil.rotationTransform(Math.toRadians(rotation), getRectangle()).transform);
		}

		List<TextRun> textRuns = buildTextRuns();

		for (int i = 0; i < textRuns.size(); i++) {
			TextRun run = textRuns.get(i);

			cs.beginText();
			// Font and fill color are set only in the first text block; later blocks reuse that
			// graphics state.
			if (i == 0) {
				cs.setFont(run.font.getName(), run.font.getSize());
				cs.writeOperator("rg", overlayTextColor.getColorComponents(null));
			}
			// Each block starts a fresh text matrix, so Td places the run at its absolute position
			// in the form.
			cs.writeOperator("Td", new double[] { run.point.getX(), run.point.getY() });
			cs.showText(new PDFString(run.font.encodeString(run.text, false)));
			cs.endText();
			// Without repeat only the first run is written.
			if (!overlayRepeats)
				break;
		}

		cs.restoreState();
	}
	
	@Override
	public void drawContent(Graphics2D g2d) {
		// The alternate form or the regular appearance stream is drawn, and the transform is
		// restored afterwards because drawing the form can change it.
		AppearanceForm af = alternateAppearance ? getAppearanceForState() : getAppearanceStream();
		if (af != null) {
			AffineTransform transform = g2d.getTransform();
			GraphicsWrapper gw = new GraphicsWrapper(g2d);
			
			// In alternate mode with no interior color, the background is carried onto the
			// wrapper's graphics.
			if (getInternalColor() == null && alternateAppearance) {
				Color b = g2d.getBackground();
				gw.graphics.setBackground(b);
			}
			af.draw(gw, rectangle);
			g2d.setTransform(transform);
		}
	}

	
	private AppearanceForm getAppearanceForState() {
		AppearanceForm form = null;
		if ( getAppearance() != null ) {
			// The alternate form can be one form or a table of forms keyed by appearance state;
			// null results when there is no state or no match.
			Object apObj = getAppearance().getAlternateForm();
			if (apObj instanceof AppearanceForm) {
				form = (AppearanceForm) apObj;
			} else if (apObj instanceof Hashtable<?,?>) {
				if ( getAppearanceState() != null ) {
					form = ((Hashtable<?, AppearanceForm>)apObj).get(getAppearanceState());
				}
			}
		}
		return form;
	}

	@Override
	public void setColor(Color newColor) {
		// The border color is mirrored into OC, and removed from it when null.
		super.setColor(newColor);
		if (dictionary != null) {
			if (newColor != null)
				dictionary.put("OC", CommentExporter.colorToArray(newColor));
			else
				dictionary.remove("OC");
		}
	}

	@Override
	public void setFillColor(Color c) {
		// Changing the fill invalidates the appearance and mirrors the color into AFC, removing it
		// when null.
		fillColor = c;
		invalidateAppearance();
		if (dictionary != null) {
			if (c != null)
				dictionary.put("AFC", CommentExporter.colorToArray(c));
			else
				dictionary.remove("AFC");
		}

	}

	@Override
	public Color getFillColor() {
		return fillColor;
	}

	@Override
	public Shape getHitShape() {
		return hitShape;
	}

	@Override
	public void setPageHeight(double pageHeight) {
		super.setPageHeight(pageHeight);

		// Rebuilds QuadPoints from the list, eight numbers per quad with y flipped back; for
		// example stored y 92 on a page of 792 becomes 700. With no quads an empty array is
		// written.
		PdfArray array = new PdfArray();
		List<Point2D[]> pts = quadPoints;
		for (int i = 0; i < pts.size(); i++) {
			Point2D[] pt = pts.get(i);
			for (int j = 0; j < 4; j++) {
				array.add(new PdfReal(pt[j].getX()));
				array.add(new PdfReal(pageHeight - pt[j].getY()));
			}
		}

		dictionary.put("QuadPoints", array);
	}

	@Override
	public Shape getAppearanceShape() {
		return lineShape;
	}

	public boolean isAlternateAppearance() {
		return alternateAppearance;
	}

	public void setAlternateAppearance(boolean alternateAppearance) {
		this.alternateAppearance = alternateAppearance;
	}

	@Override
	public Vector<Point2D[]> getQuadList() {
		return quadPoints;
	}
	
	public List<Shape> getQuadShapes() {
		// Unlike revalidate, these shapes stay in page space, with no origin offset.
		List<Shape> shapes = new ArrayList<Shape>();
		if (!quadPoints.isEmpty()) {
			for (Point2D[] pts : quadPoints) {
				pts = sortQuadPoints(pts);
				shapes.add(quadToPath(pts, 0, 0));
			}
		} else {
			shapes.add(rectangle);
		}
		return shapes;
	}
	
	public Shape getCombinedShape() {
		// Without quads the rectangle itself is returned.
		if (quadPoints.isEmpty()) {
			return rectangle;
		}
		GeneralPath path = new GeneralPath();
		for (Point2D[] pts : quadPoints) {
			pts = sortQuadPoints(pts);
			GeneralPath segment = quadToPath(pts, 0, 0);
			path.append(segment, false);
		}
		return path;
	}

	public List<Shape>getQuadPaths() {
		// Each quad is wrapped in its own path; without quads the list holds only the rectangle.
		List<Shape> shapes = new ArrayList<Shape>();
		if (!quadPoints.isEmpty()) {
			for (Point2D[] pts : quadPoints) {
				GeneralPath path = new GeneralPath();
				pts = sortQuadPoints(pts);
				GeneralPath segment = quadToPath(pts, 0, 0);
				path.append(segment, false);				
				shapes.add(path);
			}
		} else {
			shapes.add(rectangle);
		}
		return shapes;
	}

	public void appendFormContent(IPDFDocument document, PdfDictionary pageDict, PageResources annotationContext, List<ContentCommand> commands) {
		// Only an annotation with an interior color adds its RO form to the page content.
		if (getInternalColor() == null) {
			return;
		}
		try {
			PdfDictionary formDict = getFormXObject();
			if (formDict == null)
				return;
			AffineTransform matrix = new AffineTransform();
			PdfArray transform = (PdfArray) formDict.get("Matrix");
			if (transform != null) {
				// The form's Matrix, when present, is applied to its BBox before fitting.
				matrix = new AffineTransform(PdfUtil.toDouble(transform.get(0)), PdfUtil.toDouble(transform.get(1)), 
						PdfUtil.toDouble(transform.get(2)), PdfUtil.toDouble(transform.get(3)), 
						PdfUtil.toDouble(transform.get(4)), PdfUtil.toDouble(transform.get(5)));
			}
			PdfArray bboxArray = (PdfArray) formDict.get("BBox");
			Rectangle2D bbox = RectUtil.toRectangle(bboxArray);
			
			bbox = matrix.createTransformedShape(bbox).getBounds2D();
			Rectangle2D rectangle = RectUtil.toRectangle((PdfArray) getDictionary().get("Rect"));
			// Maps the box onto Rect; for example a box 50 by 20 at the origin and a Rect at
			// 100,200 sized 50 by 40 give scale 1 and 2 with translation 100,200.
			float scaleX = (float) (rectangle.getWidth() / bbox.getWidth());
			float scaleY = (float) (rectangle.getHeight() / bbox.getHeight());
			float translateX = (float) (rectangle.getX() - bbox.getX());
			float translateY = (float) (rectangle.getY() - bbox.getY());
			AffineTransform transform2 = new AffineTransform();
			transform2.translate(translateX, translateY);
			transform2.scale(scaleX, scaleY);
			
			
			// A NaN determinant, for example when both Rect and box have zero width so 0/0 occurs,
			// falls back to identity.
			boolean isInvalid = Double.isNaN(transform2.getDeterminant());
			if (isInvalid) {
				transform2 = new AffineTransform();
			}
			
			PdfObject subtype = formDict.get("Subtype");
			// An empty Subtype is set to Form so the stream can be used as a form XObject.
			if (PdfUtil.isEmpty(subtype)) {
				formDict.put("Subtype", new PdfName("Form"));
			}
			
			// The form is registered in the page resources under this name.
			String xObjectName = annotationContext.nameForm(pageDict, formDict.getReference());

			// Save and restore bracket the matrix so it applies only to this form.
			commands.add(new SaveStateCommand());
			commands.add(new ConcatMatrixCommand(transform2));
			AppearanceForm overlayForm = getDocumentContext().createAppearanceForm((PDFStream) formDict, annotationContext);
			commands.add(new FormElement(overlayForm, xObjectName, null));
			commands.add(new RestoreStateCommand());
			
		} catch (Exception e) {
			DebugLog.log(e);
		}
	}

	private PdfDictionary getFormXObject() throws PDFException {
		return (PdfDictionary) getDictionary().get("RO");
	}

	
	public boolean hasQuads() {
		if (quadPoints != null && !quadPoints.isEmpty()) {
			return true;
		}
		return false;
	}

	@Override
	public void setOverlayText(String text) {
		// An empty text removes the key, but the field still takes the given value.
		if (PdfUtil.isEmpty((Object) text))
			getDictionary().remove("OverlayText");
		else
			getDictionary().put("OverlayText", new PDFString(text));
		this.overlayText = text;
	}

	@Override
	public String getOverlayText() {
		return overlayText;
	}

	public void setFontResource(FontBase resource) {
		this.fontResource = resource;
		// Font, size and text color setters each rebuild the DA string.
		updateDefaultAppearance();
	}

	public FontBase getFontResource() {
		return fontResource;
	}

	public void setFontSize(float size) {
		// A size of 0 fits the text to its area
		this.fontSize = size;
		updateDefaultAppearance();
	}

	public float getFontSize() {
		return fontSize;
	}

	@Override
	public void setOverlayTextColor(Color color) {
		this.overlayTextColor = color;
		updateDefaultAppearance();
	}

	@Override
	public Color getOverlayTextColor() {
		return overlayTextColor;
	}

	@Override
	public void setTextColor(Color color) {
		setOverlayTextColor(color);
	}

	@Override
	public Color getTextColor() {
		return overlayTextColor;
	}

	@Override
	public void setOverlayTextAlignment(int alignment) {
		// The value is stored in Q without a range check.
		getDictionary().put("Q", new PdfNumber(alignment));
		this.overlayAlignment = alignment;
	}

	@Override
	public int getOverlayTextAlignment() {
		return overlayAlignment;
	}

	@Override
	public void setAlignHorizontal(int alignment) {
		setOverlayTextAlignment(alignment);
	}

	@Override
	public int getAlignHorizontal() {
		return overlayAlignment;
	}

	@Override
	public void setOverlayTextRepeats(boolean repeats) {
		getDictionary().put("Repeat", new PdfBoolean(repeats));
		this.overlayRepeats = repeats;
	}

	@Override
	public boolean isOverlayTextRepeats() {
		return overlayRepeats;
	}

	/**
	 * Updates default appearance for overlay text.
	 */
	private void updateDefaultAppearance() {

		// Builds a DA string of font name, size, Tf, then color components and RG.
		StringBuffer overlayTextAppearance = new StringBuffer();

		if (fontResource != null) {
			overlayTextAppearance.append("/" + fontResource.getName() + " ");
		}

		// Font Size
		overlayTextAppearance.append(FormWidget.decimalFormat.format(fontSize) + " ");
		overlayTextAppearance.append("Tf" + " ");

		// Text Color
		if (overlayTextColor != null) {
			float fillingColor[] = overlayTextColor.getComponents(null);
			// getComponents includes alpha as its last entry, so the loop drops it; white appends
			// 1.0 1.0 1.0.
			for (int i = 0; i < fillingColor.length - 1; i++) {
				overlayTextAppearance.append(fillingColor[i] + " ");
			}
			overlayTextAppearance.append("RG");
		}

		// Save the default appearance to dictionary.
		getDictionary().put("DA", new PDFString(overlayTextAppearance.toString()));

	}

	public void setRotation(int angle) {
		// The remainder keeps the sign, so 450 becomes 90 and -90 stays -90.
		this.rotation = angle % 360;
	}

	@Override
	public String getOverlayFontName() {
		if (fontResource != null) {
			return fontResource.getName();
		}
		return null;
	}

	@Override
	public float getOverlayFontSize() {
		return fontSize;
	}

	@Override
	public void setOverlayFont(String fontName, float fontSize) throws PDFException {
		if (documentContext == null)
			throw new PDFException("The resoure manager is null");

		// The name picks a standard font in WinAnsiEncoding, taking its metrics at the given size;
		// without a document context a PDFException is thrown.
		int standardIndex = PdfFontFactory.standardFontIndex(fontName);
		this.fontResource = documentContext.getFontManager().getStandardFont(standardIndex, "WinAnsiEncoding").getMetrics(fontSize);
		this.fontSize = fontSize;
		updateDefaultAppearance();
	}

	@Override
	public boolean isDeletable() {
		return true;
	}
	
	/**
	 * One drawn line: its start point relative to the annotation rectangle, the font, possibly
	 * fitted, and the text.
	 */
	private class TextRun {
		private Point2D.Double point;
		private FontBase font;
		private String text;

		private TextRun(Point2D.Double p, FontBase font, String text) {
			this.point = p;
			this.font = font;
			this.text = text;
		}
	}


	@Override
	public Date getCreationDate() {
		return creationDate;
	}

	@Override
	public boolean isSelectable() {
		// Always false for this annotation.
		return false;
	}

	@Override
	public Vector<AnnotationHost.LineEndingType> getTransferables() {
		return defaultTypes;
	}

	/**
	 * Return the collection of keys for this annotation's customizable fields.
	 */
	public Vector<AnnotationHost.LineEndingType> getAllTypes() {
		return allTypes;
	}

}
