package com.solvalio.pdf.annotations.callout;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Callout;
import com.solvalio.pdf.annotations.view.AnnotationComponent;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdfViewer.model.PdfPage;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * Free Text annotation with a callout line.
 * <p>
 * Callout free text annotations are a combination of a free text annotation and
 * a line-end annotation. The primary Rectangle is a free text annotation so it
 * inherits both the border and interior color fills of the free text
 * annotation.
 */
public class FreeTextCallout extends FreeTextAnnotation implements Callout {
	private int leaderOffset;
	private int leaderLength = 4;
	private double[] linePoints = new double[0];
	private Rectangle2D textRect;
	private float lineHeight = 10.0f;
	private double textWidth = 10.0;

	/**
	 * Construct a FreeTextCallout annotation.
	 * 
	 * @param pageHeight
	 *            The height of the page on which this annotation lies.
	 */
	public FreeTextCallout(double pageHeight) {
		super(pageHeight);
		setupDefaults();
	}

	/**
	 * Construct a FreeTextCallout annotation.
	 * 
	 * @param contents
	 */
	public FreeTextCallout(String contents) {
		super(contents);
		setupDefaults();
	}

	private void setupDefaults() {
		setIntent("FreeTextCallout");
		dictionary.set("LE", new PdfName("OpenArrow"));
	}
	
