/*
 * Models a straight line markup annotation, optionally with an arrow or dimension intent. It keeps
 * its end points in fields and mirrors them into the PDF dictionary entries L, LE, LL, LLE, IT and
 * Cap. Geometry flows from the four end-point fields through buildShape, which shifts the line by
 * the leader length, splits it around a caption gap and adds ending and leader shapes.
 * revalidateRectangle uses that shape to size the bounds, and revalidate caches it against the
 * rectangle's corner; prepareAppearance then strokes or fills the cached shapes and places rotated
 * caption text. The coordinate setters each invalidate the appearance, rebuild the bounds and
 * rewrite L, with y written as pageHeight minus the field value.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.util.DebugLog;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.Line;
import com.solvalio.pdf.render.LayoutContext;
import com.solvalio.pdf.dialogs.AppearanceBuilder;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.font.EmbeddedFont;
import com.solvalio.pdfViewer.font.FontDefaults;
import com.solvalio.pdf.font.PdfFontFactory;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.xml.XmlElement;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * The built shapes (mainShape, leaderShape and the inherited headShape and tailShape) stay in
 * fields between calls, so prepareAppearance draws whatever the last buildShape produced;
 * revalidate rebuilds them relative to the rectangle's corner.
 */
public class LineAnnotation extends MeasuredLineAnnotation implements Line{
	/**
	 * X1 coord of line
	 */
	private double x1;

	/**
	 * X2 coord of line
	 */
	private double x2;

	/**
	 * Y1 coord of line
	 */
	private double y1;

	/**
	 * Y2 coord of line
	 */
	private double y2;

	/**
	 * End points after buildShape has moved the line by the leader length, converted back to the
	 * same absolute space as x1..y2; drawCaption places the caption from these.
	 */
	private double shapeX1, shapeX2;
	private double shapeY1, shapeY2;

	/**
	 * Length of leader line ending
	 */
	private double leaderLength = 0;

	/**
	 * Length of leader line extension
	 */
	private double leaderExtend = 0;
	
	/**
	 * True if this annotation has the Intent LineArrow. 
	 */
	private boolean arrowIntent;

	/**
	 * True if this annotation has the Intent LineDimension. 
	 */
	private boolean dimensionIntent;

	/**
	 * True if this annotations should contain window displaying measurement. 
	 */
	private boolean caption;
	
	/**
	 * Path containing main shape
	 */
	private Shape mainShape;

	/**
	 * Path containing leader line shape
	 */
	private Shape leaderShape;

	/**
	 * A single layout context shared by all instances and passed whenever caption text is
	 * measured.
	 */
	private static final LayoutContext measureContext = new LayoutContext();

	/**
	 * Raw intent string as given to applyIntent, which also derives arrowIntent and
	 * dimensionIntent from it.
	 */
	private String intent;

	/**
	 * Property keys this type reports through getTransferables; the same static vector is returned
	 * to every caller.
	 */
	private static final Vector<AnnotationHost.LineEndingType> endingStyles = new Vector<AnnotationHost.LineEndingType>();
	static {
		endingStyles.add(AnnotationHost.colorKey);
		endingStyles.add(AnnotationHost.lineWidthKey);
		endingStyles.add(AnnotationHost.opacityKey);
		endingStyles.add(AnnotationHost.internalColorKey);
		endingStyles.add(AnnotationHost.lineStartKey);
		endingStyles.add(AnnotationHost.lineEndKey);
		endingStyles.add(AnnotationHost.borderStyleKey);
	}
 
	/**
	 * Construct a new line object.
	 * @param name
	 *            the contents of the line
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @param Intent
	 * @param docContext
	 */
	public LineAnnotation(String name, double x1, double y1, double x2, double y2, String Intent, DocumentContext docContext) {
		// A page height of zero makes L hold the negated y values, e.g. y1 = 100 is written as
		// -100, until setPageHeight supplies a real height.
		this(name, x1, y1, x2, y2, Intent, 0, docContext);
	}
	
	/**
	 * Construct a new line object.
	 * @param name
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @param intent
	 * @param pageHeight
	 * @param docContext
	 */
	public LineAnnotation(String name, double x1, double y1, double x2, double y2, String intent, double pageHeight, DocumentContext docContext) {
		super(pageHeight, docContext);

		// Kept as a field for getCreationDate and also written to the dictionary in PDF date form.
		creationDate = new Date();
		dictionary.put("CreationDate", RectUtil.toPdfDate(creationDate));
		
		// every caller passes the line's contents here
		this.contents = name;
		this.x1 = x1;
		this.x2 = x2;
		this.y1 = y1;
		this.y2 = y2;
		// Creates the L entry from the four fields, with y flipped against pageHeight.
		syncCoordinateEntry();

		// The intent must come before the subject and the bounds, since getDefaultSubject reads
		// the intent flags and a dimension intent sets the leader lengths that widen the bounds.
		applyIntent(intent);

		setSubject(getDefaultSubject());
		
		// Runs last so the bounds include leader lines and endings; for a dimension line it also
		// rewrites the contents with the measured length.
		revalidateRectangle();
	}

	@Override
	public BaseAnnotation copy() {
		// The duplicate starts with zero coordinates and null contents, and only the intent passes
		// through the constructor, so a dimension copy also starts with leader length 15 and
		// extension 5.
		LineAnnotation duplicate = new LineAnnotation(null, 0, 0, 0, 0, getIntent(), documentContext);
		copyCreatorTo(duplicate);
		return duplicate;
	}

