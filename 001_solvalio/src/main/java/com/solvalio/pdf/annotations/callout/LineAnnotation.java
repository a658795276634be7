/*
 * Models a PDF line annotation. It keeps two endpoints with y measured from the page top and
 * mirrors them into the dictionary's "L" array as pageHeight - y, alongside the "LE", "LL", "LLE",
 * "IT" and "Cap" entries. Coordinate and style setters call revalidateRectangle, which builds the
 * line, endings and leaders through createShape, pads the bounds by the border and, for the
 * LineDimension intent, rewrites the distance text. revalidate rebuilds linePath relative to the
 * bounds, and drawAnnotation strokes linePath, fills the endings and draws an optional caption
 * when no appearance exists. loadMeasure reads a dictionary into the fields, toXmlElement writes a
 * "line" element, and loadFromXml turns such an element back into a dictionary.
 */
package com.solvalio.pdf.annotations.callout;

import com.solvalio.xml.XmlElement;
import com.solvalio.licensing.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Line;
import com.solvalio.pdf.annotations.support.LineEditor;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.util.LocaleStrings;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfViewer.actions.IPDFActionHandler;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.pdfViewer.font.FontFactory;
import com.solvalio.pdfViewer.rendering.GraphicsContext;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdfViewer.resources.TextStyle;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

public class LineAnnotation extends ShapeAnnotation implements Line {
	/**
	 * Endpoints in top-down page coordinates; updateLinePoints stores their y values flipped as
	 * pageHeight - y.
	 */
	private double x1;
	private double x2;
	private double y1;
	private double y2;

	/**
	 * Endpoints after the leader offset, in page coordinates. createShape writes them and
	 * drawCaption reads them to place the caption.
	 */
	private double boundsX1;
	private double boundsX2;
	private double boundsY1;
	private double boundsY2;
	/**
	 * When nonzero, createShape moves the drawn line this far across its direction, and the sign
	 * sets which way createLeaderPath turns the leaders.
	 */
	private double leaderLength = 0;
	private double leaderExtension = 0;
	private String intent;
	private boolean intentArrow;
	private boolean intentDimension;
	private boolean caption;

	public LineAnnotation(String contents, double x1, double y1, double x2, double y2, String intent) {
		this(contents, x1, y1, x2, y2, intent, 0.0);
	}

	/**
	 * Coordinates are stored before updateLinePoints writes "L". The intent is set before
	 * revalidateRectangle, so the LineDimension defaults already shape the first bounds and
	 * distance text.
	 */
	public LineAnnotation(String contents, double x1, double y1, double x2, double y2, String intent,
			double pageHeight) {

		super(pageHeight);

		this.contents3 = contents;

		this.x1 = x1;
		this.x2 = x2;
		this.y1 = y1;
		this.y2 = y2;

		updateLinePoints();

		setIntent(intent);

		revalidateRectangle();
	}

	/**
	 * The copy starts as a zero-length line with the same intent; only style is transferred, not
	 * contents or coordinates.
	 */
	public AbstractAnnotation createCopy() {
		LineAnnotation line = new LineAnnotation(null, 0, 0, 0, 0, getIntent());
		copyStyleTo(line);

		return line;
	}

	/**
	 * Reapplies caption and ending styles after super.copy, so the copy's "LE" and "Cap"
	 * dictionary entries match its fields.
	 */
	public AbstractAnnotation copy() {
		LineAnnotation copy = (LineAnnotation) super.copy();

		copy.setCaption(hasCaption());
		copy.setLineEndStyle(getLineEndStyle());
		copy.setLineStartStyle(getLineStartStyle());

		return copy;
	}

	@Override
	public void copyStyleTo(AbstractAnnotation annot) {
		super.copyStyleTo(annot);
		LineAnnotation line = (LineAnnotation) annot;

		line.setLineStartStyle(getLineStartStyle());
		line.setLineEndStyle(getLineEndStyle());
		line.setCaption(hasCaption());
	}