	@Override
	public synchronized void drawAnnotation(Graphics g, boolean antiAlias) {
		Graphics2D g2d = (Graphics2D) g;
		
		if (getAppearance() != null){
			paintAppearance(g2d);
			return;
		}
		
		AffineTransform origTx = g2d.getTransform();

		Rectangle2D rect = getTextRectangle();

		if (rect == null) {
			rect = bounds;
		}

		// Draw the fill color.
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()));

		if (getColor() != null) {
			g2d.setColor(getColor());
			g2d.fillRect((int) (rect.getX() + borderWidth), (int) (rect.getY() + borderWidth), (int) (rect.getWidth() - borderWidth), (int) (rect.getHeight() - borderWidth));
		}

		g2d.setColor(Color.black);

		// Get the appropriate color for this annotation
		if (rect != null) {
			g2d.setColor(getBorderColor());
		}

		if (stroke != null) {
			g2d.setStroke(stroke);
		}
		g2d.draw(createCalloutPath());
		
		g2d.setFont(textFont);
		g2d.setColor(getTextColor());
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		FontMetrics fm = g2d.getFontMetrics();
		double x = rect.getX();
		double y = rect.getY();
		double width = rect.getWidth();
		double height = rect.getHeight();

		if (getRotation() != 0) {
			// Drawing happens in a rotated frame, so x, y, width and height are remapped below so
			// the alignment math works in the unrotated box.
			g2d.transform((PdfUtil.rotateRect(-Math.toRadians(getRotation()), rect)).transform);

			if (getRotation() == 180) {
				y = -y;
			} else if (getRotation() == 90) {
				double tmp = x;
				x = -y;
				y = tmp;
				double dtmp = width;
				width = height;
				height = dtmp;
			} else if (getRotation() == 270) {
				double tmp = x;
				x = y;
				y = -tmp;
				double dtmp = width;
				width = height;
				height = dtmp;
			}
		}

		// Determine the Offset into the text box.
		float lineYOffset = (getFontAscent() * textFont.getSize2D()) / 1000.0f;
		float lineYDescent = (getFontDescent() * textFont.getSize2D()) / 1000.0f;
		float lineSpace = lineYOffset + lineYDescent;

		// The measured line height is kept for getLineHeight, which never reports less than 10.
		lineHeight = lineSpace;

		// Display the text.
		Vector v = getTextLines();
		if (v != null && v.size() > 0) {
			
			float totalTextHeight = v.size() * lineSpace;

			// Check whether the text should be centered vertically.
			float y1 = (float) (lineYOffset + borderWidth + y);
			// Vertical alignment 1 centres the text block and 4 aligns it to the bottom; any other
			// value starts at the top inside the border.
			if (verticalAlignment == 1) {
				y1 = (float) ((height - totalTextHeight) / 2.0 + lineYOffset + y);
			} else if (verticalAlignment == 4) {
				y1 = (float) (height - 2.0 * borderWidth - totalTextHeight + y) + lineYOffset + lineYDescent;
			}

			for (int i = 0; i < v.size(); i++) {
				String line = (String) v.get(i);
				double offset = fm.getStringBounds(line, g).getWidth();

				// textWidth keeps the narrowest line measured, but any width of 10 or less is
				// replaced by the next measured line.
				if (offset < textWidth || textWidth <= 10.0) {
					textWidth = offset;
				}

				float alignOffset = 0;
				// Horizontal alignment 2 aligns right and 1 centres; any other value aligns left
				// inside the border.
				if (horizontalAlignment == 2) {
					alignOffset = (float) (width + x - borderWidth - offset - 1.0);
				} else if (horizontalAlignment == 1) {
					alignOffset = (float) ((width - offset) / 2.0 + x);
				} else {
					alignOffset = (float) (1.0 + borderWidth + x);
				}

				g2d.drawString(line, alignOffset, y1);
				y1 += lineSpace;
			}
		}

		// The transform is restored so the rotation does not leak into later painting on the same
		// Graphics.
		g2d.setTransform(origTx);
	}

	@Override
	public synchronized void drawBox(Graphics g, boolean antiAlias) {
		Rectangle2D rect;
		Graphics2D g2d = (Graphics2D) g;
		if (getAppearance() != null){
			paintAppearance(g2d);
			return;
		}
		// get the text box
		rect = getTextRectangle();

		// Draw the fill color.
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()));

		if (getColor() != null) {
			g2d.setColor(getColor());
			g2d.fillRect((int) (rect.getX() + borderWidth), (int) (rect.getY() + borderWidth), (int) (rect.getWidth() - borderWidth), (int) (rect.getHeight() - borderWidth));
		}

		g2d.setColor(Color.black);

		// Get the appropriate color for this annotation
		if (rect != null) {
			g2d.setColor(getBorderColor());
		}

		if (stroke != null) {
			g2d.setStroke(stroke);
		}
		g2d.draw(createCalloutPath());
	}

	@Override
	public synchronized void drawText(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		
		if (getAppearance() != null){
			paintAppearance(g2d);
			return;
		}
		
		g2d.setFont(textFont);
		g2d.setColor(getTextColor());
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		FontMetrics fm = g2d.getFontMetrics();
		AffineTransform origTx = g2d.getTransform();
		Rectangle2D rect = getTextRectangle();

		if (rect == null) {
			rect = bounds;
		}

		// Determine the Offset into the text box.
		float lineYOffset = (getFontAscent() * textFont.getSize2D()) / 1000.0f;
		float lineYDescent = (getFontDescent() * textFont.getSize2D()) / 1000.0f;
		float lineSpace = lineYOffset + lineYDescent;
		
		lineHeight = lineSpace;

		double x = rect.getX();
		double y = rect.getY();
		double width = rect.getWidth();
		double height = rect.getHeight();

		if (getRotation() != 0) {
			g2d.transform((PdfUtil.rotateRect(-Math.toRadians(getRotation()), rect)).transform);

			if (getRotation() == 180) {
				y = -y;
			} else if (getRotation() == 90) {
				double tmp = x;
				x = -y;
				y = tmp;
				double dtmp = width;
				width = height;
				height = dtmp;
			} else if (getRotation() == 270) {
				double tmp = x;
				x = y;
				y = -tmp;
				double dtmp = width;
				width = height;
				height = dtmp;
			}
		}

		// Display the text.
		Vector v = getTextLines();
		if (v != null && v.size() > 0) {

			float totalTextHeight = v.size() * lineSpace;

			// Check whether the text should be centered vertically.
			float y1 = (float) (lineYOffset + borderWidth + y);
			if (verticalAlignment == 1) {
				y1 = (float) ((height - totalTextHeight) / 2.0 + lineYOffset + y);
			} else if (verticalAlignment == 4) {
				y1 = (float) (height - 2.0 * borderWidth - totalTextHeight + y) + lineYOffset + lineYDescent;
			}

			for (int i = 0; i < v.size(); i++) {
				String line = (String) v.get(i);
				double offset = fm.getStringBounds(line, g).getWidth();

				if (offset < textWidth || textWidth <= 10.0) {
					textWidth = offset;
				}

				float alignOffset = 0;
				if (horizontalAlignment == 2) {
					alignOffset = (float) (width + x - borderWidth - offset - 1.0);
				} else if (horizontalAlignment == 1) {
					alignOffset = (float) ((width - offset) / 2.0 + x);
				} else {
					alignOffset = (float) (1.0 + borderWidth + x);
				}

				g2d.drawString(line, alignOffset, y1);
				y1 += lineSpace;
			}
		}

		g2d.setTransform(origTx);
	}

	/**
	 * Returns the horizontal x offset of the text.
	 * <p>
	 * The returned horizontal offset has the border width and border inset
	 * accounted for.
	 * 
	 * @param textWidth
	 *            The width the line of text will occupy.
	 * @return the horizontal x offset of the text.
	 */
	public float getTextOffsetX(double textWidth) {
		double rectw = getTextRectangle().getWidth();

		if (getRotation() != 0) {
			rectw = Math.abs(PdfUtil.rotateRect(-Math.toRadians(getRotation()), getRectangle()).point.getX());
		}

		float hOffset = 0;
		if (horizontalAlignment == 2) {
			hOffset = (float) (rectw - borderWidth - textWidth - 1.0);
		} else if (horizontalAlignment == 1) {
			hOffset = (float) ((rectw - textWidth) / 2.0);
		} else {
			hOffset = (float) (1.0 + borderWidth);
		}

		return hOffset;
	}

	/**
	 * Returns the vertical Y offset of the text.
	 * <p>
	 * The returned offset accounts for the borderwidth and any border inset in
	 * the free text annotation.
	 * 
	 * @param linesOfText
	 *            The number of lines of text.
	 */
	public float getTextOffsetY(int linesOfText) {
		// Determine the Offset into the text box.
		float lineYOffset = (getFontAscent() * textFont.getSize2D()) / 1000.0f;
		float lineYDescent = (getFontDescent() * textFont.getSize2D()) / 1000.0f;
		float lineSpace = lineYOffset + lineYDescent;
		double recth = getTextRectangle().getHeight();

		if (getRotation() != 0) {
			recth = Math.abs(PdfUtil.rotateRect(-Math.toRadians(getRotation()), getRectangle()).point.getY());
		}

		float textHeight = lineSpace * linesOfText;
		float vOffset = (float) (1.0 + borderWidth);

		if (verticalAlignment == 1) {
			vOffset = (float) (recth - textHeight) / 2.0f + lineYDescent;
		} else if (verticalAlignment == 4) {
			vOffset = (float) (recth - 2.0 * borderWidth - textHeight) + lineYDescent;
		}

		return vOffset;
	}

	@Override
	public synchronized Vector getTextLines() {
		// Wrapped lines are cached; wrapping happens only while textLines is null.
		if (textLines == null) {
			FontRenderContext frc = new FontRenderContext(null, true, true);
			textLines = wrapText(getContents(), frc, isIntentTypeWriter());
		}
		return textLines;
	}

	protected float getTextAreaWidth() {
		double w = (getTextRectangle()).getWidth();
		if (getRotation() != 0) {
			w = Math.abs(PdfUtil.rotateRect(-Math.toRadians(getRotation()), getTextRectangle()).point.getX());
		}
		// One unit of padding plus the border width is taken from both sides; with width 100 and
		// border 1 the text area is 96.
		float rval = (float) (w - 2.0 * (1.0 + borderWidth));

		return rval;
	}

	private Shape createLine(float xStart, float yStart, float xEnd, float yEnd) {
		GeneralPath line = new GeneralPath();
		line.moveTo(xStart, yStart);
		line.lineTo(xEnd, yEnd);

		return line;
	}

	private Shape createPolyline(float xStart, float yStart, float xMid, float yMid, float xEnd, float yEnd) {
		GeneralPath line = new GeneralPath();
		line.moveTo(xStart, yStart);
		line.lineTo(xMid, yMid);
		line.lineTo(xEnd, yEnd);

		return line;
	}

	public void writeGeometry() {
		if (dictionary == null) {
			return;
		}
		com.solvalio.pdf.objects.PdfArray linePoints = buildLinePointArray();
		dictionary.set("CL", linePoints);

		com.solvalio.pdf.objects.PdfArray rect = new com.solvalio.pdf.objects.PdfArray();

		// The order of the free text insets is Left, Top, Right, Bottom.
		double[] rect_double = computeRectInsets();
		for (int i = 0; i < rect_double.length; i++) {
			rect.add(new PdfReal(rect_double[i]));
		}
		dictionary.set("RD", rect);
	}

	public com.solvalio.pdf.objects.PdfArray buildLinePointArray() {
		// Write back out the line points. The linePoints are relative to the
		// annotation's bounds, so they are moved back into page coordinates.
		com.solvalio.pdf.objects.PdfArray array = new com.solvalio.pdf.objects.PdfArray();
		for (int i = 0; i < linePoints.length; i++) {
			// Odd indices are y values. With pageHeight 800, bounds.y 100 and a stored y of 50,
			// the written value is 800 - 50 - 100 = 650.
			if (i % 2 == 1) {
				// We flip the Y coordinate
				array.add(new PdfReal((pageHeight - linePoints[i] - bounds.getY())));
			} else {
				array.add(new PdfReal((linePoints[i] + bounds.getX())));
			}
		}

		return array;
	}

	/**
	 * Return the textRectangle , if only a normal rectangle that is set, return
	 * it. Otherwise, return the FreeTextAnnotation rectangle.
	 * 
	 * @see FreeTextCallout#setTextRectangle
	 * 
	 * @return The Text Rectangle for this Callout.
	 */
	public Rectangle2D getTextRectangle() {
		// frameRect stands in until a text rectangle is set.
		return (textRect == null) ? frameRect : textRect;
	}

	/**
	 * Return the bounds of the textRectangle, offset by the annotation's
	 * bounds, or null if no text rectangle is set.
	 * 
	 * @see FreeTextCallout#setTextRectangle
	 * 
	 * @return The bounds of the Text Rectangle for this Callout.
	 */
	public Rectangle getTextBounds() {
		if (textRect != null) {
			int x = (int) (textRect.getX() + bounds.getX());
			int y = (int) (textRect.getY() + bounds.getY());
			int w = (int) textRect.getWidth();
			int h = (int) textRect.getHeight();
			return new Rectangle(x, y, w, h);
		} else {
			return null;
		}
	}

	/**
	 * Copies the annotation.
	 */
	public AnnotationBase copy() {
		try {
			FreeTextCallout freeTextAnnotation = (FreeTextCallout) super.copy();
			// Both copy paths read the text rectangle, which falls back to the frame rectangle
			// when none is set; the line points are cloned so the copy does not share the array.
			Rectangle2D tr = getTextRectangle();
			Rectangle2D rectangle = new Rectangle2D.Double(tr.getX(), tr.getY(), tr.getWidth(), tr.getHeight());
			freeTextAnnotation.setTextRectangle(rectangle);
			freeTextAnnotation.setLinePoints(linePoints.clone());
			return freeTextAnnotation;
		} catch (Throwable thrown) {
			// Any throwable, checked ones included, is rethrown unchanged without being declared.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Returns an annotation created and initialized to this annotation's
	 * default properties.
	 * 
	 * The new root annotation will only be initialized to the default properties
	 * it's not an identical or an exact copy of this annotation.
	 * 
	 * @return an annotation initialized to this annotation's style
	 */
	public AnnotationBase getRootAnnotation() {
		try {
			FreeTextCallout ra = new FreeTextCallout(null);
			copyStyleTo(ra);
			Rectangle2D tr = getTextRectangle();
			ra.setTextRectangle(new Rectangle2D.Double(tr.getX(), tr.getY(), tr.getWidth(), tr.getHeight()));
			ra.setLinePoints(linePoints.clone());
			return ra;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	private double[] computeRectInsets() {
		// The order of the free text insets is Left, Top, Right, Bottom.
		double[] rect = { 0, 0, 0, 0 };
		
		if (textRect != null) {
			// Set left and bottom.
			rect[0] = textRect.getX();
			rect[3] = textRect.getY();

			// Store right and top.
			rect[2] = (bounds.getWidth() - textRect.getWidth()) - textRect.getX();
			rect[1] = (bounds.getHeight() - textRect.getHeight()) - textRect.getY();
		}
		return rect;
	}

	public void setTextRectangle(Rectangle2D textRectangle) {
		textRect = textRectangle;
		updateBounds();
		// Bounds is refit before writing, so CL and RD reflect the adjusted geometry.
		writeGeometry();

	}

	/**
	 * The incoming array is ordered left, bottom, right, top. The result is a rectangle whose
	 * width and height are what bounds leaves after the insets.
	 */
	public void setRectInsets(double[] rect) {
		// Left, Bottom, Right, Top
		double oLeft = rect[0];
		double oBottom = rect[1];
		// With bounds width 200, left 20 and right 30, the text width is 200 - 30 - 20 = 150.
		double oRight = bounds.getWidth() - rect[2] - oLeft;

		if (oRight > bounds.getWidth()) {
			oRight = bounds.getX();
		}

		double oTop = bounds.getHeight() - rect[3] - oBottom;
		if (oTop > bounds.getHeight()) {
			oTop = bounds.getHeight();
		}

		textRect = new Rectangle2D.Double(oLeft, oBottom, oRight, oTop);
	}

	public double[] getLinePoints() {
		return linePoints;
	}

	/**
	 * Sets the linePoints array and adjusts the bounds of the annotation, the
	 * line points and the text rectangle after the change.
	 * 
	 * @param linePoints
	 */
	public void setLinePoints(double[] linePoints) {
		// The array is kept as is, not copied, and updateBounds then shifts its values in place.
		this.linePoints = linePoints;
		updateBounds();
		writeGeometry();
	}

	public void shiftRectangle(double x, double y) {
		super.shiftRectangle(x, y);
	}

	/**
	 * initialize all properties to those on <code>dict</code>.
	 * 
	 * @param dict
	 *            the PdfDictionary containing the properties.
	 */
	protected void readFrom(PdfDictionary dict, FormFieldContext ctx, PageResources rsrcs, FormOptions options, double pageHeight) throws PDFException {
		super.readFrom(dict, ctx, rsrcs, options, pageHeight);
		com.solvalio.pdf.objects.PdfObject obj = dict.get("LE");
		if (obj instanceof PdfName) {
			this.leaderLength = parseLineEnding((PdfName) obj);
		} else if (obj instanceof com.solvalio.pdf.objects.PdfArray) {
			int[] offsets = parseLineEndings((com.solvalio.pdf.objects.PdfArray) obj);
			leaderOffset = offsets[0];
			leaderLength = offsets[1];
		}

		com.solvalio.pdf.objects.PdfObject dobj = dictionary.get("RD");

		// RD is read only when it is an array, and four entries are indexed without checking its
		// size, so a shorter RD array throws here.
		if (dobj instanceof com.solvalio.pdf.objects.PdfArray) {
			com.solvalio.pdf.objects.PdfArray rect = (com.solvalio.pdf.objects.PdfArray) dobj;
			double[] rects = new double[rect.size()];
			// Insets are in the order of left, top, right, bottom.
			rects[0] = rect.get(0).doubleValue();
			rects[1] = rect.get(3).doubleValue();
			// Top and bottom are swapped, so the array is ordered left,
			// bottom, right, top.
			rects[2] = rect.get(2).doubleValue();
			rects[3] = rect.get(1).doubleValue();

			setRectInsets(rects);
		}

		dobj = dictionary.get("CL");

		if (dobj instanceof com.solvalio.pdf.objects.PdfArray) {
			com.solvalio.pdf.objects.PdfArray array = (com.solvalio.pdf.objects.PdfArray) dobj;
			// CL keeps whatever length the array has; only lengths 4 and 6 are later drawn or used
			// as leader and knee points.
			linePoints = new double[array.size()];
			for (int i = 0; i < array.size(); i++) {
				// Odd indices are y values; they are flipped out of PDF bottom-up page space and
				// made relative to bounds, the inverse of buildLinePointArray.
				if (i % 2 == 1) {
					double y = array.get(i).doubleValue();
					// We flip the Y coordinate
					linePoints[i] = this.pageHeight - y - bounds.getY();
				} else {
					double x = array.get(i).doubleValue();
					// The points are stored relative to the annotation's bounds
					linePoints[i] = (x - bounds.getX());
				}
			}
		}

		revalidate();

	}

	private Shape createCalloutPath() {
		GeneralPath path = new GeneralPath();
		
		// The text rectangle comes first so the bounds computed from this path always include it.
		path.append(getTextRectangle(), false);

		float xStart = 0;
		float xEnd = 0;
		float yStart = 0;
		float yEnd = 0;

		// Add the callout lines.
		if (linePoints != null) {
			// Four values draw one segment; six draw a two-segment polyline through the knee
			// point. Other lengths add no line.
			if (linePoints.length == 4) {
				// Create a simple line.
				xStart = (float) linePoints[0];
				yStart = (float) linePoints[1];

				xEnd = (float) linePoints[2];
				yEnd = (float) linePoints[3];

				Shape line = createLine(xStart, yStart, xEnd, yEnd);
				if (line != null) {
					path.append(line, false);
				}
			} else if (linePoints.length == 6) {
				// Create a polyline.
				xStart = (float) linePoints[0];
				yStart = (float) linePoints[1];

				xEnd = (float) linePoints[2];
				yEnd = (float) linePoints[3];

				Shape line = createPolyline(xStart, yStart, xEnd, yEnd, (float) linePoints[4], (float) linePoints[5]);
				if (line != null) {
					path.append(line, false);
				}
			}
		}

		// Create leader lines.
		if (leaderLength != 0 || leaderOffset != 0) {
			Shape leaders[] = createLineEndings(leaderLength, leaderOffset, xStart, xEnd, yStart, yEnd);
			Shape line1 = leaders[0];
			if (line1 != null) {
				path.append(line1, false);
			}
			Shape line2 = leaders[1];
			if (line2 != null) {
				path.append(line2, false);
			}
		}
		return path;
	}

	/**
	 * Updates the rectangle shape of this annotation, so that it matches the
	 * captured callout rectangle and pointed lines.
	 */
	private void updateBounds() {
		// The new bounds cover the text rectangle, the callout line and any leader shapes, all
		// measured in the current bounds-relative space.
		Rectangle2D callout = createCalloutPath().getBounds2D();

		// Bounds moves by the path's minimum corner and takes the path's size.
		setRectangleBounds(bounds.x + callout.getX(), bounds.y + callout.getY(), callout.getWidth(), callout.getHeight());
		// For each point of the line, subtract the respective callout's minX
		// and minY.
		for (int i = 0; i < linePoints.length; i = i + 2) {
			linePoints[i] = linePoints[i] - callout.getX();
			linePoints[i + 1] = linePoints[i + 1] - callout.getY();
		}
		// Same thing with the text rectangle.
		if (textRect != null) {
			(textRect).setRect((textRect).getX() - callout.getX(), (textRect).getY() - callout.getY(), (textRect).getWidth(), (textRect).getHeight());
		}
	}

	public Point2D.Double getLeaderPoint() {
		Point2D.Double leaderPt = null;
		if (linePoints != null) {
			if (linePoints.length == 4) {
				leaderPt = new Point2D.Double(linePoints[2], linePoints[3]);
			} else if (linePoints.length == 6) {
				leaderPt = new Point2D.Double(linePoints[4], linePoints[5]);
			}
		}
		return leaderPt;
	}

	public Point2D.Double getKneePoint() {
		Point2D.Double kneePt = null;
		if (linePoints != null && linePoints.length == 6) {
			kneePt = new Point2D.Double(linePoints[2], linePoints[3]);
		}
		return kneePt;
	}

	/**
	 * The new point is stored without refitting bounds or rewriting CL and RD.
	 */
	public void setLeaderPoint(Point2D.Double pt) {
		if (linePoints != null) {
			if (linePoints.length == 4) {
				linePoints[2] = pt.getX();
				linePoints[3] = pt.getY();
			} else if (linePoints.length == 6) {
				linePoints[4] = pt.getX();
				linePoints[5] = pt.getY();
			}

		}
	}

	public float getLineHeight() {
		if (lineHeight > 10.0f) {
			return lineHeight;
		} else {
			return 10.0f;
		}
	}

	
	public double getTextWidth() {
		if (textWidth > 10.0) {
			return textWidth;
		} else {
			return 10.0;
		}
	}

	
	public int getLineCount() {
		FontRenderContext frc = new FontRenderContext(null, true, true);
		return wrapText(getContents(), frc, isIntentTypeWriter()).size();
	}

	
	public double getPageHeight() {
		// This is zero unless the annotation is attached to a component showing a PdfPage;
		// otherwise it is the top of the media box.
		double pageHeight = 0;
		if (this.component instanceof AnnotationComponent
				&& ((AnnotationComponent) this.component).getPage() instanceof PdfPage) {
			pageHeight = ((PdfPage) ((AnnotationComponent) this.component)
					.getPage()).getMediaBox().getHeight()
					+ ((PdfPage) ((AnnotationComponent) this.component)
							.getPage()).getMediaBox().getY();
		}
		return pageHeight;
	}
	
	public void setPageHeight(double pageHeight) {
		super.setPageHeight(pageHeight);
		// CL is rewritten because its y values depend on pageHeight.
		writeGeometry();
	}
	
	@Override
	public void setRotation(int rot){
		super.setRotation(rot);
		// The transform rotates by the negative of the rotation about bounds; when the rotation is
		// zero it is the identity and nothing changes.
		AffineTransform tx = (PdfUtil.rotateRect(-Math.toRadians(getRotation()), bounds)).transform;
		if (!tx.isIdentity()){
			for (int i = 0; i < linePoints.length - 1; i += 2){
				Point2D.Double pt = new Point2D.Double(linePoints[i], linePoints[i + 1]);
				tx.transform(pt, pt);
				linePoints[i] = pt.getX();
				linePoints[i + 1] = pt.getY();
			}
			// The text rectangle becomes the axis-aligned box around its rotated shape, so it can
			// grow for angles that are not multiples of 90.
			if (textRect != null) {
				textRect = tx.createTransformedShape(textRect).getBounds2D();
			}
			// After the points and text rectangle move, bounds is refit to them and everything is
			// shifted back to start at the new origin.
			updateBounds();

		}
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
