/*
 * Abstract base for line-style markup annotations that keeps a stroke, interior color, line-ending
 * shapes and measurement data in step with the annotation's PDF dictionary. Most setters update a
 * field and, when a dictionary is attached, write or remove the matching entry (Contents, BS, IC,
 * Measure). loadMeasure reads the X, D and A factor arrays, which set conversionFactor and
 * valueFormat; formatMeasure then uses them to turn a raw length into text with units. Ending
 * names map to indexes in endingNames, and createEndingShapes builds shapes from those indexes for
 * paintEndings to draw. Subclasses supply revalidate, which runs after every bounds change made
 * through setBoundsAndRevalidate or setRectangle.
 */
package com.solvalio.pdf.annotations.callout;

import com.solvalio.xml.XmlElement;
import com.solvalio.licensing.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.Vector;

public abstract class ShapeAnnotation extends MarkupAnnotation implements com.solvalio.pdf.annotations.ShapeAnnotation {

	/**
	 * Mirrors the Contents entry; kept here so getContents works without a dictionary.
	 */
	protected String contents3;
	/**
	 * Source of borderWidth; setStroke and setBorderWidth keep the two in step.
	 */
	protected BasicStroke stroke = new BasicStroke(1f);
	/**
	 * Interior fill color; null means drawAnnotation fills nothing and no IC entry is written.
	 */
	protected Color internalColor;
	/**
	 * The R string of the Measure dictionary.
	 */
	protected String measureRatio;
	protected double scaleX;
	protected double scaleY;

	/**
	 * Defaults to two decimals until updateValueFormat replaces it from the last distance factor.
	 */
	protected DecimalFormat valueFormat = new DecimalFormat("0.00");
	/**
	 * Taken from the first X factor; stays 0 until a non-empty X array is set or loaded.
	 */
	protected double conversionFactor;
	/**
	 * The X, D and A factor vectors hold MeasureFactor objects; copy hands the same Vector objects
	 * to the clone rather than copies.
	 */
	private Vector xFactors = new Vector();
	private Vector distanceFactors = new Vector();
	private Vector areaFactors = new Vector();

	/**
	 * Ending shapes drawn by paintEndings; null means that end gets no ending.
	 */
	protected Shape headShape;
	protected Shape tailShape;
	/**
	 * Indexes into endingNames; paintEndings skips the fill for index 4.
	 */
	protected int headType;
	protected int tailType;

	/**
	 * Array order defines the ending indexes used throughout: 0 None, 1 Square, 2 Circle, 3
	 * Diamond, 4 OpenArrow, 5 ClosedArrow, 6 Butt.
	 */
	protected static final String endingNames[] = new String[] { "None", "Square", "Circle", "Diamond", "OpenArrow", "ClosedArrow", "Butt" };
	/**
	 * Empty line until a subclass's revalidate builds the real path.
	 */
	protected Shape linePath = new Line2D.Float();

	/**
	 * Page height is passed as 0.0 here; the contents and a 1-point stroke are set through the
	 * setters so the dictionary entries follow too.
	 */
	protected ShapeAnnotation(String contents) {
		super(0.0);
		setContents(contents);
		setStroke(new BasicStroke(1f));
	}

	protected ShapeAnnotation(double pageHeight) {
		super(pageHeight);
		setStroke(new BasicStroke(1f));
	}

	/**
	 * annot must itself be a ShapeAnnotation, or the cast throws ClassCastException.
	 */
	public void copyStyleTo(AbstractAnnotation annot) {
		super.copyStyleTo(annot);
		((ShapeAnnotation) annot).setInternalColor(getInternalColor());
	}

	public AbstractAnnotation copy() {
		// setBorderWidth builds a new stroke first, but the setStroke call below then replaces it
		// with this annotation's own stroke object.
		ShapeAnnotation clone = (ShapeAnnotation) super.copy();

		clone.setBorderWidth(borderWidth);

		clone.setContents(contents3);

		clone.updateValueFormat();
		clone.setInternalColor(internalColor);
		clone.setAreaFactors(areaFactors);
		clone.setDistanceFactors(distanceFactors);
		clone.setXFactors(xFactors);

		// The bounds are cloned so moving the copy leaves the original in place; setRectangle also
		// runs revalidate on the clone.
		clone.setRectangle((Rectangle2D) bounds.clone());

		clone.setMeasureRatio(measureRatio);

		clone.setStroke(stroke);

		return clone;
	}