	/**
	 * Both flags are cleared first, so an unknown or null intent leaves neither set; a null intent
	 * also leaves any existing "IT" entry untouched. LineDimension installs leaderLength 15 and
	 * leaderExtension 5 and writes them and the measure straight into the dictionary.
	 */
	private void setIntent(String intent) {
		this.intent = intent;
		intentArrow = false;
		intentDimension = false;

		if (intent != null) {
			dictionary.put("IT", new PdfName(intent));

			if (PdfUtil.equalsName(intent, "LineArrow")) {
				intentArrow = true;
			} else if (PdfUtil.equalsName(intent, "LineDimension")) {
				intentDimension = true;

				leaderLength = 15.0;
				leaderExtension = 5;

				updateLeaderEntries();

				writeMeasure();
			}
		}
	}

	public String getSubtype() {
		return "Line";
	}

	public double getX1() {
		return x1;
	}

	public double getX2() {
		return x2;
	}

	public double getY1() {
		return y1;
	}

	public double getY2() {
		return y2;
	}

	public double getBoundsX1() {
		return boundsX1;
	}

	public double getBoundsX2() {
		return boundsX2;
	}

	public double getBoundsY1() {
		return boundsY1;
	}

	public double getBoundsY2() {
		return boundsY2;
	}

	public double getLeaderLength() {
		return leaderLength;
	}

	public double getLeaderExtension() {
		return leaderExtension;
	}

	public JComponent createComponent(Point2D relativePoint, IPDFActionHandler aactionHandler) {
		return new LineEditor(this, relativePoint, aactionHandler);
	}

	/**
	 * The setters act only when the value changes. Each one rebuilds the bounds and rewrites "L",
	 * so the dictionary and the drawn geometry follow every move.
	 */
	public void setX1(double x1) {
		if (x1 != this.x1) {
			this.x1 = x1;
			invalidateAppearance();
			revalidateRectangle();

			updateLinePoints();
		}
	}

	public void setX2(double x2) {
		if (x2 != this.x2) {
			this.x2 = x2;
			invalidateAppearance();
			revalidateRectangle();

			updateLinePoints();
		}
	}

	public void setY1(double y1) {
		if (y1 != this.y1) {
			this.y1 = y1;
			invalidateAppearance();
			revalidateRectangle();

			updateLinePoints();
		}
	}

	public void setY2(double y2) {
		if (y2 != this.y2) {
			this.y2 = y2;
			invalidateAppearance();
			updateLinePoints();
			revalidateRectangle();
		}
	}

	/**
	 * Reuses an existing "L" array of four or more entries, otherwise replaces it. Example:
	 * pageHeight 792 and y1 100 store 692. PDFException is only logged, which leaves "L" as it
	 * was.
	 */
	private void updateLinePoints() {
		if (dictionary != null) {
			try {
				PdfArray l = (PdfArray) dictionary.get("L");
				if (l != null && l.size() >= 4) {
					l.set(0, new PdfReal(x1));
					l.set(1, new PdfReal(pageHeight - y1));
					l.set(2, new PdfReal(x2));
					l.set(3, new PdfReal(pageHeight - y2));
				} else {
					l = new PdfArray();
					l.add(new PdfReal(x1));
					l.add(new PdfReal(pageHeight - y1));
					l.add(new PdfReal(x2));
					l.add(new PdfReal(pageHeight - y2));
					dictionary.put("L", l);
				}
			} catch (PDFException ex) {
				LicenseValidator.printStackTraceIfDebug(ex);
			}
		}
	}

	public void setLeaderLength(double leaderLength) {
		this.leaderLength = leaderLength;
		updateLeaderEntries();
		revalidateRectangle();
	}

	private void updateLeaderEntries() {
		// Because && binds tighter than ||, the entries are written when the dictionary exists and
		// leaderLength is nonzero, or whenever leaderExtension is nonzero.
		if (dictionary != null && leaderLength != 0 || leaderExtension != 0) {
			dictionary.put("LL", new PdfReal(getLeaderLength()));
			dictionary.put("LLE", new PdfReal(getLeaderExtension()));
		}
	}

	public int getLineEndStyle() {
		return tailType;
	}

