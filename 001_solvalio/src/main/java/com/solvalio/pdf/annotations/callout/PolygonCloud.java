package com.solvalio.pdf.annotations.callout;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Polygon;
import com.solvalio.pdf.annotations.Vertices;
import com.solvalio.xml.XmlElement;
import com.solvalio.pdf.annotations.support.PolygonCloudComponent;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.util.LocaleStrings;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfViewer.actions.IPDFActionHandler;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * Annotation of PDF subtype 'Polygon' that is drawn with a cloud border.
 */
public class PolygonCloud extends ShapeAnnotation implements Polygon {

	private VertexList vertices;
	private String intent;
	private boolean dimension = false;

	/**
	 * Create a new empty polygon cloud annotation.
	 *
	 * @param pageHeight
	 */
	public PolygonCloud(double pageHeight) {
		super(pageHeight);
		intent = "PolygonCloud";
		// The cloud border effect is written into the dictionary at construction, so a new
		// annotation already carries style "C" with intensity 2 before any save.
		setBorderEffect("C", 2);
		vertices = new VertexList();
		shape = new GeneralPath();
	}

	/**
	 * Create a new polygon annotation with empty vertices.
	 */
	public PolygonCloud(String intent) {
		super(intent);
		this.intent = "PolygonCloud";
		setBorderEffect("C", 2);
		vertices = new VertexList();
		shape = new GeneralPath();
	}

	/**
	 * Create a new polygon annotation with the specified vertices.
	 */
	public PolygonCloud(String intent, Vector vertexList) {
		super(intent);
		this.intent = "PolygonCloud";

		setBorderEffect("C", 2);

		if (vertexList != null && vertexList.size() > 0) {
			vertices = new VertexList(vertexList);
		} else {
			vertices = new VertexList();
		}

		// The bounds are derived from the vertices here; an empty list yields a 20 by 20 rectangle
		// centred on the origin.
		revalidateRectangle();
	}

	public AbstractAnnotation newInstance() {
		PolygonCloud poly = new PolygonCloud(0.0);
		poly.setDimension(false);
		copyStyleTo(poly);
		return poly;
	}

	public AbstractAnnotation copy() {
		// The vertices are appended to the clone's own list one by one, so later edits to either
		// annotation's points do not reach the other.
		PolygonCloud clone = (PolygonCloud) super.copy();
		clone.setDimension(dimension);
		for (int j = 0; j < vertices.getVertexCount(); j++) {
			clone.vertices.addVertex(vertices.getVertex(j).getX(), vertices.getVertex(j).getY());
		}
		return clone;
	}

	public String getSubtype() {
		return "Polygon";
	}

	public JComponent createComponent(Point2D pt, IPDFActionHandler annotationMouseActions) {
		return new PolygonCloudComponent(this, pt, annotationMouseActions);
	}

	public Vertices getVertices() {
		return vertices;
	}

	public boolean isIntentDimension() {
		return false;
	}

	public void revalidateRectangle() {

		// With no vertices every extreme stays 0, so the rectangle is anchored around the origin.
		double minX = 0, minY = 0, maxX = 0, maxY = 0;

		if (vertices.getVertexCount() > 0) {
			Point2D vertex = vertices.getVertex(0);
			minX = maxX = vertex.getX();
			minY = maxY = vertex.getY();

			for (int v = 0; v < vertices.getVertexCount(); v++) {
				vertex = vertices.getVertex(v);
				minX = Math.min(minX, vertex.getX());
				minY = Math.min(minY, vertex.getY());
				maxX = Math.max(maxX, vertex.getX());
				maxY = Math.max(maxY, vertex.getY());
			}
		}

		// Expand the rectangle by 10 points on all sides
		double extraR = 10;

		// A 10-point margin leaves room for arcs that bulge outside the polygon edges; vertices
		// spanning 0..100 by 0..50 give a rectangle at (-10, -10) sized 120 by 70.
		setRectangle(minX - extraR, minY - extraR, (maxX - minX) + extraR * 2, (maxY - minY) + extraR * 2);

	}

	public void setDimension(boolean isDimension) {
		dimension = isDimension;
	}

	public boolean isDimension() {
		return dimension;
	}

