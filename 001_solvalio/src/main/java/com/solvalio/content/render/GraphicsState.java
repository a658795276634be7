/*
 * Holds one snapshot of the values that content operators change and renderers read: transform,
 * colors and their components, patterns, line and dash settings, alpha, blend mode, soft mask,
 * clipping, font and text parameters. The constructor sets the starting values. copy makes the
 * snapshot that a nested form works on: ContentInterpreter replaces a child's state with copy()
 * and then concatenates the form Matrix onto the copied transform. Apart from copy, the accessors
 * store and return references, so a caller that edits a returned object or array changes this
 * state.
 */
package com.solvalio.content.render;

import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.pdf.graphics.SoftMask;
import com.solvalio.pdfViewer.color.ColorConverter;
import com.solvalio.pdfViewer.color.RgbColorSpace;
import com.solvalio.pdfViewer.resources.TextStyle;
import com.solvalio.pdfViewer.shading.Shading;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;

public class GraphicsState {
	/**
	 * User-space transform. Drawing applies the base transform after it, taking page space to the
	 * device.
	 */
	private AffineTransform transform;
	private AffineTransform baseTransform;
	private ColorConverter strokeColor;
	private ColorConverter fillColor;
	/**
	 * Color values in the space of fillColor. The default of three zeros is black in an RGB space.
	 */
	private float[] fillComponents;
	private float[] strokeComponents;
	private Shading pattern;
	private Shading strokePattern;
	private float lineWidth;
	private int lineCap;
	private int lineJoin;
	private String renderingIntent;
	private float fillAlpha = 1f;
	private float strokeAlpha = 1f;
	private String blendMode = "Normal";
	private SoftMask softMask;
	private Area textClip;
	private AffineTransform softMaskTransform;
	private float flatness;
	private String fontName;
	private FontBase font;
	private ClipPath clipPath;
	private boolean overprint;
	/**
	 * Starts at 1.0, which is unscaled text.
	 */
	private float textScale;
	private int textRenderMode;
	private int textRise;
	private float miterLimit;
	/**
	 * Null means a solid line; dashPhase is the offset into the pattern.
	 */
	private float[] dashArray;
	private float dashPhase;
	/**
	 * The clip region as an Area. Together with transform and pathState, it is one of the three
	 * fields that copy duplicates rather than shares.
	 */
	private Area clipArea;
	public TextStyle pathState;
	
	
	public GraphicsState() {
		transform = new AffineTransform();
		strokeColor = RgbColorSpace.getInstance();
		fillColor = RgbColorSpace.getInstance();
		fillComponents = new float[] {0.0f, 0.0f, 0.0f};
		strokeComponents = new float[] {0.0f, 0.0f, 0.0f};
		// Starting values are width 1, miter limit 10, flatness 1, unscaled text, render mode 0
		// and no dash. lineCap and lineJoin stay 0, which are BasicStroke's CAP_BUTT and
		// JOIN_MITER.
		lineWidth = 1.0f;
		flatness = 1.0f;
		fontName = null;
		font = null;
		clipPath = null;
		overprint = false;
		textScale = 1.0f;
		textRenderMode = 0;
		textRise = 0;
		miterLimit = 10.0f;
		dashArray = null;
		dashPhase = 0.0f;
		pathState = new TextStyle();
	}
	
	
	public GraphicsState copy() {
		GraphicsState ng = new GraphicsState();
		// This is a new AffineTransform, so concatenating onto the copy, as drawForm does with the
		// form Matrix, leaves this state's transform unchanged.
		ng.transform = new AffineTransform(transform);
		ng.baseTransform = baseTransform;
		ng.strokeColor = strokeColor;
		ng.fillColor = fillColor;
		// Arrays and color objects are shared, not copied. Replace them through the setters
		// instead of writing into them, or both states change.
		ng.fillComponents = fillComponents;
		ng.strokeComponents = strokeComponents;
		ng.pattern = pattern;
		ng.strokePattern = strokePattern;
		ng.lineWidth = lineWidth;
		ng.lineCap = lineCap;
		ng.lineJoin = lineJoin;
		ng.renderingIntent = renderingIntent;
		ng.fillAlpha = fillAlpha;
		ng.strokeAlpha = strokeAlpha;
		ng.blendMode = blendMode;
		ng.softMask = softMask;
		ng.softMaskTransform = softMaskTransform;
		ng.flatness = flatness;
		ng.fontName = fontName;
		ng.font = font;
		ng.clipPath = clipPath;
		ng.overprint = overprint;
		ng.textScale = textScale;
		ng.textRenderMode = textRenderMode;
		ng.textRise = textRise;
		ng.miterLimit = miterLimit;
		ng.dashArray = dashArray;
		ng.dashPhase = dashPhase;
		// A null clip stays null. Otherwise the clone stops later Area operations on the copy from
		// reaching this state.
		if (clipArea != null) ng.clipArea = (Area) clipArea.clone();
		// TextStyle's own clone method decides how deep this copy goes.
		ng.pathState = (TextStyle) pathState.clone();
		return ng;
	}
	

