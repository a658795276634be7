/*
 * Holds the current drawing state used while rendering a page: the transform, stroke and fill
 * colour converters, line style and a TextStyle. clone copies the transform and the text style but
 * shares the colours and the dash array, and it carries over neither the stroke cache nor the
 * name. The text setters work copy-on-write: they replace textState with a modified clone only
 * when the value actually changes, so an earlier TextStyle instance is never altered by them. The
 * text-position methods, by contrast, edit the current TextStyle in place.
 */
package com.solvalio.pdfViewer.resources;

import java.awt.BasicStroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Hashtable;

import com.solvalio.pdfViewer.color.ColorConverter;
import com.solvalio.pdfViewer.color.GrayColorSpace;
import com.solvalio.pdfViewer.font.FontBase;

public class GraphicsState implements Cloneable {
	private AffineTransform transform;
	private ColorConverter strokeColor;
	private ColorConverter fillColor;
	private TextStyle textState;
	
	private float lineWidth = 1;
	private int lineCap = BasicStroke.CAP_BUTT;
	private int lineJoin = BasicStroke.JOIN_MITER;
	private float miterLimit = 10;
	private float[] dashArray = null;
	private float dashPhase = 0;
	
	private String name;
	
	/* Cache of the strokes created by createStroke, each stored under itself
	 * so that an equal stroke is reused instead of a new instance.
	 */
	private Hashtable strokeCache;  
	
	public GraphicsState() {
		transform = new AffineTransform();
		strokeColor = GrayColorSpace.getInstance();
		fillColor = GrayColorSpace.getInstance();
		textState = new TextStyle();
	} 
	
	public Object clone() {
		GraphicsState g = new GraphicsState();

		g.transform = (AffineTransform) transform.clone();
		g.strokeColor = strokeColor;
		g.fillColor = fillColor;
		g.lineWidth = lineWidth;
		g.lineCap = lineCap;
		g.lineJoin = lineJoin;
		g.miterLimit = miterLimit;
		// The dash array is shared, so changing its elements in place affects both states, whereas
		// setDashArray with a new array affects only one.
		g.dashArray = dashArray;
		g.dashPhase = dashPhase;
		
		g.textState = (TextStyle) textState.clone();

		return g;
	}
	
	public AffineTransform getTransform() {
		return transform;
	}

	public void setTransform(AffineTransform at) {
		transform = at;
	}
	
	public ColorConverter getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(ColorConverter strokeColor) {
		this.strokeColor = strokeColor;
	}

	public ColorConverter getFillColor() {
		return fillColor;
	}

	public void setFillColor(ColorConverter Color) {
		this.fillColor = Color;
	}
	
	/**
	 * Length of a horizontal vector of the given size after the linear part of at, ignoring
	 * translation. With scales 2 and 3, a length of 1 gives 2; with a 90 degree rotation it stays
	 * 1.
	 */
	private float deviceLength (float length, AffineTransform at) {
		Point2D pt = new Point2D.Double (length, 0d);
		at.deltaTransform (pt, pt);
		return (float) Point2D.distance (0, 0, pt.getX(), pt.getY()); 
	}

	public BasicStroke createStroke ()  {
		//Get the line width in device space
		float lw = deviceLength (lineWidth, transform);

		// A negative phase is shifted by the sum of the values in the dash array
		// until it becomes positive
		float phase = dashPhase;
		// Example: dashes 3 and 2 sum to 5, so a phase of -7 becomes -2 and then 3. A sum of zero
		// or less skips the loop, because adding it could never make the phase positive.
		if (phase < 0) {
			if (dashArray != null && dashArray.length != 0) {
				float sum = 0;
				for (float i=0; i < dashArray.length; i++)
					sum = sum + dashArray[(int) i];

				while (phase <= 0 && sum > 0) {
					phase = phase + sum;
				}
			} else {
				phase = 0; //Without a dash array the phase has no effect
			}
		}
		
		//Get the dash array and its phase in device space
		float[] dashes = (dashArray != null && dashArray.length == 0) ? null : dashArray;
		
		// With an identity transform the user-space dashes and phase are used unchanged; otherwise
		// each is scaled along the x direction by deviceLength.
		if (dashArray != null && dashArray.length > 0 && !transform.isIdentity()) {
			dashes = new float[dashArray.length];
			for (int i=0; i < dashes.length; i++)
				dashes[i] = deviceLength (dashArray[i], transform);
			phase = deviceLength (phase, transform);
		} 
		
		//Try to retrieve from cache if it exists
		BasicStroke bs = new BasicStroke (lw, lineCap, lineJoin, miterLimit, dashes, phase);

		// BasicStroke defines equals and hashCode on its attributes, so repeated calls with the
		// same effective state return the same cached instance.
		if (strokeCache != null && strokeCache.containsKey(bs))
			return (BasicStroke)strokeCache.get(bs);
		
		//Create if it doesn't exist
		if (strokeCache == null)
			strokeCache = new Hashtable();
		
		strokeCache.put (bs, bs);
		return bs;
	}
	
