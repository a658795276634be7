package com.solvalio.pdf.annotations.appearance;

import com.solvalio.util.DebugLog;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.GestureList;
import com.solvalio.pdf.annotations.Ink;
import com.solvalio.pdf.annotations.Vertices;
import com.solvalio.pdf.annotations.actions.BaseAnnotationComponent;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdf.util.curves.CurveSimplifier;
import com.solvalio.pdf.util.curves.CurveSmoother;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.xml.XmlElement;

import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * Ink drawn as freehand strokes. Each gesture is a list of vertices in page space with y growing
 * downward; lineShape holds the same strokes relative to the bounds origin.
 */
public class InkAnnotation extends MeasuredLineAnnotation implements Ink {
	/**
	 * Lines defining the drawing
	 */
	private GestureListImpl gestures;

	/**
	 * The rotation of the strokes in degrees (stored negated as /Rotation).
	 */
	private int rotation;

	/**
	 * Whether to draw this annotation smoothed or straight
	 */
	private boolean smoothed = true;

	/**
	 * Creates an empty InkAnnotation
	 * 
	 * @param pageHeight
	 * @param context
	 */
	public InkAnnotation(double pageHeight, DocumentContext context) {
		// The creation date is always the time this object is built and is written to the
		// dictionary at once.
		super(pageHeight, context);

		creationDate = new Date();
		dictionary.put("CreationDate", RectUtil.formatDate(creationDate));
		gestures = new GestureListImpl();

		lineShape = new GeneralPath();
	}

	/**
	 * Constructor used while reading the annotation
	 * 
	 * @param strSubtype
	 * @param context
	 */
	public InkAnnotation(String strSubtype, DocumentContext context) {
		// Gestures start empty here; parseDictionary replaces them when the annotation is read.
		super(strSubtype, context);

		creationDate = new Date();
		dictionary.put("CreationDate", RectUtil.formatDate(creationDate));

		gestures = new GestureListImpl();

		lineShape = new GeneralPath();
	}

	/**
	 * Constructor used while reading Ink from the FDF file
	 * 
	 * @param strSubtype
	 * @param gestures
	 * @param context
	 */
	public InkAnnotation(String strSubtype, List<Vertices> gestures, DocumentContext context) {
		// Each given Vertices is added as is, not copied. A null or empty list leaves the ink with
		// no gestures.
		super(strSubtype, context);

		creationDate = new Date();
		dictionary.put("CreationDate", RectUtil.formatDate(creationDate));

		this.gestures = new GestureListImpl();

		if (gestures != null && gestures.size() > 0) {
			for (int i = 0; i < gestures.size(); ++i) {
				this.gestures.appendGesture(gestures.get(i));
			}
		}

		// The gestures came from the file, so they are not written back to InkList until something
		// changes them.
		this.gestures.setModified(false);

		// This constructor never assigns lineShape; revalidate builds it inside
		// revalidateRectangle.
		revalidateRectangle();
	}

	/**
	 * Copies the properties and the strokes (copy() makes the new annotation and calls this).
	 */
	@Override
	protected void copyPropertiesTo(BaseAnnotation annot) {
		super.copyPropertiesTo(annot);
		InkAnnotation inkAnnotation = (InkAnnotation) annot;

		// Each vertex's coordinates are copied into a new Vertices, so the clone's points are
		// separate Point2D objects.
		for (int i = 0; i < getGestures().getGestureCount(); ++i) {
			Vertices gestureClone = new Vertices();
			for (int j = 0; j < getGestures().getGesture(i).getVertexCount(); ++j) {
				gestureClone.addVertex(getGestures().getGesture(i).getVertex(j).getX(), getGestures().getGesture(i).getVertex(j).getY());
			}
			inkAnnotation.gestures.appendGesture(gestureClone);
		}

		inkAnnotation.rotation = rotation;
		inkAnnotation.revalidate();
	}