	public String getContents() {
		return contents3;
	}

	/**
	 * A null value removes the Contents entry instead of writing an empty string.
	 */
	public void setContents(String contents) {
		contents3 = contents;

		if (dictionary != null) {
			if (contents != null) {
				dictionary.put("Contents", new PDFString(contents));
			} else {
				dictionary.remove("Contents");
			}
		}
	}

	public BasicStroke getStroke() {
		return stroke;
	}

	/**
	 * Matches case-insensitively, so "closedarrow" gives 5; an unknown or null name gives -1.
	 */
	public static int indexOfEnding(String ending) {
		for (int i = 0; i < endingNames.length; i++) {
			if (endingNames[i].equalsIgnoreCase(ending)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * borderWidth follows the stroke's line width; a null stroke sets it to 0 and removes the BS
	 * entry.
	 */
	public void setStroke(BasicStroke stroke) {
		this.stroke = stroke;

		if (stroke != null) {
			borderWidth = stroke.getLineWidth();
		} else {
			borderWidth = 0.0;
		}

		if (dictionary != null) {

			if (stroke != null) {
				dictionary.put("BS", AnnotationUtil.strokeToBorderStyle(stroke));
			} else {
				dictionary.remove("BS");
			}
		}
	}

	/**
	 * Rebuilds the stroke with the new width but keeps the old cap, join, miter limit and dash, so
	 * a dashed 1-point border set to 2 stays dashed.
	 */
	public void setBorderWidth(double borderWidth) {
		this.borderWidth = borderWidth;

		if (stroke == null) {
			stroke = new BasicStroke(1f);
		}

		stroke = new BasicStroke((float) borderWidth, stroke.getEndCap(), stroke.getLineJoin(), stroke.getMiterLimit(), stroke.getDashArray(),
				stroke.getDashPhase());
		setStroke(stroke);
	}

	/**
	 * Reads the width from the stroke, not from the borderWidth field.
	 */
	public double getBorderWidth() {
		return stroke != null ? stroke.getLineWidth() : 0.0;
	}

	public Color getInternalColor() {
		return internalColor;
	}

	public void setInternalColor(Color internalColor) {
		this.internalColor = internalColor;

		if (dictionary != null) {
			if (internalColor != null) {
				dictionary.put("IC", AnnotationUtil.colorToArray(internalColor));
			} else {
				dictionary.remove("IC");
			}
		}
	}

	/**
	 * g must be a Graphics2D. An appearance stream takes priority; otherwise the interior is
	 * filled first and the outline stroked after, so the outline stays on top.
	 */
	public void drawAnnotation(Graphics g, boolean printing) {
		Graphics2D g2d = (Graphics2D) g;
		// draw custom appearance if we have one
		if (getAppearance() != null) {
			paintAppearance(g2d);
		} else {

			// Opacity applies to both the fill and the stroke below.
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()));

			// Fill internal area
			if (internalColor != null) {
				g2d.setColor(getInternalColor());
				g2d.fill(linePath);
			}

			// Stroke line
			g2d.setColor(getColor());
			g2d.setStroke(getStroke());
			g2d.draw(linePath);
		}
	}

	public void setBoundsAndRevalidate(double x, double y, double width, double height) {
		super.setBoundsAndRevalidate(x, y, width, height);
		revalidate();
	}

	public void setRectangle(Rectangle2D rect) {
		super.setRectangle(rect);
		revalidate();
	}

	public abstract void revalidate();

	/**
	 * Returns without change when Type is missing or not Measure, or when Subtype is present and
	 * not RL; a missing Subtype is accepted. Fields for absent or non-array entries keep their
	 * earlier values.
	 */
	protected void loadMeasure(PdfDictionary dict, FormFieldContext ffContext, PageResources pageResources, FormOptions formOptions, double pageHeight)
			throws PDFException {
		PdfDictionary measure = (PdfDictionary) dict.get("Measure");

		if (measure != null) {
			PdfObject type = measure.get("Type");
			PdfObject subtype = measure.get("Subtype");

			if (type == null || !type.nameEquals("Measure")) {
				return;
			}

			if (subtype != null && !subtype.nameEquals("RL")) {
				return;
			}

			PdfObject r = measure.get("R");
			// An R value that is not a string is ignored.
			if (r != null && r instanceof PDFString) {
				measureRatio = ((PDFString) r).getString();
			}

			PdfObject x = measure.get("X");
			if (x != null && x instanceof PdfArray) {
				xFactors = com.solvalio.pdf.util.MeasureFactor.fromArray((PdfArray) x);
				updateConversionFactor();
			}

			PdfObject d = measure.get("D");
			if (d != null && d instanceof PdfArray) {
				distanceFactors = com.solvalio.pdf.util.MeasureFactor.fromArray((PdfArray) d);
				updateValueFormat();
			}

			PdfObject a = measure.get("A");
			if (a != null && a instanceof PdfArray) {
				areaFactors = com.solvalio.pdf.util.MeasureFactor.fromArray((PdfArray) a);
			}
		}

	}

	public String getMeasureRatio() {
		return measureRatio;
	}

	public void setMeasureRatio(String measureRatio) {
		this.measureRatio = measureRatio;
		writeMeasure();
	}

	public Vector getXFactors() {
		return xFactors;
	}

	/**
	 * A null or empty vector leaves the previous conversionFactor unchanged.
	 */
	protected void updateConversionFactor() {
		if (xFactors != null) {
			if (xFactors.size() > 0) {
				com.solvalio.pdf.util.MeasureFactor mfX = (com.solvalio.pdf.util.MeasureFactor) xFactors.get(0);
				conversionFactor = mfX.getConversionFactor();
			}
		}
	}

	public double getConversionFactor() {
		return conversionFactor;
	}

	public void setXFactors(Vector xFactors) {
		this.xFactors = xFactors;
		updateConversionFactor();
		writeMeasure();
	}

	public Vector getDistanceFactors() {
		return distanceFactors;
	}

	/**
	 * The digit count is the length of the precision as text minus one: precision 100 gives "100",
	 * 2 digits, so "0.00"; precision 1 gives "0". A last factor with format F keeps the current
	 * format, since formatMeasure prints fractions for it.
	 */
	protected void updateValueFormat() {
		// derive the number of decimal places from the precision of the last distance factor
		if (distanceFactors != null) {
			if (distanceFactors.size() > 0) {
				com.solvalio.pdf.util.MeasureFactor df = (com.solvalio.pdf.util.MeasureFactor) distanceFactors.get(distanceFactors.size() - 1);
				if (!com.solvalio.pdf.dialogs.PdfUtil.stringsEqual("F", df.getFormat())) {
					String format = "0";
					int digits = new StringBuffer(String.valueOf(df.getPrecision())).toString().length() - 1;

					if (digits > 0) {
						format = new StringBuffer(String.valueOf(format)).append(".").toString();
					}

					for (int j = 0; j < digits; ++j) {
						format = new StringBuffer(String.valueOf(format)).append("0").toString();
					}

					valueFormat = new DecimalFormat(format);
				}
			}
		}
	}

	public void setDistanceFactors(Vector dVector) {
		distanceFactors = dVector;
		updateValueFormat();
		writeMeasure();
	}

	public Vector getAreaFactors() {
		return areaFactors;
	}

	public void setAreaFactors(Vector vector) {
		areaFactors = vector;
		writeMeasure();
	}

	/**
	 * Needs a non-null dictionary. A new Measure dictionary is created only when absent; otherwise
	 * only its R entry and X, D and A arrays are rewritten. Failures are only printed in debug mode, so the
	 * setters never throw.
	 */
	protected void writeMeasure() {
		try {
			PdfDictionary measure = (PdfDictionary) dictionary.get("Measure");

			if (measure == null) {
				measure = new PdfDictionary();
				measure.put("Type", new PdfName("Measure"));
				measure.put("Subtype", new PdfName("RL"));
				measure.put("X", new PdfArray());
				measure.put("D", new PdfArray());
				measure.put("A", new PdfArray());
				dictionary.put("Measure", measure);
			}
			measure.put("R", new PDFString(getMeasureRatio()));

			com.solvalio.pdf.util.MeasureFactor.writeToArray(getXFactors(), measure.get("X"));
			com.solvalio.pdf.util.MeasureFactor.writeToArray(getDistanceFactors(), measure.get("D"));
			com.solvalio.pdf.util.MeasureFactor.writeToArray(getAreaFactors(), measure.get("A"));
		} catch (PDFException ex) {
			LicenseValidator.printStackTraceIfDebug(ex);
		}
	}

	/**
	 * The value is multiplied by each factor in turn. Every factor but the last prints its integer
	 * part with its label and passes on the fraction; the last prints the rest. Example with empty
	 * prefix and suffix: factors ft (factor 1) and in (factor 12), value 2.5, gives "2ft", then
	 * 0.5 × 12 = 6, so "2ft6.00in".
	 */
	protected String formatMeasure(double value, Vector factors) {
		StringBuffer strBuff = new StringBuffer();

		for (int i = 0; i < factors.size(); i++) {
			com.solvalio.pdf.util.MeasureFactor factor = (com.solvalio.pdf.util.MeasureFactor) factors.get(i);
			value = value * factor.getConversionFactor();

			// The label is the prefix, unit and suffix joined with no spaces in between.
			String currStr = new StringBuffer(String.valueOf(com.solvalio.pdf.dialogs.PdfUtil.safeString(factor.getPrefix()))).append(factor.getUnit())
					.append(com.solvalio.pdf.dialogs.PdfUtil.safeString(factor.getSuffix())).toString();

			if (i + 1 == factors.size()) {
				if (com.solvalio.pdf.dialogs.PdfUtil.stringsEqual(factor.getFormat(), "F")) {
					// Above 1 the result is a whole part plus a reduced fraction. Precision 8,
					// value 2.375: numerator 3, gcd 1, "2 3/8"; value 2.5: numerator 4, gcd 4, "2
					// 1/2".
					if (value > 1) {
						int numerator = (int) Math.round((value - Math.floor(value)) * factor.getPrecision());
						if (numerator > 0) {
							if (numerator != factor.getPrecision()) {
								int gcd = gcd(numerator, factor.getPrecision());
								if (gcd == factor.getPrecision()) {
									gcd = 1;
								}
								strBuff.append(new StringBuffer(String.valueOf((int) value)).append(" ").append(numerator / gcd).append("/")
										.append(factor.getPrecision() / gcd).append(currStr).toString());
							} else {
								// A fraction that rounds up to a whole unit, such as 2.99 at
								// precision 8, carries into the next integer, "3".
								strBuff.append(new StringBuffer(String.valueOf((int) value + 1)).append(currStr).toString());
							}
						} else {
							strBuff.append(new StringBuffer(String.valueOf((int) value)).append(currStr).toString());
						}
					} else {

						// Values up to and including 1 print only a fraction: 0.25 at precision 4
						// gives "1/4", and exactly 1 gives "1".
						int numerator = (int) Math.round(value * factor.getPrecision());
						if (numerator > 0) {
							if (numerator != factor.getPrecision()) {
								int gcd = gcd(numerator, factor.getPrecision());
								if (gcd == factor.getPrecision()) {
									gcd = 1;
								}
								strBuff.append(new StringBuffer(String.valueOf(numerator / gcd)).append("/").append(factor.getPrecision() / gcd).append(currStr)
										.toString());
							} else {
								strBuff.append(new StringBuffer("1").append(currStr).toString());
							}
						} else {
							strBuff.append(new StringBuffer("0").append(currStr).toString());
						}
					}
				} else {
					strBuff.append(new StringBuffer(String.valueOf(valueFormat.format(value))).append(currStr).toString());
				}
			} else {
				// Earlier factors truncate; the remainder carries into the next, smaller unit.
				strBuff.append(new StringBuffer(String.valueOf((int) value)).append(currStr).toString());
				value = value - Math.floor(value);
			}
		}

		// trim drops spacing that a leading prefix or trailing suffix adds.
		return strBuff.toString().trim();
	}

	/**
	 * Euclid's algorithm: gcd(4, 8) becomes gcd(8, 4), then gcd(4, 0), giving 4.
	 */
	private int gcd(int a, int b) {
		return b == 0 ? a : gcd(b, a % b);
	}

	/**
	 * Expects at least two entries, both names; an unknown name leaves that end at 0 (None)
	 * instead of -1.
	 */
	protected int[] parseEndings(PdfArray array) throws PDFException {
		int[] endingTypes = new int[2];

		int headTypeIndex = indexOfEnding(((PdfName) array.get(0)).getName());
		if (headTypeIndex != -1) {
			endingTypes[0] = headTypeIndex;
		}
		int tailTypeIndex = indexOfEnding(((PdfName) array.get(1)).getName());
		if (tailTypeIndex != -1) {
			endingTypes[1] = tailTypeIndex;
		}

		return endingTypes;
	}

	/**
	 * Unlike parseEndings, returns -1 for an unknown name.
	 */
	protected int parseEnding(PdfName object) throws PDFException {
		return indexOfEnding(object.getName());
	}

	/**
	 * The head sits at the first point and the tail at the last. Square, circle and diamond are
	 * centered on the point with a side of 6 × border width, so 6 units at width 1. Index 0 or any
	 * unknown index leaves that slot null.
	 */
	protected Shape[] createEndingShapes(int headType, int tailType, float firstX, float lastX, float firstY, float lastY) {
		Shape[] shapes = new Shape[2];
		double endingSize = getEndingSize(headType, firstX, lastX, firstY, lastY);
		if (headType == 1) {
			shapes[0] = new Rectangle2D.Double(firstX - endingSize / 2, firstY - endingSize / 2, endingSize, endingSize);
		} else if (headType == 2) {
			shapes[0] = new Arc2D.Double(firstX - endingSize / 2, firstY - endingSize / 2, endingSize, endingSize, 0, 360, Arc2D.CHORD);
		} else if (headType == 3) {
			float x1 = (float) (endingSize / 2);
			float y1 = (float) (endingSize / 2);
			GeneralPath gp = new GeneralPath();
			gp.moveTo(firstX - x1, firstY);
			gp.lineTo(firstX, firstY - y1);
			gp.lineTo(firstX + x1, firstY);
			gp.lineTo(firstX, firstY + y1);
			gp.lineTo(firstX - x1, firstY);
			gp.closePath();
			shapes[0] = gp;
		} else if (headType == 4) {
			shapes[0] = createArrowHead(firstX, firstY, lastX, lastY, false);
		} else if (headType == 5) {
			shapes[0] = createArrowHead(firstX, firstY, lastX, lastY, true);
		} else if (headType == 6) {
			shapes[0] = createOpenArrow(firstX, firstY, lastX, lastY);
		}

		// For the tail the endpoints are passed swapped, so the arrow tip sits on the last point
		// and its wings reach back toward the first.
		endingSize = getEndingSize(tailType, firstX, lastX, firstY, lastY);
		if (tailType == 1) {
			shapes[1] = new Rectangle2D.Double(lastX - endingSize / 2, lastY - endingSize / 2, endingSize, endingSize);
		} else if (tailType == 2) {
			shapes[1] = new Arc2D.Double(lastX - endingSize / 2, lastY - endingSize / 2, endingSize, endingSize, 0, 360, Arc2D.CHORD);
		} else if (tailType == 3) {
			float x2 = (float) (endingSize / 2);
			float y2 = (float) (endingSize / 2);
			GeneralPath gp = new GeneralPath();
			gp.moveTo(lastX - x2, lastY);
			gp.lineTo(lastX, lastY - y2);
			gp.lineTo(lastX + x2, lastY);
			gp.lineTo(lastX, lastY + y2);
			gp.lineTo(lastX - x2, lastY);
			gp.closePath();
			shapes[1] = gp;
		} else if (tailType == 4) {
			shapes[1] = createArrowHead(lastX, lastY, firstX, firstY, false);
		} else if (tailType == 5) {
			shapes[1] = createArrowHead(lastX, lastY, firstX, firstY, true);
		} else if (tailType == 6) {
			shapes[1] = createOpenArrow(lastX, lastY, firstX, firstY);
		}

		return shapes;
	}

	private GeneralPath createOpenArrow(float beginX, float beginY, float endX, float endY) {
		GeneralPath gp = new GeneralPath();
		float yDiff = Math.abs(endY - beginY);
		float xDiff = Math.abs(endX - beginX);
		float hypot = (float) Math.sqrt(yDiff * yDiff + xDiff * xDiff);
		// Half-length 5 along (|dy|, |dx|) / hypot, with dy negated when the line's x and y
		// differences share a sign, so the segment is 10 units long and across the line whatever
		// the border width. Example: a horizontal line gives dx = 0 and dy = 5, a vertical tick.
		double angle = Math.asin(xDiff / hypot);
		float dx = (float) Math.cos(angle) * 5;
		float dy = (float) Math.sin(angle) * 5;
		if ((endX - beginX) * (endY - beginY) > 0) {
			dy = -dy;
		}
		gp.moveTo(beginX - dx, beginY - dy);
		gp.lineTo(beginX + dx, beginY + dy);
		return gp;
	}

	/**
	 * The tip sits at the first point, and the wings are the direction vector toward the last
	 * point, scaled to 10 × border width and turned 30 degrees each way. Horizontal line from
	 * (0,0) to (100,0) at width 1: vector (10,0), wings at (8.66, 5) and (8.66, -5).
	 */
	private GeneralPath createArrowHead(float firstX, float firstY, float lastX, float lastY, boolean fillEnding) {
		Point2D.Float vector = new Point2D.Float();
		if (firstX != lastX) {
			float slope = (lastY - firstY) / (lastX - firstX);
			// scale the direction vector to a length of 10 times the border width
			vector.x = (float) Math.sqrt((Math.pow(10 * getBorderWidth(), 2) / (Math.pow(slope, 2) + 1)))
					* signum(lastX - firstX);
			vector.y = slope * vector.x;
		} else {
			vector.x = 0;
			vector.y = (float) (10 * getBorderWidth() * signum(lastY - firstY));
		}

		// Rotate pi/6 radians in both directions
		final double ROTATION = Math.PI / 6;
		Point2D vector1 = AffineTransform.getRotateInstance(ROTATION).transform(vector, null);
		Point2D vector2 = AffineTransform.getRotateInstance(-ROTATION).transform(vector, null);

		GeneralPath arrowhead = new GeneralPath();
		// Filled endings form a closed triangle; open ones are two strokes that meet at the tip.
		if (fillEnding) {
			arrowhead.moveTo(firstX, firstY);
			arrowhead.lineTo((float) vector1.getX() + firstX, (float) vector1.getY() + firstY);
			arrowhead.lineTo((float) vector2.getX() + firstX, (float) vector2.getY() + firstY);
			arrowhead.lineTo(firstX, firstY);
			arrowhead.closePath();
		} else {
			arrowhead.moveTo((float) vector1.getX() + firstX, (float) vector1.getY() + firstY);
			arrowhead.lineTo(firstX, firstY);
			arrowhead.lineTo((float) vector2.getX() + firstX, (float) vector2.getY() + firstY);
		}

		return arrowhead;
	}

	/**
	 * None gives 1 and unknown indexes give 0. Arrow types use twice the smaller side of the
	 * filled arrowhead's bounds: the horizontal example at width 1 gives 8.66 × 2 = 17.32.
	 */
	private double getEndingSize(int endingType, float firstX, float lastX, float firstY, float lastY) {
		double size = 0;
		switch (endingType) {
		case 0:
			size = 1;
			break;
		case 1:
		case 2:
		case 3:
		case 6:
			size = getBorderWidth() * 6;
			break;
		case 4:
		case 5:
			Shape arrowhead = createArrowHead(firstX, firstY, lastX, lastY, true);
			size = Math.min(arrowhead.getBounds2D().getWidth(), arrowhead.getBounds2D().getHeight()) * 2;
			break;
		}

		return size;
	}

	/**
	 * Returns 0 for zero, and also for NaN, since both comparisons are false.
	 */
	protected int signum(double x) {
		if (x < 0) {
			return -1;
		}
		if (x > 0) {
			return 1;
		}
		return 0;
	}

	/**
	 * Outlines are drawn in the current color, then the shapes are filled with the interior color
	 * if there is one, or else with the color g2d already holds. The annotation color is set again
	 * at the end.
	 */
	protected void paintEndings(Graphics2D g2d) {
		if (headShape != null) {
			g2d.draw(headShape);
		}
		if (tailShape != null) {
			g2d.draw(tailShape);
		}

		if (getInternalColor() != null) {
			g2d.setColor(getInternalColor());
		}
		// Don't fill open arrows
		if (headShape != null && headType != 4) {
			g2d.fill(headShape);
		}
		if (tailShape != null && tailType != 4) {
			g2d.fill(tailShape);
		}
		g2d.setColor(getColor());
	}

	/**
	 * LE is written only when at least one attribute is present; a missing side becomes None.
	 * Names are copied as given, without checking them against endingNames.
	 */
	protected static void writeLineEndings(XmlElement rec, PdfDictionary dictionary) {
		String head = rec.getAttribute("head");
		String tail = rec.getAttribute("tail");
		if ((head != null) || (tail != null)) {
			PdfArray LE = new PdfArray();
			if (head != null) {
				LE.add(new PdfName(head));
			} else {
				LE.add(new PdfName("None"));
			}
			if (tail != null) {
				LE.add(new PdfName(tail));
			} else {
				LE.add(new PdfName("None"));
			}
			dictionary.put("LE", LE);
		}
	}
}