	@Override
	protected void copyPropertiesTo(BaseAnnotation annot) {
		super.copyPropertiesTo(annot);
		// The cast assumes the target is a LineAnnotation, as copy creates it.
		LineAnnotation lineDup = ((LineAnnotation) annot);
		lineDup.setStartStyle(getLineStartStyle());
		lineDup.setEndStyle(getLineEndStyle());
		lineDup.setCaption(hasCaption());
	}

	/**
	 * Both flags are reset first, so a null or unrecognised intent leaves neither set; IT is
	 * written only for a non-null intent, and only LineDimension sets leader length 15, extension
	 * 5 and clears the measure entry.
	 */
	private void applyIntent(String Intent) {
		this.intent = Intent;
		arrowIntent = false;
		dimensionIntent = false;
		if (Intent != null) {
			dictionary.put("IT", new PdfName(Intent)); //$NON-NLS-1$
			if (PdfUtil.areEqual(Intent, "LineArrow"))//$NON-NLS-1$
				arrowIntent = true;
			else if(PdfUtil.areEqual(Intent, "LineDimension")) { //$NON-NLS-1$
				dimensionIntent = true;
				leaderLength = 15;
				leaderExtend = 5;
				updateLeaderEntries();
				setMeasureEntry((String) null, (Object) null);				
			}
		}
	}
	
	/**
	 * Get the subtype of this annotation.
	 * @return
	 */
	
	@Override
	public String getSubtype(){
		return "Line"; //$NON-NLS-1$
	}

	/**
	 * Get the x starting coordinate.
	 * @return
	 */
	
	@Override
	public double getX1(){
		return x1;
	}

	/**
	 * Get the x ending coordinate.
	 * @return
	 */
	
	@Override
	public double getX2(){
		return x2;
	}

	/**
	 * Get the y starting coordinate.
	 * @return
	 */
	
	@Override
	public double getY1(){
		return y1;
	}

	/**
	 * Get the y ending coordinate.
	 * @return
	 */
	
	@Override
	public double getY2(){
		return y2;
	}

	/**
	 * Get the end points of the line shape as last built
	 * @return
	 */
	public double getShapeStartX() {
		return shapeX1;
	}

	public double getShapeEndX() {
		return shapeX2;
	}

	public double getShapeStartY() {
		return shapeY1;
	}

	public double getShapeEndY() {
		return shapeY2;
	}
	
	/**
	 * Get length of leader line ending
	 * @return
	 */
	public double getLeaderLength() {
		return leaderLength;
	}

	/**
	 * Get length of leader line extension
	 * @return
	 */
	public double getLeaderExtend() {
		return leaderExtend;
	}
	
	@Override
	public JComponent createComponent(Point2D coord, IPDFActionHandler actionHandler) {
		return new com.solvalio.pdf.annotations.actions.LineAnnotationComponent(this, coord, actionHandler);
	}

	/**
	 * Set the x starting coordinate.
	 * @param x1
	 */

	
	@Override
	public void setX1(double x1) {
		// An equal value returns early and nothing is rebuilt; otherwise the appearance is
		// dropped, the bounds are rebuilt and L is rewritten.
		if (x1 == this.x1)
			return;
		this.x1 = x1;
		invalidateAppearance();
		revalidateRectangle();
		syncCoordinateEntry();
	}

	/**
	 * Set the x ending coordinate.
	 * @param x2
	 */
	
	@Override
	public void setX2(double x2) {
		if (x2 == this.x2)
			return;
		this.x2 = x2;
		invalidateAppearance();
		revalidateRectangle();
		syncCoordinateEntry();
	}

	/**
	 * Set the y starting coordinate.
	 * @param y1
	 */
	
	@Override
	public void setY1(double y1) {
		if (y1 == this.y1)
			return;
		this.y1 = y1;
		invalidateAppearance();
		revalidateRectangle();
		syncCoordinateEntry();
	}

	/**
	 * Set the y ending coordinate.
	 * @param y2
	 */
	
	@Override
	public void setY2(double y2) {
		// Same steps as the other setters, except L is synced before the bounds are rebuilt.
		if (y2 == this.y2)
			return;
		this.y2 = y2;
		invalidateAppearance();
		syncCoordinateEntry();
		revalidateRectangle();
	}

	/**
	 * Arguments come as x1, x2, y1, y2 rather than point by point; all four change with a single
	 * rebuild, and the method returns without work only when all four already match.
	 */
	public void setCoordinates(double x1, double x2, double y1, double y2) {
		if(x1 == this.x1 && x2 == this.x2 && y1 == this.y1 && y2 == this.y2) {
			return;
		}
		
		this.x1 = x1;
		this.x2 = x2;
		this.y1 = y1;
		this.y2 = y2;
		
		invalidateAppearance();
		revalidateRectangle();
		syncCoordinateEntry();
	}
	
	/**
	 * Reuses an existing L array of at least four entries by overwriting its first four values,
	 * otherwise replaces L with a new four-value array. For example, x1 = 10, y1 = 700 and
	 * pageHeight = 792 give L[0] = 10 and L[1] = 92. A PDFException is only logged.
	 */
	private void syncCoordinateEntry() {
		if(dictionary != null) {
			try {
				PdfArray arr = (PdfArray) dictionary.get("L"); //$NON-NLS-1$
				if(arr != null && arr.size() >= 4) {
					arr.set(0, new PdfNumber(x1));
					arr.set(1, new PdfNumber(pageHeight - y1));
					arr.set(2, new PdfNumber(x2));
					arr.set(3, new PdfNumber(pageHeight - y2));
				} else {
					arr = new PdfArray();
					arr.add(new PdfNumber(x1));
					arr.add(new PdfNumber(pageHeight - y1));
					arr.add(new PdfNumber(x2));
					arr.add(new PdfNumber(pageHeight - y2));
					dictionary.put("L", arr);					 //$NON-NLS-1$
				}
			} catch (PDFException e) {
				DebugLog.log(e);
			}
		}
	}