	/**
	 * Called whenever updates need to be done to the ink shape.
	 */
	public void revalidateRectangle() {
		// Bounds can only be computed after the relative path has been rebuilt.
		revalidate(); // Rebuild the path and account for the line width to update the bounds

		// lineShape is relative to the bounds origin, so it is moved back to page space before
		// measuring.
		Shape translatedShpe = AffineTransform.getTranslateInstance(rectangle.x, rectangle.y).createTransformedShape(lineShape);

		// Java keeps the sign of %, so -360 % 360 is 0 and also takes this branch. Only this
		// branch includes the stroke width in the bounds.
		if (rotation % 360 == 0) {
			Stroke stroke = getStroke();
			Shape s = stroke.createStrokedShape(translatedShpe);

			setRectangle(s.getBounds2D());
		} else {
			setRectangle(computeRotatedBounds());
		}
	}

	/**
	 * Returns the subtype for the annotation
	 */
	@Override
	public String getSubtype() {
		return "Ink";
	}

	/**
	 * Returns a component to use for editing based on this annotation
	 */
	@Override
	public JComponent createComponent(Point2D loc, IPDFActionHandler actionHandler) {
		return new BaseAnnotationComponent(this, loc, actionHandler);
	}

	/**
	 * Rebuilds the ink path relative to the annotation's origin
	 */
	@Override
	public void revalidate() {
		// Paths are built relative to this origin: a vertex at (110, 40) with bounds at (100, 30)
		// becomes (10, 10).
		double annX = rectangle.x;
		double annY = rectangle.y;

		if (!smoothed) {
			GeneralPath gp = new GeneralPath();
			for (int i = 0; i < gestures.getGestureCount(); ++i) {
				Vertices g = gestures.getGesture(i);
				if (g.getVertexCount() > 0) {
					Point2D v1 = g.getVertex(0);
					gp.moveTo((float) (v1.getX() - annX), (float) (v1.getY() - annY));

					for (int j = 1; j < g.getVertexCount(); ++j) {
						Point2D v2 = g.getVertex(j);
						gp.lineTo((float) (v2.getX() - annX), (float) (v2.getY() - annY));
					}
				}
			}
			lineShape = gp;
		} else {
			buildSimplifiedPath(annX, annY);
		}
	}

	/**
	 * Splits each gesture into runs that are monotonic in x and y, then smooths and simplifies
	 * each run. Gestures of one or two vertices are drawn as a single closed line.
	 */
	private void buildSimplifiedPath(double annX, double annY) {
		GeneralPath inkPath = new GeneralPath();
		for (int i = 0; i < gestures.getGestureCount(); ++i) {
			GeneralPath curve = new GeneralPath();

			Vertices g = gestures.getGesture(i);

			if (g.getVertexCount() > 2) {
				Vector<Point2D> gesturePoints = new Vector<Point2D>();
				for (int x = 0; x < g.getVertexCount(); ++x) {
					Point2D pt = g.getVertex(x);
					gesturePoints.add(new Point2D.Double(pt.getX() - annX, pt.getY() - annY));
				}

				// This local list of runs hides the gestures field inside this block.
				Vector<Vector<Point2D>> gestures = new Vector<Vector<Point2D>>();

				Vector<Point2D> curveGesture = new Vector<Point2D>();
				curveGesture.add(gesturePoints.get(0));
				gestures.add(curveGesture);

				// Split the gesture at points where it changes direction
				for (int j = 1; j < gesturePoints.size() - 1; ++j) {
					Point2D prev = gesturePoints.get(j - 1);
					Point2D curr = gesturePoints.get(j);
					Point2D next = gesturePoints.get(j + 1);

					curveGesture.add(curr);

					// A split needs at least three points in the current run. A point that is a
					// local minimum or maximum in x or y then starts a new run. The point stays as
					// the last point of the old run and is not added to the new one.
					if (curveGesture.size() > 2) {
						if ((prev.getX() > curr.getX() && next.getX() > curr.getX()) || (prev.getX() < curr.getX() && next.getX() < curr.getX())
								|| (prev.getY() > curr.getY() && next.getY() > curr.getY()) || (prev.getY() < curr.getY() && next.getY() < curr.getY())) {
							curveGesture = new Vector<Point2D>();
							gestures.add(curveGesture);
						}
					}
				}
				curveGesture.add(gesturePoints.lastElement());

				for (int j = 0; j < gestures.size(); ++j) {
					Vector<Point2D> gesture = gestures.get(j);
					// Runs with fewer than three points add nothing to the curve.
					if (gesture.size() < 3) {
						continue;
					}
					Point2D.Double pts[] = new Point2D.Double[gesture.size()];
					for (int k = 0; k < gesture.size(); ++k) {
						// This cast holds because every point in gesturePoints was created as a
						// Point2D.Double.
						pts[k] = (Point2D.Double) gesture.get(k);

						// An invalid point leaves the ink with an empty path
						if (Double.isNaN(pts[k].x) || Double.isNaN(pts[k].y)) {
							// A NaN vertex in any gesture throws away the whole path, including
							// gestures already built.
							lineShape = new GeneralPath();
							return;
						}
					}
					// Smooth out and simplify the curve
					List simplifiedSegments = CurveSimplifier.simplify(CurveSmoother.smooth(pts, 0.1), 10.0);

					for (int l = 0; l < simplifiedSegments.size(); ++l) {
						curve.append(((CurveSimplifier.Segment) simplifiedSegments.get(l)).toShape(), true);
					}
				}

				inkPath.append(curve, false);
			} else if (g.getVertexCount() > 0) {
				Point2D v1 = g.getVertex(0);

				// With one vertex this draws a zero-length line back to the same point, so the
				// path still has a segment for that vertex.
				inkPath.moveTo(v1.getX() - annX, v1.getY() - annY);

				if (g.getVertexCount() > 1) {
					v1 = g.getVertex(1);
				}

				inkPath.lineTo(v1.getX() - annX, v1.getY() - annY);
				inkPath.closePath();
			}
		}

		lineShape = inkPath;
	}

