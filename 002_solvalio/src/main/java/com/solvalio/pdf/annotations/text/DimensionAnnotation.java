/*
 * Base for dimension annotations that keep a list of vertices, build their rectangle from those
 * vertices, and can draw the last line of the contents as a caption along the first segment.
 * revalidateRectangle runs updateDimension for dimension intents. It then takes either the
 * caption-aware bounds from computeTextBounds or the padded path bounds from getBoundingBox.
 * Subclasses supply the path, the side of the segment the caption sits on, and the caption offset.
 * drawAppearance hands the caption to drawCaption, which positions it and passes it to drawText to
 * write into the appearance content stream. Rotation is held in the rotation field and is applied
 * to the vertices in setRotation.
 */
package com.solvalio.pdf.annotations.text;

import com.solvalio.util.DebugLog;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Vertices;
import com.solvalio.pdf.annotations.components.DimensionComponent;
import com.solvalio.pdf.graphics.AppearanceGraphics;
import com.solvalio.pdf.graphics.RectangleUtil;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.DocumentWriter;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.resources.fonts.FontName;
import com.solvalio.pdf.resources.fonts.PdfFont;
import com.solvalio.pdfViewer.font.FontBase;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Vector;

public abstract class DimensionAnnotation extends ShapeAnnotation implements VertexAnnotation {
	protected Vertices vertices;
	/**
	 * Static, so every instance measures caption widths with the same metrics object.
	 */
	protected static final com.solvalio.pdf.metrics.GlyphMetrics glyphMetrics = new com.solvalio.pdf.metrics.GlyphMetrics();
	protected String label;
	/**
	 * Loaded in both constructors; if the lookup throws, the exception is only logged and this
	 * stays null.
	 */
	private com.solvalio.pdf.resources.fonts.PdfFont font;
	
	protected DimensionAnnotation(double pageHeight, com.solvalio.pdf.resources.fonts.PageResources resources) {
		super(pageHeight, resources);
		
		try {
			// Helvetica with WinAnsiEncoding; the caption derives a 10 point size from it later.
			font  = VertexAnnotation.getFontFactory().getFont(FontName.of("Helvetica"), "WinAnsiEncoding");
		} catch (PDFException e) {
			DebugLog.log(e);
		}
	}
	
	public DimensionAnnotation(String subtype, com.solvalio.pdf.resources.fonts.PageResources resources) {
		super(subtype, resources);		
		
		try {
			font  = VertexAnnotation.getFontFactory().getFont(FontName.of("Helvetica"), "WinAnsiEncoding");
		} catch (PDFException e) {
			DebugLog.log(e);
		}
	}

	public abstract void updateDimension();
	public abstract boolean isIntentDimension();
	protected abstract GeneralPath createPath();	
	
	public Vertices getVertices() {
		return vertices;
	}
	
	/**
	 * False for any component that is not a DimensionComponent, including a null component.
	 */
	public boolean usesTextBox() {
		
		if (getComponent() instanceof DimensionComponent) {
			return ((DimensionComponent)getComponent()).usesTextBox();
		}
		
		return false;
	}
	
	/*
	 * Save vertices of the dimension annotation to the document.
	 */
	@Override
	public void save(DocumentWriter out) 
			throws PDFException {
		// The superclass entries are written first; Vertices is rewritten only when flagged, and
		// the flag is cleared so an unchanged annotation skips it next time.
		super.save(out);
		
		if (vertices.isModified()){
			PdfArray arr = new PdfArray();
			for (int i = 0; i < vertices.getVertexCount(); i++) {
				Point2D vertex = vertices.getVertex(i);
				arr.add(new PdfReal(vertex.getX()));
				// Flips y back to PDF space, e.g. pageHeight 792 and y 100 store 692.
				arr.add(new PdfReal(pageHeight - vertex.getY()));
			}
			annotDictionary.put("Vertices", arr);
			vertices.setModified(false);
		}
	}

	/**
	 * revalidate the rectangle of the annotation when its vertices change
	 */
	public void revalidateRectangle() {		
		Rectangle2D rect;
		try {
			// Runs before getLastLine is read below, so the bounds use the subclass's refreshed
			// state.
			if (isIntentDimension()) {
				updateDimension();
			}
			
			// Caption bounds need at least two vertices because computeTextBounds reads vertices 0
			// and 1; a PDFException is logged and the rectangle is left unchanged.
			if (getLastLine() != null && isIntentDimension() && (getComponent() == null || usesTextBox()) && vertices.getVertexCount() >= 2) {
				rect = computeTextBounds();
			} else {
				rect = getBoundingBox();
			}
			
			setRectangle(rect);
		} catch (PDFException e) {
			DebugLog.log(e);
		}
	}
	