	public void revalidate() {

		// Path coordinates are relative to the current bounds, so revalidateRectangle must run
		// first whenever vertices move.
		double x = bounds.x, y = bounds.y;

		GeneralPath gp = new GeneralPath();

		if (vertices.getVertexCount() > 0) {
			// Temporarily close the polygon by repeating the first vertex
			Point2D vertex = vertices.getVertex(0);
			// The first vertex is appended so the loop also draws the closing edge; it is removed
			// again below, and an exception in between would leave the extra vertex in the list.
			vertices.addVertex(vertex.getX(), vertex.getY());
			vertex = vertices.getVertex(0);
			gp.moveTo((float) (vertex.getX() - x), (float) (vertex.getY() - y));

			for (int v = 1; v < vertices.getVertexCount(); v++) {
				Point2D vertex1 = vertices.getVertex(v - 1);
				Point2D vertex2 = vertices.getVertex(v);
				double endX = (float) (vertex2.getX() - x);
				double endY = (float) (vertex2.getY() - y);
				double startX = vertex1.getX() - x;
				double startY = vertex1.getY() - y;

				if (dimension) {
					addCloudArc(startX, endX, startY, endY, gp, x, y, false);
				} else {

					// Every branch adds the same arc, so the dimension flag and the position of an
					// edge do not change the shape at present.
					if (v == vertices.getVertexCount() - 1 || v == vertices.getVertexCount() - 2) {
						addCloudArc(startX, endX, startY, endY, gp, x, y, false);
					} else {
						addCloudArc(startX, endX, startY, endY, gp, x, y, false);
					}
				}
			}
			// Removes the temporary closing vertex so the stored list and the saved Vertices array
			// keep their original count.
			vertices.removeVertex(vertices.getVertexCount() - 1);
			shape = gp;
		}
	}

	/**
	 * Draws straight lines between consecutive vertices, relative to the annotation bounds.
	 */
	public void drawPolyline(Graphics2D g2d) {
		double startX = bounds.x;
		double startY = bounds.y;

		// Throws if the list is empty; callers need at least one vertex.
		Point2D vertex0 = new Point2D.Double(vertices.getVertex(0).getX(), vertices.getVertex(0).getY());

		for (int v = 1; v < vertices.getVertexCount(); v++) {
			Point2D vertex1 = vertex0;
			Point2D vertex2 = new Point2D.Double(vertices.getVertex(v).getX(), vertices.getVertex(v).getY());

			// Each coordinate and the origin are truncated to int separately, so lines can be off
			// by up to a point from the cloud path.
			g2d.drawLine((int) vertex1.getX() - (int) startX, (int) vertex1.getY() - (int) startY,
					(int) vertex2.getX() - (int) startX, (int) vertex2.getY() - (int) startY);

			vertex0 = vertex2;
		}
	}