	/**
	 * Sets whether the ink path is smoothed
	 * 
	 * @param smoothed
	 */
	public void setSmoothed(boolean smoothed) {
		this.smoothed = smoothed;
	}

	/**
	 * If we move the annotation, we need to move the gestures as well
	 */
	@Override
	public void shiftRectangle(double dx, double dy) {
		// Vertices are stored in page space, so they must move with the rectangle. The relative
		// lineShape stays valid because both move by the same amount.
		super.shiftRectangle(dx, dy);

		for (int i = 0; i < gestures.getGestureCount(); ++i) {
			Vertices g = gestures.getGesture(i);
			for (int j = 0; j < g.getVertexCount(); ++j) {
				Point2D p = g.getVertex(j);
				p.setLocation(p.getX() + dx, p.getY() + dy);
			}
		}
	}

	/**
	 * Update the height of the owner page.
	 * 
	 * @param newHeight
	 * @throws PDFException
	 */
	public void updateHeight(double newHeight) throws PDFException {
		if (newHeight != pageHeight) {
			super.setPageHeight(newHeight);

			// InkList stores y as pageHeight - y, so a new height means the stored list must be
			// written again.
			gestures.setModified(true);
		}
	}

	/**
	 * Writes the strokes to /InkList when they changed (the dictionary's other entries are
	 * written as they are set).
	 */
	public void updateDictionary(PdfDictionary ad) throws PDFException {

		// InkList is rebuilt only when gestures changed since they were last read or written.
		if (gestures.isModified()) {
			// Write gestures to PDF object

			PdfArray inkList = new PdfArray();

			for (int i = 0; i < gestures.getGestureCount(); ++i) {
				PdfArray gesture = new PdfArray();

				Vertices g = gestures.getGesture(i);
				for (int j = 0; j < g.getVertexCount(); ++j) {
					Point2D pt = g.getVertex(j);
					// A NaN vertex stops the write. The existing InkList entry stays unchanged and
					// the modified flag is cleared.
					if (Double.isNaN(pt.getX()) || Double.isNaN(pt.getY())) {
						gestures.setModified(false);
						return;
					}
					gesture.add(new PdfReal(pt.getX()));
					// This converts to PDF user space with y growing upward. With pageHeight 792,
					// y = 100 is written as 692.
					gesture.add(new PdfReal(pageHeight - pt.getY()));
				}
				inkList.add(gesture);
			}

			dictionary.put("InkList", inkList);

			gestures.setModified(false);
		}
	}