	/**
	 * tailType indexes endingNames. "LE" is rebuilt from both names so the head and tail entries
	 * always appear together and in order.
	 */
	public void setLineEndStyle(int tailType) {
		this.tailType = tailType;
		revalidateRectangle();

		if (dictionary != null) {
			PdfArray l = new PdfArray();
			l.add(new PdfName(getLineStartName()));
			l.add(new PdfName(getLineEndName()));
			dictionary.put("LE", l);
		}
	}

	public int getLineStartStyle() {
		return headType;
	}

	public void setLineStartStyle(int headType) {
		this.headType = headType;
		revalidateRectangle();

		if (dictionary != null) {
			PdfArray l = new PdfArray();
			l.add(new PdfName(getLineStartName()));
			l.add(new PdfName(getLineEndName()));
			dictionary.put("LE", l);
		}
	}

	/**
	 * Matching ignores case; a name not found in endingNames falls back to style 0.
	 */
	public void setLineEndStyle(String tailType) {
		for (int ip = 0; ip < endingNames.length; ip++) {
			if (endingNames[ip].equalsIgnoreCase(tailType)) {
				setLineEndStyle(ip);
				return;
			}
		}

		setLineEndStyle(0);
	}

	public void setLineStartStyle(String headType) {
		for (int ip = 0; ip < endingNames.length; ip++) {
			if (endingNames[ip].equalsIgnoreCase(headType)) {
				setLineStartStyle(ip);
				return;

			}
		}

		setLineStartStyle(0);
	}

	public String getLineEndName() {
		return endingNames[tailType];
	}

	public String getLineStartName() {
		return endingNames[headType];
	}

	/**
	 * Works in coordinates relative to (tx, ty). A zero-length line returns an empty path and
	 * leaves the bounds fields and ending shapes unchanged. Besides the returned path, it updates
	 * boundsX1..boundsY2, headShape and tailShape.
	 */
	private Shape createShape(double tx, double ty) {
		float trx1 = (float) (x1 - tx);
		float trx2 = (float) (x2 - tx);
		float try1 = (float) (y1 - ty);
		float try2 = (float) (y2 - ty);

		GeneralPath path = new GeneralPath();

		if (trx1 == trx2 && try1 == try2) {
			return path;
		}

		if (leaderLength != 0) {
			// With angle a, both endpoints move by (L·sin a, -L·cos a), a quarter turn from the
			// line's direction. Example: for a left-to-right horizontal line a is 0, so with L 15
			// both y values drop by 15.
			float angle = (float) computeAngle(trx1, try1, trx2, try2);

			// adjust line vertices.
			trx1 += (float) (leaderLength * Math.sin(angle));
			try1 -= (float) (leaderLength * Math.cos(angle));
			trx2 += (float) (leaderLength * Math.sin(angle));
			try2 -= (float) (leaderLength * Math.cos(angle));
		}

		boundsX1 = trx1 + tx;
		boundsY1 = try1 + ty;
		boundsX2 = trx2 + tx;
		boundsY2 = try2 + ty;

		path.append(createLinePath(trx1, try1, trx2, try2), false);

		// Cleared first so that returning both endings to style 0 drops shapes left over from an
		// earlier build.
		headShape = null;
		tailShape = null;
		if (tailType != 0 || headType != 0) {
			Shape[] s = createEndingShapes(headType, tailType, trx1, trx2, try1, try2);
			headShape = s[0];
			tailShape = s[1];
			if (headShape != null) {
				path.append(headShape, false);
			}
			if (tailShape != null) {
				path.append(tailShape, false);
			}
		}

		if (leaderLength != 0 || leaderExtension != 0) {
			path.append(createLeaderPath(trx1, try1, trx2, try2, leaderLength, leaderExtension), false);
		}

		return path;
	}

	/**
	 * Shared by every instance for caption measuring and drawing; the identity transform is a 1×1
	 * scale.
	 */
	private static final TextStyle textStyle = new TextStyle();
	private static final Stroke captionStroke = new BasicStroke(1);
	private static final AffineTransform identityTransform = AffineTransform.getScaleInstance(1, 1);