	/**
	 * Draws the arced line to complete one side of the polygon. The addition is made to the passed in path parameter,
	 * gp.
	 */
	private void addCloudArc(double startX, double endX, double startY, double endY, GeneralPath gp, double x, double y,
			boolean inverse) {

		// The distance traversed by the arc
		double arcLength = 15;
		double arcHeight = 9;

		// Figure out a segment length that forces an integer number of arcs
		double distance = distance(startX, endX, startY, endY);
		if (!inverse) {
			// Rounds to a whole number of arcs along the edge; a 40-point edge gives round(2.67) =
			// 3 arcs of 13.33 points each. An edge shorter than 7.5 points rounds to 0 arcs,
			// making arcLength infinite, and no arc is drawn.
			arcLength = distance / Math.round(distance / arcLength);
		}

		double dx = endX - startX;
		double dy = endY - startY;

		double newX = startX;
		double newY = startY;

		double offsetY = 0, offsetX = 0, height1 = 0, height2 = 0;

		if (dx == 0) {
			// vertical line
			if (dy > 0) {
				height2 = arcLength;
				offsetX = arcHeight;
			} else {
				height2 = -arcLength;
				offsetX = -arcHeight;
			}
		} else if (dy == 0) {
			// horizontal line
			if (dx > 0) {
				height1 = arcLength;
				offsetY = -arcHeight;
			} else {
				height1 = -arcLength;
				offsetY = arcHeight;
			}

		} else {
			// not a horizontal or vertical line
			// The slope of the line
			double m = dy / dx;
			// The angle of the line
			double angle = (-1) * Math.atan(m);
			// The hypotenuse is known but the segment lengths of the
			// right triangle need to be found. Solve the following to
			// determine the new horizontal segment length, height1.
			// [ height1^2 + (height1*m)^2 = (arcLength)^2 ]
			// ...which reduces to
			height1 = arcLength * arcLength;
			// From h1² + (h1·m)² = L², h1 = L / √(m² + 1); for m = 1 and L = 15, h1 = h2 ≈ 10.6.
			height1 /= m * m + 1;
			height1 = Math.sqrt(height1);
			height2 = Math.abs(height1 * m);

			// Always positive
			offsetX = arcHeight * Math.abs(Math.sin(angle));
			// Always positive
			offsetY = arcHeight * Math.abs(Math.cos(angle));

			// The step components take the edge's direction signs, while the control-point offset
			// stays perpendicular to the edge.
			if (dx < 0) {
				height1 *= -1;
			}

			if (dy < 0) {
				height2 *= -1;
				offsetX *= -1;
			}

			if (dx > 0) {
				offsetY *= -1;
			}
		}

		// Determine our current position relative to the polygon
		boolean inside = isPointInside(startX, endX, startY, endY, x, y);

		boolean flipDirection = false;

		// Bulges are flipped by edge direction and by whether the edge midpoint is inside the
		// polygon, so that arcs all face the same way around the shape.
		if (dy < 0 && !inside || dy > 0 && inside) {
			flipDirection = true;

		}
		// For nearly horizontal edges the horizontal-ray test is unreliable, so a vertical-ray
		// test is used instead, inverted for leftward edges.
		if (Math.abs(dy) < 1) {
			flipDirection = isPointInsideSimple(startX, endX, startY, endY, x, y);

			if (dx < 0) {
				flipDirection = !flipDirection;
			}

		}

		double newX1 = newX;
		double newY1 = newY;

		// Loop over the linear distance adding arcs
		int numberOfArcs = (int) Math.floor(distance(newX, endX, newY, endY) / arcLength);

		for (int i = 0; i < numberOfArcs; i++) {
			// Setup the new segment by updating using the starting point
			// and the horizontal and vertical segment lengths
			newX1 += height1;
			newY1 += height2;

			if (!flipDirection) {
				// Both control points are shifted by the same perpendicular offset from the
				// segment ends, giving a symmetric bump of about arcHeight.
				gp.curveTo((float) (gp.getCurrentPoint().getX() + offsetX),
						(float) (gp.getCurrentPoint().getY() + offsetY), (float) (newX1 + offsetX),
						(float) (newY1 + offsetY), (float) newX1, (float) newY1);
			} else {
				gp.curveTo((float) (gp.getCurrentPoint().getX() - offsetX),
						(float) (gp.getCurrentPoint().getY() - offsetY), (float) (newX1 - offsetX),
						(float) (newY1 - offsetY), (float) newX1, (float) newY1);
			}
		}
	}