	protected static void importXml(XmlElement inkAnnotationNode, PdfDictionary ad) throws PDFException {
		ad.put("Subtype", new PdfName("Ink"));
		// Points are copied from the XML as they are, with no height flip.
		ad.put("InkList", parseInkList(inkAnnotationNode));
	}

	private static PdfArray parseInkList(XmlElement inkAnnotationNode) {
		PdfArray inkList = new PdfArray();
		PdfArray gesture;
		String s;
		StringTokenizer pointsTokenizer;

		XmlElement inkListNode = inkAnnotationNode.getChild("inklist");
		if (inkListNode != null) {

			Vector gestureNodes = inkListNode.getChildren("gesture");
			if (gestureNodes != null) {

				for (int i = 0; i < gestureNodes.size(); ++i) {
					XmlElement gestureNode = (XmlElement) gestureNodes.get(i);
					gesture = new PdfArray();

					s = gestureNode.getText();
					// Gesture text is a list of points separated by ";", each parsed by
					// CommentExporter.parsePoint.
					pointsTokenizer = new StringTokenizer(s, ";");

					while (pointsTokenizer.hasMoreElements()) {
						Point2D pt = CommentExporter.parsePoint(pointsTokenizer.nextToken());

						gesture.add(new PdfReal(pt.getX()));
						gesture.add(new PdfReal(pt.getY()));
					}
					inkList.add(gesture);
				}
			}
		}
		return inkList;
	}

	@Override
	protected XmlElement createXmlNode() throws PDFException {
		XmlElement inkElement = new XmlElement("ink");
		// The inverse of parseInkList: one gesture element a stroke, its points "x,y;" as
		// stored in InkList.
		PdfArray inkList = (PdfArray) dictionary.getResolved("InkList");
		if (inkList != null) {
			XmlElement inkListNode = new XmlElement("inklist");
			for (int i = 0; i < inkList.size(); ++i) {
				PdfArray gesture = (PdfArray) inkList.get(i);
				StringBuilder points = new StringBuilder();
				for (int j = 0; j + 1 < gesture.size(); j += 2) {
					points.append(CommentExporter.DECIMAL_FORMAT.format(PdfUtil.toDouble(gesture.get(j)))).append(',')
							.append(CommentExporter.DECIMAL_FORMAT.format(PdfUtil.toDouble(gesture.get(j + 1)))).append(';');
				}
				CommentExporter.writeStringElement(inkListNode, "gesture", points.toString());
			}
			inkElement.addChild(inkListNode);
		}
		return inkElement;
	}

	@Override
	protected void parseSubtypeFields(PdfDictionary ad, PageResources properties, FormOptions pageContext, double h)
			throws PDFException {
		PdfArray ap = (PdfArray) ad.get("InkList");
		PdfArray gesture;
		Vertices vertices;

		gestures = new GestureListImpl();
		if (ap != null) {
			for (int i = 0; i < ap.size(); ++i) {
				gesture = (PdfArray) ap.get(i);
				vertices = new Vertices();

				// InkList holds flat x,y pairs. Each y is flipped with h into the top-down space
				// the gestures use.
				for (int j = 0; j < gesture.size(); j += 2) {
					vertices.addVertex(PdfUtil.toDouble(gesture.get(j)), h - PdfUtil.toDouble(gesture.get(j + 1)));
				}

				vertices.setModified(false);
				gestures.appendGesture(vertices);
			}
		}
		gestures.setModified(false);

		PdfObject rotationObject = ad.get("Rotation");
		if (rotationObject != null) {
			// The stored Rotation has the opposite sign; setRotation writes -rotation, so reading
			// it back gives the same value.
			rotation = -rotationObject.intValue();
		}

		// With an appearance stream present, the rectangle is left as read from the file.
		if (getAppearance() == null) {
			revalidateRectangle();
		}
	}

