/*
 * Represents highlight, underline, squiggly and strike-out markup annotations, each marking text
 * through a list of quads whose y values are measured downward from the page top (page height
 * minus the PDF y). The subtype string sets a markup type code, and that code decides which shape
 * each quad produces. revalidate rebuilds three derived shapes from quadList relative to
 * rectangle's origin: a sorted quad outline, a padded union of the quads, and the drawn markup
 * path. Those shapes need rebuilding after the quads or the rectangle change, which the list
 * constructor, parseSubclassFields and applyTransform do. setRectangleFromQuads derives the bounds
 * and writes them into the dictionary, and prepareAppearance turns the markup path into the
 * appearance. The class also converts to and from XML elements and reads the text lying under the
 * quads.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.TextMarkup;
import com.solvalio.pdf.annotations.actions.BaseAnnotationComponent;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.graphics.BlendModes;
import com.solvalio.pdf.dialogs.AppearanceBuilder;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.PermissionChecks;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.page.PDFPage;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.xml.XmlElement;
import com.solvalio.util.DebugLog;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * Inherited state such as rectangle, dictionary, appearance, component, color and pageHeight is
 * read and rewritten throughout, so the order of the calls that touch it matters.
 */
public class TextMarkupAnnotation extends AbstractAnnotation implements TextMarkup {
	/**
	 * Localized display names for each markup type
	 */
	public static String highlightText = Messages.LocalizedStrings.getString("HighlightText"), //$NON-NLS-1$
			squigglyText = Messages.LocalizedStrings.getString("SquigglyUnderlineText"), //$NON-NLS-1$
			crossOutText = Messages.LocalizedStrings.getString("CrossOutText"), //$NON-NLS-1$
			underlineText = Messages.LocalizedStrings.getString("UnderlineText"); //$NON-NLS-1$

	/**
	 * Unrecognised subtypes map to UNKNOWN_TYPE, so createQuadShape returns an empty path for them
	 * and toString returns an empty string.
	 */
	private static final int HIGHLIGHT_TYPE = 0, UNDERLINE_TYPE = 1, SQUIGGLY_TYPE = 2, STRIKEOUT_TYPE = 3,
			UNKNOWN_TYPE = -1;

	/**
	 * Markup type derived from the subtype.
	 */
	private int markupType;
	/**
	 * Each entry is indexed at points 0 to 3 by the shape builders. The list constructor copies
	 * the list but keeps the caller's point arrays, and setQuadList keeps the vector itself.
	 */
	private Vector<Point2D[]> quadList;
	private String subtype;
	/**
	 * One piece per quad, relative to rectangle's origin; prepareAppearance fills it for
	 * highlights and strokes it for the other types.
	 */
	private GeneralPath highlightPath;
	/**
	 * Outlines of the angle-sorted quads, relative to rectangle's origin, returned by getQuadPath.
	 */
	private GeneralPath quadPath;
	/**
	 * Union of the quads after each is padded by one unit, returned by getQuadArea.
	 */
	private Area quadArea;

	/**
	 * Composite used when drawing the highlight appearance.
	 */
	public final static Composite highlightComposite = BlendModes.getComposite("Multiply", 1f);