	/**
	 * Orders the first segment by x and centres the 10 point label width on it. It offsets the
	 * text by the font ascent to the side given by sideOf, then grows the path bounds to hold the
	 * four text corners.
	 */
	protected Rectangle2D computeTextBounds() throws PDFException {
		//the rectangle of the text must be found so that when printed the text will reside
		//in the text area
		
		//get the first segment of the line
		Point2D pt1 = vertices.getVertex(0);
		Point2D pt2 = vertices.getVertex(1);
		
		if (pt1.getX() > pt2.getX()) {
			pt1 = vertices.getVertex(1);
			pt2 = vertices.getVertex(0);
		}
		
		//uses point slope to find the points where the text starts and ends along the segment,
		//then offsets them by the text height
		double slope = (pt2.getY() - pt1.getY()) / (pt2.getX() - pt1.getX());
		
		double dist = pt1.distance(pt2);
		FontBase lastLineFont = font.deriveFont(10.0F);
		double textWidth = lastLineFont.measureChars(getLastLine().toCharArray(), glyphMetrics);
		double textHeight = lastLineFont.getAscent();
		
		Point2D pt3 = null, pt4 = null, pt5 = null, pt6 = null;
		
		if (slope == 0) {
			// With dist 100 and textWidth 40, delta is 30 and deltaAlt 70, so the text spans from
			// 30 to 70 along the segment.
			double delta = dist / 2.0 - textWidth / 2.0;
			double deltaAlt = dist / 2.0 + textWidth / 2.0;			
			int sideOfShape = sideOf(pt1, pt2) * -1;
			
			
			pt3 = new Point2D.Double(pt1.getX() + delta, pt1.getY());
			pt4 = new Point2D.Double(pt1.getX() + deltaAlt, pt1.getY());
			pt5 = new Point2D.Double(pt1.getX() + delta, pt1.getY() + textHeight * sideOfShape);
			pt6 = new Point2D.Double(pt1.getX() + deltaAlt, pt1.getY() + textHeight * sideOfShape);
		} else if (Double.isInfinite(slope)) {
			double delta = dist / 2.0 - textWidth / 2.0;
			double deltaAlt = dist / 2.0 + textWidth / 2.0;			
			int sideOfShape = sideOf(pt1, pt2);
			// After ordering by x, a vertical segment can still run up or down, so the steps
			// follow the direction from pt1 to pt2.
			int increaseY = pt1.getY() > pt2.getY() ? -1 : 1;
			
			pt3 = new Point2D.Double(pt1.getX(), pt1.getY() + (delta * increaseY));
			pt4 = new Point2D.Double(pt1.getX(), pt1.getY() + (deltaAlt * increaseY));
			pt5 = new Point2D.Double(pt1.getX() - textHeight * sideOfShape, pt1.getY() + (delta * increaseY));
			pt6 = new Point2D.Double(pt1.getX() - textHeight * sideOfShape, pt1.getY() + (deltaAlt * increaseY));
		} else {
			// Dividing by sqrt(1 + slope²) turns a distance along the line into an x step, e.g.
			// slope 1 and distance 30 give an x and y step of about 21.2.
			double delta = (dist / 2.0 - textWidth / 2.0) / Math.sqrt(1 + Math.pow(slope, 2));
			pt3 = new Point2D.Double(pt1.getX() + delta, pt1.getY() + (delta * slope));
			double deltaAlt = (dist / 2.0 + textWidth / 2.0) / Math.sqrt(1 + Math.pow(slope, 2));			
			pt4 = new Point2D.Double(pt1.getX() + deltaAlt, pt1.getY() + (deltaAlt * slope));
			
			int offsetSide = sideOf(pt1, pt2);
			if (slope < 0)
				offsetSide = offsetSide * -1;
			
			//the negative reciprocal of the slope helps find our measurement away from the midpoint
			//for the font
			double slope90 = -(1.0/slope);
			double offset = textHeight / Math.sqrt(1 + Math.pow(slope90, 2)) * offsetSide;
			pt5 = new Point2D.Double(pt3.getX() + offset, pt3.getY() + (offset * slope90));
			pt6 = new Point2D.Double(pt4.getX() + offset, pt4.getY() + (offset * slope90));		
		}
		
		//expand the bounds to include the four corner points of the text
		Rectangle2D contentsRect = getBoundingBox();
		expandToInclude(contentsRect, pt3);
		expandToInclude(contentsRect, pt4);
		expandToInclude(contentsRect, pt5);
		expandToInclude(contentsRect, pt6);
		
		return contentsRect;		
	}
	