	@Override
	public void applyTransform(AffineTransform transform, double h) {
		for (int i = 0; i < gestures.getGestureCount(); ++i) {
			Vertices v = gestures.getGesture(i);

			if (v != null) {
				for (int j = 0; j < v.getVertexCount(); ++j) {
					transformPoint(transform, v.getVertex(j), h);
				}

				// Only gestures that have vertices are marked as needing to be written again.
				v.setModified(v.getVertexCount() > 0);
			}
		}

		super.applyTransform(transform, h);

		// The relative path is rebuilt against the bounds as they stand after super.transform.
		revalidate();
	}

	@Override
	public void setPageHeight(double h) {
		if (h != pageHeight) {
			super.setPageHeight(h);
			gestures.setModified(true);
		}
	}

	public void setRotation(int degrees) {

		// Rotate the gestures around the rectangle's center by the change in rotation
		if (getPage() != null) {

			// The rectangle is recomputed while rotation still holds the old angle.
			rectangle.setFrame(computeRotatedBounds());
			dictionary.put("Rect", RectUtil.toPdfPageRect(rectangle, pageHeight));

			// This turns the vertices by the change in angle, old minus new, around the center of
			// the rectangle.
			AffineTransform at = AffineTransform.getRotateInstance(Math.toRadians(rotation - degrees), getRectangle().getCenterX(), getRectangle().getCenterY());

			for (int i = 0; i < gestures.getGestureCount(); ++i) {
				Vertices v = gestures.getGesture(i);
				for (int j = 0; j < v.getVertexCount(); ++j) {
					Point2D p = v.getVertex(j);
					at.transform(p, p);
				}
			}

			// Vertices are only turned when an owner is set. The new angle is still recorded
			// either way.
			invalidateAppearance();
		}
		rotation = degrees;
		// The angle is stored with its sign flipped and reduced by %: degrees 90 is stored as -90,
		// and 450 as -90.
		dictionary.put("Rotation", new PdfInteger(-rotation % 360));
	}

	public int getRotation() {
		return rotation;
	}

	public AffineTransform getRotationTransform() {
		if (getPage() != null) {
			return AffineTransform.getRotateInstance(Math.toRadians(rotation));
		}
		// Without an owner no rotation is applied.
		return new AffineTransform();
	}

	/**
	 * Compute the bounds for a rotated ink annotation (non 0 rotation).
	 * 
	 * @return bounds of rotated ink.
	 */
	private Rectangle2D computeRotatedBounds() {

		try {
			GeneralPath p = new GeneralPath();
			for (int i = 0; i < gestures.getGestureCount(); ++i) {
				Vertices g = gestures.getGesture(i);
				if (g.getVertexCount() > 0) {
					p.moveTo(g.getVertex(0).getX(), g.getVertex(0).getY());

					for (int j = 1; j < g.getVertexCount(); ++j) {
						p.lineTo(g.getVertex(j).getX(), g.getVertex(j).getY());
					}
				}
			}

			AffineTransform rotationTransform = AffineTransform.getRotateInstance(Math.toRadians(rotation));

			Shape rotatedShape = rotationTransform.createTransformedShape(p);

			Rectangle2D rotatedBounds = rotatedShape.getBounds2D();

			return rotationTransform.createInverse().createTransformedShape(rotatedBounds).getBounds2D();
		} catch (NoninvertibleTransformException e) {
			DebugLog.log(e);
		}

		return null;
	}

	public Rectangle2D getRotatedSize() {
		// A path with zero width or height is rebuilt first, in case it has not been built yet.
		if (lineShape.getBounds2D().getWidth() == 0 || lineShape.getBounds2D().getHeight() == 0) {
			revalidate();
		}
		AffineTransform rotationTransform = AffineTransform.getRotateInstance(Math.toRadians(rotation));

		Shape rotatedShape = rotationTransform.createTransformedShape(lineShape);

		Rectangle2D rotatedBounds = rotatedShape.getBounds2D();
		// Only the size is meaningful here; the origin is always (0, 0).
		return new Rectangle2D.Double(0, 0, rotatedBounds.getWidth(), rotatedBounds.getHeight());
	}