	private boolean isPointInside(double startX, double endX, double startY, double endY, double x, double y) {
		// The point we're going to test
		double testX = (endX + startX) / 2 + x;
		double testY = (endY + startY) / 2 + y;
		int crossingPoints = 0;

		// Fewer than three vertices cannot enclose an area, so everything is treated as outside.
		if (getVertices().getVertexCount() < 3) {
			return false;
		}

		// Count the edges crossed by a horizontal ray from the test point
		for (int i = 0; i < getVertices().getVertexCount() - 1; i++) {
			double midpx = (getVertices().getVertex(i).getX() + getVertices().getVertex(i + 1).getX()) / 2;
			double midpy = (getVertices().getVertex(i).getY() + getVertices().getVertex(i + 1).getY()) / 2;
			// Skip the edge whose midpoint is the test point
			if (midpx - 1 < testX && midpx + 1 > testX && midpy - 1 < testY && midpy + 1 > testY) {
				continue;
			}

			if (Line2D.linesIntersect(getVertices().getVertex(i).getX(), getVertices().getVertex(i).getY(),
					getVertices().getVertex(i + 1).getX(), getVertices().getVertex(i + 1).getY(), testX, testY, testX
							+ Integer.MAX_VALUE, testY)) {
				crossingPoints++;
			}
			// Correct for a ray passing through the edge's start vertex
			if (testY == getVertices().getVertex(i).getY() && getVertices().getVertex(i).getX() > testX) {
				// A ray passing exactly through a vertex would hit both adjoining edges; this
				// subtraction cancels one of the two counts.
				crossingPoints--;
			}
		}
		// Return inside or outside based on number of intersections and even/odd
		if ((crossingPoints & 0x1) != 0) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isPointInsideSimple(double startX, double endX, double startY, double endY, double x, double y) {
		// The point we're going to test
		double testX = (endX + startX) / 2 + x;
		double testY = (endY + startY) / 2 + y;
		int crossingPoints = 0;

		if (getVertices().getVertexCount() < 3) {
			return false;
		}

		// Count the edges crossed by a vertical ray upward from the test point
		for (int i = 0; i < getVertices().getVertexCount() - 1; i++) {
			double midpx = (getVertices().getVertex(i).getX() + getVertices().getVertex(i + 1).getX()) / 2;
			double midpy = (getVertices().getVertex(i).getY() + getVertices().getVertex(i + 1).getY()) / 2;
			// Skip the edge whose midpoint is the test point
			if (Math.abs(midpx - testX) < 1 && Math.abs(midpy - testY) < 1) {
				continue;
			}

			if (Line2D.linesIntersect(getVertices().getVertex(i).getX(), getVertices().getVertex(i).getY(),
					getVertices().getVertex(i + 1).getX(), getVertices().getVertex(i + 1).getY(), testX, testY, testX,
							testY - Integer.MAX_VALUE)) {
				crossingPoints++;
			}
		}
		// Return inside or outside based on number of intersections
		if ((crossingPoints & 0x1) != 0) {
			return true;
		} else {
			return false;
		}

	}

	private double distance(double x1, double x2, double y1, double y2) {
		return Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
	}

	/**
	 * Moves the bounding rectangle as dictated by the horizontal and
	 * vertical deltas (<code>dx</code> and <code>dy</code>).
	 * @param deltaX Horizontal delta in PDF user space.
	 * @param deltaY Vertical delta in PDF user space.
	 */
	public void shiftRectangle(double deltaX, double deltaY){
		super.shiftRectangle(deltaX, deltaY);

		for (int i = 0; i < vertices.getVertexCount(); i++) {
			Point2D pt = vertices.getVertex(i);
			// Vertices are moved in place so they stay aligned with the shifted rectangle.
			pt.setLocation(pt.getX() + deltaX, pt.getY() + deltaY);
		}
	}

	@Override
	protected void load(PdfDictionary pdfDict, FormFieldContext formContext, PageResources pageResources, FormOptions formOptions, double pageHeight)
			throws PDFException {

		// Annotation contents
		String contents = null;
		if (pdfDict.get("Contents") != null) {
			contents = ((PDFString) pdfDict.get("Contents")).stringValue();
		}
		this.contents = contents;

		// Load vertices
		PdfArray pVertices = (PdfArray) pdfDict.get("Vertices");

		Vector vertexPts = new Vector();

		if (pVertices != null) {
			for (int i = 0; i < pVertices.size(); i += 2) {
				// PDF y grows upward, so stored y is flipped with pageHeight into top-down
				// coordinates; an odd-length array makes the last get(i + 1) go out of range.
				vertexPts.add(new Point2D.Double(PdfUtil.toDouble(pVertices.get(i)), pageHeight
						- PdfUtil.toDouble(pVertices.get(i + 1))));
			}
		}

		vertices = new VertexList(vertexPts);
		borderStyle = AnnotationUtil.readBorderStyle((PdfDictionary) pdfDict.get("BS"));

		Color ic = AnnotationUtil.readColor((PdfArray) pdfDict.get("IC"));
		if (ic != null) {
			interiorColor = ic;
		}

		// The base load runs after the vertices are set and before revalidate, which builds the
		// path against the bounds it has loaded.
		super.load(pdfDict, formContext, pageResources, formOptions, pageHeight);

        revalidate();
	}

	@Override
	public void save(PdfDictionary pdfDict) throws PDFException {
		super.save(pdfDict);
		dictionary.set("IT", new PdfName(intent));

		// Save the vertices
		if (vertices.isModified()) {
			PdfArray pVertices = new PdfArray();
			Point2D pt = null;
			for (int i = 0; i < vertices.getVertexCount(); i++) {
				pt = vertices.getVertex(i);
				pVertices.add(new PdfReal(pt.getX()));
				// Converts back to PDF bottom-up y, the inverse of load.
				pVertices.add(new PdfReal(pageHeight - pt.getY()));
			}

			dictionary.set("Vertices", pVertices);
			vertices.setModified(false);
		}
	}

	@Override
	protected XmlElement toXml() throws PDFException {
		XmlElement pge = new XmlElement("polygon"); //$NON-NLS-1$

		// IC attribute
		AnnotationUtil.addColorAttribute(pge, "interior-color", getInternalColor()); //$NON-NLS-1$

		// The XML is built from the saved dictionary, not from the live vertex list, so unsaved
		// edits are not exported.
		if (dictionary.get("Vertices") != null) {
            PdfArray pVertices = (PdfArray) dictionary.get("Vertices");

			String v = ""; //$NON-NLS-1$
            if (pVertices != null) {
                for ( int i = 0; i < pVertices.size(); i += 2 ) {
                    v += AnnotationUtil.numberFormat.format ( PdfUtil.toDouble ( pVertices.get ( i ) ) ) + "," + //$NON-NLS-1$
                            AnnotationUtil.numberFormat.format ( PdfUtil.toDouble ( pVertices.get ( i + 1) ) ) + ";"; //$NON-NLS-1$
                }
            }
			AnnotationUtil.addChildElement(pge, "vertices", v); //$NON-NLS-1$
		}

		pge.setAttribute("IT", getIntent());
		pge.setAttribute("intensity", "2");//$NON-NLS-1$
		pge.setAttribute("style", "cloudy");//$NON-NLS-1$

		return pge;
	}

	public static void fromXml(XmlElement pge, PdfDictionary annotationDictionary) throws PDFException {
		annotationDictionary.set("Subtype", new PdfName("Polygon"));

		// IC attribute
		if (pge.getAttribute("interior-color") != null) //$NON-NLS-1$
		{
			annotationDictionary.set("IC", AnnotationUtil.toColorArray(pge.getAttribute("interior-color"))); //$NON-NLS-1$
		}


		// vertices element
		XmlElement v = pge.getChild("vertices"); //$NON-NLS-1$
		if (v != null) {
			annotationDictionary.set("Vertices", AnnotationUtil.toVerticesArray(v.getText()));
		}
	}

	public void setBorderEffect(String type, int width) {
		dictionary.set("BE", AnnotationUtil.createBorderEffect(type, width));
	}

	public String getIntent() {
		return intent;
	}

	public void draw(Graphics g, boolean forPrinting) {
		Graphics2D g2 = (Graphics2D) g;
		if (getAppearance() != null) {
			paintAppearance(g2);
		} else {
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()));

			if (interiorColor != null) {
				g2.setColor(getInternalColor());
				g2.fill(shape);

				float x = (float) getRectangle().getX();
				float y = (float) getRectangle().getY();

				GeneralPath gp = new GeneralPath();

				Vertices vlist = getVertices();

				if (vlist.getVertexCount() > 0) {
					gp.moveTo((float) vlist.getVertex(0).getX() - x, (float) vlist.getVertex(0).getY() - y);

					for (int j = 1; j < vlist.getVertexCount(); j++) {
						gp.lineTo((float) vlist.getVertex(j).getX() - x, (float) vlist.getVertex(j).getY() - y);
					}
				}
			}
			g2.setColor(getColor());
			g2.setStroke(getStroke());
			g2.draw(shape);
		}
	}

	public String getDisplayName() {
		return LocaleStrings.messages.getString("Cloud"); //$NON-NLS-1$
	}
}
