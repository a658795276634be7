package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.ShapeAnnotation;
import com.solvalio.pdf.annotations.Vertices;
import com.solvalio.pdf.dialogs.AppearanceBuilder;
import com.solvalio.pdf.dialogs.IndexedStroke;
import com.solvalio.pdf.dialogs.MeasureValue;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.xml.XmlElement;
import com.solvalio.util.DebugLog;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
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

public abstract class MeasuredLineAnnotation extends AbstractAnnotation implements ShapeAnnotation {
	protected BasicStroke stroke = new BasicStroke(1);;
	protected Color internalColor;

	protected String ratio;
	
	protected double measureScale;
	protected double measureOffset;
	protected DecimalFormat precisionFormat = new DecimalFormat("0.00");

	protected double firstXValue;
	protected double firstYValue;
	protected double firstAngleValue;

	private Vector<MeasureValue> xValues = new Vector<MeasureValue>();
	private Vector<MeasureValue> yValues = new Vector<MeasureValue>();
	private Vector<MeasureValue> distanceValues = new Vector<MeasureValue>();
	private Vector<MeasureValue> angleValues = new Vector<MeasureValue>();
	private double yxScale = 1;
	
	protected Shape headShape;
	protected Shape tailShape;
	
	protected int headFillMode;
	protected int tailFillMode;

	protected static final double ARROW_LENGTH_FACTOR = 7.0;
	public static final double ARROW_WIDTH_FACTOR = 4.0;
	
	protected static final String[] LINE_ENDING_NAMES = 
		{"None", "Square", "Circle", "Diamond", "OpenArrow", "ClosedArrow", 
		"Butt", "ROpenArrow", "RClosedArrow", "Slash"};
	
	private static final Vector<AnnotationHost.LineEndingType> ENDING_TYPES = new Vector<AnnotationHost.LineEndingType>();
	static {
		ENDING_TYPES.add(AnnotationHost.colorKey);
		ENDING_TYPES.add(AnnotationHost.lineWidthKey);
		ENDING_TYPES.add(AnnotationHost.opacityKey);
		ENDING_TYPES.add(AnnotationHost.internalColorKey);
		ENDING_TYPES.add(AnnotationHost.borderStyleKey);
		ENDING_TYPES.add(AnnotationHost.canCloudKey);
	}

	protected Shape lineShape;

	protected MeasuredLineAnnotation(String contents, DocumentContext ctx) {
		super(0, ctx);

		lineShape = new Line2D.Float();
		this.setContents(contents);
	}

	protected MeasuredLineAnnotation(double page_height, DocumentContext ctx) {
		super(page_height, ctx);

		lineShape = new Line2D.Float();
	}

	/**
	 * The measure value vectors are handed over as the same instances, not copies. updatePrecision
	 * runs last, after the distance values are set.
	 */
	@Override
	protected void copyPropertiesTo (BaseAnnotation ann) {
		super.copyPropertiesTo(ann);

		if (ann instanceof MeasuredLineAnnotation) {
			((MeasuredLineAnnotation)ann).setRatio(ratio);
			((MeasuredLineAnnotation)ann).setStroke(stroke);

			((MeasuredLineAnnotation)ann).setAngleValues(angleValues);
			((MeasuredLineAnnotation)ann).setDistanceValues(distanceValues);
			((MeasuredLineAnnotation)ann).setXValues(xValues);
			((MeasuredLineAnnotation)ann).setYValues(yValues);
			((MeasuredLineAnnotation)ann).setYxScale(yxScale);
			((MeasuredLineAnnotation)ann).setContents(contents);
			((MeasuredLineAnnotation)ann).updatePrecision();
		}
	}

	@Override
	public BasicStroke getStroke() {
		return stroke;
	}
	