	/**
	 * Set length of leader line ending
	 * @param leaderLength
	 */
	public void setLeaderLength(double leaderLength) {
		// Bounds are rebuilt because buildShape moves the line by this length.
		this.leaderLength = leaderLength;
		updateLeaderEntries();
		revalidateRectangle();
	}

	private void updateLeaderEntries() {
		// LL and LLE are always written together from the fields; by Java precedence the test
		// reads as (dictionary != null && leaderLength != 0) || leaderExtend != 0.
		if (dictionary != null && leaderLength != 0 || leaderExtend != 0) {
			dictionary.put("LL", new PdfNumber(getLeaderLength())); //$NON-NLS-1$
			dictionary.put("LLE", new PdfNumber(getLeaderExtend())); //$NON-NLS-1$
		}
	}

	
	@Override
	public int getLineEndStyle(){
		return tailFillMode;
	}

	
	@Override
	public void setEndStyle(int lineEndStyle) {
		// The mode is an index into LINE_ENDING_NAMES. LE is rewritten as a two-name array [start,
		// end] on each call, so both ends stay in step. Bounds come first because endings change
		// the shape's extent.
		this.tailFillMode = lineEndStyle;
		revalidateRectangle();
		invalidateAppearance();
		if (dictionary != null) {
			PdfArray le = new PdfArray();
			le.add(new PdfName(getStartStyleName()));
			le.add(new PdfName(getEndStyleName()));
			dictionary.put("LE", le); //$NON-NLS-1$
		}
	}

	
	@Override
	public int getLineStartStyle(){
		return headFillMode;
	}

	
	@Override
	public void setStartStyle(int lineStartStyle) {
		this.headFillMode = lineStartStyle;
		revalidateRectangle();
		invalidateAppearance();
		if (dictionary != null) {
			PdfArray le = new PdfArray();
			le.add(new PdfName(getStartStyleName()));
			le.add(new PdfName(getEndStyleName()));
			dictionary.put("LE", le); //$NON-NLS-1$
		}
	}
	
	
	@Override
	public void setLineEndStyle(String endStyle) {
		// Case-insensitive search by name; a null or unmatched name falls back to index 0.
		for(int x = 0; x < LINE_ENDING_NAMES.length; x++){
			if(LINE_ENDING_NAMES[x].equalsIgnoreCase(endStyle)){
				setEndStyle(x);
				return;
			}
		}
		setEndStyle(0);
	}

	
	@Override
	public void setLineStartStyle(String startStyle) {
		// Same lookup as setLineEndStyle, applied to the head end.
		for(int x = 0; x < LINE_ENDING_NAMES.length; x++){
			if(LINE_ENDING_NAMES[x].equalsIgnoreCase(startStyle)){
				setStartStyle(x);
				return;
			}
		}
		
		setStartStyle(0);
	}

	public String getEndStyleName(){
		// tailFillMode must be a valid index into LINE_ENDING_NAMES or this throws.
		return LINE_ENDING_NAMES[tailFillMode];
	}

	public String getStartStyleName(){
		return LINE_ENDING_NAMES[headFillMode];
	}

	
	/**
	 * Build the shape for the line annotation.
	 */
	private Shape buildShape(double xOffset, double yOffset, boolean tempLine) {
		// The path is built relative to the offsets; the results are converted back to absolute
		// space when stored in shapeX1..shapeY2.
		float sx1 = (float) (x1 - xOffset);
		float sx2 = (float) (x2 - xOffset);
		float sy1 = (float) (y1 - yOffset);
		float sy2 = (float) (y2 - yOffset);
		
		GeneralPath answer = new GeneralPath();
		
		// A zero-length line returns an empty path before mainShape, the ending shapes,
		// leaderShape and the shape end points are touched, so those keep their earlier values.
		if (sx1 == sx2 && sy1 == sy2) {
			return answer;
		}

		// Moves both ends perpendicular to the line by leaderLength. For a line from (0,0) to
		// (100,0) the angle is 0, so sin is 0 and cos is 1, and with leaderLength 15 both ends
		// move to y = -15.
		if (leaderLength != 0) {
			// Compute the angle to shift the leader length
			float angle = (float) angleBetween(sx1, sy1, sx2, sy2);
			sx1 = sx1 + (float) (leaderLength * Math.sin(angle));
			sy1 = sy1 - (float) (leaderLength * Math.cos(angle));
			sx2 = sx2 + (float) (leaderLength * Math.sin(angle));
			sy2 = sy2 - (float) (leaderLength * Math.cos(angle));
		}

		shapeX1 = sx1 + xOffset;
		shapeY1 = sy1 + yOffset;
		shapeX2 = sx2 + xOffset;
		shapeY2 = sy2 + yOffset;

		mainShape = buildLineSegments(sx1, sy1, sx2, sy2, tempLine);
		
		answer.append(mainShape, false);

		// Cleared first so that, when both modes are 0, no ending shapes from an earlier build
		// remain.
		headShape = null;
		tailShape = null;
		if (tailFillMode != 0 || headFillMode != 0){
			Shape endingShapes[] = createEndingShapes(headFillMode, tailFillMode, sx1, sx2, sy1, sy2);
			headShape = endingShapes[0];
			tailShape = endingShapes[1];
			if(headShape != null)
				answer.append(headShape, false);
			if(tailShape != null)
				answer.append(tailShape, false);
		}
		
		if (leaderLength != 0 || leaderExtend != 0) {
			// Leader lines start from the already shifted ends passed in here, not from the
			// original points.
			leaderShape = buildLeaderLines(sx1, sy1, sx2, sy2, leaderLength, leaderExtend);
			answer.append(leaderShape, false);
		}

		return answer;
	}