	private void buildCurvePath(double annX, double annY) {
		GeneralPath inkPath = new GeneralPath();
		for (int i = 0; i < gestures.getGestureCount(); ++i) {
			Vertices g = gestures.getGesture(i);
			if (g.getVertexCount() > 0) {
				Point2D v1 = g.getVertex(0);
				InkAnnotation.PathBuilder pb = new PathBuilder(new Point2D.Double(v1.getX() - annX, v1.getY() - annY));

				for (int j = 1; j < g.getVertexCount(); ++j) {
					Point2D v2 = g.getVertex(j);
					pb.addPoint(new Point2D.Double(v2.getX() - annX, v2.getY() - annY));
				}
				inkPath.append(pb.getPath(), false);
			}
		}
		lineShape = inkPath;
	}

	/**
	 * Auxiliary class to build the path for the ink annotation
	 */
	private static class PathBuilder {
		GeneralPath path;
		private int pointCount = 0;
		private final int minPoints = 4;
		private final double tolerance = 4.0;
		private Point2D.Double lastPoint;

		public PathBuilder(Point2D.Double firstPoint) {
			start(firstPoint);
		}

		public PathBuilder(GeneralPath newPath) {
			setPath(newPath);
		}

		/**
		 * Starts the path
		 * 
		 * @param firstPoint
		 */
		private void start(Point2D.Double firstPoint) {
			path = new GeneralPath(GeneralPath.WIND_NON_ZERO, 1000);

			path.moveTo(firstPoint.x, firstPoint.y);
			// The first point is counted here and again in setLastPoint, so after start pointCount
			// is 2.
			pointCount++;
			setLastPoint(firstPoint);
		}

		private void setPath(GeneralPath newPath) {
			path = newPath;
			path.setWindingRule(GeneralPath.WIND_NON_ZERO);
			countSegments();
		}

		/**
		 * Add a new point to create a lineTo or curveTo segment
		 * 
		 * @param point
		 */
		public void addPoint(Point2D.Double point) {
			// don't process duplicate points
			if (!point.equals(lastPoint)) {
				// We will use a simple line rather than a curve if the line has less than minPoints.
				if (pointCount < minPoints) {
					path.lineTo(point.x, point.y);
					setLastPoint(point);
				} else {
					// Once the point count is equal or greater than minPoints we will start to build a curve as long
					// as the distance from the new point to the last one is over the tolerance.
					if (point.distance(lastPoint) > 4.0) {
						Point2D.Double curveTo = new Point2D.Double();
						curveTo.x = (lastPoint.x + point.x) / 2.0;
						curveTo.y = (lastPoint.y + point.y) / 2.0;

						// The last kept point is the control point and the midpoint is the end, so
						// the path stops halfway to the newest point.
						path.quadTo(lastPoint.x, lastPoint.y, curveTo.x, curveTo.y);
						setLastPoint(point);
					}
				}
			}
		}

		private void setLastPoint(Point2D.Double point) {
			pointCount++;
			lastPoint = new Point2D.Double(point.x, point.y);
		}

		public GeneralPath getPath() {
			return path;
		}

		private void countSegments() {
			// This counts every segment, including moveTo and close, not just points.
			PathIterator pi = path.getPathIterator(null);
			int count = 0;
			while (!pi.isDone()) {
				count++;
				pi.next();
			}
			pointCount = count;
		}