	/**
	 * Which side of the line the midpoint is in.
	 * 
	 * @param pt1
	 * @param pt2
	 * @return
	 */
	protected abstract int sideOf(Point2D pt1, Point2D pt2);
		
	
	/**
	 * Grows bounds in place to cover pt. For bounds (10,10,20,20) and pt (5,40), upDeltaX is -5
	 * and downDeltaY is 10, giving the frame (5,10,25,30).
	 */
	protected void expandToInclude(Rectangle2D bounds, Point2D pt) {
		double upDeltaX = 0, upDeltaY = 0, downDeltaX = 0, downDeltaY = 0;
		
		if (pt.getX() < bounds.getX())
			upDeltaX = pt.getX() - bounds.getX();
		
		if (pt.getY() < bounds.getY())
			upDeltaY = pt.getY() - bounds.getY();
		
		if (pt.getX() > bounds.getMaxX())
			downDeltaX = pt.getX() - bounds.getMaxX();
		
		if (pt.getY() > bounds.getMaxY())
			downDeltaY = pt.getY() - bounds.getMaxY();
		
		double deltaChangeX = downDeltaX + Math.abs(upDeltaX);
		double deltaChangeY = downDeltaY + Math.abs(upDeltaY);
		
		bounds.setFrame(bounds.getX() + upDeltaX, bounds.getY() + upDeltaY, bounds.getMaxX() - bounds.getX() + deltaChangeX, bounds.getMaxY() - bounds.getY() + deltaChangeY);
	}
	
	@Override
	protected void drawAppearance(AppearanceGraphics g2d) throws PDFException {
		super.drawAppearance(g2d);
		
		// usesTextBox is only true with a DimensionComponent, so annotations without one draw no
		// caption here.
		if (isIntentDimension() && usesTextBox() && getLastLine() != null) { 
			drawCaption(g2d);
		}
	}

	/**
	 * Works in coordinates relative to the bounds origin. It shifts the segment midpoint toward
	 * pt1 by half the label width, then sideways by getTextOffset, and rotates the text to the
	 * segment angle.
	 */
	private void drawCaption(AppearanceGraphics g2d) throws PDFException {
		if (vertices.getVertexCount() > 1) {
			
			
			g2d.setFont(font);
			FontBase lastLineFont = font.deriveFont(10.0F);
			double labelWidth = lastLineFont.measureChars(getLastLine().toCharArray(), glyphMetrics);
			
			Point2D pt1 = vertices.getVertex(0);
			Point2D pt2 = vertices.getVertex(1);
			Point2D.Double swap = null;
			
			//order the vertices by their absolute x value
			if (pt1.getX() > pt2.getX()) {
				swap = new Point2D.Double(pt1.getX(), pt1.getY());
				
				pt1 = new Point2D.Double(pt2.getX(), pt2.getY());
				pt2 = new Point2D.Double(swap.getX(), swap.getY());
			}
			
			//get the midpoint of the segment and only save the graphics Rectangle relative point
			Point2D.Double midPt = new Point2D.Double((pt1.getX() + pt2.getX()) / 2.0 - bounds.getMinX(), 
					(pt1.getY() + pt2.getY()) / 2.0 - bounds.getMinY());
			swap = new Point2D.Double(pt1.getX() - bounds.getMinX(), 
					pt1.getY() - bounds.getMinY());
			Point2D.Double xDelta = new Point2D.Double();
			if (midPt.x != swap.x) {
				//find the change in slope from the midpoint to pt1
				double slope = (swap.y - midPt.y) / (swap.x - midPt.x);
				// Half the label width is projected onto the segment and pointed toward pt1. With
				// labelWidth 40 on a horizontal segment this gives (-20, 0).
				xDelta.x = (float)(labelWidth / 2.0) / Math.sqrt(1 + Math.pow(slope, 2)) * sgn(swap.x - midPt.x);
				xDelta.y = slope * xDelta.x;
			} else {
				// A vertical segment puts the whole shift on y.
				xDelta.x = 0;
				xDelta.y = ((float)(labelWidth / 2.0 * sgn(swap.y - midPt.y)));
			}
						
			Point2D.Double yDelta = new Point2D.Double();
			if (midPt.x != swap.x) {
				//find the change in slope from the midpoint to pt1
				double slope = (swap.y - midPt.y) / (swap.x - midPt.x);				
				// Same projection, but with the subclass's offset, which depends on whether the
				// midpoint lies inside the vertex polygon.
				yDelta.x = (float)getTextOffset(isMidpointInside(pt1, pt2), lastLineFont) / Math.sqrt(1 + Math.pow(slope, 2)) * sgn(swap.x - midPt.x);
				yDelta.y = slope * yDelta.x;
			} else {
				yDelta.x = 0;
				yDelta.y = ((float)(getTextOffset(isMidpointInside(pt1, pt2), lastLineFont) * sgn(swap.y - midPt.y)));
			}
			
			// Angle of the direction from pt1 to the midpoint, in the range 0 to 2π.
			double ccwAngle90 = computeAngle(swap.x, swap.y, midPt.x, midPt.y);
			
			// Rotating by -90° turns the along-segment vector into a perpendicular one, e.g. (1,
			// 0) becomes about (0, -1).
			AffineTransform at = AffineTransform.getRotateInstance(-Math.PI / 2.0);
			at.transform(yDelta, yDelta);
			// The text origin is the midpoint plus both shifts.
			midPt.x += xDelta.x;
			midPt.y += xDelta.y;
			midPt.x += yDelta.x;
			midPt.y += yDelta.y;
			drawText(g2d, midPt, ccwAngle90, font, lastLineFont);
		}				
	}
	