	public TextStyle getTextState() {
		return textState;
	}

	/**
	 * Compares by identity, so a different but equal font object is still applied.
	 */
	public void setFont(FontBase font) {
		if (font != textState.getFont()) {
			textState = (TextStyle) textState.clone();
			textState.setFont(font);
		}
	}

	public void setWordSpacing(double wordSpacing) {
		if (wordSpacing != textState.getWordSpacing()) {
			textState = (TextStyle) textState.clone();
			textState.setWordSpacing(wordSpacing);
		}
	}

	public void setCharSpacing(double charSpacing) {
		if (charSpacing != textState.getCharSpacing()) {
			textState = (TextStyle) textState.clone();
			textState.setCharSpacing(charSpacing);
		}
	}

	public void setHorizontalScale(double scale) {
		if (scale != textState.getHorizontalScale()) {
			textState = (TextStyle) textState.clone();
			textState.setHorizontalScale(scale);
		}
	}

	public void setLeading(double leading) {
		if (leading != textState.getLeading()) {
			textState = (TextStyle) textState.clone();
			textState.setLeading(leading);
		}
	}

	/**
	 * These position methods write textState's fields directly, without the copy that the setters
	 * make.
	 */
	public void resetTextPosition() {
		textState.textX = 0;
		textState.textY = 0;
		textState.lineX = 0;
		textState.lineY = 0;
	}

	/**
	 * Moves the current point by (x, y) and starts a new line there. From (10, 700), a move of (0,
	 * -12) gives (10, 688) for both the text and the line origin.
	 */
	public void moveTextPosition(double x, double y) {
		textState.textX += x;
		textState.textY += y;

		textState.lineX = textState.textX;
		textState.lineY = textState.textY;
	}

	/**
	 * Steps down by the leading in y only. textX is kept, so the new line starts at the current
	 * text x, not at the previous line start.
	 */
	public void nextLine() {
		textState.textY -= textState.getLeading();

		textState.lineX = textState.textX;
		textState.lineY = textState.textY;
	}

	public void setRenderMode(int renderMode) {
		if (renderMode != textState.getRenderMode()) {
			textState = (TextStyle) textState.clone();
			textState.setRenderMode(renderMode);
		}
	}

	public void setRise(double rise) {
		if (rise != textState.getRise()) {
			textState = (TextStyle) textState.clone();
			textState.setRise(rise);
		}
	}

	/**
	 * Compared with equals, so setting an equal matrix keeps the current TextStyle.
	 */
	public void setTextMatrix(AffineTransform matrix) {
		if (!matrix.equals(textState.getTextMatrix())) {
			textState = (TextStyle) textState.clone();
			textState.setTextMatrix(matrix);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public float getLineWidth() {
		return lineWidth;
	}
	
	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}
	
	public int getLineCap() {
		return lineCap;
	}
	
	public void setLineCap(int lineCap) {
		this.lineCap = lineCap;
	}
	
	public int getLineJoin() {
		return lineJoin;
	}
	
	public void setLineJoin(int lineJoin) {
		this.lineJoin = lineJoin;
	}
	
	public float getMiterLimit() {
		return miterLimit;
	}
	
	public void setMiterLimit(float miterLimit) {
		this.miterLimit = miterLimit;
	}
	
	public float[] getDashArray() {
		return dashArray;
	}
	
	public void setDashArray(float[] dashArray) {
		this.dashArray = dashArray;
	}
	
	public float getDashPhase() {
		return dashPhase;
	}
	
	public void setDashPhase(float dashPhase) {
		this.dashPhase = dashPhase;
	}
}