	/**
	 * The match ignores case. The result is the index into LINE_ENDING_NAMES, or -1 if there is no
	 * match, including for null.
	 */
	public static int getLineEndingIndex(String ending) {
		for (int i = 0; i < LINE_ENDING_NAMES.length; ++i) {
			if (LINE_ENDING_NAMES[i].equalsIgnoreCase(ending)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Keeps borderWidth, the BS entry and the appearance in step with the stroke. A flagged
	 * IndexedStroke turns on rounded borders. A nonzero tag sets the cloud intensity and the
	 * cloudy border style instead.
	 */
	@Override
	public void setStroke(BasicStroke stroke) {
		this.stroke = stroke;
		
		//update border width if necessary
		if (stroke != null) {
			borderWidth = stroke.getLineWidth();
		} else {
			borderWidth = 0;
		}

		if (stroke instanceof IndexedStroke && ((IndexedStroke)stroke).isFlagged()) {
			this.setRoundedBorder(true);
		} else if (stroke instanceof IndexedStroke && ((IndexedStroke)stroke).getTag() != 0) {
			this.setCloudIntensity(((IndexedStroke)stroke).getTag());
			borderStyle = 'C';
		}
		
		if (dictionary != null) {
			if (stroke != null) {
				dictionary.put("BS", CommentExporter.strokeToBorderStyle(stroke));
			} else {
				dictionary.remove("BS");
			}
		}			

		invalidateAppearance();
	}

	/**
	 * Rebuilds the stroke with the new width and keeps the other attributes. A null stroke is
	 * first replaced by a width-1 stroke.
	 */
	@Override
	public void setBorderWidth(double width) {
		this.borderWidth = width;
		if(stroke == null)
			stroke = new BasicStroke(1);
		stroke = new BasicStroke((float)width, stroke.getEndCap(), stroke
				.getLineJoin(), stroke.getMiterLimit(), stroke.getDashArray(),
				stroke.getDashPhase());
		this.setStroke(stroke);

		invalidateAppearance();
	}

	@Override
	public double getBorderWidth () {
		return stroke.getLineWidth();
	}

	@Override
	public Color getInternalColor() {
		return internalColor;
	}


	@Override
	public void setInternalColor(Color internalColor) {
		this.internalColor = internalColor;
		if (dictionary != null) {
			if (internalColor != null) {
				dictionary.put("IC", CommentExporter.colorToArray(internalColor));
			} else {
				dictionary.remove("IC");
			}
		}
		invalidateAppearance();
	}
	
	@Override
	public void setBounds(double x, double y, double width, double height) {
		super.setBounds(x, y, width, height);
		revalidate();
	}

	
	@Override
	public void setRectangle(Rectangle2D rect) {
		super.setRectangle(rect);
		revalidate();
	}
	
	@Override
	public abstract void revalidate();
	
	public String getRatio() {
		return ratio;
	}

	public void setRatio(String ratio) {
		this.ratio = ratio;
		setMeasureEntry("R", new PDFString(ratio));
	}

	public Vector<MeasureValue> getXValues() {
		return xValues;
	}

	public Vector<MeasureValue> getYValues() {
		return yValues;
	}

	protected void updateAngleValue() {
		if (angleValues != null && angleValues.size() > 0) {
			firstAngleValue = angleValues.get(0).getValue();
		}
	}
	
	public double getFirstAngle() {
		return firstAngleValue;
	}

	protected void updateFirstX() {
		if (xValues != null && xValues.size() > 0) {
			firstXValue = xValues.get(0).getValue();
		}
	}
	
	public double getFirstX() {
		return firstXValue;
	}

	/**
	 * The Y value is stored already multiplied by yxScale, so setYxScale must call this again.
	 */
	protected void updateFirstY() {
		if (yValues != null && yValues.size() > 0) {
			firstYValue = yValues.get(0).getValue() * yxScale;
		}
	}

	/**
	 * When Y values exist, the scaled Y value is the length. Otherwise the first X value is the
	 * length.
	 */
	public double getLength() {
		if (yValues != null && yValues.size() > 0) {
			return firstYValue;
		} else {
			return firstXValue;
		}
	}
	
	public void setXValues(Vector<MeasureValue> xValues) {
		this.xValues = xValues;
		updateFirstX();
		setMeasureEntry("X", xValues);
	}

	public void setYValues(Vector<MeasureValue> yValues) {
		this.yValues = yValues;
		updateFirstY();
		// An empty Y list removes the entry rather than writing an empty array.
		setMeasureEntry("Y", yValues != null && yValues.size() > 0 ? yValues : null);
	}
	
	public void setYxScale(double yxScale) {
		this.yxScale = yxScale;
		updateFirstY();
		// The default scale of 1 is not stored.
		setMeasureEntry("CYX", yxScale == 1.0 ? null : new PdfNumber(yxScale));
	}

	public Vector<MeasureValue> getDistanceValues() {
		return distanceValues;
	}

	/**
	 * Builds a DecimalFormat from the precision of the last distance entry. The format gets one
	 * decimal digit for each digit after the first. Precision 100 gives "0.00", precision 1 gives
	 * "0". Fractional ("F") formats leave precisionFormat unchanged.
	 */
	protected void updatePrecision() {
		if (distanceValues != null && distanceValues.size() > 0) {
			MeasureValue mv = distanceValues.get(distanceValues.size() - 1);
			if (!PdfUtil.matches("F", mv.getFormat())) {
				String pattern = "0"; //$NON-NLS-1$
				int numDigits = String.valueOf(mv.getPrecision()).length() - 1;
				if (numDigits > 0) {
					pattern += '.';
				}
				for (int i = 0; i < numDigits; ++i) {
					pattern += '0';
				}
				precisionFormat = new DecimalFormat(pattern);
			}
		}
	}
	
	public void setDistanceValues(Vector<MeasureValue> distanceValues) {
		this.distanceValues = distanceValues;
		updatePrecision();
		setMeasureEntry("D", distanceValues);
	}
	
	public Vector<MeasureValue> getAngleValues() {
		return angleValues;
	}

	public void setAngleValues(Vector<MeasureValue> angleValues) {
		this.angleValues = angleValues;
		updateAngleValue();
		setMeasureEntry("A", angleValues);
	}

	/**
	 * Writes a single entry into the Measure sub-dictionary, creating it as a Type Measure,
	 * Subtype RL dictionary the first time. A null key only ensures that the sub-dictionary
	 * exists. A null value removes the key. Vectors are written into an existing array, or into a
	 * new one. Dictionary access errors are logged, not thrown.
	 */
	protected void setMeasureEntry(String key, Object value) {
		try {
			PdfDictionary measureDict = (PdfDictionary)dictionary.get("Measure");
			
			if (measureDict == null) {
				measureDict = new PdfDictionary();
				measureDict.put("Type", new PdfName("Measure")); //$NON-NLS-1$
				measureDict.put("Subtype", new PdfName("RL")); //$NON-NLS-1$
				dictionary.put("Measure", measureDict);
			}
			
			if (key == null) {
				return;
			} else if (value == null) {
				measureDict.remove(key);
			} else if (value instanceof PdfObject) {
				measureDict.put(key, (PdfObject)value);
			} else if (value instanceof Vector) {
				if (measureDict.get(key) == null) {
					measureDict.put(key, new PdfArray());
				}
				// The array is filled in place, so a Measure array already stored under the key is
				// reused.
				MeasureValue.toArray((Vector<MeasureValue>) value, (PdfArray) measureDict.get(key));
			}
		} catch (PDFException e) {
			DebugLog.logException(e);
		} 

	}
	
	/**
	 * Walks the value list from the largest unit to the smallest. Each step multiplies the
	 * measurement by that entry's factor. Every entry but the last writes only the whole part and
	 * passes on the remainder. Example: with factors 1 and 12, a value of 2.5 prints "2" and
	 * passes 0.5 on, which becomes 6 in the second unit.
	 */
	protected String formatMeasurement (double measurement, Vector<MeasureValue> vValues) {
		StringBuffer strVal = new StringBuffer();
		
		for (int i = 0; i < vValues.size(); ++i) {
			MeasureValue mv = vValues.get(i);
			
			measurement *= mv.getValue();
			
			String unit = PdfUtil.valueToString((Object) mv.getPrefix()) + mv.getUnit() + PdfUtil.valueToString((Object) mv.getSuffix());
			
			if (i + 1 == vValues.size()) {
				if (PdfUtil.matches(mv.getFormat(), "F")) {
					if (measurement > 1.0) {
							//find the fractional part
						int fraction;
						// The fraction is rounded to a multiple of 1/precision. With precision 16
						// and a measurement of 3.53, the fraction is round(0.53*16) = 8, which
						// reduces by gcd 8 to "3 1/2".
						fraction = (int) Math.round((measurement - Math.floor(measurement)) * mv.getPrecision());
						if (fraction > 0) {
							// When the fraction rounds all the way up to precision, no fraction is
							// written and the whole part is bumped up by one. With precision 8,
							// 2.97 rounds to 8/8 and prints "3".
							if (fraction != mv.getPrecision()) {
								int denominator = gcd(fraction, mv.getPrecision());
		
								//deal with odd case where the denominator is the mv.getPrecision() and the numerator is larger than zero but divides to a zero fraction
								if (denominator == mv.getPrecision()) {
									denominator = 1;
								}
								
								strVal.append(String.valueOf((int)measurement) + " " + (fraction / denominator) + "/" + (mv.getPrecision() / denominator) + unit); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
							} else {
								strVal.append((int)measurement + 1 + unit);
							}
						} else {
							strVal.append((int)measurement + unit);
						}
					} else {
						//find the fractional part
						int fraction;
						// For values of 1 or less there is no whole part to print, so only a
						// fraction, "0" or "1" is written.
						fraction = (int) Math.round(measurement * mv.getPrecision());
						if (fraction > 0) {
							if (fraction != mv.getPrecision()) {
								int denominator = gcd(fraction, mv.getPrecision());

								//deal with odd case where the denominator is the mv.getPrecision() and the numerator is larger than zero but divides to a zero fraction
								if (denominator == mv.getPrecision()) {
									denominator = 1;
								}

								strVal.append((fraction / denominator) + "/" + (mv.getPrecision() / denominator) + unit); //$NON-NLS-1$
							} else {
								strVal.append("1" + unit); //$NON-NLS-1$
							}
						} else {
							strVal.append("0" + unit); //$NON-NLS-1$
						}
					}
				} else {
					// Decimal formats use precisionFormat, which updatePrecision derives from the
					// last distance entry. This happens even when the list being formatted is the
					// X or Y list.
					strVal.append(precisionFormat.format(measurement) + unit);
				}
			} else {
				strVal.append(String.valueOf((int)measurement) + unit);
				// The next, smaller unit receives only the fractional remainder.
				measurement -= Math.floor(measurement); //need to update measurement to hold the rest of measurement, whose whole parts are not being written out.
			}
		}
		
		// trim removes leading and trailing spaces that can come from empty prefixes and suffixes.
		return strVal.toString().trim();
	}

	/**
	 * Calculates the greatest common devisor 
	 * @param numerator
	 * @param denominator 
	 * @return greatest common devisor
	 */
	private int gcd(int numerator, int denominator) {
		// Euclid's algorithm. gcd(8, 16) = 8, and gcd(n, 0) = n.
		return (denominator == 0 ? numerator : gcd(denominator, numerator % denominator));
	}
	
	/**
	 * An unknown ending name leaves that slot at 0, which is None. The array must hold at least
	 * two names.
	 */
	protected int[] parseLineEndings(PdfArray le) throws PDFException {
		int[] endings = new int[2];
		PdfArray lineEndings = le;
		
		int ending = getLineEndingIndex(((PdfName)lineEndings.get(0)).getName());
		if (ending != -1) {
			endings[0] = ending;
		}
		
		ending = getLineEndingIndex(((PdfName)lineEndings.get(1)).getName());
		if (ending != -1) {
			endings[1] = ending;
		}
		
		return endings;
	}

	protected int parseLineEnding(PdfName le) throws PDFException {
		PdfName lineEndingName = le;
		return getLineEndingIndex(lineEndingName.getName());
	}

	/**
	 * Builds the head shape at the beginning point and the tail shape at the ending point. Both
	 * are aimed along the line. The indices follow LINE_ENDING_NAMES. Index 0, or any unknown
	 * index, leaves the slot null.
	 */
	protected Shape[] createEndingShapes(int vBeginning, int vEnding, float xBeginning, float xEnding, float yBeginning, float yEnding) {
		Shape[] endingShapes = new Shape[2];

		//Square = 1; Circle = 2; Diamond = 3; OpenArrow = 4;
		//  ClosedArrow = 5; Butt = 6; ROpenArrow = 7; RClosedArrow = 8; Slash = 9;
		double beginningSize = getEndingSize(vBeginning, xBeginning, xEnding, yBeginning, yEnding);
		if (vBeginning == 1) {
			endingShapes[0] = new Rectangle2D.Double(xBeginning - beginningSize / 2.0, yBeginning - beginningSize / 2.0, beginningSize, beginningSize);
		} else if (vBeginning == 2) {
			endingShapes[0] = new Arc2D.Double(xBeginning - beginningSize / 2.0, yBeginning - beginningSize / 2.0, beginningSize, beginningSize, 0.0, 360.0, Arc2D.CHORD);
		} else if (vBeginning == 3) {
			float halfBeginningSize = (float) (beginningSize / 2.0);
			GeneralPath diamond = new GeneralPath();
			diamond.moveTo(xBeginning - halfBeginningSize, yBeginning);
			diamond.lineTo(xBeginning, yBeginning - halfBeginningSize);
			diamond.lineTo(xBeginning + halfBeginningSize, yBeginning);
			diamond.lineTo(xBeginning, yBeginning + halfBeginningSize);
			diamond.lineTo(xBeginning - halfBeginningSize, yBeginning);
			diamond.closePath();
			endingShapes[0] = diamond;
		} else if (vBeginning == 4) {
			endingShapes[0] = createArrowPath(xBeginning, yBeginning, xEnding, yEnding, false, false);
		} else if (vBeginning == 5) {
			endingShapes[0] = createArrowPath(xBeginning, yBeginning, xEnding, yEnding, true, false);
		} else if (vBeginning == 6) {
			endingShapes[0] = createButtPath(xBeginning, yBeginning, xEnding, yEnding);
		} else if (vBeginning == 7) {
			endingShapes[0] = createArrowPath(xBeginning, yBeginning, xEnding, yEnding, false, true);
		} else if (vBeginning == 8) {
			endingShapes[0] = createArrowPath(xBeginning, yBeginning, xEnding, yEnding, true, true);
		} else if (vBeginning == 9) {
			endingShapes[0] = createSlashPath(xBeginning, yBeginning, xEnding, yEnding);
		}
		
		double endingSize = getEndingSize(vEnding, xBeginning, xEnding, yBeginning, yEnding);
		if (vEnding == 1) {
			endingShapes[1] = new Rectangle2D.Double(xEnding - endingSize / 2.0, yEnding - endingSize / 2.0, endingSize, endingSize);
		} else if (vEnding == 2) {
			endingShapes[1] = new Arc2D.Double(xEnding - endingSize / 2.0, yEnding - endingSize / 2.0, endingSize, endingSize, 0.0, 360.0, Arc2D.CHORD);
		} else if (vEnding == 3) {
			float halfEndingSize = (float) (endingSize / 2.0);
			GeneralPath diamond = new GeneralPath();
			diamond.moveTo(xEnding - halfEndingSize, yEnding);
			diamond.lineTo(xEnding, yEnding - halfEndingSize);
			diamond.lineTo(xEnding + halfEndingSize, yEnding);
			diamond.lineTo(xEnding, yEnding + halfEndingSize);
			diamond.lineTo(xEnding - halfEndingSize, yEnding);
			diamond.closePath();
			endingShapes[1] = diamond;
		} else if (vEnding == 4) {
			endingShapes[1] = createArrowPath(xEnding, yEnding, xBeginning, yBeginning, false, false);
		} else if (vEnding == 5) {
			endingShapes[1] = createArrowPath(xEnding, yEnding, xBeginning, yBeginning, true, false);
		} else if (vEnding == 6) {
			endingShapes[1] = createButtPath(xEnding, yEnding, xBeginning, yBeginning);
		} else if (vEnding == 7) {
			endingShapes[1] = createArrowPath(xEnding, yEnding, xBeginning, yBeginning, false, true);
		} else if (vEnding == 8) {
			endingShapes[1] = createArrowPath(xEnding, yEnding, xBeginning, yBeginning, true, true);
		} else if (vEnding == 9) {
			endingShapes[1] = createSlashPath(xEnding, yEnding, xBeginning, yBeginning);
		}

		return endingShapes;
	}

	/**
	 * Draws a short segment through the beginning point, 3 times the stroke width on each side,
	 * oriented by the line's angle.
	 */
	private GeneralPath createButtPath(float xBeginning, float yBeginning, float xEnding, float yEnding) {
		//the ending point is only used to find the angle of the line
		
		//Cannot create arrow head using Line2D, etc. because though it is simple to create the head, it is complicated to change the angle to a varying ending point.
		
		GeneralPath shape = new GeneralPath();
		
		float py = Math.abs(yEnding - yBeginning);
		float px = Math.abs(xEnding - xBeginning);
		float hyp = (float) Math.sqrt(py * py + px * px);
		
		// A vertical line divides by zero here. signOf gives a nonzero sign only for an infinite
		// quotient, and a NaN quotient collapses the angle to 0.
		double angle = Math.asin(px / hyp) * (yEnding == yBeginning ? 1 : signOf(-1 * (yEnding - yBeginning) / (xEnding - xBeginning)));

		float xShift = (float) Math.cos(angle) * 3 * (float)getStrokeWidth();
		float yShift = (float) Math.sin(angle) * 3 * (float)getStrokeWidth();
		
		shape.moveTo(xBeginning - xShift, yBeginning - yShift);
		shape.lineTo(xBeginning + xShift, yBeginning + yShift);
		
		return shape;
	}

	/**
	 * The arrow tip sits at the beginning point, and its two legs run 10 times the border width
	 * toward the ending point, rotated by plus and minus 30 degrees. Reverse uses 150 degrees, so
	 * the legs point away from the line instead. A filled arrow is a closed triangle; an open
	 * arrow is a two-segment polyline. Identical endpoints give a zero vector and a degenerate
	 * shape.
	 */
	private GeneralPath createArrowPath(float xBeginning, float yBeginning, float xEnding, float yEnding, boolean fill, boolean reverse) {
		//Cannot create arrow head using Line2D, etc. because though it is simple to create the head, it is complicated to change the angle and 
		// to adjust the angle without moving the (x, y) point it is anchored to
		//Point2D.Float offset will be (x, y) position which represents a vector which starts from the ending point adjacent to a corner of the arrow
		Point2D.Float offset = new Point2D.Float();
		
		if (xBeginning != xEnding) {
			float m = (yEnding - yBeginning)/(xEnding - xBeginning);
			// Scales the direction (1, m) to length 10*borderWidth, with its sign following the x
			// direction. Vertical lines are handled separately to avoid dividing by zero.
			offset.x = (float) Math.sqrt(Math.pow(10.0 * getBorderWidth(), 2.0) / (Math.pow(m, 2.0) + 1.0)) * signOf(xEnding - xBeginning); 
			offset.y = m * offset.x;
		} else {
			//vertical line at xBeginning
			offset.x = 0.0f;
			offset.y = (float)(10.0 * getBorderWidth() * signOf(yEnding - yBeginning));
		}

		double angle = 0.5235987755982988; // 30 degrees

		if (reverse) {
			angle = Math.toRadians(150);
		}
		
		Point2D vectorRotateCW = new Point2D.Float();
		AffineTransform.getRotateInstance(angle).transform(offset, vectorRotateCW);

		Point2D vectorRotateCCW = new Point2D.Float();
		AffineTransform.getRotateInstance(-angle).transform(offset, vectorRotateCCW);

		GeneralPath ptsShape = new GeneralPath();
		
		if (fill) {
			ptsShape.moveTo(xBeginning, yBeginning);
			ptsShape.lineTo((float)vectorRotateCW.getX() + xBeginning, (float)vectorRotateCW.getY() + yBeginning);
			ptsShape.lineTo((float)vectorRotateCCW.getX() + xBeginning, (float)vectorRotateCCW.getY() + yBeginning);
			ptsShape.lineTo(xBeginning, yBeginning);
			ptsShape.closePath();
		} else {
			ptsShape.moveTo((float)vectorRotateCW.getX() + xBeginning, (float)vectorRotateCW.getY() + yBeginning);
			ptsShape.lineTo(xBeginning, yBeginning);
			ptsShape.lineTo((float)vectorRotateCCW.getX() + xBeginning, (float)vectorRotateCCW.getY() + yBeginning);
		}
		
		return ptsShape;
	}

	/**
	 * The slash is a single stroke through the endpoint, built from the line vector rotated by 120
	 * and -60 degrees. Those two directions are opposite, so the stroke crosses the line at 60
	 * degrees. Each arm is 9 times the border width long on sloped lines and 10 times it on
	 * vertical ones.
	 */
	private GeneralPath createSlashPath(float xBeginning, float yBeginning, float xEnding, float yEnding) {
		//Cannot create arrow head using Line2D, etc. because though it is simple to create the head, it is complicated to change the angle and 
		// to adjust the angle without moving the (x, y) point it is anchored to
		
		//Point2D.Float offset will be (x, y) position which represents a vector which starts from the ending point adjacent to a corner of the arrow
		Point2D.Float offset = new Point2D.Float();

		if (xBeginning != xEnding) {
			float m = (yEnding - yBeginning)/(xEnding - xBeginning);
			offset.x = (float) Math.sqrt(Math.pow(9.0 * getBorderWidth(), 2.0) / (Math.pow(m, 2.0) + 1.0)) * signOf(xEnding - xBeginning); 
			offset.y = m * offset.x;
		} else {
			//vertical line at xBeginning
			offset.x = 0.0f;
			offset.y = (float)(10.0 * getBorderWidth() * signOf(yEnding - yBeginning));
		}

		Point2D vectorRotateCW = new Point2D.Float();
		AffineTransform.getRotateInstance(Math.toRadians(120)).transform(offset, vectorRotateCW);

		Point2D vectorRotateCCW = new Point2D.Float();
		AffineTransform.getRotateInstance(-Math.toRadians(60)).transform(offset, vectorRotateCCW);

		GeneralPath ptsShape = new GeneralPath();
		
		ptsShape.moveTo((float)vectorRotateCW.getX() + xBeginning, (float)vectorRotateCW.getY() + yBeginning);
		ptsShape.lineTo(xBeginning, yBeginning);
		ptsShape.lineTo((float)vectorRotateCCW.getX() + xBeginning, (float)vectorRotateCCW.getY() + yBeginning);
		
		return ptsShape;
	}

	/**
	 * Square, circle, diamond and butt endings are 6 times the border width across. Arrow sizes
	 * are taken from the bounds of a filled arrow. None returns 1. Other indices return 0.
	 */
	private double getEndingSize(int vEnding, float xBeginning, float xEnding, float yBeginning, float yEnding) {
		double size = 0;

		switch (vEnding) {
		case 0: 
			//None
			size = 1.0;		//this is aribitrary, a check for None should be made where the size is found or the size should be increased to greater than zero to begin with
			break;
		case 1:
		case 2:
		case 3: 
		case 6:
			//Square, Circle, Diamond, Butt
			size = getBorderWidth() * 6.0;
			break;
		case 4:
		case 5:
			GeneralPath shape = createArrowPath(xBeginning, yBeginning, xEnding, yEnding, true, false);
			size = Math.min(shape.getBounds2D().getWidth(), shape.getBounds2D().getHeight()) * 2.0;
			break;
		}
		return size;
	}

	protected int signOf (double num) {
		if (num < 0) {
			return -1;
		}
		if (num > 0) {
			return 1;
		}
		return 0;
	}

	/**
	 * Draws the outlines first, then fills them in the interior color when one is set. Fill mode 4
	 * skips the fill. The border color is restored afterwards for later drawing.
	 */
	protected void drawEndings(Graphics2D g2d) {
		
		if (headShape != null) {
			g2d.draw(headShape);
		}
		if (tailShape != null) {
			g2d.draw(tailShape);
		}

		if (getInternalColor() != null) {
			g2d.setColor(getInternalColor());
		}
		if (headShape != null && headFillMode != 4) {
			g2d.fill(headShape);
		}
		if (tailShape != null && tailFillMode != 4) {
			g2d.fill(tailShape);
		}
		
		g2d.setColor(getColor());
	}

	/**
	 * Writes an LE array only when a head or tail attribute is present. A missing side is written
	 * as None, so the array always has two entries.
	 */
	protected static void writeLineEndings(XmlElement measureElement, PdfDictionary dict) {
		String head = measureElement.getAttribute("head");
		String tail = measureElement.getAttribute("tail");
		
		if (head != null || tail != null) {
			PdfArray lineEndings = new PdfArray();
			if (head != null) {
				lineEndings.add(new PdfName(head));
			} else {
				lineEndings.add(new PdfName("None"));
			}
			if (tail != null) {
				lineEndings.add(new PdfName(tail));
			} else {
				lineEndings.add(new PdfName("None"));
			}
			dict.put("LE", lineEndings);
		}
	}

	@Override
	public Vector<AnnotationHost.LineEndingType> getTransferables() {
		return ENDING_TYPES;
	}

	@Override
	protected void applyStroke(BasicStroke stroke) {
		this.stroke = stroke;
	}
	
	/**
	 * Appends cloud-style Bezier bumps along one polygon edge, from beginning to ending, onto
	 * path. It returns the number of bumps added, or 0 when cloudIntensity is 0, which draws
	 * nothing. Each bump is about cloudIntensity*7 long and bulges cloudIntensity*4 to the side.
	 * Example: intensity 2 on an edge 70 long gives round(70/14) = 5 bumps, each 14 long.
	 */
	protected double appendCurveSegments (double beginningX, double endingX, double beginningY, double endingY, GeneralPath path, double inflectPtX, double inflectPtY, Vertices vertices, int i) {
		double totalLength = segmentLength(beginningX, endingX, beginningY, endingY);
		
		if (cloudIntensity == 0) {
			return 0.0;
		}
		
		//how long each segment of the curve can be
		//length of the segment dictates the number of segments
		double segLengthMax = cloudIntensity * ARROW_LENGTH_FACTOR;
		
		//how wide each segment can be
		double segWidthMax = cloudIntensity * ARROW_WIDTH_FACTOR;
		
		//number of segments
		double numCurveSegments = Math.round(totalLength / segLengthMax);
		double segmentLength = totalLength / numCurveSegments;

		//displacement on the line from the start of the segment/curve
		double totalDisplacementX = endingX - beginningX;
		double totalDisplacementY = endingY - beginningY;
		
		//control vectors on the line from the start of the segment/curve
		double vControl1X;
		double vControl1Y;
		double xShift;
		double yShift;
		
		if (totalDisplacementX == 0.0) {
			if (totalDisplacementY > 0) {
				vControl1Y = segmentLength;
				vControl1X = 0;
				xShift = segWidthMax;
				yShift = 0;
			} else {
				vControl1Y = -segmentLength;
				vControl1X = 0;
				xShift = -segWidthMax;
				yShift = 0;
			}
		} else if (totalDisplacementY == 0.0) {
			if (totalDisplacementX > 0) {
				vControl1Y = 0;
				vControl1X = segmentLength;
				xShift = 0;
				yShift = -segWidthMax;
			} else {
				vControl1Y = 0;
				vControl1X = -segmentLength;
				xShift = 0;
				yShift = segWidthMax;
			}
		} else {
			//slope
			double m = totalDisplacementY / totalDisplacementX;
			
			//angle to the horizontal
			double theta = -1 * Math.atan(m);
			
			//x displacement of the control vector
			vControl1X = Math.sqrt(segmentLength * segmentLength  / (m * m + 1.0));
			
			//y displacement of the control vector
			vControl1Y = Math.abs(vControl1X * m);
			
			//x displacement from the line and original vertices (beginningPtX, beginningPtY) to the second control vector
			xShift = segWidthMax * Math.abs(Math.sin(theta));
			
			//y displacement from the line and original vertices (beginningPtX, beginningPtY) to the second control vector
			yShift = segWidthMax * Math.abs(Math.cos(theta));
			
			// vControl1X and vControl1Y, along with the shifts, were computed as magnitudes. These
			// sign flips point them along the edge direction and to one consistent side of it.
			if (totalDisplacementX < 0.0) {
				vControl1X *= -1.0;
			}
			
			if (totalDisplacementY < 0.0) {
				vControl1Y *= -1.0;
				xShift *= -1.0;
			}
			
			if (totalDisplacementX > 0.0) {
				yShift *= -1.0;
			}
		}
		
		
		// The bulge side is chosen from the edge midpoint's ray-crossing parity against the other
		// edges, so that it faces the same way relative to the polygon interior.
		boolean arcOrientation = isOddCrossingRight(vertices, i);
		
		//deal with reversing the orientation of the arc on the rotation of the axis and the direction of the arc.
		if (totalDisplacementY < 0.0) {
			arcOrientation = !arcOrientation;
		}
		
		// Nearly horizontal edges use a vertical ray instead, because a horizontal ray from the
		// midpoint would run along the edge itself.
		if (Math.abs(totalDisplacementY) < 1) {
			arcOrientation = isOddCrossingUp(vertices, i);
			if (totalDisplacementX < 0.0) {
				arcOrientation = !arcOrientation;
			}
		}
		
		double nextBezierCPtX1 = beginningX;
		double nextBezierCPtY1 = beginningY;
		
		if (arcOrientation) {
			xShift *= -1.0;
			yShift *= -1.0;
		}

		for (int j = 0; j < numCurveSegments; ++j) {
			nextBezierCPtX1 += vControl1X;
			nextBezierCPtY1 += vControl1Y;
			
			// The first control point is offset from the current path point, so path must already
			// have a current point, normally the edge beginning.
			path.curveTo((float)(path.getCurrentPoint().getX() + xShift), (float)(path.getCurrentPoint().getY() + yShift), 
					(float)(nextBezierCPtX1 + xShift), (float)(nextBezierCPtY1 + yShift), (float)nextBezierCPtX1, (float)nextBezierCPtY1);
		}
		
		return numCurveSegments;
	}

	/**
	 * Casts a horizontal ray to the right from the midpoint of edge i and counts crossings with
	 * every other edge. An odd count returns true. Fewer than three vertices always return false.
	 * The vertex count must be at least i + 2.
	 */
	private boolean isOddCrossingRight(Vertices vertices, int i) {
		double px = (vertices.getVertex(i + 1).getX() + vertices.getVertex(i).getX()) / 2;
		double py = (vertices.getVertex(i + 1).getY() + vertices.getVertex(i).getY()) / 2;
		int cnt = 0;
		
		if (vertices.getVertexCount() < 3) { 
			return false;
		}
		
		for (int idx = 0; idx < vertices.getVertexCount() - 1; ++idx) {
			if (idx != i) {
				double beginningPtX = vertices.getVertex(idx).getX();
				double beginningPtY = vertices.getVertex(idx).getY();
				
				if(Line2D.linesIntersect(vertices.getVertex(idx).getX(), vertices.getVertex(idx).getY(), vertices.getVertex(idx+1).getX(), vertices.getVertex(idx + 1).getY(), px, py, px + Integer.MAX_VALUE, py)) {
					++cnt;
				}

				// Removes a count when the ray passes exactly through an edge start to its right.
				// That vertex would otherwise be counted by both adjacent edges.
				if (py == beginningPtY) {
					if (beginningPtX > px) {
						--cnt;
					}
				}
			}
		}
		
		if ((cnt & 0x1) != 0) {
			return true;
		}
			
		return false;
	}

	/**
	 * Works the same way as isOddCrossingRight, but with a ray pointing toward smaller y and no
	 * vertex correction.
	 */
	private boolean isOddCrossingUp(Vertices vertices, int i) {
		double px = (vertices.getVertex(i + 1).getX() + vertices.getVertex(i).getX()) / 2;
		double py = (vertices.getVertex(i + 1).getY() + vertices.getVertex(i).getY()) / 2;
		int cnt = 0;
		
		if (vertices.getVertexCount() < 3) { 
			return false;
		}
		
		for (int idx = 0; idx < vertices.getVertexCount() - 1; ++idx) {
			if (idx != i) {
				if(Line2D.linesIntersect(vertices.getVertex(idx).getX(), vertices.getVertex(idx).getY(), vertices.getVertex(idx+1).getX(), vertices.getVertex(idx + 1).getY(), px, py, px, py - Integer.MAX_VALUE)) {
					++cnt;
				}
			}
		}
		
		if ((cnt & 0x1) != 0) {
			return true;
		}	
		
		return false;
	}	

	private double segmentLength(double beginningPtX, double endingPtX, double beginningPtY, double endingPtY) {
		return Math.sqrt((endingPtX - beginningPtX) * (endingPtX - beginningPtX) + (endingPtY - beginningPtY) * (endingPtY - beginningPtY));
	}

	/**
	 * Builds the appearance lazily on first paint. Build errors are logged and painting is skipped
	 * silently.
	 */
	@Override
	public void drawContent(Graphics2D g2d) {
		try {
			if (getAppearance() == null) {
				createAppearance();
			}			
			paintWithAppearance(g2d);
		} catch (PDFException e) {
			DebugLog.logException(e);
		} 		
	}
	
	@Override
	protected void prepareAppearance(AppearanceBuilder builder) throws PDFException {
		//opacity
		if (getOpacity() < 1f) {
			builder.applyComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()), getOpacity());
		}

		//border color
		builder.setStrokeColor(getColor());

		//internal color
		builder.setFillColor(getInternalColor());

		builder.setStroke(getStroke());
		builder.setLineWidth(getStroke().getLineWidth());
		
		// With an interior color, the line shape is filled instead of stroked.
		if (getInternalColor() != null) {
			builder.fillShape(flipShape(lineShape));
		} else {
			builder.strokeShape(flipShape(lineShape));
		}
	}

	/**
	 * Reads the Measure dictionary only when its Type is Measure and its Subtype is RL or missing.
	 * Entries of an unexpected type are ignored. Each list recomputes its cached first value, or
	 * its precision, as soon as it is read.
	 */
	@Override
	protected void parseSubtypeFields(PdfDictionary dict, PageResources ctx, FormOptions pctx, double pageHeight) throws PDFException {
		PdfDictionary measureDict = (PdfDictionary)dict.get("Measure");
		if (measureDict != null) {
			PdfObject type = measureDict.get("Type");
			PdfObject subtype = measureDict.get("Subtype");
			if (type != null && type.isName("Measure")) {
				if (subtype == null || subtype.isName("RL")) {
					PdfObject ratio = measureDict.get("R");
					if (ratio != null && ratio instanceof PDFString) {
						this.ratio = ((PDFString)ratio).getValue();
					}
					PdfObject xValuesObj= measureDict.get("X");
					if (xValuesObj != null && xValuesObj instanceof PdfArray) {
						xValues = MeasureValue.fromArray(((PdfArray)xValuesObj));
						updateFirstX();
					}
					PdfObject yValuesObj= measureDict.get("Y");
					if (yValuesObj != null && yValuesObj instanceof PdfArray) {
						yValues = MeasureValue.fromArray(((PdfArray)yValuesObj));
						updateFirstY();
					}
					
					// CYX is read after Y, and updateFirstY runs again, so firstYValue reflects
					// the scale.
					PdfObject yxRatioObj = measureDict.get("CYX");
					if (yxRatioObj != null && (yxRatioObj instanceof PdfNumber || yxRatioObj instanceof PdfNumber)) {
						yxScale = PdfUtil.toNumber(yxRatioObj);
						updateFirstY();
					}
					
					PdfObject distanceObj = measureDict.get("D");
					if (distanceObj != null && distanceObj instanceof PdfArray) {
						distanceValues = MeasureValue.fromArray(((PdfArray)distanceObj));
						updatePrecision();
					}
					PdfObject angleObj = measureDict.get("A");
					if (angleObj != null && angleObj instanceof PdfArray) {
						angleValues = MeasureValue.fromArray(((PdfArray)angleObj));
						updateAngleValue();
					}
				}
			}
		}
	}
}