	/**
	 * Writes one text item in black (G and g set to 0) between save and restore, so the colour
	 * does not leak into later drawing.
	 */
	private void drawText(AppearanceGraphics g2d, Point2D.Double midPt, double angle, PdfFont font, FontBase lastLineFont)
			throws PDFException {
		ContentStream content = g2d.getContentStream();
		content.saveState();		
		content.writeOperator("G", new float[] { 0 });
        content.writeOperator("g", new float[] { 0 });
        ContentStream.TextItem tf = content.new TextItem();
        tf.fontName = g2d.addFontResource(font.getFontObject());
        // Size comes from the 10 point derived font.
        tf.fontSize = lastLineFont.getScale();
		tf.textBytes = font.encode(getLastLine(), false);
		
		//reverse pdf to java2D coords scaling
		AffineTransform at = new AffineTransform(1.0, 0.0, 0.0, -1.0, 0.0, bounds.getHeight());		
		at.transform(midPt, midPt);
		
		at = AffineTransform.getTranslateInstance(midPt.x, midPt.y);
		// The angle is negated because the y axis was flipped above.
		at.rotate(-angle);
	
		tf.transform = at;
		
		List ops = new Vector<Object>(1);
		ops.add(tf);
		content.addTextItems(ops);
		content.restoreState();
	}
	
	protected abstract double getTextOffset(boolean midpointInside, FontBase lastLineFont);

	/**
	 * Casts a ray from just off the midpoint toward y = 0, or toward x = 0 for a vertical segment,
	 * and counts the polygon edges it crosses; an odd count means inside. With two or fewer
	 * vertices it returns true.
	 */
	protected boolean isMidpointInside(Point2D pt1, Point2D pt2) {
		
		//use even-odd rule to detect if this point is in this area or not
		//if the edge is completely horizontal, it won't intersect one of the
		//vertically ascending or descending lines, so it suffices to check
		//all lines of vertices
		if (vertices.getVertexCount() > 2) {
			Point2D.Double midPt = new Point2D.Double((pt1.getX() + pt2.getX()) / 2.0, (pt1.getY() + pt2.getY()) / 2.0);		
			Line2D edge;
			if (pt1.getX() != pt2.getX())
				edge = new Line2D.Double(midPt.getX(), midPt.getY() - 0.01, midPt.getX(), 0);
			else
				edge = new Line2D.Double(midPt.getX() - 0.01, midPt.getY(), 0, midPt.getY());
			
			int crossingCount = 0;
			
			Point2D v1;
			Point2D v2;
			
			for (int i = 0; i < vertices.getVertexCount(); i++) {
				v1 = vertices.getVertex(i);
				// The modulo wraps to vertex 0, so the closing edge is counted too.
				v2 = vertices.getVertex((i+1) % vertices.getVertexCount());
				if (edge.intersectsLine(new Line2D.Double(v1.getX(), v1.getY(), v2.getX(), v2.getY())))
					crossingCount++;
			}
			
			if (crossingCount % 2 == 0)				
				return false;
			else
				return true;
	 	} else {
			return true;
	 	} 	
	}
	