	/**
	 * Translucent composite with Opacity of 50%
	 */
	public final static AlphaComposite translucentComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
			0.5f);

	/**
	 * Assigned only by setIntent and copy; it stays null when no usable intent was given, and
	 * getDisplayName then falls back to the superclass name.
	 */
	private String intent;

	/**
	 * One static vector holding the colour and opacity keys, returned by getTransferables for
	 * every instance.
	 */
	private static final Vector<AnnotationHost.LineEndingType> intentTypes = new Vector<AnnotationHost.LineEndingType>();

	static {
		intentTypes.add(AnnotationHost.colorKey);
		intentTypes.add(AnnotationHost.opacityKey);
	}

	/**
	 * Creates an empty text markup annotation.
	 * 
	 * @param pageHeight
	 *            height of the page where this annotation belongs to
	 * @param intent
	 *            the annotation intent
	 * @param documentContext
	 *            the owning document context
	 */
	public TextMarkupAnnotation(double pageHeight, String intent, DocumentContext documentContext) {
		super(pageHeight, documentContext);
		creationDate = new Date();

		// The same creation date is kept in the field and, converted by RectUtil.toPDFDate, in the
		// dictionary.
		dictionary.set("CreationDate", RectUtil.toPDFDate(creationDate)); //$NON-NLS-1$
		// This constructor sets no subtype; copy() assigns subtype and markupType directly
		// afterwards.
		setQuadList(new Vector<Point2D[]>());
		setIntent(intent);
	}

	/**
	 * Creates a text markup annotation from its contents, quads, subtype and
	 * intent.
	 * 
	 * @param contents
	 *            the annotation contents
	 * @param quads
	 *            the quad points
	 * @param subtype
	 *            - the annotation subtype
	 * @param intent
	 *            the annotation intent
	 * @param documentContext
	 *            the owning document context
	 */
	public TextMarkupAnnotation(String contents, List<Point2D[]> quads, String subtype, String intent,
			DocumentContext documentContext) {
		// Page height starts at 0 here, so setRectangleFromQuads below converts the rectangle with
		// a height of 0.
		super(0, documentContext);
		creationDate = new Date();
		dictionary.set("CreationDate", RectUtil.toPDFDate(creationDate)); //$NON-NLS-1$
		setContents(contents);
		// The subtype has to be set before getDefaultSubject, which chooses the localized subject
		// from markupType.
		setSubtype(subtype);
		setSubject(getDefaultSubject());
		setIntent(intent);

		// Bounds are derived only when quads exist; revalidate then builds the shapes relative to
		// those bounds, or leaves them empty.
		if (quads != null && quads.size() > 0) {
			quadList = new Vector<Point2D[]>(quads);
			setRectangleFromQuads();
		} else {
			quadList = new Vector<Point2D[]>();
		}
		revalidate();
	}

	/**
	 * Each call wraps this annotation in a new component at pos.
	 */
	@Override
	public JComponent createComponent(Point2D pos, IPDFActionHandler actionHandler) {
		return new BaseAnnotationComponent(this, pos, actionHandler);
	}

	@Override
	public int getMarkupType() {
		return markupType;
	}

	@Override
    public String getSubtype() {
		return subtype;
	}

	/**
	 * A missing Subtype becomes the literal "Null", which matches no name and gives UNKNOWN_TYPE;
	 * "StrikeOutTextEdit" is normalised to "StrikeOut" before matching.
	 */
	private void loadSubtype(PdfDictionary dictionary) throws PDFException {
		PdfName subType = (PdfName) dictionary.getValue("Subtype"); //$NON-NLS-1$
		subtype = subType != null ? subType.getName() : "Null"; //$NON-NLS-1$
		if (subtype != null && subtype.equals("StrikeOutTextEdit")) //$NON-NLS-1$
			subtype = "StrikeOut"; //$NON-NLS-1$

		if (PdfUtil.objectsEqual(subtype, ("Highlight"))) { //$NON-NLS-1$
			markupType = HIGHLIGHT_TYPE;
		} else if (PdfUtil.objectsEqual(subtype, ("Underline"))) { //$NON-NLS-1$
			markupType = UNDERLINE_TYPE;
		} else if (PdfUtil.objectsEqual(subtype, ("StrikeOut"))) { //$NON-NLS-1$
			markupType = STRIKEOUT_TYPE;
		} else if (PdfUtil.objectsEqual(subtype, ("StrikeOutTextEdit"))) { //$NON-NLS-1$
			markupType = STRIKEOUT_TYPE;
		} else if (PdfUtil.objectsEqual(subtype, ("Squiggly"))) { //$NON-NLS-1$
			markupType = SQUIGGLY_TYPE;
		} else {
			markupType = UNKNOWN_TYPE;
		}
	}

	/**
	 * The field keeps the caller's string, so a "StrikeOutTextEdit" subtype stays visible through
	 * getSubtype while the dictionary and markupType use "StrikeOut". The dictionary write is
	 * skipped when there is no dictionary yet.
	 */
	@Override
	public void setSubtype(String newSubType) {
		subtype = newSubType;

		if (newSubType != null && newSubType.equals("StrikeOutTextEdit")) //$NON-NLS-1$
			newSubType = "StrikeOut"; //$NON-NLS-1$

		if (dictionary != null)
			dictionary.set("Subtype", new PdfName(newSubType)); //$NON-NLS-1$

		if (PdfUtil.objectsEqual(newSubType, ("Highlight"))) { //$NON-NLS-1$
			markupType = HIGHLIGHT_TYPE;
		} else if (PdfUtil.objectsEqual(newSubType, ("Underline"))) { //$NON-NLS-1$
			markupType = UNDERLINE_TYPE;
		} else if (PdfUtil.objectsEqual(newSubType, ("StrikeOut"))) { //$NON-NLS-1$
			markupType = STRIKEOUT_TYPE;
		} else if (PdfUtil.objectsEqual(newSubType, "StrikeOutTextEdit")) { //$NON-NLS-1$
			markupType = STRIKEOUT_TYPE;
		} else if (PdfUtil.objectsEqual(newSubType, ("Squiggly"))) { //$NON-NLS-1$
			markupType = SQUIGGLY_TYPE;
		} else {
			markupType = UNKNOWN_TYPE;
		}
	}

	/**
	 * Empty string for UNKNOWN_TYPE, otherwise the localized label of the type.
	 */
	@Override
	public String toString() {
		String string = ""; //$NON-NLS-1$
		if (markupType == HIGHLIGHT_TYPE) {
			string = highlightText;
		} else if (markupType == SQUIGGLY_TYPE) {
			string = squigglyText;
		} else if (markupType == STRIKEOUT_TYPE) {
			string = crossOutText;
		} else if (markupType == UNDERLINE_TYPE) {
			string = underlineText;
		}

		return string;
	}

	/**
	 * Decided by the device type reported through the context's device configuration.
	 */
	private static boolean isPrinterDevice(Graphics2D g2d) {
		if (g2d.getDeviceConfiguration().getDevice().getType() == GraphicsDevice.TYPE_PRINTER) {
			return true;
		}
		return false;
	}

	/**
	 * Highlights go to a printer through a Graphics2D implementation from outside this code's own
	 * packages on a supported Java version. They are then filled directly at 50% opacity instead
	 * of through the multiply composite used in prepareAppearance. Every other case paints the
	 * appearance, building it first when none exists.
	 */
	@Override
	public void drawContent(Graphics2D g2d) {
		if (markupType == HIGHLIGHT_TYPE && !g2d.getClass().getName().startsWith("com.solvalio") && JavaVersion.isSupported() //$NON-NLS-1$
				&& isPrinterDevice(g2d)) {
			// The saved composite is restored so later drawing on the same context is not left
			// translucent.
			Composite savedComposite = g2d.getComposite();
			g2d.setComposite(translucentComposite);
			g2d.setColor(getColor());
			g2d.fill(highlightPath);
			g2d.setComposite(savedComposite);
		} else {
			try {
				if (getAppearance() == null) {
					createAppearance();
				}

				paintWithAppearance(g2d);
			} catch (PDFException pe) {
				DebugLog.log(pe);
			}
		}
	}

	/**
	 * Highlights fill highlightPath with the colour under the multiply composite at the annotation
	 * opacity. Other types stroke it, adding a source-over alpha composite only when opacity is
	 * below 1. Both branches pass the shape through flipShape before handing it to the builder.
	 */
	@Override
	protected void prepareAppearance(AppearanceBuilder builder) throws PDFException {
		if (markupType == HIGHLIGHT_TYPE) {
			builder.setStrokeColor(color);

			builder.setFillColor(color);
			builder.applyComposite(highlightComposite, getOpacity());
			builder.fillShape(flipShape(highlightPath));
		} else {
			builder.setStrokeColor(color);

			if (getOpacity() < 1f) {
				builder.applyComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity), getOpacity());
			}

			builder.strokeShape(flipShape(highlightPath));
		}
	}

	/**
	 * Each point is cloned, so rotating the copy leaves the points in quadList unchanged.
	 */
	private static Point2D[] copyQuad(Point2D[] quad) {
		Point2D[] newQuad = new Point2D[quad.length];
		for (int i = 0; i < quad.length; i++) {
			newQuad[i] = (Point2D) quad[i].clone();
		}
		return newQuad;
	}

	/**
	 * Starts every shape from scratch, so a null or empty quad list leaves all three empty. Each
	 * quad is offset by rectangle's x and y, making the shapes local to the annotation bounds; a
	 * rectangle change therefore needs another revalidate.
	 */
	@Override
	public void revalidate() {
		quadPath = new GeneralPath();
		highlightPath = new GeneralPath();
		quadArea = new Area();

		if (quadList != null) {
			for (int i = 0; i < quadList.size(); i++) {
				double pointOffsetX = rectangle.x;
				double pointOffsetY = rectangle.y;
				Point2D[] quad = quadList.get(i);
				// The outline and padded area use the angle-sorted points. highlightPath uses the
				// quad as stored, because the markup builders treat points 0-1 and 2-3 as opposite
				// edges.
				Point2D[] sortedQuad = sortQuadPoints(quad);
				quadPath.append(createQuadPath(sortedQuad, pointOffsetX, pointOffsetY), false);
				// One unit of padding makes quadArea slightly larger than quadPath.
				Point2D[] bigQuad = expandQuad(sortedQuad, 1);
				quadArea.add(new Area(createQuadPath(bigQuad, pointOffsetX, pointOffsetY)));
				highlightPath.append(createQuadShape(quad, pointOffsetX, pointOffsetY), false);
			}
		}
	}

	/**
	 * Builds the markup shape for a quad. A rotated quad is first turned back
	 * to horizontal and the resulting shape is rotated to the quad angle.
	 */
	private Shape createQuadShape(Point2D[] quad, double pointOffsetX, double pointOffsetY) {

		// For a top edge from (0,10) to (10,0), theta is atan2(10, 10) = π/4, and rotating by π/4
		// turns the edge vector (10,-10) into about (14.14, 0), a level edge.
		double theta = quadAngle(quad);

		// The offset point is rotated together with the quad, so subtracting it still yields
		// coordinates relative to the rotated origin.
		if (theta != 0) {
			// Make copy so we don't change points in quadList
			quad = copyQuad(quad);

			// un-rotate
			AffineTransform at = AffineTransform.getRotateInstance(theta);
			at.transform(quad, 0, quad, 0, quad.length);

			Point2D.Double pt = new Point2D.Double(pointOffsetX, pointOffsetY);
			at.transform(pt, pt);

			pointOffsetX = pt.getX();
			pointOffsetY = pt.getY();
		}

		Shape shape = null;

		if (markupType == UNDERLINE_TYPE) {
			shape = createUnderlineShape(pointOffsetX, pointOffsetY, quad);
		} else if (markupType == STRIKEOUT_TYPE) {
			shape = createStrikeOutShape(pointOffsetX, pointOffsetY, quad);
		} else if (markupType == SQUIGGLY_TYPE) {
			shape = createSquigglyShape(pointOffsetX, pointOffsetY, quad);
		} else if (markupType == HIGHLIGHT_TYPE) {
			shape = createHighlightShape(pointOffsetX, pointOffsetY, quad);
		} else {
			// Unknown types return an empty path and skip the back-rotation.
			return new GeneralPath();
		}

		// Rotate back to original angle
		if (theta != 0) {
			// Since the shape was built as R(p) - R(offset) = R(p - offset), rotating by -theta
			// gives p - offset: the original slant, still relative to rectangle's origin.
			return AffineTransform.getRotateInstance(-theta).createTransformedShape(shape);
		}

		return shape;
	}

	/**
	 * Uses the edge from point 0 to point 1, with the y difference negated because y grows
	 * downward; a level edge gives exactly 0, which skips all rotation in the callers.
	 */
	private double quadAngle(Point2D[] quad) {
		return Math.atan2(quad[0].getY() - quad[1].getY(), quad[1].getX() - quad[0].getX());
	}

	/**
	 * Creates a squiggly shape subtracting the location of the annotation's
	 * upper left corner to position it around (0, 0) instead of the page
	 * coordinates.
	 * 
	 * Created shape for a diagonal quad containing these points for example:
	 *
	 * <pre>
	 *  0---------------1
	 *  |              / 
	 *  |            /
	 *  |          /
	 *  |        /
	 *  2------3
	 * </pre>
	 * 
	 * @return a squiggly shape
	 */
	public Shape createSquigglyShape(double pointOffsetX, double pointOffsetY, Point2D[] quad) {
		Line2D.Double bottomLine = new Line2D.Double(quad[2].getX() - pointOffsetX, quad[2].getY() - pointOffsetY,
				quad[3].getX() - pointOffsetX, quad[3].getY() - pointOffsetY);

		Line2D.Double topLine = new Line2D.Double(quad[2].getX() * 0.88 + quad[0].getX() * 0.12 - pointOffsetX,
				quad[2].getY() * 0.88 + quad[0].getY() * 0.12 - pointOffsetY,
				quad[3].getX() * 0.88 + quad[1].getX() * 0.12 - pointOffsetX,
				quad[3].getY() * 0.88 + quad[1].getY() * 0.12 - pointOffsetY);

		GeneralPath thepath = new GeneralPath();
		thepath.moveTo((float) bottomLine.getX1(), (float) bottomLine.getY1());
		double apeakstep = 3f;
		boolean afirstone = true;
		double alength = Point2D.distance(bottomLine.getX1(), bottomLine.getY1(), bottomLine.getX2(), bottomLine.getY2());
		// Both lines are sampled at the same fraction s / alength, so each peak sits over its
		// matching point on the bottom edge.
		for (double s = apeakstep; s < alength; s = s + apeakstep) {
			if (!afirstone)
				thepath.lineTo((float) (bottomLine.getX1() + (bottomLine.getX2() - bottomLine.getX1()) * s / alength),
						(float) (bottomLine.getY1() + (bottomLine.getY2() - bottomLine.getY1()) * s / alength));
			else
				thepath.lineTo((float) (topLine.getX1() + (topLine.getX2() - topLine.getX1()) * s / alength),
						(float) (topLine.getY1() + (topLine.getY2() - topLine.getY1()) * s / alength));
			afirstone = !afirstone;
		}

		return thepath;
	}

	/**
	 * Creates a strike-out shape subtracting the location of the annotation's
	 * upper left corner to position it around (0, 0) instead of the page
	 * coordinates.
	 * 
	 * Created shape for a diagonal quad containing these points for example:
	 *
	 * <pre>
	 *  0---------------1
	 *  |              / 
	 *  |            /
	 * 0.4        /
	 *  |        /
	 *  2------3
	 * </pre>
	 * 
	 * @return a strike-out shape
	 */
	public Shape createStrikeOutShape(double pointOffsetX, double pointOffsetY, Point2D[] quad) {
		// The line runs 40% of the way from the 2-3 edge toward the 0-1 edge. With point 0 at y
		// 100 and point 2 at y 110, y1 = 110*0.6 + 100*0.4 = 106, before the offset is subtracted.
		double x1, y1, x2, y2;

		y1 = quad[2].getY() * 0.6 + quad[0].getY() * 0.4 - pointOffsetY;
		x1 = quad[2].getX() * 0.6 + quad[0].getX() * 0.4 - pointOffsetX;
		y2 = quad[3].getY() * 0.6 + quad[1].getY() * 0.4 - pointOffsetY;
		x2 = quad[3].getX() * 0.6 + quad[1].getX() * 0.4 - pointOffsetX;

		return new Line2D.Double(x1, y1, x2, y2);
	}

	/**
	 * Creates an underline shape subtracting the location of the annotation's
	 * upper left corner to position it around (0, 0) instead of the page
	 * coordinates.
	 * 
	 * Created shape for a diagonal quad containing these points for example:
	 *
	 * <pre>
	 *  0---------------1
	 *  |              / 
	 *  |            /
	 * 0.9        /
	 *  |        /
	 *  2------3
	 * </pre>
	 * 
	 * @return an underline shape
	 */
	public Shape createUnderlineShape(double pointOffsetX, double pointOffsetY, Point2D[] quad) {
		// Same interpolation as the strike-out but only 10% toward the 0-1 edge. With point 0 at y
		// 100 and point 2 at y 110, y1 = 110*0.9 + 100*0.1 = 109, before the offset is subtracted.
		double y1, x1, y2, x2;

		y1 = quad[2].getY() * 0.9 + quad[0].getY() * 0.1 - pointOffsetY;
		x1 = quad[2].getX() * 0.9 + quad[0].getX() * 0.1 - pointOffsetX;
		y2 = quad[3].getY() * 0.9 + quad[1].getY() * 0.1 - pointOffsetY;
		x2 = quad[3].getX() * 0.9 + quad[1].getX() * 0.1 - pointOffsetX;

		Point2D.Double pt1 = new Point2D.Double(x1, y1);
		Point2D.Double pt2 = new Point2D.Double(x2, y2);

		return new Line2D.Double(pt1, pt2);
	}

	/**
	 * Creates a highlight shape subtracting the location of the annotation's
	 * upper left corner to position it around (0, 0) instead of the page
	 * coordinates.
	 * 
	 * Created shape for a diagonal quad containing these points for example:
	 *
	 * <pre>
	 *  0---------------1
	 *  |              / 
	 *  |            /
	 *  |          /
	 *  |        /
	 *  2------3
	 * </pre>
	 * 
	 * @return a highlight shape
	 */
	public Shape createHighlightShape(double pointOffsetX, double pointOffsetY, Point2D[] quad) {
		// x1 and x2 are the outermost x of the left and right sides, and w is the height from
		// point 0 to point 2. Only two open half-ellipse caps are built, each w/3 wide and centred
		// on its side, so with w = 12 the left cap spans x1-2 to x1+2. Appending with connect true
		// joins them, and filling closes the path into a band with rounded ends.
		double x1 = Math.min(quad[2].getX(), quad[0].getX());
		double x2 = Math.max(quad[3].getX(), quad[1].getX());
		double w = quad[2].getY() - quad[0].getY();
		x1 = x1 - pointOffsetX;
		x2 = x2 - pointOffsetX;

		GeneralPath path = new GeneralPath();

		// Rounded ends on the left and right sides of the quad
		path.append(new Arc2D.Double(x1 - (w / 6), quad[0].getY() - pointOffsetY, (w / 3), w, 90, 180, Arc2D.OPEN),
				true);
		path.append(new Arc2D.Double(x2 - (w / 6), quad[1].getY() - pointOffsetY, (w / 3), w, -90, 180, Arc2D.OPEN),
				true);

		return path;
	}

	/**
	 * Generates a quadrilateral path subtracting the location of the
	 * annotation's upper left corner to position it around (0, 0) instead of
	 * the page coordinates
	 */
	private GeneralPath createQuadPath(Point2D[] quad, double pointOffsetX, double pointOffsetY) {
		// Closed outline through the points in array order, shifted by the offset; a crossing
		// order would give a self-intersecting outline, which is why revalidate sorts first.
		GeneralPath generalPath = new GeneralPath();
		generalPath.moveTo((float) (quad[0].getX() - pointOffsetX), (float) (quad[0].getY() - pointOffsetY));
		float pointX, pointY;

		for (int j = 0; j < 4; j++) {
			pointX = (float) (quad[j].getX() - pointOffsetX);
			pointY = (float) (quad[j].getY() - pointOffsetY);
			generalPath.lineTo(pointX, pointY);
		}

		generalPath.closePath();

		return generalPath;
	}

	/**
	 * The starting point of the quad shape is arbitrary, so it's resulting hit
	 * test path may not work. This orders the points by descending angle
	 * around the quad center.
	 */
	public Point2D[] sortQuadPoints(Point2D[] quad) {

		// Repeatedly takes the remaining point with the largest angle around the centre, which
		// sorts the points by descending angle; the centre averages points 0 to 3 only. For a
		// square about its centre the points come out at 315, 225, 135 and 45 degrees, so the
		// outline walks around without crossing.
		Point2D.Double centerPoint = new Point2D.Double((quad[0].getX() + quad[1].getX() + quad[2].getX() + quad[3].getX()) / 4,
				(quad[0].getY() + quad[1].getY() + quad[2].getY() + quad[3].getY()) / 4);
		Point2D[] newQuad = new Point2D[quad.length];
		Vector<Point2D> quadVector = new Vector<Point2D>(Arrays.asList(quad));

		int i = 0;
		while (quadVector.size() > 0) {
			int index = indexOfMaxAngle(centerPoint, quadVector);
			newQuad[i++] = quadVector.get(index);
			quadVector.removeElementAt(index);
		}

		return newQuad;
	}

	/**
	 * Each corner gets the scaled normals of both adjoining edges added, from unitNormal with the
	 * y part negated here. For the square sorted as above with padding 1, (1,-1) moves to (2,-2)
	 * and (-1,-1) to (-2,-2), so that quad grows one unit on every side.
	 */
	private Point2D[] expandQuad(Point2D[] quad, int padding) {
		Point2D[] newQuad = new Point2D[quad.length];

		for (int i = 0; i < quad.length; i++) {
			Point2D prev = i == 0 ? quad[quad.length - 1] : quad[i - 1];
			Point2D cur = quad[i];
			Point2D left = unitNormal(prev, cur);
			left.setLocation(left.getX() * padding, left.getY() * -padding);
			Point2D next = i == quad.length - 1 ? quad[0] : quad[i + 1];
			Point2D right = unitNormal(cur, next);
			right.setLocation(right.getX() * padding, right.getY() * -padding);
			left.setLocation(quad[i].getX() + left.getX() + right.getX(), quad[i].getY() + left.getY() + right.getY());
			newQuad[i] = left;
		}

		return newQuad;
	}

	/**
	 * Returns (dy/len, dx/len) for the difference p1 - p2; after expandQuad negates y it becomes
	 * (dy, -dx)/len, perpendicular to the edge. Identical points give (0,0), so a degenerate edge
	 * adds no padding.
	 */
	private Point2D unitNormal(Point2D p1, Point2D p2) {
		if (p1.equals(p2))
			return new Point2D.Double();

		Point2D.Double diff = new Point2D.Double(p1.getX() - p2.getX(), p1.getY() - p2.getY());

		assert (diff.y != 0 || diff.x != 0);

		double len = Math.sqrt(diff.y * diff.y + diff.x * diff.x);

		return new Point2D.Double(diff.y / len, diff.x / len);
	}

	/**
	 * Only a strictly larger angle replaces the maximum, so ties keep the earlier index; the
	 * vector needs at least one element, as element 0 is read first.
	 */
	private int indexOfMaxAngle(Point2D center, Vector<Point2D> quadVector) {
		int max = 0;
		double mAngle = angleFrom(center, quadVector.get(max));
		for (int j = 1; j < quadVector.size(); j++) {
			double angle = angleFrom(center, quadVector.get(j));

			if (angle > mAngle) {
				mAngle = angle;
				max = j;
			}
		}

		return max;
	}

	/**
	 * Maps atan2's range of -π to π onto 0 to 2π; an atan2 result of -π/2 becomes 3π/2, and the
	 * loop runs at most once.
	 */
	private double angleFrom(Point2D center, Point2D point) {
		double angle = Math.atan2(point.getY() - center.getY(), point.getX() - center.getX());

		while (angle < 0)
			angle += 2 * Math.PI;

		return angle;
	}

	@Override
	public Vector<Point2D[]> getQuadList() {
		return quadList;
	}

	/**
	 * Neither bounds nor shapes are rebuilt here; setRectangleFromQuads and revalidate do that.
	 */
	@Override
	public void setQuadList(Vector<Point2D[]> quads) {
		quadList = quads;
	}

	/**
	 * Nothing happens without quads or when the computed bounds equal the current rectangle. That
	 * stop is what ends the nested call from invalidateAppearance after one round. The shapes are
	 * not rebuilt here, even though they depend on rectangle.
	 */
	@Override
	public void setRectangleFromQuads() {
		Rectangle2D r = computeBounds();

		if (r != null && !rectangle.equals(r)) {
			rectangle.setRect(r);

			if (dictionary != null) {
				dictionary.set("Rect", RectUtil.toPDFRect(rectangle, pageHeight)); //$NON-NLS-1$
			}

			if (component != null && component instanceof SelectableAnnotationComponent) {
				((SelectableAnnotationComponent) component).updateBounds();
			}

			invalidateAppearance();
		}
	}

	/**
	 * While an appearance still exists, bounds are re-derived from the quads first; the resulting
	 * nested call back into this method finds the rectangle unchanged.
	 */
	@Override
	public void invalidateAppearance() {
		if (appearance != null) {
			setRectangleFromQuads();
			if (component != null && component instanceof SelectableAnnotationComponent) {
				((SelectableAnnotationComponent) component).updateBounds();
			}
		}

		super.invalidateAppearance();
	}

	/**
	 * Covers points 0 to 3 of every quad, using the widened quad for highlights so the rounded
	 * caps fit, and adds 1 to width and height. An underline quad spanning x 10 to 50 and y 100 to
	 * 112 gives (10, 100, 41, 13).
	 */
	private Rectangle2D computeBounds() {
		if (quadList != null && quadList.size() > 0) {
			Point2D[] quad = quadList.get(0);
			double minX = quad[0].getX(), minY = quad[0].getY();
			double maxX = minX, maxY = minY;

			for (int quadNum = 0; quadNum < quadList.size(); quadNum++) {
				quad = quadList.get(quadNum);

				if (markupType == HIGHLIGHT_TYPE) {
					quad = expandQuadHorizontally(quad);
				}

				for (int pntNum = 0; pntNum < 4; pntNum++) {
					minX = Math.min(minX, quad[pntNum].getX());
					minY = Math.min(minY, quad[pntNum].getY());
					maxX = Math.max(maxX, quad[pntNum].getX());
					maxY = Math.max(maxY, quad[pntNum].getY());
				}
			}

			return new Rectangle2D.Double(minX, minY, maxX - minX + 1, maxY - minY + 1);
		}

		return null;
	}

	/**
	 * Highlights extend past the quad area horizontally by a sixth of the text
	 * height. The quad is expanded here so that the bounding rectangle covers
	 * that portion.
	 */
	private Point2D[] expandQuadHorizontally(Point2D[] quad) {
		// Levels a slanted copy, moves corners 0 and 2 to the leftmost x minus a sixth of the
		// height and corners 1 and 3 to the rightmost x plus it, then rotates back. That sixth
		// equals the half-width of the caps in createHighlightShape. A level quad from x 10 to 50
		// with height 12 becomes 8 to 52.
		Point2D[] newQuad = copyQuad(quad);
		double theta = quadAngle(quad);

		if (theta != 0) {
			AffineTransform at = AffineTransform.getRotateInstance(theta);
			at.transform(quad, 0, newQuad, 0, quad.length);
		}

		double inset = (newQuad[2].getY() - newQuad[0].getY()) / 6f;
		double minX = Math.min(newQuad[0].getX(), newQuad[2].getX());
		double maxX = Math.max(newQuad[1].getX(), newQuad[3].getX());

		newQuad[0].setLocation(minX - inset, newQuad[0].getY());
		newQuad[2].setLocation(minX - inset, newQuad[2].getY());
		newQuad[1].setLocation(maxX + inset, newQuad[1].getY());
		newQuad[3].setLocation(maxX + inset, newQuad[3].getY());

		if (theta != 0) {
			AffineTransform at = AffineTransform.getRotateInstance(-theta);
			at.transform(newQuad, 0, newQuad, 0, quad.length);
		}

		return newQuad;
	}

	/**
	 * Rewrites QuadPoints from quadList, eight numbers per quad in point order 0 to 3, turning y
	 * back with height - y. With height 792 a point at y 100 is written as 692; a dictionary must
	 * exist.
	 */
	@Override
	public void setPageHeight(double height) {
		super.setPageHeight(height);

		PdfArray quadPoints = new PdfArray();
		Vector<Point2D[]> quads = getQuadList();
		for (int i = 0; i < quads.size(); i++) {
			Point2D[] pnts = quads.get(i);
			for (int j = 0; j < 4; j++) {
				quadPoints.add(new PdfNumber(pnts[j].getX()));
				quadPoints.add(new PdfNumber(height - pnts[j].getY()));
			}
		}
		dictionary.set("QuadPoints", quadPoints); //$NON-NLS-1$
	}

	/**
	 * Both strike-out spellings export as strikeout. The coords come from the dictionary's
	 * QuadPoints, so they are in PDF coordinates rather than the y-down quads.
	 */
	@Override
	protected XmlElement createXmlNode() throws PDFException {
		XmlElement annotationData = null;
		if (PdfUtil.stringsEqual(getSubtype(), "Highlight"))//$NON-NLS-1$
			annotationData = new XmlElement("highlight"); //$NON-NLS-1$
		else if (PdfUtil.stringsEqual(getSubtype(), "Underline"))//$NON-NLS-1$
			annotationData = new XmlElement("underline"); //$NON-NLS-1$
		else if (PdfUtil.stringsEqual(getSubtype(), "Squiggly"))//$NON-NLS-1$
			annotationData = new XmlElement("squiggly"); //$NON-NLS-1$
		else if (PdfUtil.stringsEqual(getSubtype(), "StrikeOut") || PdfUtil.stringsEqual(getSubtype(), "StrikeOutTextEdit"))//$NON-NLS-1$//$NON-NLS-2$
			annotationData = new XmlElement("strikeout"); //$NON-NLS-1$

		if (dictionary.get("QuadPoints") != null) //$NON-NLS-1$
			CommentExporter.writeNumberArray(annotationData, "coords", (PdfArray) dictionary.get("QuadPoints")); //$NON-NLS-1$ //$NON-NLS-2$

		return annotationData;
	}

	/**
	 * Maps the element name to a Subtype and parses coords into QuadPoints when present; any other
	 * element name leaves dict unchanged.
	 */
	protected static void fillFromData(XmlElement element, PdfDictionary dict) throws PDFException {

		String name = element.getName();

		if (PdfUtil.objectsEqual(name, ("highlight"))) {//$NON-NLS-1$
			dict.set("Subtype", new PdfName("Highlight"));//$NON-NLS-1$//$NON-NLS-2$
			String coord = element.getAttribute("coords");//$NON-NLS-1$
			if (coord != null)
				dict.set("QuadPoints", CommentExporter.parseNumberList(coord));//$NON-NLS-1$
		} else if (PdfUtil.objectsEqual(name, ("underline"))) {//$NON-NLS-1$
			dict.set("Subtype", new PdfName("Underline"));//$NON-NLS-1$//$NON-NLS-2$
			String coord = element.getAttribute("coords");//$NON-NLS-1$
			if (coord != null)
				dict.set("QuadPoints", CommentExporter.parseNumberList(coord));//$NON-NLS-1$
		} else if (PdfUtil.objectsEqual(name, ("squiggly"))) {//$NON-NLS-1$
			dict.set("Subtype", new PdfName("Squiggly"));//$NON-NLS-1$//$NON-NLS-2$
			String coord = element.getAttribute("coords");//$NON-NLS-1$
			if (coord != null)
				dict.set("QuadPoints", CommentExporter.parseNumberList(coord));//$NON-NLS-1$
		} else if (PdfUtil.objectsEqual(name, ("strikeout"))) {//$NON-NLS-1$
			dict.set("Subtype", new PdfName("StrikeOut"));//$NON-NLS-1$//$NON-NLS-2$
			String coord = element.getAttribute("coords");//$NON-NLS-1$
			if (coord != null)
				dict.set("QuadPoints", CommentExporter.parseNumberList(coord));//$NON-NLS-1$
		}
	}

	/**
	 * An intent that PdfUtil.isEmpty rejects, or a missing dictionary, changes nothing, so the
	 * previous intent stays in both the field and the dictionary.
	 */
	public void setIntent(String intent) {
		if (dictionary != null && !PdfUtil.isEmpty(intent)) {
			dictionary.set("IT", new PdfName(intent)); //$NON-NLS-1$
			this.intent = intent;
		}
	}

	@Override
	public String getIntent() {
		return intent;
	}

	/**
	 * UNKNOWN_TYPE falls back to the highlight label here, whereas toString returns an empty
	 * string for it.
	 */
	@Override
	public String getDefaultSubject() {
		String subject = highlightText;
		if (markupType == SQUIGGLY_TYPE) {
			subject = squigglyText;
		} else if (markupType == STRIKEOUT_TYPE) {
			subject = crossOutText;
		} else if (markupType == UNDERLINE_TYPE) {
			subject = underlineText;
		}

		return subject;
	}

	/**
	 * Tests the intent, not the subtype, so a StrikeOutTextEdit subtype alone does not make
	 * isViewable return false.
	 */
	@Override
	public boolean isStrikeOutEdit() {
		return PdfUtil.stringsEqual(getIntent(), "StrikeOutTextEdit"); //$NON-NLS-1$
	}

	@Override
	public boolean isViewable() {
		// strike-out text edits are not displayable
		if (super.isViewable() && !isStrikeOutEdit())
			return true;
		else
			return false;
	}

	@Override
	public Shape getQuadArea() {
		return quadArea;
	}

	@Override
	public Shape getQuadPath() {
		return quadPath;
	}

	@Override
	public String getText(IPDFPage page) throws PDFPermissionException {
		// The permission check runs first and may throw before any text is read.
		PermissionChecks.requireTextExtraction(((PDFPage) page).getIDocument());
		try {
			// The quads are held with y turned down from the top of the page's media box; the
			// page reads them in its user space, so y is turned back up for it.
			AffineTransform toUserSpace = new AffineTransform(1, 0, 0, -1, 0, ((PDFPage) page).getMediaBox().getMaxY());
			// Each quad is flipped into a new array, leaving quadList unchanged; with a media box
			// top of 792, y 100 becomes 692.
			Vector<Point2D[]> quads = new Vector<Point2D[]>();
			for (Point2D[] quad : quadList) {
				Point2D[] userQuad = new Point2D[quad.length];
				toUserSpace.transform(quad, 0, userQuad, 0, quad.length);
				quads.add(userQuad);
			}
			return ((PDFPage) page).getTextInQuads(quads);
		} catch (PDFException e) {
			e.printStackTrace();
		}
		return ""; //$NON-NLS-1$
	}

	@Override
	public Vector<AnnotationHost.LineEndingType> getTransferables() {
		return intentTypes;
	}

	/**
	 * The copy gets intent, subtype and markupType directly plus what copyCreatorTo transfers, and
	 * keeps the empty quad list its constructor creates.
	 */
	@Override
	public BaseAnnotation copy() {
		TextMarkupAnnotation annot = new TextMarkupAnnotation(pageHeight, intent, documentContext);
		annot.intent = this.intent;
		annot.subtype = this.subtype;
		annot.markupType = this.markupType;
		super.copyCreatorTo(annot);
		return annot;
	}

	/**
	 * A set intent takes precedence over the superclass display name.
	 */
	@Override
	public String getDisplayName() {
		if (intent != null)
			return intent;

		return super.getDisplayName();
	}

	@Override
	public boolean isTextMarkup() {
		return true;
	}

	@Override
	public Date getCreationDate() {
		return creationDate;
	}

	/**
	 * Reads QuadPoints eight numbers at a time into four points, flipping y with pageHeight - y;
	 * numbers that do not fill a whole quad are dropped. Ten numbers give one quad with the last
	 * two ignored, and a missing array leaves an empty list.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void parseSubtypeFields(PdfDictionary annotDict, PageResources annotContext, FormOptions pageContext,
			double pageHeight) throws PDFException {
		Vector pointsArray = new Vector();
		// each quad is 8 numbers: four x/y pairs
		{
			PdfArray quads = (PdfArray) (annotDict.get("QuadPoints")); //$NON-NLS-1$
			if (quads != null) {
				for (int j = 0; quads.size() >= j + 8; j += 8) {
					Point2D[] points = new Point2D[4];
					for (int k = 0; k < 4; k++) {
						points[k] = new Point2D.Double(PdfUtil.toDouble(quads.get(j + k * 2)), pageHeight
								- PdfUtil.toDouble(quads.get(j + k * 2 + 1)));
					}
					pointsArray.add(points);
				}
			}
		}

		if (pointsArray != null && pointsArray.size() > 0) {
			quadList = new Vector<Point2D[]>(pointsArray);
		} else {
			quadList = new Vector<Point2D[]>();
		}
	}

	/**
	 * The subtype is loaded before the superclass parsing, and revalidate runs afterwards, so the
	 * shapes use the final markupType and whatever quads and rectangle parsing leaves.
	 */
	@Override
	protected void parseSubclassFields(PdfDictionary annotDict, PageResources annotContext, FormOptions pageContext,
			double pageHeight) throws PDFException {
		loadSubtype(annotDict);
		super.parseSubclassFields(annotDict, annotContext, pageContext, pageHeight);

		revalidate();
	}

	/**
	 * Every point goes through transformPoint before the superclass transform. Bounds are then
	 * re-derived from the moved quads, and revalidate comes last because the shapes are offset by
	 * the rectangle that setRectangleFromQuads has just updated.
	 */
	@Override
	public void applyTransform(AffineTransform at, double pageHeight) {
		for (Point2D[] quad : quadList) {
			for (int x = 0; x < quad.length; x++) {
				transformPoint(at, quad[x], pageHeight);
			}
		}

		super.applyTransform(at, pageHeight);

		setRectangleFromQuads();
		revalidate();
	}
}