	/**
	 * A stored appearance takes priority. Otherwise the fallback strokes linePath, which exists
	 * only after revalidate has run, and fills every ending except style 4 with the internal
	 * color.
	 */
	public void drawAnnotation(Graphics annotG, boolean finalState) {
		Graphics2D g = (Graphics2D) annotG;

		if (getAppearance() != null) {
			paintAppearance(g);
		} else {
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()));
			g.setColor(getColor());
			g.setStroke(getStroke());
			g.draw(linePath);

			// draw head and tail endings
			if (getInternalColor() != null) {
				g.setColor(getInternalColor());
				if (headShape != null && headType != 4) {
					g.fill(headShape);
				}
				if (tailShape != null && tailType != 4) {
					g.fill(tailShape);
				}
				g.setColor(getColor());
			}

			// draw caption, if required.
			if (caption && getContents() != null) {
				// The transform is saved and restored because drawCaption translates, rotates and
				// flips the graphics.
				AffineTransform at = g.getTransform();
				drawCaption(g);
				g.setTransform(at);
			}

			g.setColor(getColor());
		}
	}

	/**
	 * p1 is the midpoint of the shifted line and p2 its start, both relative to the bounds origin.
	 * centerOffset runs half the caption width from p1 toward p2, so the text starts there and is
	 * centred on the midpoint. Example: with p2 (0,0), p1 (50,0) and width 40, the slope is 0,
	 * centerOffset.x is -20 and the text runs from x 30 to 70.
	 */
	private void drawCaption(Graphics2D g) {
		FontBase font = FontFactory.getInstance();
		double captionWidth = font.measureText(getContents().toCharArray(), textStyle);
		double fontAscent = font.getAscent();

		// compute caption location
		Point2D.Double p1 = new Point2D.Double((boundsX1 + boundsX2) / 2.0 - bounds.getMinX(),
				(boundsY1 + boundsY2) / 2.0 - bounds.getMinY());
		Point2D.Double p2 = new Point2D.Double(boundsX1 - bounds.getMinX(), boundsY1 - bounds.getMinY());

		Point2D.Double centerOffset = new Point2D.Double();
		if (p1.x != p2.x) {
			double slope = (p2.y - p1.y) / (p2.x - p1.x);
			centerOffset.x = (float) Math.sqrt(Math.pow(captionWidth / 2.0, 2.0) / (Math.pow(slope, 2.0) + 1.0))
					* signum(p2.x - p1.x);
			centerOffset.y = slope * centerOffset.x;
		} else {
			centerOffset.x = 0;
			centerOffset.y = (float) (captionWidth / 2.0 * signum(p2.y - p1.y));
		}

		Point2D.Double floatOffset = new Point2D.Double();
		if (p1.x != p2.x) {
			double slope = (p2.y - p1.y) / (p2.x - p1.x);
			floatOffset.x = (float) Math.sqrt(Math.pow(fontAscent / 3.0, 2.0) / (Math.pow(slope, 2.0) + 1.0))
					* signum(p2.x - p1.x);
			floatOffset.y = slope * floatOffset.x;
		} else {
			floatOffset.x = 0;
			floatOffset.y = (float) (fontAscent / 3.0 * signum(p2.y - p1.y));
		}

		double lineAngle = computeAngle(p2.x, p2.y, p1.x, p1.y);

		// Turning floatOffset by a quarter turn lifts the text off the line by a third of the font
		// ascent, perpendicular to the line.
		AffineTransform.getRotateInstance(-Math.PI / 2).transform(floatOffset, floatOffset);

		p1.x += centerOffset.x;
		p1.y += centerOffset.y;

		p1.x += floatOffset.x;
		p1.y += floatOffset.y;

		// apply transforms and draw text.
		g.translate(p1.x, p1.y);
		g.rotate(lineAngle);
		// The y flip draws the glyphs upright in this y-down space after the rotation has aligned
		// the baseline with the line.
		g.scale(1, -1);

		font.drawText(PDFString.bytesToChars(font.encode(getContents(), false)), new GraphicsContext(g), textStyle,
				captionStroke, identityTransform);
	}

	/**
	 * With a caption, the line is split into two segments that leave a gap around the midpoint.
	 * The gap's half-length along the line is half the caption width plus 2 plus the border width;
	 * for width 40 and border 1 that is 23. Without a caption the offset is zero and the segments
	 * meet at the midpoint.
	 */
	private Shape createLinePath(float x1, float y1, float x2, float y2) {
		Point2D.Float midPoint = new Point2D.Float((x1 + x2) / 2f, (y1 + y2) / 2f);

		Point2D.Float offset = new Point2D.Float();
		if (caption && getContents() != null) {
			double captionWidth = FontFactory.getInstance().measureText(getContents().toCharArray(), textStyle);
			captionWidth /= 2.0;
			captionWidth += 2.0;

			if (x1 != x2) {
				float slope = (y2 - y1) / (x2 - x1);
				offset.x = (float) Math.sqrt(Math.pow(captionWidth + getBorderWidth(), 2.0)
						/ (Math.pow(slope, 2.0) + 1.0)) * signum(x2 - x1);
				offset.y = slope * offset.x;
			} else {
				offset.x = 0;
				offset.y = (float) ((captionWidth + getBorderWidth()) * signum(y2 - y1));
			}
		}

		GeneralPath path = new GeneralPath();
		path.moveTo(x1, y1);
		path.lineTo(midPoint.x - offset.x, midPoint.y - offset.y);
		path.moveTo(midPoint.x + offset.x, midPoint.y + offset.y);
		path.lineTo(x2, y2);

		return path;
	}

	/**
	 * Returns the direction from (x1,y1) to (x2,y2) in the range [0, 2π), with coincident points
	 * giving 0. Example: dx -1, dy 1 gives π + atan(-1) = 3π/4; dx 1, dy -1 gives 2π - π/4 = 7π/4.
	 */
	private double computeAngle(double x1, double y1, double x2, double y2) {
		double angle;
		double dx = x2 - x1;
		double dy = y2 - y1;

		if (dx == 0) {
			if (dy == 0) {
				angle = 0;
			} else if (dy > 0) {
				angle = Math.PI / 2;
			} else {
				angle = Math.PI * 3 / 2;
			}
		} else {
			if (dy == 0) {
				if (dx > 0) {
					angle = 0;
				} else {
					angle = Math.PI;
				}
			} else {
				if (dx < 0) {
					angle = Math.PI + Math.atan(dy / dx);
				} else if (dy < 0) {
					angle = 2.0 * Math.PI + Math.atan(dy / dx);
				} else {
					angle = Math.atan(dy / dx);
				}
			}
		}

		return angle;
	}

	/**
	 * vector and ext point along the line with lengths taken from leaderLength and
	 * leaderExtension. Each is turned a quarter turn, in opposite directions, to give p and e.
	 * Each leader is drawn from endpoint + p to endpoint + e, so it crosses the line's ends.
	 */
	private GeneralPath createLeaderPath(float x1, float y1, float x2, float y2, double leaderLength,
			double leaderExtension) {
		Point2D.Float vector = new Point2D.Float();

		if (x1 != x2) {
			float slope = (y2 - y1) / (x2 - x1);
			vector.x = (float) Math.sqrt(Math.pow(leaderLength, 2.0) / (Math.pow(slope, 2.0) + 1.0))
					* signum(x2 - x1);
			vector.y = slope * vector.x;
		} else {
			vector.x = 0;
			vector.y = (float) (leaderLength * signum(y2 - y1) * signum(this.leaderLength));
		}

		Point2D p = AffineTransform.getRotateInstance(Math.PI / 2 * signum(this.leaderLength)).transform(vector,
				null);

		Point2D.Float ext = new Point2D.Float();

		if (x1 != x2) {
			float slope = (y2 - y1) / (x2 - x1);
			ext.x = (float) Math.sqrt(Math.pow(leaderExtension, 2.0) / (Math.pow(slope, 2.0) + 1.0))
					* signum(x2 - x1);
			ext.y = slope * ext.x;
		} else {
			ext.x = 0;
			ext.y = (float) (leaderExtension * signum(y2 - y1));
		}

		int sig = signum(this.leaderLength);
		// A zero leaderLength is treated as positive so that the extension is still turned
		// perpendicular to the line.
		if (sig == 0) {
			sig = 1;
		}

		Point2D e = AffineTransform.getRotateInstance(-Math.PI / 2 * sig).transform(ext, null);

		GeneralPath path = new GeneralPath();
		path.moveTo((float) p.getX() + x1, (float) p.getY() + y1);
		path.lineTo((float) e.getX() + x1, (float) e.getY() + y1);

		path.moveTo((float) p.getX() + x2, (float) p.getY() + y2);
		path.lineTo((float) e.getX() + x2, (float) e.getY() + y2);

		return path;
	}

	/**
	 * The endpoints move by the same delta as the rectangle, then the bounds and "L" are rebuilt
	 * to match.
	 */
	public void shiftRectangle(double tx, double ty) {
		super.shiftRectangle(tx, ty);

		x1 += tx;
		x2 += tx;
		y1 += ty;
		y2 += ty;

		revalidateRectangle();
		updateLinePoints();
	}

	/**
	 * The shape is built relative to the lower coordinates, so its bounds are offsets added back
	 * to localX and localY. The padding is ceil(2 × border) on every side; a border of 1.5 pads by
	 * 3 and widens the bounds by 6.
	 */
	public void revalidateRectangle() {
		double localX = Math.min(x1, x2);
		double localY = Math.min(y1, y2);

		Shape shape = createShape(localX, localY);

		Rectangle bounds = shape.getBounds();
		int borderOffset = (int) Math.ceil(getBorderWidth() * 2);
		setBoundsAndRevalidate(localX + bounds.x - borderOffset, localY + bounds.y - borderOffset,
				bounds.width + borderOffset * 2, bounds.height + borderOffset * 2);

		if (isIntentDimension()) {
			updateDimensionText();
		}
	}

	/**
	 * linePath is relative to the bounds' top-left corner, matching the coordinates drawAnnotation
	 * paints in.
	 */
	public void revalidate() {
		linePath = createShape(bounds.getMinX(), bounds.getMinY());
	}

	public String getIntent() {
		return intent;
	}

	public boolean isIntentArrow() {
		return intentArrow;
	}

	public boolean isIntentDimension() {
		return intentDimension;
	}

	public boolean hasCaption() {
		return caption;
	}

	public void setCaption(boolean caption) {
		this.caption = caption;

		if (dictionary != null) {
			dictionary.put("Cap", new PdfBoolean(caption));
		}
	}

	/**
	 * Coordinates are read from "L" as stored, with y flipped by pageHeight, so this needs an "L"
	 * array of at least four entries. IT is written only for the two recognised intents.
	 */
	protected XmlElement toXmlElement() throws PDFException {
		XmlElement e = new XmlElement("line");

		PdfArray l = (PdfArray) dictionary.get("L");
		String start = AnnotationFormats.decimalFormat.format(PdfUtil.toDouble(l.get(0))) + ","
				+ AnnotationFormats.decimalFormat.format(PdfUtil.toDouble(l.get(1)));
		String end = AnnotationFormats.decimalFormat.format(PdfUtil.toDouble(l.get(2))) + ","
				+ AnnotationFormats.decimalFormat.format(PdfUtil.toDouble(l.get(3)));
		e.put("start", start);
		e.put("end", end);
		e.put("head", getLineStartName());
		e.put("tail", getLineEndName());
		e.put("caption", "no");
		if (caption) {
			e.put("caption", "yes");
		}

		if (isIntentArrow()) {
			e.put("IT", "LineArrow");
		} else if (isIntentDimension()) {
			e.put("IT", "LineDimension");
		}

		return e;
	}

	/**
	 * The distance uses the unshifted endpoints; for example, (0,0) to (30,40) gives 50 before
	 * conversionFactor. The result replaces the contents.
	 */
	private void updateDimensionText() {
		scaleX = Point2D.distance(x1, y1, x2, y2);
		setContents(formatMeasure(scaleX * conversionFactor, getDistanceFactors()));
	}

	/**
	 * Reads the line-specific entries before delegating to super, then rebuilds linePath. If "IC"
	 * is absent or unparsed, the current internal color is kept.
	 */
	protected void loadMeasure(PdfDictionary annot, FormFieldContext formFields, PageResources res, FormOptions options,
			double pageHeight) throws PDFException {

		String contents = null;
		if (annot.get("Contents") != null)
			contents = ((PDFString) annot.get("Contents")).getString();
		this.contents3 = contents;

		this.stroke = AnnotationFormats.createStroke((PdfDictionary) annot.get("BS"));

		PdfObject leObj = annot.get("LE");
		if (leObj != null && leObj instanceof PdfArray) {
			int[] endings = parseEndings((PdfArray) leObj);
			this.headType = endings[0];
			this.tailType = endings[1];
		}

		Color tempColor = AnnotationFormats.toColor((PdfArray) annot.get("IC"));
		if (tempColor != null)
			this.internalColor = tempColor;

		leaderLength = PdfUtil.toDouble(annot.get("LL"));
		caption = PdfUtil.toBoolean(annot.get("Cap"), false);

		super.loadMeasure(annot, formFields, res, options, pageHeight);

		revalidate();
	}

	/**
	 * Acts only when the height changes, then rewrites "L" with the new flip and restores LL and
	 * LLE when either leader value is nonzero.
	 */
	public void setTop(double pageHeight) {
		if (pageHeight != this.pageHeight) {
			super.setTop(pageHeight);

			PdfArray l = new PdfArray();
			l.add(new PdfReal(getX1()));
			l.add(new PdfReal(pageHeight - getY1()));
			l.add(new PdfReal(getX2()));
			l.add(new PdfReal(pageHeight - getY2()));
			dictionary.put("L", l);

			if (getLeaderLength() != 0 || getLeaderExtension() != 0) {
				dictionary.put("LL", new PdfReal(getLeaderLength()));
				dictionary.put("LLE", new PdfReal(getLeaderExtension()));
			}
		}
	}

	/**
	 * Copies the XML coordinates into "L" without flipping them. If either point is missing, "L"
	 * falls back to the "rect" number list.
	 */
	protected static void loadFromXml(XmlElement e, PdfDictionary annot) throws PDFException {
		annot.put("Subtype", new PdfName("Line"));

		Point2D startP = AnnotationFormats.parsePoint(e.get("start"));
		Point2D endP = AnnotationFormats.parsePoint(e.get("end"));

		if (startP != null && endP != null) {
			PdfArray l = new PdfArray();
			l.add(new PdfReal(startP.getX()));
			l.add(new PdfReal(startP.getY()));
			l.add(new PdfReal(endP.getX()));
			l.add(new PdfReal(endP.getY()));
			annot.put("L", l);
		} else {
			annot.put("L", AnnotationFormats.parseNumberList(e.get("rect")));
		}

		String headName = e.get("head");
		String tailName = e.get("tail");

		// A missing head or tail name becomes "None" so that "LE" always holds two names.
		if (headName != null || tailName != null) {
			PdfArray l = new PdfArray();
			if (headName != null) {
				l.add(new PdfName(headName));
			} else {
				l.add(new PdfName("None"));
			}
			if (tailName != null) {
				l.add(new PdfName(tailName));
			} else {
				l.add(new PdfName("None"));
			}
			annot.put("LE", l);
		}

		String it = e.get("IT");
		if (PdfUtil.equalsName(it, "LineArrow")) {
			annot.put("IT", new PdfName("LineArrow"));
		} else if (PdfUtil.equalsName(it, "LineDimension")) {
			annot.put("IT", new PdfName("LineDimension"));
		}

		try {
			// Cap defaults to false when the attribute is absent; if reading it throws, the error
			// is logged and no "Cap" entry is written.
			boolean capPresent = e.getBoolean("caption", "yes", "no", false);
			annot.put("Cap", new PdfBoolean(capPresent));
		} catch (Throwable throwable) {
			LicenseValidator.printStackTraceIfDebug(throwable);
		}
	}

	@Override
	public String getTypeLabel() {
		// The dimension intent is checked first, and each label is looked up in LocaleStrings.
		if (isIntentDimension()) {
			return LocaleStrings.getString("Distance");
		} else if (isIntentArrow()) {
			return LocaleStrings.getString("Arrow");
		} else {
			return LocaleStrings.getString("Line");
		}
	}
}
