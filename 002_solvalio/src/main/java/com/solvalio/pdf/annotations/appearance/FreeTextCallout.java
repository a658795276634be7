/*
 * Models a free-text annotation whose box is joined to a point by a callout line of two or three
 * points, with optional line endings. The line's points and the inner text box are kept relative
 * to the annotation rectangle, with y growing downward; parseSubclassFields, buildCalloutArray and
 * computeMargins convert them to and from the dictionary's CL and RD entries. Changes to the
 * points, the inner rectangle, the stroke, the border style, the rotation or the scale go through
 * updateGeometry, which refits the rectangle around the border shape, and then syncDictionary,
 * which rewrites CL and RD. buildPath produces the single shape used both for painting and for
 * bounds.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Callout;
import com.solvalio.pdf.annotations.Vertices;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.content.GraphicsWrapper;
import com.solvalio.pdf.dialogs.AppearanceBuilder;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdfViewer.render.AppearanceForm;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.xml.XmlElement;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

public class FreeTextCallout extends FreeTextAnnotation implements Callout {

	/**
	 * Ending style at the first callout point; it keeps its default of 0 unless LE is an array.
	 */
	private int startStyle;
	private int endStyle = 4;
	/**
	 * Flat x,y pairs relative to the rectangle origin, with y downward; 4 values draw a straight
	 * line, 6 a bent one, and any other count draws no line.
	 */
	private double[] calloutPoints = new double[0];
	/**
	 * Text box in the same relative coordinates; it stays null until it is set or read from RD,
	 * and updateGeometry dereferences it without a check.
	 */
	private Rectangle2D innerRect;
	private float arrowSize = 10f;
	private double arrowScale = 10d;

	public FreeTextCallout(double radix, DocumentContext documentContext) {
		super(radix, documentContext);
		// Runs after the superclass constructor, so the intent and LE written here replace any
		// values set there.
		initCallout();
	}

	public FreeTextCallout(String pdfFileName, DocumentContext documentContext) {
		super(pdfFileName, documentContext);
		initCallout();
	}

	private void initCallout() {
		setIntent("FreeTextCallout"); //$NON-NLS-1$
		// A single name, so parseSubclassFields would read it as an end style only.
		dictionary.put("LE", new PdfName("OpenArrow"));
	}

	@Override
	public BaseAnnotation copy() {
		// With an inner rectangle, the copy gets clones through setInnerRect and setArrow, each of
		// which refits the bounds and rewrites CL and RD; without one, the points are assigned
		// directly, because updateGeometry would dereference the null innerRect.
		FreeTextCallout f = (FreeTextCallout) super.copy();
		if (innerRect != null) {
			f.setInnerRect((Rectangle2D.Double) innerRect.clone());
			f.setArrow(calloutPoints.clone());
		} else {
			f.calloutPoints = calloutPoints.clone();
		}
		return f;
	}

	@Override
	public BaseAnnotation getSource() {
		// Built with a null file name, filled by copyCreatorTo, and then given the same inner
		// rectangle and point handling as copy.
		FreeTextCallout f = new FreeTextCallout(null, documentContext);
		copyCreatorTo(f);
		if (innerRect != null) {
			f.setInnerRect((Rectangle2D.Double) innerRect.clone());
			f.setArrow(calloutPoints.clone());
		} else {
			f.calloutPoints = calloutPoints.clone();
		}
		return f;
	}

	@Override
	public String getDefaultSubject() {
		return Messages.LocalizedStrings.getString("Callout");
	}

	@Override
	public void setPageHeight(double pageHeight) {
		super.setPageHeight(pageHeight);
		// CL y values depend on pageHeight, so the dictionary is rewritten whenever pageHeight
		// changes.
		syncDictionary();
	}

	@Override
	public double getPageHeight() {
		// Inside a selectable component, the height is the top edge of the page's media box
		// (height plus y origin) rather than the stored value.
		if (component instanceof SelectableAnnotationComponent) {
			IPDFPage page = ((SelectableAnnotationComponent) component).getPage();
			return page.getMediaBox().getHeight() + page.getMediaBox().getY();
		}

		return super.getPageHeight();
	}

	/**
	 * Reads the line endings, the callout line points and the inner rectangle
	 * margins from the dictionary before loading the rest of the appearance.
	 */
	@Override
	protected void parseSubclassFields(PdfDictionary dict, PageResources annotationContext, FormOptions pageContext, double zoom) throws PDFException {
		// A single LE name sets only the end style, an array supplies start and end, and a missing
		// entry turns the end ending off.
		PdfObject obj = dict.get("LE"); //$NON-NLS-1$
		if (obj instanceof PdfName) {
			endStyle = parseLineEnding((PdfName) obj);
		} else if (obj instanceof PdfArray) {
			int[] ret = parseLineEndings((PdfArray) obj);
			startStyle = ret[0];
			endStyle = ret[1];
		} else {
			endStyle = 0;
		}

		// CL values become rectangle-relative with y flipped; with pageHeight 792, rectangle y 50
		// and CL y 700, the stored y is 792 - 700 - 50 = 42, so rectangle and pageHeight must
		// already be set.
		obj = dict.get("CL"); //$NON-NLS-1$
		if (obj instanceof PdfArray) {
			PdfArray arr = (PdfArray) obj;
			calloutPoints = new double[arr.size()];
			for (int i = 0; i < arr.size(); i++) {
				if (i % 2 == 1) {
					double value = arr.get(i).getDouble();
					calloutPoints[i] = pageHeight - value - rectangle.getY();
				} else {
					double value = arr.get(i).getDouble();
					calloutPoints[i] = value - rectangle.getX();
				}
			}
		}

		// RD margins become an inner rectangle; for a 200x100 rectangle and RD [5, 10, 15, 20], x
		// = 5, y = 20, width = 200 - 15 - 5 = 180 and height = 100 - 10 - 20 = 70, and a width or
		// height larger than the rectangle is clamped to it.
		obj = dict.get("RD");
		if (obj instanceof PdfArray) {
			PdfArray arr = (PdfArray) obj;
			double x = arr.get(0).getDouble();
			double y = arr.get(3).getDouble();
			double width = arr.get(2).getDouble();
			double height = arr.get(1).getDouble();
			width = rectangle.getWidth() - width - x;
			if (width > rectangle.getWidth())
				width = rectangle.getWidth();
			height = rectangle.getHeight() - height - y;
			if (height > rectangle.getHeight())
				height = rectangle.getHeight();
			innerRect = new Rectangle2D.Double(x, y, width, height);
			// Grows the rectangle if the border stroke would stick out past it.
			fitBoundsToBorder();
		}

		// Runs only after the callout geometry is in place.
		super.parseSubclassFields(dict, annotationContext, pageContext, zoom);
	}

	// expands the rectangle to accommodate width of the border
	private void fitBoundsToBorder() {
		// Margins are computed before the early return, but they are used only when no appearance
		// stream exists.
		double bw = getBorderWidth();
		double[] margins = computeMargins();

		if (getAppearance() != null)
			return;

		// Half of the stroke lies outside the shape's outline, so any margin below bw/2 means the
		// border would be clipped by the rectangle.
		if (margins[0] < (bw / 2) || margins[1] < (bw / 2) || margins[2] < (bw / 2) || margins[3] < (bw / 2)) {
			Rectangle2D r2d = createBorderShape().getBounds2D();
			r2d = new Rectangle2D.Double(r2d.getX() - (bw / 2), r2d.getY() - (bw / 2), r2d.getWidth() + bw, r2d.getHeight() + bw);
			
			// Moves the rectangle by the bounds offset; the loop and the inner rectangle shift
			// below undo that move in relative coordinates, so the points keep their page
			// positions. With bw 2, bounds x of -3 gives an offset of -4, rectangle x 100 becomes
			// 96 and a point at x 10 becomes 14.
			double x = rectangle.x + r2d.getX();
			double y = rectangle.y + r2d.getY();
			rectangle.setRect(x, y, r2d.getWidth(), r2d.getHeight());
			for (int i = 0; i < calloutPoints.length; i = i + 2) {
				calloutPoints[i] = calloutPoints[i] - r2d.getX();
				calloutPoints[i + 1] = calloutPoints[i + 1] - r2d.getY();
			}
			innerRect.setRect(innerRect.getX() - r2d.getX(), innerRect.getY() - r2d.getY(), innerRect.getWidth(), innerRect.getHeight());
		}
	}

	/**
	 * Writes the callout line points and the inner rectangle margins to the annotation dictionary.
	 */
	public void syncDictionary() {
		// Nothing is written before a dictionary exists.
		if (dictionary == null)
			return;

		// RD is built from computeMargins, the inverse of the RD parsing above.
		dictionary.put("CL", buildCalloutArray());
		double[] margins = computeMargins();
		PdfArray rectDifference = new PdfArray();

		for (int i = 0; i < margins.length; i++)
			rectDifference.add(new PdfNumber(margins[i]));
		dictionary.put("RD", rectDifference);
	}

	/**
	 * Inverse of the CL parsing; a relative y of 42 with pageHeight 792 and rectangle y 50 is
	 * written back as 700.
	 */
	private PdfArray buildCalloutArray() {
		double[] callout = calloutPoints;
		PdfArray arr = new PdfArray();
		for (int i = 0; i < callout.length; i++) {
			if (i % 2 == 1) {
				arr.add(new PdfNumber(pageHeight - callout[i] - rectangle.getY()));
			} else {
				arr.add(new PdfNumber(callout[i] + rectangle.getX()));
			}
		}
		return arr;
	}

	public float getArrowSize() {
		return arrowSize;
	}

	public double getArrowScale() {
		return arrowScale;
	}

	@Override
	public void setInnerRect(Rectangle2D r) {
		// The rectangle is kept by reference and is shifted in place by updateGeometry; it must be
		// non-null.
		innerRect = r;
		updateGeometry();
		syncDictionary();
	}

	@Override
	public Rectangle2D getInnerRect() {
		if (innerRect == null) {
			// Without an inner rectangle, the inherited borderRect serves as the text box.
			return borderRect;
		} else {
			return innerRect;
		}
	}

	/**
	 * Page-space integer bounds of the inner rectangle, each value rounded; null when there is no
	 * inner rectangle.
	 */
	public Rectangle getInnerBounds() {
		Rectangle r = null;
		if (innerRect != null) {
			int x = (int) Math.round(innerRect.getX() + rectangle.getX());
			int y = (int) Math.round(innerRect.getY() + rectangle.getY());
			int w = (int) Math.round(innerRect.getWidth());
			int h = (int) Math.round(innerRect.getHeight());
			r = new Rectangle(x, y, w, h);
		}
		return r;
	}

	/**
	 * Margins between the annotation rectangle and the inner rectangle, in the order of the RD entry.
	 */
	private double[] computeMargins() {
		// The order is left, top, right, bottom as read by the RD parsing; a 200x100 rectangle
		// with inner (5, 20, 180, 70) gives {5, 10, 15, 20}.
		double[] d = { 0, 0, 0, 0 };
		if (innerRect != null) {
			d[0] = innerRect.getX();
			d[3] = innerRect.getY();
			d[2] = rectangle.getWidth() - innerRect.getWidth() - innerRect.getX();
			d[1] = rectangle.getHeight() - innerRect.getHeight() - innerRect.getY();
		}
		return d;
	}

	// adjust the rectangle according to the inset rectangle and border width.
	public void updateGeometry() {
		// The bounds cover the box, the callout line and its endings, grown by half the border
		// width on each side.
		Rectangle2D r2d = createBorderShape().getBounds2D();
		double bw = getBorderWidth();
		r2d = new Rectangle2D.Double(r2d.getX() - (bw / 2), r2d.getY() - (bw / 2), r2d.getWidth() + bw, r2d.getHeight() + bw);
		// After this, the shape's bounding box starts at (bw/2, bw/2) in relative terms; shape
		// bounds (5, 8, 100, 50) with bw 2 move the rectangle by (4, 7) and resize it to 102x52.
		setBounds(rectangle.x + r2d.getX(), rectangle.y + r2d.getY(), r2d.getWidth(), r2d.getHeight());
		// Points and inner rectangle are shifted back by the same offset so they keep their page
		// positions.
		for (int i = 0; i < calloutPoints.length; i = i + 2) {
			calloutPoints[i] = calloutPoints[i] - r2d.getX();
			calloutPoints[i + 1] = calloutPoints[i + 1] - r2d.getY();
		}
		innerRect.setRect(innerRect.getX() - r2d.getX(), innerRect.getY() - r2d.getY(), innerRect.getWidth(), innerRect.getHeight());
		// The cached appearance is dropped because the geometry it was drawn from has changed.
		revalidate();
		invalidateAppearance();
	}

	/**
	 * Applies the rotation to the callout line and the inner rectangle.
	 */
	@Override
	public void setRotation(int rotation) {
		super.setRotation(rotation);
		if (innerRect != null) {
			// The transform for the negated rotation comes from PdfUtil for the current rectangle;
			// for rotation 0 it is the identity and nothing changes.
			AffineTransform rotationTransform = PdfUtil.getRotationTransform(-Math.toRadians(getRotation()), rectangle).transform;
			if (!rotationTransform.isIdentity()) {
				for (int i = 0; i < calloutPoints.length - 1; i += 2) {
					Point2D.Double pt = new Point2D.Double(calloutPoints[i], calloutPoints[i + 1]);
					rotationTransform.transform(pt, pt);
					calloutPoints[i] = pt.getX();
					calloutPoints[i + 1] = pt.getY();
				}
				// The inner rectangle becomes the bounding box of its rotated outline, after which
				// updateGeometry refits the annotation around the turned shape.
				innerRect = rotationTransform.createTransformedShape(innerRect).getBounds2D();
				updateGeometry();
			}
		}
	}

	@Override
	public void applyTransform(AffineTransform transform, double zoom) {
		super.applyTransform(transform, zoom);
		// Only the scale parts are kept, because the points are relative to the rectangle, which
		// the superclass call has already moved; with a scale of 2, the point (10, 5) becomes (20,
		// 10).
		AffineTransform at = AffineTransform.getScaleInstance(transform.getScaleX(), transform.getScaleY());
		// getArrow returns the live array, so the points are scaled in place.
		double[] arrow = getArrow();
		for (int i = 0; i < arrow.length; i += 2) {
			Point2D p = new Point2D.Double(arrow[i], arrow[i + 1]);
			at.transform(p, p);
			arrow[i] = p.getX();
			arrow[i + 1] = p.getY();
		}

		syncDictionary();
		// setInnerRect refits the bounds and syncs the dictionary again with the scaled inner
		// rectangle.
		setInnerRect(at.createTransformedShape(getInnerRect()).getBounds2D());
		revalidate();
	}

	/**
	 * Sets the points of the callout line, refits the bounds and stores the
	 * result in the dictionary.
	 */
	@Override
	public void setArrow(double[] points) {
		// The array itself is stored and is later shifted in place by updateGeometry, so the
		// caller's array changes too.
		calloutPoints = points;
		updateGeometry();
		syncDictionary();
	}

	@Override
	public double[] getArrow() {
		return calloutPoints;
	}

	/**
	 * Sets both the callout line points and the inner rectangle.
	 */
	public void setArrowAndInnerRect(double[] points, Rectangle2D inRect) {
		// Both are assigned before a single refit so that updateGeometry sees a matching pair;
		// inRect must be non-null.
		innerRect = inRect;
		calloutPoints = points;
		updateGeometry();
		syncDictionary();
	}

	@Override
	public void setBorderStyle(char style) {
		super.setBorderStyle(style);
		if (innerRect != null) {
			// A new border style changes the shape and so the bounds; this is skipped without an
			// inner rectangle because updateGeometry needs one.
			updateGeometry();
		}
	}

	@Override
	public void setStroke(BasicStroke s) {
		super.setStroke(s);
		if (innerRect != null) {
			updateGeometry();
		}
	}

	/**
	 * The last callout point: the second pair for 4 values, the third for 6, and null for any
	 * other length.
	 */
	public Point2D.Double getEndPoint() {
		Point2D.Double p = null;
		if (calloutPoints != null) {
			if (calloutPoints.length == 4)
				p = new Point2D.Double(calloutPoints[2], calloutPoints[3]);
			else if (calloutPoints.length == 6)
				p = new Point2D.Double(calloutPoints[4], calloutPoints[5]);
		}
		return p;
	}

	/**
	 * Only a bent line of 6 values has a middle point; otherwise null.
	 */
	public Point2D.Double getMiddlePoint() {
		Point2D.Double p = null;
		if (calloutPoints != null && calloutPoints.length == 6) {
			p = new Point2D.Double(calloutPoints[2], calloutPoints[3]);
		}
		return p;
	}

	/**
	 * Writes into the live array without refitting or updating CL; pt must be non-null when the
	 * array has 4 or 6 values.
	 */
	public void setEndPoint(Point2D.Double pt) {
		if (calloutPoints != null) {
			if (calloutPoints.length == 4) {
				calloutPoints[2] = pt.getX();
				calloutPoints[3] = pt.getY();
			} else if (calloutPoints.length == 6) {
				calloutPoints[4] = pt.getX();
				calloutPoints[5] = pt.getY();
			}
		}
	}

	@Override
	public void paintAppearance(Graphics2D g2D) throws PDFException {
		// The appearance is built once, in local coordinates the size of the rectangle, and reused
		// until the cache is cleared.
		if (renderCache == null) {
			Rectangle2D bounds = new Rectangle2D.Double(0, 0, getRectangle().getWidth(), getRectangle().getHeight());
			AppearanceBuilder app = new AppearanceBuilder(bounds, getDocumentContext());
			// Opacity below 1 is applied as a source-over alpha composite before the border is
			// drawn.
			if (getOpacity() < 1)
				app.applyComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()), getOpacity());

			drawBorder(app);
			renderCache = new AppearanceForm(app.getContent(), null, documentContext);
		}

		// The saved transform is restored after drawing so the caller's graphics state stays
		// unchanged.
		AffineTransform at = g2D.getTransform();
		GraphicsWrapper g2DWrapper = new GraphicsWrapper(g2D); 
		renderCache.draw(g2DWrapper, rectangle);
		g2D.setTransform(at);
	}

	// the inner rectangle inset by one and a half border widths
	@Override
	public Rectangle2D getTextBounds() {
		// An inner rectangle of 100x40 with border width 2 gives a sweep of 3 and text bounds
		// (x+3, y+3, 94, 34); negative sizes are clamped to 0.
		Rectangle2D r = getInnerRect();
		double sweep = 1.5 * getBorderWidth();
		double x = r.getX() + sweep;
		double y = r.getY() + sweep;
		double w = r.getWidth() - 2 * sweep;
		double h = r.getHeight() - 2 * sweep;
		if (w < 0)
			w = 0;
		if (h < 0)
			h = 0;
		return new Rectangle2D.Double(x, y, w, h);
	}

	@Override
	protected void drawBorder(AppearanceBuilder app) {
		app.setBorderColor(getBorderColor());
		app.setFillColor(getColor());
		app.setStroke(getStroke());
		app.setLineWidth(getStroke().getLineWidth());

		// The fill uses the box alone, without the callout lines, so the open line path does not
		// add filled area.
		if (getColor() != null) 
			app.fillShape(flipShape(buildPath(false)));
		// the box, the callout lines and their endings, stroked over the fill
		app.strokeShape(flipShape(lineShape));
	}

	/**
	 * Builds the border shape of this annotation, including the callout line and its endings.
	 * 
	 * @return the border shape
	 */
	@Override
	public Shape createBorderShape() {
		// The shape includes the lines and endings, so updateGeometry and fitBoundsToBorder size
		// the rectangle to cover them.
		return buildPath(true);
	}

	private Shape buildPath(boolean includeLines) {
		GeneralPath path = new GeneralPath();
		// Tolerance, in relative units, for treating the end point as lying on a cloud edge.
		final double EPSILON = 1.0;

		
		// Outward offset of the line's end point, set only by the cloudy branch.
		double endOffX = 0, endOffY = 0;
		// cloudy border: the edges of the inner rectangle are drawn as curve segments
		if (borderStyle == 'C') {
			Rectangle2D r = getInnerRect();
			double x = r.getMinX();
			double y = r.getMinY();
			double w = r.getWidth();
			double h = r.getHeight();
			Vertices vts = new Vertices();

			// Corners in drawing order; the first one is appended again so the loop also draws the
			// closing edge, and it is removed after the loop.
			vts.addVertex(x, y);
			vts.addVertex(x + w, y);
			vts.addVertex(x + w, y + h);
			vts.addVertex(x, y + h);
			if (vts.getVertexCount() > 0) {
				Point2D pt = vts.getVertex(0);
				vts.addVertex(pt.getX(), pt.getY());
				path.moveTo((float) pt.getX(), (float) pt.getY());
				for (int i = 1; i < vts.getVertexCount(); i++) {
					Point2D prev = vts.getVertex(i - 1);
					Point2D point = vts.getVertex(i);
					double x1 = (float) point.getX();
					double y1 = (float) point.getY();
					double x0 = (float) prev.getX();
					double y0 = (float) prev.getY();
					double numOfCurves = appendCurveSegments(x0, x1, y0, y1, path, 0.0, 0.0, vts, i - 1);
					// extend the callout line to the cloud when the edge holding its end point has an odd number of segments
					if (numOfCurves % 2 == 1d) {
						if (getEndPoint() != null) {
							if ((x0 == x1 && (getEndPoint().x >= x0 - EPSILON && getEndPoint().x <= x0 + EPSILON)) || y0 == y1 && (getEndPoint().y >= y0 - EPSILON && getEndPoint().y <= y0 + EPSILON)) {
								if (x0 == x1) {
									// The offset is 4 × cloudIntensity minus half the border
									// width, pointing away from the box; with cloudIntensity 1 and
									// border width 2, an end point on the left edge gets endOffX =
									// -3. The float cast matches how x0 and x1 were rounded.
									endOffX = (x0 == (float) x) ? -(4 * cloudIntensity - getBorderWidth() / 2.0) : 4 * cloudIntensity - getBorderWidth() / 2.0;
								} else if (y0 == y1) {
									endOffY = (y0 == (float) y) ? -(4 * cloudIntensity - getBorderWidth() / 2.0) : 4 * cloudIntensity - getBorderWidth() / 2.0;
								}
							}
						}
					}
				}
				vts.removeVertex(vts.getVertexCount() - 1);
			}
		} else {
			// With both radii 0, the plain rectangle is used; otherwise they serve as the arc
			// width and height of a rounded rectangle.
			if (horizontalRadius == 0 && verticalRadius == 0)
				path.append(getInnerRect(), false);
			else {
				Rectangle2D r = getInnerRect();
				Shape rr = new RoundRectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight(), horizontalRadius, verticalRadius);
				path.append(rr, false);
			}
		}

		if (includeLines) {
			// Add callout lines
			float sx = 0, sy = 0, ax = 0, ay = 0;

			if (calloutPoints != null) {
				// The cloud offset moves only the last point, so the line reaches the cloud while
				// its start stays fixed.
				if (calloutPoints.length == 4) {
					sx = (float) calloutPoints[0];
					sy = (float) calloutPoints[1];
					ax = (float) calloutPoints[2];
					ay = (float) calloutPoints[3];
					Shape s = createLine(sx, sy, ax + (float) endOffX, ay + (float) endOffY);
					if (s != null)
						path.append(s, false);
				} else if (calloutPoints.length == 6) {
					sx = (float) calloutPoints[0];
					sy = (float) calloutPoints[1];
					ax = (float) calloutPoints[2];
					ay = (float) calloutPoints[3];
					Shape s = createPolyline(sx, sy, ax, ay, (float) calloutPoints[4] + (float) endOffX, (float) calloutPoints[5] + (float) endOffY);
					if (s != null)
						path.append(s, false);
				}
			}
			// Add arrow
			if (!(endStyle == 0 && startStyle == 0)) {
				// Endings are built from the first segment (sx, sy to ax, ay); for an array that
				// is neither 4 nor 6 long, these stay at 0.
				Shape[] shapes = createEndingShapes(endStyle, startStyle, sx, ax, sy, ay);
				if (shapes[0] != null)
					path.append(shapes[0], false);
				if (shapes[1] != null)
					path.append(shapes[1], false);
			}
		}

		return path;
	}

	private Shape createLine(float x1, float y1, float x2, float y2) {
		GeneralPath newPath = new GeneralPath();

		newPath.moveTo(x1, y1);
		newPath.lineTo(x2, y2);

		return newPath;
	}

	private Shape createPolyline(float x1, float y1, float x2, float y2, float x3, float y3) {
		GeneralPath newPath = new GeneralPath();

		newPath.moveTo(x1, y1);
		newPath.lineTo(x2, y2);
		newPath.lineTo(x3, y3);

		return newPath;
	}

	@Override
	protected XmlElement createXmlNode() throws PDFException {
		XmlElement node = super.createXmlNode();

		// The attribute copies the CL values already in the dictionary, so syncDictionary must
		// have run for it to reflect current points.
		PdfArray cl = (PdfArray) dictionary.get("CL");
		StringBuffer buffer = new StringBuffer();
		// The callout attribute is written only when the CL entry has values.
		if (cl != null && cl.size() > 0) {
			for (int i = 0; i < cl.size(); i++) {
				buffer.append(CommentExporter.DECIMAL_FORMAT.format(cl.get(i).getDouble()) + ",");
			}
			// Removes the trailing comma left by the loop.
			buffer.deleteCharAt(buffer.length() - 1);
			node.setAttribute("callout", buffer.toString());
		}
		PdfObject obj1 = dictionary.get("LE");
		if (obj1 != null) {
			// The LE object is passed as is, whether it is a single name or an array.
			node.setAttribute("head", obj1);
		}

		return node;
	}
	
	/**
	 * Refits the bounds when the border shape is not inside the rectangle, and swaps
	 * the middle and end points of a three-point callout line when the middle point
	 * lies on the edge of the inner rectangle and the end point does not.
	 */
	public void flipArrowIfOutside() {
		// The local innerRect shadows the field; it is the page-space border bounds shrunk by 0.1
		// on each side, so near-equal edges still count as contained.
		Rectangle2D r2d = createBorderShape().getBounds2D();
		float eps = 0.1f;
		Rectangle2D.Double innerRect = new Rectangle2D.Double(rectangle.getX() + r2d.getX() + eps,
		          rectangle.getY() + r2d.getY() + eps, r2d.getWidth() - 2 * eps, r2d.getHeight() - 2 * eps);
		if (!rectangle.contains(innerRect)) {
			updateGeometry();
		}
		// getArrow returns the live array, so the swap below edits the points in place.
		double[] calloutArray = getArrow();
		if (calloutArray.length == 6) {
			Rectangle2D rect = getInnerRect();
			Point2D head = new Point2D.Double(calloutArray[2], calloutArray[3]);
			Point2D tail = new Point2D.Double(calloutArray[4], calloutArray[5]);
			// The line should end away from the box; when the middle point touches an edge of the
			// inner rectangle but the end point does not, the two are swapped.
			if (isOnRectEdge(head, rect) && !isOnRectEdge(tail, rect)) {
				// swap head and tail
				calloutArray[2] = tail.getX();
				calloutArray[3] = tail.getY();
				calloutArray[4] = head.getX();
				calloutArray[5] = head.getY();
				
				// set the modified callout array
				calloutPoints = calloutArray;
				// Only CL is rewritten, because the swap leaves the inner rectangle and margins
				// unchanged.
				dictionary.put("CL", buildCalloutArray());
				revalidate();
			} 
		}
	}
	
	private boolean isOnRectEdge(Point2D pt, Rectangle2D rect) {
		// A point is on an edge when it is within 0.1 of a vertical edge's x inside the y range,
		// or within 0.1 of a horizontal edge's y inside the x range.
		if ((Math.abs(pt.getX() - rect.getMinX()) < 0.1f || Math.abs(pt.getX() - rect.getMaxX()) < 0.1f)
				&& pt.getY() >= rect.getMinY() && pt.getY() <= rect.getMaxY()) {
			return true;
		} else if ((Math.abs(pt.getY() - rect.getMinY()) < 0.1f || Math.abs(pt.getY() - rect.getMaxY()) < 0.1f)
				&& pt.getX() >= rect.getMinX() && pt.getX() <= rect.getMaxX()) {
			return true;
		}
		return false;
	}
	
	@Override
	protected void drawTextBox(AppearanceBuilder app) {
		ContentStream lineStream = app.getContent();
		double yCorrection = 1;
		// The variable holds borderWidth itself, so the text box is inset by a full border width
		// on each side.
		double halfBorderWidth = borderWidth;
		double x = getInnerRect().getX() + halfBorderWidth;
		double y = getInnerRect().getY() + halfBorderWidth;
		// One more unit is taken off the width and height; a 100x40 inner rectangle with
		// borderWidth 2 yields (x+2, y+2, 95, 35), and negative sizes become 0.
		double w = getInnerRect().getWidth() - (2 * halfBorderWidth + yCorrection);
		double h = getInnerRect().getHeight() - (2 * halfBorderWidth + yCorrection);
		Rectangle2D rectangle = new Rectangle2D.Double(x, y, Math.max(0, w), Math.max(0, h));
		lineStream.appendPath(flipShape(rectangle).getPathIterator(null));
	}
	
}