	/**
	 * Returns the direction angle from (x1,y1) to (x2,y2) in [0, 2π), and 0 for equal points. For
	 * deltaX -1 and deltaY 1 this is atan(-1) + π = 3π/4.
	 */
	private double computeAngle(double x1, double y1, double x2, double y2) {
		double deltaX = x2 - x1;
		double deltaY = y2 - y1;
				
		double angle;
		if (deltaX == 0) {
			if (deltaY == 0)
				angle = 0;
			else {
				if (deltaY > 0) 
					angle = Math.PI / 2;
				else
					angle = Math.PI * 3 / 2;						
			}
		} else if (deltaY == 0) {
			if (deltaX > 0) 
				angle = 0;
			else
				angle = Math.PI;
		} else {
			if (deltaX < 0) 
				angle = Math.atan(deltaY / deltaX) + Math.PI;
			else if (deltaY < 0)
				angle = Math.atan(deltaY / deltaX) + 2 * Math.PI;
			else 
				angle = Math.atan(deltaY / deltaX);
		}
		
		return angle;
	}

	@Override
	public void revalidate() {
		// Only the path is rebuilt; the rectangle is refreshed separately by revalidateRectangle.
		path = createPath();
	}
	
	/**
	 * Text before the last '\n', or before the last '\r' when there is no '\n'. For "A\nB" it
	 * returns "A"; without a line break it returns "".
	 */
	public String getTextBeforeLastLine() {
		if (isIntentDimension() && getContents() != null) {
			if (getContents().indexOf('\n') != -1)
				return getContents().substring(0, getContents().lastIndexOf('\n'));
			else if (getContents().indexOf('\r') != -1)
				return getContents().substring(0, getContents().lastIndexOf('\r'));
		}
		return "";
	}
	
	/**
	 * Text after the last line break when something follows it, so "A\nB" gives "B" and "A\r\nB"
	 * also gives "B". Otherwise the whole contents are returned, which may be null.
	 */
	public String getLastLine() {
		if (isIntentDimension() && getContents() != null) {
			if (getContents().indexOf('\n') != -1 && getContents().length() > getContents().lastIndexOf('\n') + 1)
				return getContents().substring(getContents().lastIndexOf('\n') + 1);
			else if (getContents().indexOf('\r') != -1 && getContents().length() > getContents().lastIndexOf('\r') + 1)
				return getContents().substring(getContents().lastIndexOf('\r') + 1);
		}
		
		return getContents();
	}
	
	@Override
	public String getLabel() {
		if (label != null)
			return label;
		
		return super.getLabel();
	}

	public void resize(Rectangle2D bounds, boolean preserveAR) {
		
		if (preserveAR) {
			double dx = bounds.getX() - this.bounds.getX();
			double dy = bounds.getY() - this.bounds.getY();
			
			// Scale factors from the old bounds to the new ones.
			double xChange = bounds.getWidth() / this.bounds.getWidth();
			double yChange = bounds.getHeight() / this.bounds.getHeight();
			
			if (dx != 0 || dy != 0 || xChange != 1 || yChange != 1) {
				for (int i = 0; i < vertices.getVertexCount(); i++) {
					Point2D vertex = vertices.getVertex(i);
					double xDiff = vertex.getX() - this.bounds.getX();
					double yDiff = vertex.getY() - this.bounds.getY();
					
					xDiff *= xChange;
					yDiff *= yChange;
					
					// Each vertex keeps its offset from the old origin, scaled. From old
					// (0,0,100,50) to new (10,0,200,50), the vertex (50,20) moves to (110,20);
					// setLocation is applied to the point getVertex returns.
					vertex.setLocation(bounds.getX() + xDiff, bounds.getY() + yDiff);
				}
				
				revalidate();
				vertices.setModified(true);
			}						
		}
		
		//with a rotation just set the rectangle, otherwise
		//recompute the rectangle from the vertices
		if (rotation % 360 != 0)
			super.setRectangle(bounds);
		else
			revalidateRectangle();
	}
	@Override
	public void transform(AffineTransform tx, double height) {
		if (vertices != null) {
			
			for (int i = 0; i < vertices.getVertexCount(); i++) {
				transformPoint(tx, vertices.getVertex(i), height);
			}
			// Marked modified only if there was at least one vertex to move.
			vertices.setModified(vertices.getVertexCount() > 0);
		}
		
		super.transform(tx, height);
		revalidate();
	}
	
