/*
 * Base for measurement annotations whose geometry is a list of vertices in top-down page
 * coordinates, with an optional label drawn along the first segment in 10-point Helvetica.
 * Subclasses supply the shape, the side and distance of the label, and the dimension setup.
 * revalidateRectangle sizes the annotation from the shape, adding the label's box when the label
 * is shown. prepareAppearance then draws that label rotated to the segment. updateDictionary
 * writes the vertices back to the PDF dictionary after resizeTo or applyTransform has marked them
 * modified.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Vertices;
import com.solvalio.pdf.annotations.actions.BaseAnnotationComponent;
import com.solvalio.pdf.render.LayoutContext;
import com.solvalio.pdf.dialogs.AppearanceBuilder;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.font.EmbeddedFont;
import com.solvalio.pdf.font.PdfFontFactory;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.util.DebugLog;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Vector;

public abstract class DimensionAnnotation extends MeasuredLineAnnotation implements VertexAnnotation {
	protected Vertices vertices;
	/**
	 * One measuring context is shared by every instance and passed to each measureChars call.
	 */
	protected static final LayoutContext fontInfo = new LayoutContext();
	protected String customName;
	/**
	 * The same font measures the label for the bounds and draws it in the appearance, so both
	 * agree on the label's width.
	 */
	private EmbeddedFont font;
	
	protected DimensionAnnotation(double height, DocumentContext documentContext) {
		super(height, documentContext);
		try {
			// A failure to load the font is logged and construction goes on.
			font = this.documentContext.getFontManager().getStandardFont(
					PdfFontFactory.standardFontIndex("Helvetica"), "WinAnsiEncoding"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (PDFException e) {
			DebugLog.log(e);
		}
	}
	
	public DimensionAnnotation(String componentName, DocumentContext documentContext) {
		super(componentName, documentContext);
		try {
			font = this.documentContext.getFontManager().getStandardFont(
					PdfFontFactory.standardFontIndex("Helvetica"), "WinAnsiEncoding"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (PDFException e) {
			DebugLog.log(e);
		}
	}

	public abstract void prepareDimension();

	public abstract boolean isIntentDimension();
	
	protected abstract GeneralPath createShape();
	
	public Vertices getVertices() {
		return vertices;
	}
	
	public boolean isShowingText() {
		if (getComponent() instanceof BaseAnnotationComponent) {
			return ((BaseAnnotationComponent) getComponent()).getShowMeasurement();
		}
		return false;
	}

	/**
	 * Writes the vertices to /Vertices when they changed (the dictionary's other entries are
	 * written as they are set).
	 */
	public void updateDictionary(PdfDictionary annotDic) throws PDFException {
		// Each vertex becomes an x, then pageHeight minus y, flipping to PDF's bottom-up axis. For
		// example, with pageHeight 792 the vertex (100, 50) is written as 100, 742. The entry goes
		// into this annotation's own dictionary, and clearing the flag makes later calls skip the
		// rewrite until the vertices change again.
		if (vertices.isModified()) {
			PdfArray verticesArray = new PdfArray();
			for (int i = 0; i < vertices.getVertexCount(); i++) {
				Point2D vertex = vertices.getVertex(i);
				verticesArray.add(new PdfNumber(vertex.getX()));
				verticesArray.add(new PdfNumber((pageHeight - vertex.getY())));
			}
			dictionary.put("Vertices", verticesArray);
			vertices.setModified(false);
		}
	}
	
	public void revalidateRectangle() {
		try {
			
			// Bounds are measured from the vertices and the label, so intent dimensions are
			// prepared first.
			if (isIntentDimension()){
				prepareDimension();
			}
			
			Rectangle2D bounds;
			// The label box is added only for a non-null label on an intent dimension with at
			// least two vertices (getDimensionBounds reads vertices 0 and 1). It also needs no
			// component yet, or a component that shows the measurement. A PDFException is logged
			// and leaves the rectangle unchanged.
			if (this.getLabelText() != null && 
					this.isIntentDimension() && 
					(getComponent() == null || isShowingText()) && vertices.getVertexCount() >= 2){
				bounds = getDimensionBounds();
			} else {
				bounds = getShapeBounds();
			}
			setRectangle(bounds);
		} catch (PDFException e) {
			DebugLog.log(e);
		}
	}

	protected Rectangle2D getShapeBounds() {
		// The shape's bounds are offset by the rectangle's origin and padded by the border width
		// on every side. For example, shape bounds (0, 0, 50, 20) with the rectangle at (100, 200)
		// and border 1 give (99, 199, 52, 22).
		Rectangle2D bounds = createShape().getBounds2D();
		double x = bounds.getMinX() + rectangle.x - getBorderWidth();
		double y = bounds.getMinY() + rectangle.y - getBorderWidth();
		
		double maxX = bounds.getMaxX() + rectangle.x + getBorderWidth();
		double maxY = bounds.getMaxY() + rectangle.y + getBorderWidth();
		return new Rectangle2D.Double(x, y, maxX - x, maxY - y);
	}

	protected Rectangle2D getDimensionBounds() throws PDFException {
		Point2D vertex0 = vertices.getVertex(0);
		Point2D vertex1 = vertices.getVertex(1);
		
		// Ordering by x makes vertex1 lie to the right, so distances measured from vertex0 along
		// the segment go toward vertex1.
		if (vertex0.getX() > vertex1.getX()) {
			vertex0 = vertices.getVertex(1);
			vertex1 = vertices.getVertex(0);
		}

		// Equal x values give an infinite slope, which picks the vertical branch below.
		double slope = (vertex1.getY() - vertex0.getY()) / (vertex1.getX() - vertex0.getX());
		double length = vertex0.distance(vertex1);

		FontBase fontMetrics = font.getMetrics(10.0f);
		double width =fontMetrics.measureChars(getLabelText().toCharArray(), fontInfo);
		double height = fontMetrics.getLeading();
		
		Point2D.Double textPoint1;
		Point2D.Double textPoint2;
		Point2D.Double textPoint3;
		Point2D.Double textPoint4;

		// The label spans the middle of the segment: with length 100 and label width 40 the
		// offsets are 30 and 70. The box then extends one leading in y, toward the side from
		// getSide negated.
		if (slope == 0) {
			double offset1 = (length / 2.0) - (width / 2.0);
			double offset2 = (length / 2.0) + (width / 2.0);
			int segmentSide = getSide(vertex0, vertex1) * -1;

			textPoint1 = new Point2D.Double(vertex0.getX() + offset1, vertex0.getY());
			textPoint2 = new Point2D.Double(vertex0.getX() + offset2, vertex0.getY());
			textPoint3 = new Point2D.Double(vertex0.getX() + offset1, vertex0.getY() + (height * segmentSide));
			textPoint4 = new Point2D.Double(vertex0.getX() + offset2, vertex0.getY() + (height * segmentSide));
		} else if (Double.isInfinite(slope)) {
			double offset1 = (length / 2.0) - (width / 2.0);
			double offset2 = (length / 2.0) + (width / 2.0);
			int segmentSide = getSide(vertex0, vertex1);
			// yDirection makes the offsets run from vertex0 toward vertex1 whether the segment
			// points up or down.
			int yDirection = (vertex0.getY() > vertex1.getY()) ? -1 : 1;

			textPoint1 = new Point2D.Double(vertex0.getX(), vertex0.getY() + (offset1 * yDirection));
			textPoint2 = new Point2D.Double(vertex0.getX(), vertex0.getY() + (offset2 * yDirection));
			textPoint3 = new Point2D.Double(vertex0.getX() - (height * segmentSide), vertex0.getY() + (offset1 * yDirection));
			textPoint4 = new Point2D.Double(vertex0.getX() - (height * segmentSide), vertex0.getY() + (offset2 * yDirection));
		} else {
			// x-component of the offset
			double x1 = (length / 2.0 - width / 2.0) / Math.sqrt(1 + Math.pow(slope, 2));
			// Dividing a distance along the line by sqrt(1 + slope²) gives its x part, and its y
			// part is x times slope. With slope 1 and distance 30, x1 is about 21.2 and the point
			// moves 21.2 in both axes.
			textPoint1 = new Point2D.Double(vertex0.getX() + x1, vertex0.getY() + (x1 * slope));
			
			// x-component of the offset
			double x2 = (length / 2.0 + width / 2.0) / Math.sqrt(1 + Math.pow(slope, 2));
			textPoint2 = new Point2D.Double(vertex0.getX() + x2, vertex0.getY() + (x2 * slope));
			
			int segmentSide = getSide(vertex0, vertex1);
			// For falling lines the side is flipped, so the label keeps to the same visual side.
			if (slope < 0) {
				segmentSide *= -1;
			}
			
			// Derivative of perpendicular segment has negative inverse of dimension line. x offset of perpendicular segment.
			double oSlope = -(1/slope);
			// (oX, oY) lies on the perpendicular and has length equal to the leading. With slope 1
			// and leading 12, oSlope is -1 and the offset is (8.49, -8.49) times the side.
			double oX = (height /  Math.sqrt(1 + Math.pow(oSlope, 2))) * segmentSide;
			double oY = oX * oSlope;
			textPoint3 = new Point2D.Double( textPoint1.getX() + oX,  textPoint1.getY() + oY);
			textPoint4 = new Point2D.Double( textPoint2.getX() + oX,  textPoint2.getY() + oY);
		}
		 
		// Create bounding rectangle around intent points and return.
		Rectangle2D bounds = getShapeBounds();
		// Each corner of the label box may grow the shape bounds.
		expandToInclude(bounds, textPoint1);
		expandToInclude(bounds, textPoint2);
		expandToInclude(bounds, textPoint3);
		expandToInclude(bounds, textPoint4);
		return bounds;
	}

	/**
	 * Determines the side of the dimension that we should place the text.
	 * 
	 * @param vertex0
	 *            starting point of the measured line
	 * @param vertex1
	 *            ending point of the measured line
	 * @return direction = 1 or -1 depending on whether we should offset the
	 *         perpendicular point of the line.
	 */
	protected abstract int getSide(Point2D vertex0, Point2D vertex1);

	/**
	 * Expand the bounds so that they include the given point.
	 * @param bounds current component bounds
	 * @param point point to include.
	 */
	protected void expandToInclude(Rectangle2D bounds, Point2D point) {
		// Negative x or y shifts the origin left or up, and the width and height grow by the
		// overshoot plus that shift, so the far edges stay put. For example, bounds (10, 10, 20,
		// 20) and point (5, 40) become (5, 10, 25, 30). The rectangle is changed in place.
		double x = 0;
		if (point.getX() < bounds.getX()) {
			x = point.getX() - bounds.getX();
		}
		
		double y = 0;
		if (point.getY() < bounds.getY()) {
			y = point.getY() - bounds.getY();
		}
		
		double width = 0;
		if (point.getX() > bounds.getMaxX()) {
			width = point.getX() - bounds.getMaxX();
		}
		
		double height = 0;
		if (point.getY() > bounds.getMaxY()) {
			height = point.getY() - bounds.getMaxY();
		}
		
		width += Math.abs(x);
		height += Math.abs(y);
		
		bounds.setFrame(bounds.getX() + x, bounds.getY() + y, bounds.getMaxX() - bounds.getX() + width, bounds.getMaxY() - bounds.getY() + height);
	}

	@Override
	protected void prepareAppearance(AppearanceBuilder appearanceBuilder) throws PDFException {
		super.prepareAppearance(appearanceBuilder);
		// With no component isShowingText returns false, so no label is drawn.
		if (isIntentDimension() && isShowingText() && getLabelText() != null) {
			drawDimensionText(appearanceBuilder);
		}
	}
	
	private void drawDimensionText(AppearanceBuilder appearanceBuilder) throws PDFException {
		if (vertices.getVertexCount() > 1) {
			appearanceBuilder.useFont(font);
			FontBase fontMetrics = font.getMetrics(10.0f);
			char[] textChars = getLabelText().toCharArray();
			double width = fontMetrics.measureChars(textChars, fontInfo);
			Point2D vertex0 = vertices.getVertex(0);
			Point2D vertex1 = vertices.getVertex(1);

			// Copies are swapped, so the stored vertices stay as they are.
			if (vertex0.getX() > vertex1.getX()) {
				Point2D tempVertex0 = new Point2D.Double(vertex0.getX(), vertex0.getY());
				vertex0 = new Point2D.Double(vertex1.getX(), vertex1.getY());
				vertex1 = new Point2D.Double(tempVertex0.getX(), tempVertex0.getY());
			}
			
			//The drawn position on the document
			Point2D.Double anchorPoint = new Point2D.Double((vertex0.getX() + vertex1.getX()) / 2.0 - rectangle.getMinX(), (vertex0.getY() + vertex1.getY()) / 2.0 - rectangle.getMinY());
			// The anchor is the segment's midpoint and start is vertex0, both relative to the
			// rectangle's minimum corner, which is the appearance's origin.
			Point2D.Double start = new Point2D.Double(vertex0.getX() - rectangle.getMinX(), vertex0.getY() - rectangle.getMinY());
			Point2D.Double offset1 =new Point2D.Double();
			// offset1 has length half the label width along the segment, with its direction taken
			// from signOf of start minus anchor. Adding it moves the text start so that the label
			// is centred on the midpoint.
			if (anchorPoint.x != start.x) {
				double slope = (start.y - anchorPoint.y) / (start.x - anchorPoint.x);
				offset1.x = ((float) (width / 2)) / Math.sqrt(1 + Math.pow(slope, 2)) * signOf(start.x - anchorPoint.x);
				offset1.y = slope * offset1.x;
			} else {
				offset1.x = 0;
				offset1.y = (float) (width / 2 * signOf(start.y - anchorPoint.y));
			}

			//The offset from the dimension line to the position
			Point2D.Double offset2 = new Point2D.Double();
			if (anchorPoint.x != start.x) {
				double slope = (start.y - anchorPoint.y) / (start.x - anchorPoint.x);
				// offset2 is built along the segment with the subclass's text offset as its
				// length. The rotation below turns it perpendicular to the line.
				offset2.x = ((float) getTextOffset(isSegmentInside(vertex0, vertex1), fontMetrics)) / Math.sqrt(1 + Math.pow(slope, 2)) * signOf(start.x - anchorPoint.x);
				offset2.y = slope * offset2.x;
			} else {
				offset2.x = 0;
				offset2.y = (float) (getTextOffset(isSegmentInside(vertex0, vertex1), fontMetrics) * signOf(start.y - anchorPoint.y));
			}
			
			//What is the rotation of the line
			double rotation = angleBetween(start.x, start.y, anchorPoint.x, anchorPoint.y);
			
			//Rotate the offset coordinates to go from the line at a 90 degree angle
			AffineTransform trash = AffineTransform.getRotateInstance(-(Math.PI / 2));
			// A rotation by minus 90 degrees maps (x, y) to (y, -x); for example (3, 0) becomes
			// (0, -3).
			trash.transform(offset2, offset2);

			//Add the x&y coords
			anchorPoint.x += offset1.x;
			anchorPoint.y += offset1.y;
			anchorPoint.x += offset2.x;
			anchorPoint.y += offset2.y;
			
			// The anchor now holds the midpoint plus the along-line and perpendicular shifts, all
			// in top-down appearance coordinates.
			drawRotatedText(appearanceBuilder, anchorPoint, rotation, font, fontMetrics);
		}
	}

	/**
	 * Draw rotated text directly with content stream operators.
	 * 
	 * @param appearanceBuilder builder that holds the content stream
	 * @param point position of the text, converted in place to appearance coordinates
	 * @param rotation rotation of the text in radians
	 * @throws PDFException 
	 */
	private void drawRotatedText(AppearanceBuilder appearanceBuilder,
			Point2D.Double point, double rotation, EmbeddedFont pdfFont, FontBase fontMetrics) throws PDFException {
		ContentStream contentStream = appearanceBuilder.getContent();
		// The saved state is restored after the run, so the black stroke and fill set here do not
		// carry over to later drawing.
		contentStream.saveState();
		
		//Text color
		contentStream.writeOperator("G", new float[]{0.0F});
		contentStream.writeOperator("g", new float[]{0.0F});
		
		ContentStream.TextRun run = contentStream.new TextRun();
		// The font is registered with the builder first (useFont in drawDimensionText), so that a
		// resource name can be looked up here.
		run.fontName = appearanceBuilder.getFontName(pdfFont.getFontId());
		run.fontSize = fontMetrics.getSize(); 
		run.text = pdfFont.encode(getLabelText(), false);
		
		//invert Y coordinates
		AffineTransform yInvertTransform = new AffineTransform(1d, 0d, 0d, -1d, 0d, rectangle.getHeight());
		// Appearance space is bottom-up, so y becomes the rectangle height minus y; with height
		// 40, y 10 becomes 30.
		yInvertTransform.transform(point, point);

		AffineTransform drawTransform = AffineTransform.getTranslateInstance(point.x, point.y);
		// The y flip reverses the sense of angles, so the rotation is negated.
		drawTransform.rotate(-rotation);
		run.transform = drawTransform;
		
		//Write the draw text operator
		List<ContentStream.TextRun> textVector = new Vector<ContentStream.TextRun>(1);
		textVector.add(run);
		contentStream.addTextRuns(textVector);

		contentStream.restoreState();
	}
	
	protected abstract double getTextOffset(boolean textInside, FontBase fontMetrics);

	/**
	 * Is the segment of the line inside the shape. With two or fewer vertices the segment counts as inside.
	 * @param vertex0 startPoint of the segment
	 * @param vertex1 endPoint of the segment
	 * @return whether the segment is inside or outside.
	 */
	protected boolean isSegmentInside(Point2D vertex0, Point2D vertex1) {
		// The test ray starts 0.01 away from the midpoint and runs to the y = 0 axis, or to x = 0
		// for a vertical segment. The closed polygon is built from all the vertices, and an odd
		// number of edge crossings counts as inside (even-odd rule).
		if (vertices.getVertexCount() > 2) {
			 Point2D.Double midPoint = new Point2D.Double((vertex0.getX() + vertex1.getX()) / 2.0, (vertex0.getY() + vertex1.getY()) / 2.0);
			 
			//construct a line from near the midpoint towards the axis to count intersections
			Line2D testLine;
			if ( vertex0.getX() != vertex1.getX()) {
				testLine = new Line2D.Double(midPoint.getX(), midPoint.getY() - 0.01, midPoint.getX(), 0);
			} else {
				testLine = new Line2D.Double(midPoint.getX() - 0.01, midPoint.getY(), 0, midPoint.getY());
			}
			
			int count = 0;
			for (int i = 0; i < vertices.getVertexCount(); i++) {
				Point2D linePoint1 = vertices.getVertex(i);
				// The modulo joins the last vertex back to the first, which closes the polygon.
				Point2D linePoint2 = vertices.getVertex((i + 1) % vertices.getVertexCount());
				Line2D intersectionLine = new Line2D.Double(linePoint1.getX(),linePoint1.getY(),linePoint2.getX(),linePoint2.getY());
				if (testLine.intersectsLine(intersectionLine)) {
					count++;
				}
			}
			
			if (count % 2 == 0) {
				return false;
			}
			return true;
		} else {
			return true;
		}
	}
	
	/**
	 * The result is the direction from origin to point in radians, in [0, 2π). For example, delta
	 * (-1, 1) gives atan(-1) + π = 3π/4, and delta (1, -1) gives atan(-1) + 2π = 7π/4.
	 */
	private double angleBetween(double originX, double originY, double pointX, double pointY) {
		double deltaX = pointX - originX;
		double deltaY = pointY - originY;

		double angle = 0.0;
		
		// Special cases
		if (deltaX == 0.0) {
			if (deltaY == 0.0) {
				angle = 0.0;
			} else if (deltaY > 0.0) {
				angle = Math.PI / 2.0;
			} else {
				angle = (3.0 * Math.PI) / 2.0;
			}
		} else if (deltaY == 0.0) {
			if (deltaX > 0.0) {
				angle = 0.0;
			} else {
				angle = Math.PI;
			}
		}
		// General case, adjusted by quadrant
		else {
			if (deltaX < 0.0) {
				angle = Math.atan(deltaY / deltaX) + Math.PI;
			} else if (deltaY < 0.0) {
				angle = Math.atan(deltaY / deltaX) + (2 * Math.PI);
			} else {
				angle = Math.atan(deltaY / deltaX);
			}
		}
		return angle;
	}
	
	@Override
	public void revalidate() {
		// The shape is rebuilt from the current vertices by the subclass.
		lineShape = createShape();
	}
	
	/**
	 * For intent dimensions this is everything before the last line break: "Note\nLength 5" gives
	 * "Note". A \n is used when present, and \r only otherwise; with neither, the result is empty.
	 */
	public String getPrecedingText() {
		String uncut = "";
		if (isIntentDimension() && getContents() != null) {
			if (getContents().indexOf('\n') != -1) {
				uncut = getContents().substring(0, getContents().lastIndexOf('\n'));
			} else if (getContents().indexOf('\r') != -1) {
				uncut = getContents().substring(0, getContents().lastIndexOf('\r'));
			}
		}
		return uncut;
	}
	
	/**
	 * For intent dimensions the label is the text after the last \n, or else after the last \r. If
	 * nothing follows the break, or there is no break, the whole contents are used; "A\nB" gives
	 * "B", but "A\n" stays "A\n". For other annotations the contents are returned as is, null
	 * included.
	 */
	public String getLabelText() {
		String cut = "";

		if (isIntentDimension() && getContents() != null) {
			if (getContents().indexOf('\n') != -1 && getContents().length() > (getContents().lastIndexOf('\n') + 1)) {
				cut = getContents().substring(getContents().lastIndexOf('\n') + 1);
			} else if (getContents().indexOf('\r') != -1 && getContents().length() > (getContents().lastIndexOf('\r') + 1)) {
				cut = getContents().substring(getContents().lastIndexOf('\r') + 1);
			} else {
				cut = getContents();
			}
		} else {
			cut = getContents();
		}

		return cut;
	}

	@Override
	public String getSubtypeName() {
		if (customName != null) {
			return customName;
		} else {
			return super.getSubtypeName();
		}
	}

	public void resizeTo(Rectangle2D bounds, boolean alwaysResize) {
		if (alwaysResize) {
			// Each vertex keeps its relative place when moved from the old rectangle into the new
			// bounds. For example, going from (0, 0, 100, 50) to (10, 0, 200, 50) moves (50, 25)
			// to (110, 25). In every case the rectangle is then recomputed from the vertices.
			double x = bounds.getX() - rectangle.getX();
			double y = bounds.getY() - rectangle.getY();
			double scaleX = bounds.getWidth() / rectangle.getWidth();
			double scaleY = bounds.getHeight() / rectangle.getHeight();
			
			if (x != 0 || y != 0 || scaleX != 1.0 || scaleY != 1.0) {
				for (int i = 0; i < vertices.getVertexCount(); i++) {
					Point2D vertex = vertices.getVertex(i);
					double vertexX = (vertex.getX() - rectangle.getX()) * scaleX;
					double vertexY = (vertex.getY() - rectangle.getY())* scaleY;
					vertex.setLocation(bounds.getX() + vertexX, bounds.getY() + vertexY);
				}
				// Marking the vertices modified makes the next updateDictionary write them.
				vertices.setModified(true);
			}
		}
		revalidateRectangle();
	}
	
	@Override
	public void applyTransform(AffineTransform transform, double scaling) {
		if (vertices != null) {
			for (int i = 0; i < vertices.getVertexCount(); i++) {
				Point2D vertex = vertices.getVertex(i);
				transformPoint(transform, vertex, scaling);
			}
			// Vertices are flagged for rewriting only when there are some. The base class then
			// applies its own transform, and the shape is rebuilt from the moved vertices.
			vertices.setModified(vertices.getVertexCount() > 0 ? true : false);
		}
		super.applyTransform(transform, scaling);
		revalidate();
	}
}