	/**
	 * Apply drawing commands to open appearance stream content 
	 * @param builder The appearance builder instance
	 * @throws PDFException
	 */
	@Override
	protected void prepareAppearance(AppearanceBuilder builder) throws PDFException {
		// Apply annotation opacity
		if (getOpacity() < 1)
			builder.applyComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()), getOpacity());
		
		// The line width is set explicitly from the stroke as well as the stroke itself.
		builder.setStrokeColor(getColor());
		builder.setFillColor(getInternalColor());
		builder.setStroke(getStroke());
		builder.setLineWidth(getStroke().getLineWidth());

		builder.strokeShape(flipShape(mainShape));
		if (leaderShape != null)
			builder.strokeShape(flipShape(leaderShape));
		if (headShape != null) {
			Shape oriented = flipShape(headShape);
			// Endings are filled only when an interior colour exists and the mode is not 4; mode 4
			// is always stroked.
			if(getInternalColor() == null || headFillMode == 4) {
				builder.strokeShape(oriented);
			} else {
				builder.paintShape(oriented);
			}
		}
		if (tailShape != null) {
			Shape oriented = flipShape(tailShape);
			if(getInternalColor() == null || tailFillMode == 4) {
				builder.strokeShape(oriented);
			} else {
				builder.paintShape(oriented);
			}
		}
		
		// The caption is drawn only when it is enabled and has text; for a non-dimension line that
		// text is the whole contents.
		if(hasCaption() && getCaptionText() != null) {
			drawCaption(builder);
		}
	}

	private void drawCaption(AppearanceBuilder builder) throws PDFException {
		// Caption drawing uses Helvetica metrics at size 10, while buildLineSegments sized the gap
		// with FontDefaults metrics, so the two widths can differ.
		EmbeddedFont ft = documentContext.getFontManager().getStandardFont(PdfFontFactory.standardFontIndex("Helvetica"), "WinAnsiEncoding");//$NON-NLS-1$ //$NON-NLS-2$
		builder.setFont(ft);
		FontBase sb = ft.getMetrics(10);

		double width = sb.measureChars(getCaptionText().toCharArray(), measureContext);
		double height = sb.getLeading();

		// Both points are made relative to the rectangle's minimum corner, the space the cached
		// shapes were built in; end is the shifted start point.
		Point2D.Double center = new Point2D.Double((shapeX1 + shapeX2) / 2 - rectangle.getMinX(), (shapeY1 + shapeY2) / 2 - rectangle.getMinY());		
		Point2D.Double end = new Point2D.Double(shapeX1 - rectangle.getMinX(), shapeY1 - rectangle.getMinY());		

		// hOffset is a vector of length width/2 along the line, signed toward the start end. For
		// slope m, x = sqrt(d²/(m²+1)) keeps the length at d; for example, m = 1 and d = 10 give x
		// = y ≈ 7.07. Moving the center by it sets the text origin half a width back, which
		// centres the text.
		Point2D.Double hOffset = new Point2D.Double();
		if(center.x != end.x) {
			double m = (end.y - center.y) / (end.x - center.x); 
			hOffset.x = (float)Math.sqrt(Math.pow(width / 2, 2) / (Math.pow(m, 2) + 1)) * signOf(end.x - center.x);
			hOffset.y = m * hOffset.x;
		} else {
			hOffset.x = 0.0;
			hOffset.y = (float)(width / 2 * signOf(end.y - center.y));
		}
		
		// Built the same way with length height/3, then turned by -90 degrees so that it shifts
		// the text across the line by a third of a line height.
		Point2D.Double vOffset = new Point2D.Double();
		if(center.x != end.x) {
			double m = (end.y - center.y) / (end.x - center.x); 
			vOffset.x = (float)Math.sqrt(Math.pow(height / 3, 2) / (Math.pow(m, 2) + 1)) * signOf(end.x - center.x);
			vOffset.y = m * vOffset.x;
		} else {
			vOffset.x = 0.0;
			vOffset.y = (float)(height / 3 * signOf(end.y - center.y));
		}

		// theta is the direction from the start end to the center, so the text runs along the
		// line; a horizontal line drawn left to right gives theta 0 and no rotation.
		double theta = angleBetween(end.x, end.y, center.x, center.y);

		AffineTransform af = AffineTransform.getRotateInstance(-Math.PI / 2);
		af.transform(vOffset, vOffset);
		
		center.x += hOffset.x;
		center.y += hOffset.y;
		
		center.x += vOffset.x;
		center.y += vOffset.y;

		drawCaptionText(builder, center, theta, ft, sb);
	}

	/**
	 * Draw the caption text. 
	 * @param builder
	 * @param center
	 * @param theta
	 * @param ft
	 * @param sb
	 * @throws PDFException
	 */
	private void drawCaptionText(AppearanceBuilder builder, Point2D.Double center, double theta, 
			EmbeddedFont ft, FontBase sb) throws PDFException {
		
		ContentStream cs = builder.getContent();

		// The caption colour is set to black regardless of getColor.
		cs.writeOperator("G", new float[] { 0 }); // Stroke color //$NON-NLS-1$
		cs.writeOperator("g", new float[] { 0 }); // Fill color //$NON-NLS-1$

		ContentStream.TextRun tj = cs.new TextRun();
		tj.fontName = builder.addFontResource(ft.getDict());
		tj.fontSize = sb.getSize();

		tj.text = ft.encode(getCaptionText(), false);

		// Flips y within the rectangle (y' = height - y), moving the point from the top-down shape
		// space into bottom-up appearance space; the rotation below is negated for the same
		// reason.
		AffineTransform at = new AffineTransform(1, 0, 0, -1, 0, rectangle.getHeight());
		at.transform(center, center);
		
		AffineTransform t = AffineTransform.getTranslateInstance(center.x, center.y);
		t.rotate(-theta);
		
		tj.transform = t;
		
		List<ContentStream.TextRun> tjs = new Vector<ContentStream.TextRun>(1);
		tjs.add(tj);
		// the runs are written as a whole text object (BT ... ET)
		cs.addTextRuns(tjs);
	}

	private Shape buildLineSegments(float x1, float y1, float x2, float y2, boolean tempLine) {
		// The gap half-length is half the measured text width, plus 2 padding, plus the border
		// width, laid along the line; a text width of 60 with border 1 gives 30 + 2 + 1 = 33 on
		// each side.
		Point2D.Float center = new Point2D.Float((x1 + x2) / 2, (y1 + y2) / 2);
		Point2D.Float ctrOffset = new Point2D.Float();
		if(caption && getCaptionText() != null) {
			double textWidth = FontDefaults.getDefault().measureChars(getCaptionText().toCharArray(), measureContext); 
			textWidth /= 2;
			textWidth += 2; // pad
			
			if(x1 != x2) {
				float m = (y2 - y1) / (x2 - x1); 
				ctrOffset.x = (float)Math.sqrt(Math.pow(textWidth + getBorderWidth(), 2) / (Math.pow(m, 2) + 1)) * signOf(x2 - x1);
				ctrOffset.y = m * ctrOffset.x;
			} else {
				ctrOffset.x = 0f;
				ctrOffset.y = (float)((textWidth + getBorderWidth()) * signOf(y2 - y1));
			}
		}
		
		GeneralPath path = new GeneralPath();

		// Unless this is a temporary line, do not build the line if text is too large for the annotation
		if(!tempLine && Math.sqrt(Math.pow(ctrOffset.x * 2, 2) + Math.pow(ctrOffset.y * 2, 2)) > Math.sqrt(Math.pow((x1 - x2), 2) + Math.pow((y1 - y2), 2))) {
			// A 50-unit line with that 33-unit half-gap needs 66 > 50, so a final build gets an
			// empty path; revalidateRectangle passes tempLine true and still gets the full line
			// for its bounds.
			return path;
		}
		
		// Two separate subpaths run from the start to the gap's near edge and from its far edge to
		// the end; with no caption the offset is zero and they meet at the center.
		path.moveTo(x1, y1);
		path.lineTo(center.x - ctrOffset.x, center.y - ctrOffset.y);
		
		path.moveTo(center.x + ctrOffset.x, center.y +ctrOffset.y);
		path.lineTo(x2, y2);

		return path;
	}

	/**
	 * Compute the angle formed between the positive x axis centered on pt1 and pt2 
	 * @param pt1 X coord of pt1
	 * @param pt2 Y coord of pt1
	 * @param pt3 X coord of pt2
	 * @param pt4 Y coord of pt2
	 * @return The angle between pt1 and pt2
	 */
	private double angleBetween(double pt1, double pt2, double pt3, double pt4) {
		double xD = pt3 - pt1;
		double yD = pt4 - pt2;
		
		// The result lies in [0, 2π): atan covers (-π/2, π/2), so π is added when xD < 0 and 2π
		// when only yD < 0. For example, (0,0) to (-1,1) gives atan(-1) + π = 3π/4, and (0,0) to
		// (1,-1) gives -π/4 + 2π = 7π/4. Coincident points give 0.
		double angle = 0;
		
		if(xD == 0){
			if (yD == 0){
				angle = 0; 
			}else if (yD > 0){
				angle = Math.PI / 2;
			}else{
				angle = 3 * Math.PI / 2;
			}
		}else{
			if(yD == 0){
				if (xD > 0){
					angle = 0.0;
				}else{
					angle = Math.PI;
				}
			}else{	
				if(xD < 0){
					angle = Math.atan(yD / xD) + Math.PI;
				}else if(yD < 0){
					angle = Math.atan(yD / xD) + 2 * Math.PI;
				}else {
					angle = Math.atan(yD / xD);
				}
			}
		}
		return angle;
	}

	private GeneralPath buildLeaderLines(float x1, float y1, float x2, float y2, double len, double off) {

		// shiftLen has length |len| along the line from the first point to the second; for a
		// vertical line, signOf(leaderLength) is folded in directly. It is then turned 90 degrees
		// times signOf(leaderLength), which sets it perpendicular to the line, and it is zero when
		// leaderLength is 0.
		Point2D.Float shiftLen = new Point2D.Float();
		if(x1 != x2) {
			float m = (y2 - y1) / (x2 - x1); 
			shiftLen.x = (float)Math.sqrt(Math.pow(len, 2) / (Math.pow(m, 2) + 1)) * signOf(x2 - x1);
			shiftLen.y = m * shiftLen.x;
		} else {
			shiftLen.x = 0;
			shiftLen.y = (float)(len * signOf(y2 - y1) * signOf(leaderLength));
		}
		
		AffineTransform af = AffineTransform.getRotateInstance(Math.PI / 2 * signOf(leaderLength));
		Point2D extLenPoint1 = af.transform(shiftLen, null);
		
		
		Point2D.Float shiftOff = new Point2D.Float();
		if(x1 != x2) {
			float m = (y2 - y1) / (x2 - x1); 
			shiftOff.x = (float)Math.sqrt(Math.pow(off, 2) / (Math.pow(m, 2) + 1)) * signOf(x2 - x1);
			shiftOff.y = m * shiftOff.x;
		} else {
			shiftOff.x = 0;
			shiftOff.y = (float)(off * signOf(y2 - y1));
		}
		
		// sLen is forced to 1 so the extension still has a direction when leaderLength is 0; it is
		// turned the opposite way from the leader offset, so the leader and the extension lie on
		// opposite sides of the line.
		int sLen = signOf(leaderLength);
		if (sLen == 0)
			sLen = 1;
		af = AffineTransform.getRotateInstance(-Math.PI / 2 * sLen);
		Point2D extOffPoint1 = af.transform(shiftOff, null);

		// Each end gets one segment, from end plus the leader offset to end plus the extension
		// offset.
		GeneralPath extension = new GeneralPath();

		extension.moveTo((float) extLenPoint1.getX() + x1, (float) extLenPoint1.getY() + y1);
		extension.lineTo((float) extOffPoint1.getX() + x1, (float) extOffPoint1.getY() + y1);
		
		extension.moveTo((float) extLenPoint1.getX() + x2, (float) extLenPoint1.getY() + y2);
		extension.lineTo((float) extOffPoint1.getX() + x2, (float) extOffPoint1.getY() + y2);
		return extension;
	}

	
	@Override
	public void shiftRectangle(double xShift, double yShift) {
		// The end points move by the same amount as the rectangle, then the bounds are rebuilt
		// from them and L is rewritten.
		super.shiftRectangle(xShift, yShift);
		x1 += xShift;
		x2 += xShift;
		y1 += yShift;
		y2 += yShift;
		revalidateRectangle();
		
		syncCoordinateEntry();
	}

	@Override
	public void revalidateRectangle() {
		// Building relative to the smaller coordinates and adding sx and sy back gives absolute
		// bounds. tempLine is true, so the caption gap never empties the path. This call also
		// refreshes the cached shapes and shape end points.
		double sx = Math.min(x1, x2);
		double sy = Math.min(y1, y2);
		Shape computed = buildShape(sx, sy, true);
		Rectangle2D bbox = computed.getBounds2D();
		// Despite its name this is twice the border width, added on every side: border 1 on a 100
		// by 15 shape gives bounds of 104 by 19, starting 2 units before the shape on each axis.
		double halfBorderWidth = getBorderWidth() * 2;
		setBounds(sx + bbox.getX() - halfBorderWidth, sy + bbox.getY() - halfBorderWidth, 
				bbox.getWidth() + (halfBorderWidth * 2), bbox.getHeight() + (halfBorderWidth * 2));
		
		// If this is a dimension, update the measurement text
		// based on the current scale
		if(isIntentDimension()) {
			updateDimensionText();
		}
	}

	
	@Override
	public void revalidate() {
		// Built relative to the rectangle corner with tempLine false, so the main line can vanish
		// when the caption does not fit; the result goes to the inherited lineShape.
		lineShape = buildShape(rectangle.getMinX(), rectangle.getMinY(), false);
	}

	
	@Override
	public String getIntent() {
		return intent;
	}
	
	
	@Override
	public boolean isIntentArrow() {
		return arrowIntent;
	}

	
	@Override
	public boolean isIntentDimension() {
		return dimensionIntent;
	}

	/**
	 * If this line annotation has "LineDimension" intent, then this 
	 * returns true if this annotation has a caption window or false
	 * otherwise.
	 */
	public boolean hasCaption() {
		return caption;
	}

	/**
	 * Sets true to force a caption which displays dimension text
	 */
	public void setCaption(boolean caption) {
		// Cap is written as a PDF boolean; the caption gap takes effect at the next shape build.
		this.caption = caption;
		if (dictionary != null)
			dictionary.put("Cap", new PdfBoolean(caption)); //$NON-NLS-1$
	}

	
	@Override
	protected XmlElement createXmlNode() throws PDFException {
		XmlElement xe = new XmlElement("line"); //$NON-NLS-1$
		
		// Export reads the coordinates from L, so they are in dictionary space, with y flipped
		// against page height, rather than the fields; L needs at least four entries.
		PdfArray arr = (PdfArray) dictionary.get("L"); //$NON-NLS-1$

		xe.setAttribute("start", new StringBuilder(String.valueOf(CommentExporter.DECIMAL_FORMAT.format(PdfUtil.toDouble(arr.get(0))))).append(",").append(CommentExporter.DECIMAL_FORMAT.format(PdfUtil.toDouble(arr.get(1)))).toString()); //$NON-NLS-1$ //$NON-NLS-2$
		xe.setAttribute("end", new StringBuilder(String.valueOf(CommentExporter.DECIMAL_FORMAT.format(PdfUtil.toDouble(arr.get(2))))).append(",").append(CommentExporter.DECIMAL_FORMAT.format(PdfUtil.toDouble(arr.get(3)))).toString()); //$NON-NLS-1$ //$NON-NLS-2$
		
		xe.setAttribute("head", getStartStyleName()); //$NON-NLS-1$
		xe.setAttribute("tail", getEndStyleName()); //$NON-NLS-1$
		
		// Type of caption. Currently yes, no is the only option. 
		xe.setAttribute("caption", "no"); //$NON-NLS-1$ //$NON-NLS-2$
		if(caption) {
			xe.setAttribute("caption", "yes"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		if (internalColor != null) {
			CommentExporter.writeColor(xe, "interior-color", internalColor); //$NON-NLS-1$
		}
		
		// Leader values are exported only for dimension lines; applyIntent sets at most one of the
		// two flags.
		if (isIntentArrow()) {
			xe.setAttribute("IT", "LineArrow"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else if (isIntentDimension()) {
			xe.setAttribute("IT", "LineDimension"); //$NON-NLS-1$ //$NON-NLS-2$
			xe.setAttribute("leaderLength", new Double(leaderLength)); //$NON-NLS-1$
			xe.setAttribute("leaderExtend", new Double(leaderExtend)); //$NON-NLS-1$
		}

		return xe;
	}
	
	private void updateDimensionText() {
		// Update the scale that will be used to determine the distance and measurement units
		measureScale = Point2D.distance(x1 * getFirstX(), y1 * getLength(), x2 * getFirstX(), y2 * getLength());
		
		Vector values = getDistanceValues(); 
		
		// The contents become the prefix (the text before the last line break) and a newline,
		// followed by the formatted measurement. Re-running keeps the prefix and replaces only the
		// last line; without a prefix, only the measurement is stored.
		if(values != null && values.size() > 0) {
			setContents((PdfUtil.isEmpty(getPrefixText())?
					"" : (getPrefixText() + "\n")) + formatMeasurement(measureScale, values)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	protected void parseSubclassFields(PdfDictionary dict, PageResources annotContext, 
			FormOptions pageContext, double pageHeight) throws PDFException {
		super.parseSubclassFields(dict, annotContext, pageContext, pageHeight);

		// Bounds are rebuilt from the parsed geometry only when no appearance stream was read, so
		// an existing appearance keeps its rectangle.
		if(getAppearance() == null) {
			revalidateRectangle();
		}
	}

	
	@Override
	public void setPageHeight(double pageHeight) {
		// Returns early if the height is unchanged. Otherwise L is rebuilt as a new array with the
		// new height, so y1 = 100 on a 792 page is written as 692; LL and LLE are rewritten only
		// when either is nonzero.
		if(pageHeight == this.pageHeight)
			return;
		
		super.setPageHeight(pageHeight);
		
		PdfArray L = new PdfArray();
		L.add(new PdfNumber(getX1()));
		L.add(new PdfNumber(pageHeight - getY1()));
		L.add(new PdfNumber(getX2()));
		L.add(new PdfNumber(pageHeight - getY2()));
		dictionary.put("L", L); //$NON-NLS-1$
		
		// Preserve leader line extensions in new pagespace
		if(getLeaderLength() != 0 || getLeaderExtend() != 0) {
			dictionary.put("LL", new PdfNumber(getLeaderLength())); //$NON-NLS-1$
			dictionary.put("LLE", new PdfNumber(getLeaderExtend())); //$NON-NLS-1$
		}
	}
	
	
	/**
	 * Parse an XmlElement to fill in dictionary entries.
	 * @param xAppear
	 * @param dictionary
	 * @throws PDFException
	 */
	protected static void writeSettingsToDict(XmlElement xAppear, PdfDictionary dictionary) throws PDFException {
		// Copies XML attributes into dictionary entries without flipping y, which matches
		// createXmlNode exporting the L values directly; when start or end is missing, L comes
		// from the "rect" attribute as a number list.
		dictionary.put("Subtype", new PdfName("Line"));				 //$NON-NLS-1$ //$NON-NLS-2$

		Point2D start = CommentExporter.parsePoint(xAppear.getAttribute("start")); //$NON-NLS-1$
		Point2D end = CommentExporter.parsePoint(xAppear.getAttribute("end")); //$NON-NLS-1$
		if(start != null && end != null) {
			PdfArray arr = new PdfArray();
			arr.add(new PdfNumber(start.getX()));
			arr.add(new PdfNumber(start.getY()));
			arr.add(new PdfNumber(end.getX()));
			arr.add(new PdfNumber(end.getY()));
			dictionary.put("L", arr); //$NON-NLS-1$
		} else {
			dictionary.put("L", CommentExporter.parseNumberList(xAppear.getAttribute("rect"))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		String head = xAppear.getAttribute("head"); //$NON-NLS-1$
		String tail = xAppear.getAttribute("tail"); //$NON-NLS-1$
		// A missing side defaults to None, but LE is written only when at least one side is
		// present.
		if(head != null || tail != null) {
			PdfArray le = new PdfArray();
			if (head != null)
				le.add(new PdfName(head));			
			else
				le.add(new PdfName("None")); //$NON-NLS-1$
			
			if (tail != null)
				le.add(new PdfName(tail));
			else
				le.add(new PdfName("None")); //$NON-NLS-1$

			dictionary.put("LE", le); //$NON-NLS-1$
		}
		
		String intent = xAppear.getAttribute("IT"); //$NON-NLS-1$
		// Any other intent writes no IT; leader values are read only for LineDimension.
		if (PdfUtil.areEqual(intent, "LineArrow")) //$NON-NLS-1$
			dictionary.put("IT", new PdfName("LineArrow")); //$NON-NLS-1$ //$NON-NLS-2$
		else if (PdfUtil.areEqual(intent, "LineDimension")) { //$NON-NLS-1$
			dictionary.put("IT", new PdfName("LineDimension")); //$NON-NLS-1$ //$NON-NLS-2$
			double LLE = xAppear.getDouble("leaderExtend"); //$NON-NLS-1$
			dictionary.put("LLE", new PdfNumber(LLE)); //$NON-NLS-1$
			double LL = xAppear.getDouble("leaderLength"); //$NON-NLS-1$
			dictionary.put("LL", new PdfNumber(LL)); //$NON-NLS-1$
		}
		
		try { 
			// A caption value that cannot be read is logged, and Cap is then left unset.
			boolean caption = xAppear.getBoolean("caption", "yes", "no", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			dictionary.put("Cap", new PdfBoolean(caption)); //$NON-NLS-1$
		} catch(Throwable t) {
			DebugLog.log(t);
		}
		
		if(xAppear.getAttribute("interior-color") != null) { //$NON-NLS-1$
			dictionary.put("IC", CommentExporter.parseColorArray(xAppear.getAttribute("interior-color"))); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	
	@Override
	public final String getDefaultSubject() {
		// Dimension is checked before arrow; the strings come from the localised message bundle.
		if(isIntentDimension())
			return Messages.LocalizedStrings.getString("Distance");//$NON-NLS-1$
		else if (isIntentArrow())
			return Messages.LocalizedStrings.getString("Arrow");//$NON-NLS-1$
		return Messages.LocalizedStrings.getString("Line");//$NON-NLS-1$
	}

	
	@Override
	public void setBorderWidth(double dnew) {
		// The bounds padding depends on the border width, so changing it rebuilds the bounds;
		// setStroke does the same.
		super.setBorderWidth(dnew);
		revalidateRectangle();
	}

	
	@Override
	public void setStroke(BasicStroke stroke) {
		super.setStroke(stroke);
		revalidateRectangle();
	}
	
	
	@Override
	public Vector<AnnotationHost.LineEndingType> getTransferables() {
		return endingStyles;
	}

	@Override
	public String getIntentName() {
		// Falls back to the subtype name when no intent was set.
		if(intent != null) {
			return intent;
		}
		return super.getSubtypeName();
	}

	public String getPrefixText() {
		// The prefix is everything before the last '\n', or if there is none, before the last
		// '\r'; "Hall\n5 m" gives "Hall". Non-dimension lines and contents without a break give
		// "".
		if(isIntentDimension() && getContents() != null) {
			if(getContents().indexOf('\n') != -1) {
				return getContents().substring(0, getContents().lastIndexOf('\n'));
			} else if(getContents().indexOf('\r') != -1) {
				return getContents().substring(0, getContents().lastIndexOf('\r'));
			}
		}
		
		return ""; //$NON-NLS-1$
	}

	public String getCaptionText() {
		if(isIntentDimension() && getContents() != null) {
			// The caption is the text after the last break; a break at the very end fails the
			// length test, so "Hall\n" returns the whole contents.
			if(getContents().indexOf('\n') != -1 && getContents().length() > getContents().lastIndexOf('\n') + 1) {
				return getContents().substring(getContents().lastIndexOf('\n') + 1);
			} else if(getContents().indexOf('\r') != -1 && getContents().length() > getContents().lastIndexOf('\r') + 1) {
				return getContents().substring(getContents().lastIndexOf('\r') + 1);
			} 
		}
		
		return getContents();
	}
	
	
	@Override
	public boolean isEditable() {
		return true;
	}

	
	@Override
	public Date getCreationDate() {
		return creationDate;
	}
	
	@Override
	protected void parseSubtypeFields(PdfDictionary dict, PageResources annotContext, 
			FormOptions pageContext, double pageHeight) throws PDFException {
		
		// LE is parsed to two indices, head then tail; a missing or non-array LE leaves the
		// current modes.
		PdfObject LEObj = dict.get("LE"); //$NON-NLS-1$
		if(LEObj != null && LEObj instanceof PdfArray) {
			int[] IDs = parseLineEndings((PdfArray) LEObj);
			headFillMode = IDs[0];
			tailFillMode = IDs[1];
		}

		// The interior colour is replaced only when IC parses to a colour.
		Color iColor = CommentExporter.parseColor((PdfArray) dict.get("IC"));//$NON-NLS-1$
		if(iColor != null)
			internalColor = iColor;

		// These subtype fields are read before the superclass parse runs.
		leaderLength = PdfUtil.toDouble(dict.get("LL")); //$NON-NLS-1$
		leaderExtend = PdfUtil.toDouble(dict.get("LLE")); //$NON-NLS-1$
		caption = PdfUtil.toBoolean(dict.get("Cap"), false); //$NON-NLS-1$
		
		super.parseSubtypeFields(dict, annotContext, pageContext, pageHeight);
	}

	
	@Override
	public void applyTransform(AffineTransform at, double scale) {

		// Each end point is transformed separately through transformPoint with the scale. L is
		// synced before the superclass applies the transform, and revalidate then rebuilds the
		// cached shape against the resulting rectangle.
		Point2D pt1 = new Point2D.Double(x1, y1);
		transformPoint(at, pt1, scale);
		x1 = pt1.getX();
		y1 = pt1.getY();

		Point2D pt2 = new Point2D.Double(x2, y2);
		transformPoint(at, pt2, scale);
		x2 = pt2.getX();
		y2 = pt2.getY();

		syncCoordinateEntry();
		super.applyTransform(at, scale);
		revalidate();
	} 
}