	@Override
	public Point2D[] getHandlePoints() {
		return null;
	}
	
	@Override
	public void applyBounds(Rectangle2D bounds) {
		
	}
	
	@Override
	public void setRotation(int rotDegrees) {
		// Without a page, only the rotation field and the Rotation entry change.
		if (getPage() != null) {
			AffineTransform at;
			// Bounds and Rect are refreshed for the old rotation before the vertices move.
			bounds.setFrame(getRotatedBounds());
			annotDictionary.put("Rect", RectangleUtil.toPdfArray(bounds, pageHeight));
			
			// Rotates by the difference between the old and new angle about the rectangle centre,
			// e.g. going from 0 to 90 turns the vertices by -90°.
			at = AffineTransform.getRotateInstance(Math.toRadians(rotation - rotDegrees), getRectangle().getCenterX(), getRectangle().getCenterY());
			
			for (int i = 0; i < vertices.getVertexCount(); i++) {
				Point2D vertex = vertices.getVertex(i);
				
				at.transform(vertex, vertex);
			}
		}
		
		rotation = rotDegrees;
		// Unary minus binds before %, so a rotation of 450 is stored as -90.
		annotDictionary.put("Rotation", new com.solvalio.pdf.objects.PdfInteger(-rotation % 360));
	}
	
	@Override
	public int getRotation() {
		return rotation;
	}
	
	/**
	 * Path bounds shifted by the bounds origin and padded by the border width on every side. A
	 * path box (0,0,10,10) with bounds.x 100 and border 1 gives x 99 and width 12.
	 */
	private Rectangle2D getBoundingBox() {
		if (rotation % 360 != 0) {
			return getRotatedBounds();
		}
		
		Rectangle2D rect = createPath().getBounds2D();
		
		double x = rect.getMinX() + bounds.x - getBorderWidth();
		double y = rect.getMinY() + bounds.y - getBorderWidth();
		double maxX = rect.getMaxX() + bounds.x + getBorderWidth();
		double maxY = rect.getMaxY() + bounds.y + getBorderWidth();
		
		rect = new Rectangle2D.Double(x, y, maxX - x, maxY - y);
		return rect;
	}
	
	@Override
	public AffineTransform getRotationTransform() {
		// Off the page, the identity transform is returned.
		if (getPage() != null) {
			//rotation about the origin
			AffineTransform at = AffineTransform.getRotateInstance(Math.toRadians(rotation));

			return at;
		}
		
		return new AffineTransform();
	}
	
	/**
	 * Moves the path by the rectangle origin, rotates it about the origin, boxes it, and maps that
	 * box back through the inverse rotation. The result is an axis-aligned box around the rotated
	 * shape; if the inversion throws, it logs and returns null.
	 */
	private Rectangle2D getRotatedBounds() {
		
		try {
			//Go into the annotations coordinates so we can easily rotate it
			AffineTransform toZero = AffineTransform.getTranslateInstance(getRectangle().getX(), getRectangle().getY());
			Shape normalized = toZero.createTransformedShape(createPath());
			
			//Rotate the shape about the origin
			AffineTransform at = AffineTransform.getRotateInstance(Math.toRadians(rotation));
			Rectangle2D bounds = at.createTransformedShape(normalized).getBounds2D();
			at = at.createInverse();
			bounds = at.createTransformedShape(bounds).getBounds2D();
			
			return bounds;
		} catch (NoninvertibleTransformException e) {
			DebugLog.log(e);
		}
		
		return null;
	}

    /**
     * Only the width and height of the rotated path are kept; the origin is fixed at zero.
     */
    public Rectangle2D getRotatedSize() {
        AffineTransform at = AffineTransform.getRotateInstance(Math.toRadians(rotation));
        Shape shape = at.createTransformedShape(createPath());
        Rectangle2D bounds = shape.getBounds2D();

        return new Rectangle2D.Double(0.0, 0.0, bounds.getWidth(), bounds.getHeight());
    }
	
	@Override
	public Annotation2 duplicate() {
		DimensionAnnotation a = (DimensionAnnotation) super.duplicate();
		// Rotation is copied onto the duplicate explicitly.
		a.rotation = rotation;
		
		return a;
	}
}