	public AffineTransform getTransform() {
		return transform;
	}
	/**
	 * Keeps the caller's object rather than a copy, so later changes to it show up here.
	 */
	public void setTransform(AffineTransform transform) {
		this.transform = transform;
	}
	
	public AffineTransform getBaseTransform() {
		return baseTransform;
	}
	public void setBaseTransform(AffineTransform baseTransform) {
		this.baseTransform = baseTransform;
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
	
	public void setFillColor(ColorConverter fillColor) {
		this.fillColor = fillColor;
	}
	
	public float getTextScale() {
		return textScale;
	}

	public void setTextScale(float textScale) {
		this.textScale = textScale;
	}

	public int getTextRenderMode() {
		return textRenderMode;
	}

	public void setTextRenderMode(int textRenderMode) {
		this.textRenderMode = textRenderMode;
	}

	public int getTextRise() {
		return textRise;
	}

	public void setTextRise(int textRise) {
		this.textRise = textRise;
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
	
	public TextStyle getPathState() {
		return pathState;
	}

	public float[] getFillComponents() {
		return fillComponents;
	}

	/**
	 * Stores the array itself, and any copy made afterwards shares that same array.
	 */
	public void setFillComponents(float[] values) {
		this.fillComponents = values;
	}

	public float[] getStrokeComponents() {
		return strokeComponents;
	}

	public void setStrokeComponents(float[] values) {
		strokeComponents = values;
	}

	public float getLineWidth() {
		return lineWidth;
	}
	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public float getFlatness() {
		return flatness;
	}
	public void setFlatness(float flatness) {
		this.flatness = flatness;
	}

	public void setPattern(Shading p) {
		this.pattern = p;
	}

	/**
	 * The shading that fills paint with, or null when they paint with the fill color.
	 */
	public Shading getPattern() {
		return pattern;
	}

	/**
	 * The shading that strokes paint with, or null when they paint with the stroke color.
	 */
	public Shading getStrokePattern() {
		return strokePattern;
	}

	public void setStrokePattern(Shading strokePattern) {
		this.strokePattern = strokePattern;
	}

	/**
	 * One of BasicStroke's CAP_ constants.
	 */
	public int getLineCap() {
		return lineCap;
	}
	public void setLineCap(int lineCap) {
		this.lineCap = lineCap;
	}

	/**
	 * One of BasicStroke's JOIN_ constants.
	 */
	public int getLineJoin() {
		return lineJoin;
	}
	public void setLineJoin(int lineJoin) {
		this.lineJoin = lineJoin;
	}

	/**
	 * Opacity of fills (the ca entry of an ExtGState), 0 to 1.
	 */
	public float getFillAlpha() {
		return fillAlpha;
	}
	public void setFillAlpha(float fillAlpha) {
		this.fillAlpha = fillAlpha;
	}

	/**
	 * Opacity of strokes (CA), 0 to 1.
	 */
	public float getStrokeAlpha() {
		return strokeAlpha;
	}
	public void setStrokeAlpha(float strokeAlpha) {
		this.strokeAlpha = strokeAlpha;
	}

	/**
	 * PDF name of the blend mode (BM), without its slash.
	 */
	public String getBlendMode() {
		return blendMode;
	}
	public void setBlendMode(String blendMode) {
		this.blendMode = blendMode;
	}

	/**
	 * The soft mask in force (SMask of an ExtGState), or null.
	 */
	public SoftMask getSoftMask() {
		return softMask;
	}

	/**
	 * The transform that was current when the soft mask was set; its group is painted in it.
	 */
	public AffineTransform getSoftMaskTransform() {
		return softMaskTransform;
	}

	/**
	 * The mask and its transform are always set together, so getSoftMaskTransform belongs to the
	 * mask currently in force.
	 */
	public void setSoftMask(SoftMask softMask, AffineTransform transform) {
		this.softMask = softMask;
		this.softMaskTransform = transform;
	}

	/**
	 * Outlines of the text shown in a clipping render mode since BT, in page space; ET makes
	 * them clip.
	 */
	public Area getTextClip() {
		return textClip;
	}
	public void setTextClip(Area textClip) {
		this.textClip = textClip;
	}

	public String getRenderingIntent() {
		return renderingIntent;
	}
	public void setRenderingIntent(String renderingIntent) {
		this.renderingIntent = renderingIntent;
	}


	public String getFontName() {
		return fontName;
	}
	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	
	public void setFont(FontBase traFont) {
		font = traFont;
	}
	
	public FontBase getFont() {
		return font;
	}
	
	public Area getClipArea() {
		return clipArea;
	}

	/**
	 * Stored without cloning; the clone is made only when copy() builds a new state.
	 */
	public void setClipArea(Area clip) {
		clipArea = clip;
	}
	
	public void setClipPath(ClipPath path) {
		clipPath = path;
	}
	
	public ClipPath getClipPath() {
		return clipPath;
	}
	
	public void setOverprint(boolean overprint) {
		this.overprint = overprint;
	}

	public boolean getOverprint() {
		return overprint;
	}
}