		/**
		 * Returns all the points for the path
		 * 
		 * @return
		 */
		public ArrayList<Point2D.Double> getPoints() {
			PathIterator pi = path.getPathIterator(null);
			double[] coords = new double[6];
			int initialCap = pointCount > 0 ? pointCount : 1000;
			ArrayList<Point2D.Double> points = new ArrayList<Point2D.Double>(initialCap);

			while (!pi.isDone()) {
				// Keeps only the end point of each segment. SEG_CLOSE adds nothing.
				int type = pi.currentSegment(coords);

				switch (type) {
				case PathIterator.SEG_MOVETO:
					points.add(new Point2D.Double(coords[0], coords[1]));
					break;
				case PathIterator.SEG_LINETO:
					points.add(new Point2D.Double(coords[0], coords[1]));
					break;
				case PathIterator.SEG_QUADTO:
					points.add(new Point2D.Double(coords[2], coords[3]));
					break;
				case PathIterator.SEG_CUBICTO:
					points.add(new Point2D.Double(coords[4], coords[5]));
					break;
				}
				pi.next();
			}
			return points;
		}
	}

	private PathBuilder buildQuadPath(ArrayList<Point2D.Double> points) {
		GeneralPath inkPath = new GeneralPath(GeneralPath.WIND_NON_ZERO, points.size());
		for (int i = 0; i < points.size(); ++i) {
			if (i == 0) {
				Point2D.Double p = points.get(i);
				inkPath.moveTo(p.x, p.y);
			} else if (i == points.size() - 1) {
				Point2D.Double p = points.get(i);
				inkPath.lineTo(p.x, p.y);
			} else {
				Point2D.Double prev = points.get(i - 1);
				Point2D.Double curr = points.get(i);
				Point2D.Double next = points.get(i + 1);

				// Weights of 1/4, 1/2, 1/4: prev (0,0), curr (4,0), next (8,4) give (4, 1). The
				// end point is the midpoint with prev, (2, 0.5).
				double interpolatedX = (prev.x * 0.25 + curr.x * 0.50 + next.x * 0.25);
				double interpolatedY = (prev.y * 0.25 + curr.y * 0.50 + next.y * 0.25);

				Point2D.Double startPoint = new Point2D.Double(prev.x, prev.y);
				Point2D.Double endPoint = new Point2D.Double();
				endPoint.x = (startPoint.x + interpolatedX) / 2.0;
				endPoint.y = (startPoint.y + interpolatedY) / 2.0;

				Point2D.Double controlPoint = new Point2D.Double(prev.x, prev.y);

				inkPath.quadTo(controlPoint.x, controlPoint.y, endPoint.x, endPoint.y);
			}
		}
		return new PathBuilder(inkPath);
	}
	
	public GestureList getGestures() {
		return gestures;
	}

	public Vertices addGesture() {
		return gestures.addGesture();
	}

	@Override
	public String getDefaultSubject() {
		return Messages.LocalizedStrings.getString("Pencil");
	}

	public void fitToRect(Rectangle2D newR, boolean bKeepAspect) {
		// Maps each vertex from the old bounds to the new ones. With old bounds (10,10,100,50) and
		// new (20,10,200,50), sx is 2 and (60,30) moves to (120,30).
		if (bKeepAspect) {
			double tx = newR.getX() - rectangle.getX();
			double ty = newR.getY() - rectangle.getY();
			double sx = newR.getWidth()  / rectangle.getWidth();
			double sy = newR.getHeight() / rectangle.getHeight();
			
			if (tx != 0 || ty != 0 || sx != 1 || sy != 1) {
				for(int i = 0; i < gestures.getGestureCount(); ++i) {
					Vertices g = gestures.getGesture(i);
					if(g.getVertexCount() > 0) {
						for(int j = 0; j < g.getVertexCount(); j++) {
							Point2D v = g.getVertex(j);
							double px = v.getX();
							double py = v.getY();

							px -= rectangle.getX();
							px *= sx;
							py -= rectangle.getY();
							py *= sy;

							v.setLocation(newR.getX() + px, newR.getY() + py);
						}
					}
				}
				revalidate();
				gestures.setModified(true);
			}
		}
		// This runs whether or not the vertices were moved, and calls the superclass setRectangle
		// directly.
		super.setRectangle(newR);
	}

	public boolean isEditable() {
		return true;
	}

	/**
	 * Return the date this annotation was created.
	 * 
	 * @return this annotation's creation date
	 */
	@Override
	public Date getCreationDate() {
		return creationDate;
	}
}
