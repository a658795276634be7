/*
 * Models a Polygon annotation whose geometry is a Vertices list; the intent "PolygonDimension"
 * turns it into an area measurement. Each constructor stamps a CreationDate and records the
 * intent. Parsing reads the PDF Vertices array, flips y against the page height and closes the
 * ring. createShape draws a path relative to the rectangle origin, with either straight or cloudy
 * edges. computeArea applies the shoelace formula and caches the result in the area field, which
 * prepareDimension formats into the contents; createXmlNode and applyProperties carry the interior
 * colour and vertices to and from XML.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.Polygon;
import com.solvalio.pdf.annotations.Vertices;
import com.solvalio.pdf.annotations.actions.ShapeAnnotationComponent;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.xml.XmlElement;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.Date;

import javax.swing.JComponent;

public class PolygonAnnotation extends DimensionAnnotation implements
		Polygon {
	/**
	 * True only when the intent equals "PolygonDimension"; it is set by initIntent.
	 */
	private boolean intentDimension;
	/**
	 * The area at the last computeArea call (or as set by setArea).
	 */
	private double area;

	@Override
	public String getIntent() {
		// The intent is kept in customName.
		return customName;
	}

	@Override
	public BaseAnnotation getSource() {
		// Builds a new annotation with a null subject and the same intent, and copies only the
		// creator to it.
		PolygonAnnotation pa = new PolygonAnnotation(null, getIntent(), documentContext);
		copyCreatorTo(pa);
		return pa;
	}

	/**
	 * Creates a polygon annotation for a page of the given height.
	 */
	public PolygonAnnotation(double pageHeight, String intent, DocumentContext documentContext) {
		super(pageHeight, documentContext);
		creationDate = new Date();
		dictionary.put("CreationDate", RectUtil.formatDate(creationDate));
		initIntent(intent);

		vertices = new Vertices();
		lineShape = new GeneralPath();
	}

	@Override
	public String getSubtype() {
		return "Polygon";
	}

	public PolygonAnnotation(String subject, String intent, DocumentContext documentContext) {
		super(subject, documentContext);
		creationDate = new Date();
		dictionary.put("CreationDate", RectUtil.formatDate(creationDate));
		initIntent(intent);

		// The subject passed to super is then replaced by the default subject for the intent.
		setSubject(getDefaultSubject());

		vertices = new Vertices();
		lineShape = new GeneralPath();
	}

	public PolygonAnnotation(String subject, Vertices verts, String intent, DocumentContext documentContext) {
		super(subject, documentContext);
		creationDate = new Date();
		dictionary.put("CreationDate", RectUtil.formatDate(creationDate));
		initIntent(intent);
		// A null or empty vertex list is replaced by a fresh one, and the rectangle is then
		// recomputed from the vertices.
		if (verts != null && (verts.getVertexCount() > 0)) {
			vertices = verts;
		} else {
			vertices = new Vertices();
		}
		revalidateRectangle();
	}

	/**
	 * The intent is stored as customName, and only "PolygonDimension" makes this a dimension
	 * annotation. A null intent writes no IT entry and no Measure dictionary.
	 */
	private void initIntent(String intent) {
		customName = intent;
		intentDimension = PdfUtil.stringsEqual(customName, "PolygonDimension");
		if (customName != null) {
			dictionary.put("IT", new PdfName(customName));
			setMeasureEntry((String) null, (Object) null);
		}
	}

	@Override
	protected void copyPropertiesTo(BaseAnnotation annotation) {
		super.copyPropertiesTo(annotation);
		// The target's intent is reinitialised, and these vertices are appended after any vertices
		// the target already holds.
		if (annotation instanceof PolygonAnnotation) {
			((PolygonAnnotation) annotation).initIntent(customName);
			for (int i = 0; i < vertices.getVertexCount(); i++) {
				((PolygonAnnotation) annotation).vertices.addVertex(vertices.getVertex(i).getX(),
						vertices.getVertex(i).getY());
			}

			return;
		}

	}

	/**
	 * Converts the polygon into a polyline annotation with the PolyLineDimension intent, then
	 * recomputes its dimension text and rectangle from the copied vertices.
	 */
	public PolyLineAnnotation toPolyLine() {
		PolyLineAnnotation poly = new PolyLineAnnotation(pageHeight, "PolyLineDimension", documentContext);
		copyPropertiesTo(poly);
		poly.setSubject(poly.getDefaultSubject());
		for (int i = 0; i < vertices.getVertexCount(); i++) {
			poly.getVertices().addVertex(vertices.getVertex(i).getX(), vertices.getVertex(i).getY());
		}
		poly.prepareDimension();
		poly.revalidateRectangle();
		return poly;
	}

	@Override
	public JComponent createComponent(Point2D downPt, IPDFActionHandler actionHandler) {
		return new ShapeAnnotationComponent(this, downPt, actionHandler);
	}

	public void setBorderEffect(String style, int lineWidth) {
		// Only the first character of style is kept, and 'C' selects cloudy edges in createShape;
		// an empty style throws StringIndexOutOfBoundsException. lineWidth is stored as the cloud
		// intensity.
		borderStyle = style.charAt(0);
		cloudIntensity = lineWidth;
	}

	@Override
	protected GeneralPath createShape() {
		// Path coordinates are relative to the rectangle origin; for example, a vertex at
		// (110,220) with the rectangle at (100,200) maps to (10,20).
		double offsetX = rectangle.x;
		double offsetY = rectangle.y;
		GeneralPath anotherPath = new GeneralPath();

		if (vertices.getVertexCount() > 0) {
			// temporarily close the polygon with a copy of the first vertex
			Point2D vertex = vertices.getVertex(0);
			// A copy of the first vertex is appended so that the loop also draws the closing edge;
			// the removeVertex call after the loop takes it off again, leaving the vertex list as
			// it was.
			vertices.addVertex(vertex.getX(), vertex.getY());
			anotherPath.moveTo((float) (vertex.getX() - offsetX), (float) (vertex.getY() - offsetY));
			Point2D firstVertex;
			for (int i = 1; i < vertices.getVertexCount(); i++) {
				firstVertex = vertices.getVertex(i);
				// For cloudy borders, appendCurveSegments draws the edge from vertex i-1 to vertex
				// i instead of a straight line.
				if (borderStyle == 'C') {
					Point2D lastVertex = vertices.getVertex(i - 1);
					double currX = (float) (firstVertex.getX() - offsetX);
					double currY = (float) (firstVertex.getY() - offsetY);
					appendCurveSegments(lastVertex.getX() - offsetX, currX, lastVertex.getY()
							- offsetY, currY, anotherPath, offsetX, offsetY,
							vertices, i - 1);
				} else {
					anotherPath.lineTo((float) (firstVertex.getX() - offsetX),
							(float) (firstVertex.getY() - offsetY));
				}
			}

			vertices.removeVertex(vertices.getVertexCount() - 1);
		}

		return anotherPath;
	}

	@Override
	public void setPageHeight(double newPageHeight) {
		// Only a real change of page height marks the vertices as modified.
		if (newPageHeight != pageHeight) {
			super.setPageHeight(newPageHeight);
			vertices.setModified(true);
		}
	}

	@Override
	public boolean isDeletable() {
		return true;
	}

	@Override
	public boolean isIntentDimension() {
		return intentDimension;
	}

	@Override
	public Date getCreationDate() {
		return creationDate;
	}

	@Override
	public void shiftRectangle(double deltaX, double deltaY) {
		super.shiftRectangle(deltaX, deltaY);

		// Each vertex is moved in place by the same delta as the rectangle.
		for (int i = 0; i < vertices.getVertexCount(); i++) {
			Point2D vertex = vertices.getVertex(i);
			vertex.setLocation(vertex.getX() + deltaX, vertex.getY() + deltaY);
		}
	}

	@Override
	public void prepareDimension()
	{
		// Any preceding text comes first, followed by a newline.
		String strContent = PdfUtil.isEmpty(((Object) getPrecedingText()))? "" : getPrecedingText()+"\n";
		// an area takes the x and the y conversion factor, and is shown in the /A number formats
		strContent += formatMeasurement(computeArea(false) * getFirstX() * getLength(), getAngleValues());
		setContents(strContent);
	}

	@Override
	protected double getTextOffset(boolean bInside, FontBase fontMetrics)
	{
		// This is the slope of the first edge, so at least two vertices are needed. Only a
		// vertical edge whose first vertex has the smaller y gives negative infinity, which swaps
		// inside and outside; outside returns the ascent and inside returns the negated descent.
		double dim = (vertices.getVertex(0).getY() - vertices.getVertex(1).getY())/(vertices.getVertex(0).getX() - vertices.getVertex(1).getX());
		boolean bInverse = false;
		if (dim == Double.NEGATIVE_INFINITY )
			bInverse = true;
		if (bInverse)
			bInside = !bInside;
		if (!bInside)
			return fontMetrics.getAscent();
		else
			return -1*fontMetrics.getDescent();
	}

	/**
	 * The stored value lasts only until computeArea next runs, because computeArea overwrites it.
	 */
	public void setArea(double area) {
		this.area = area;
	}

	@Override
	protected void parseSubclassFields(PdfDictionary ap, PageResources annotationContext,
			FormOptions docHelper, double pageHeight) throws PDFException {
		super.parseSubclassFields(ap, annotationContext, docHelper, pageHeight);
		// The modified flag is cleared after revalidation, so loading a polygon does not count as
		// an edit.
		revalidate();
		vertices.setModified(false);
	}

	@Override
	protected void parseSubtypeFields(PdfDictionary ap, PageResources annotationContext,
			FormOptions docHelper, double pageHeight) throws PDFException {

		// Values are read as x,y pairs and each y is flipped, so with a page height of 792 a
		// stored y of 700 becomes 92. If the last vertex differs from the first, a copy of the
		// first is appended to close the ring.
		PdfArray verticesArray = (PdfArray) ap.get("Vertices");
		vertices = new Vertices();
		if (verticesArray != null) {
			for (int i = 0; i < verticesArray.size(); i += 2) {
				vertices
						.addVertex(
								PdfUtil.toDouble(verticesArray.get(i)),
								pageHeight
										- PdfUtil.toDouble(verticesArray.get(i + 1)));
			}
			if (!PdfUtil.pointsEqual(vertices.getVertex(0), vertices.getVertex(vertices
					.getVertexCount() - 1))) {
				vertices.addVertex(vertices.getVertex(0).getX(), vertices
						.getVertex(0).getY());
			}
		}

		// The interior colour is replaced only when IC parses to a colour.
		Color interiorColor = CommentExporter.parseColor((PdfArray) ap.get("IC"));
		if (interiorColor != null) {
			internalColor = interiorColor;
		}

		// The superclass parse runs after the vertices and interior colour are set.
		super.parseSubtypeFields(ap, annotationContext, docHelper, pageHeight);
	}

	@Override
	protected XmlElement createXmlNode() throws PDFException {
		// create the root node
		XmlElement base = new XmlElement("polygon");

		// save the interior color
		CommentExporter.writeColor(base, "interior-color", getInternalColor());

		// write the vertex information
		if (dictionary.get("Vertices") != null) {
			// XML vertices come from the dictionary's Vertices array rather than from the vertices
			// field, so they keep unflipped PDF coordinates; each pair is written as "x,y;" using
			// DECIMAL_FORMAT.
			PdfArray array = (PdfArray) dictionary.get("Vertices");
			String vertices = "";
			PdfArray pdfArray = array;
			if (pdfArray != null) {
				for (int i = 0; i < pdfArray.size(); i += 2) {
					vertices += CommentExporter.DECIMAL_FORMAT.format(PdfUtil
							.toDouble(pdfArray.get(i)))
							+ ","
							+ CommentExporter.DECIMAL_FORMAT.format(PdfUtil
									.toDouble(pdfArray.get(i + 1))) + ";";
				}
			}
			CommentExporter.writeStringElement(base, "vertices", vertices);
		}

		return base;
	}

	/**
	 * Rebuilds the PDF entries from XML: Subtype is always set, while IC and Vertices are added
	 * only when their attribute or child element is present.
	 */
	protected static void applyProperties(XmlElement node, PdfDictionary dictionary)
			throws PDFException {
		dictionary.put("Subtype", new PdfName("Polygon"));
		if (node.getAttribute("interior-color") != null) {
			dictionary.put("IC", CommentExporter.parseColorArray(node.getAttribute("interior-color")));
		}
		XmlElement verticesNode = node.getChild("vertices");
		if (verticesNode != null) {
			dictionary.put("Vertices", CommentExporter.parseNumberList(verticesNode.getText()));
		}
	}


	/**
	 * Shoelace sum over consecutive pairs plus a closing last-to-first term, which is zero when
	 * the list already ends with a copy of the first vertex. For the square
	 * (0,0),(2,0),(2,2),(0,2) the terms are 0, 4, 4 and 0, giving 8*0.5=4. The sign follows vertex
	 * order; false returns the absolute value, and fewer than three vertices give 0.
	 */
	public double computeArea(boolean sign) {
		area = 0;
		if (vertices.getVertexCount() > 2) {
			for (int i = 0; i < (vertices.getVertexCount() - 1); i++) {
				Point2D curPoint = vertices.getVertex(i);
				Point2D nextPoint = vertices.getVertex(i + 1);
				area += curPoint.getX() * nextPoint.getY()
						- nextPoint.getX() * curPoint.getY();
			}

			Point2D firstPoint = vertices.getVertex(0);
			Point2D lastPoint = vertices.getVertex(vertices.getVertexCount() - 1);
			area += lastPoint.getX() * firstPoint.getY() - firstPoint.getX()
					* lastPoint.getY();
			area *= 0.5;
			if(!sign)
				area = Math.abs(area);
		}
		return area;
	}

	public Point2D getCentroid() {
		if (vertices.getVertexCount() > 2) {
			// The signed area keeps the orientation consistent with the signed cross terms. For
			// the square above, xChange and yChange are both 24 and A is 24, so the centroid is
			// (1,1).
			double A = 6 * computeArea(true);
			double xChange = 0;
			double yChange = 0;
			int nextIndex = 0;
			double cur;
			for (int i = 0; i < vertices.getVertexCount(); i++) {
				// The modulo wraps the last vertex back to vertex 0.
				nextIndex = (i + 1) % vertices.getVertexCount();
				cur = vertices.getVertex(i).getX() * vertices.getVertex(nextIndex)
						.getY()
						- vertices.getVertex(nextIndex).getX()
						* vertices.getVertex(i).getY();
				xChange += (vertices.getVertex(i).getX() + vertices.getVertex(
						nextIndex).getX())
						* cur;
				yChange += (vertices.getVertex(i).getY() + vertices.getVertex(
						nextIndex).getY())
						* cur;
			}
			 return new Point2D.Double(xChange/A, yChange/A);
		} else {
			// With fewer than three vertices there is no centroid, so null is returned.
			return null;
		}
	}

	/**
	 * Returns the cached value without recomputing it.
	 */
	public double getArea() {
		return area;
	}

	@Override
	public String getDefaultSubject() {
		if (isIntentDimension())
			return LocalizedStrings.instance.get("Area");
		else
			return LocalizedStrings.instance.get("Polygon");
	}

	@Override
	protected int getSide(Point2D currentPoint, Point2D nextPoint) {
		// A segment inside the shape gives +1; any other segment gives -1.
		return isSegmentInside(currentPoint, nextPoint) ? 1 : -1;
	}

}
