package com.solvalio.content.render;

import com.solvalio.pdfViewer.color.ColorConverter;
import com.solvalio.pdfViewer.color.PdfColorSpace;
import com.solvalio.pdfViewer.color.GrayColorSpace;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.pdfViewer.resources.TextStyle;
import com.solvalio.pdfViewer.shading.Shading;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Stack;

/**
 * The generic part of carrying out content operators: it keeps the graphics state, its saved
 * copies, the current path and the text matrices. Painting is left to the subclass, which gets
 * every fill as fillPathWithRule (a stroke is filled as its outline, in the stroke color) and
 * every clip as clipPathWithRule.
 */
public abstract class ContentProcessor implements ContentOperatorHandler {
	protected GraphicsState state = new GraphicsState();
	private Stack savedStates = new Stack();
	private GeneralPath currentPath;
	/**
	 * Start of the current text line; the text matrix itself is kept in the state's text style,
	 * where the renderers read it.
	 */
	private AffineTransform textLineMatrix = new AffineTransform();

	public void closePath() {
		if (currentPath != null && currentPath.getCurrentPoint() != null)
			currentPath.closePath();
	}

	public void appendPath(GeneralPath usePath) {
		if (currentPath == null)
			currentPath = new GeneralPath(usePath.getWindingRule());
		currentPath.append(usePath, false);
	}

	/**
	 * Fills the current path with the non-zero winding rule and ends it.
	 */
	public void fillPath() {
		if (currentPath == null)
			return;
		GeneralPath p = currentPath;
		currentPath = null;
		p.setWindingRule(GeneralPath.WIND_NON_ZERO);
		fillPathWithRule(p, null);
	}

	/**
	 * Strokes the current path and ends it. The outline of the stroke is worked out in user space
	 * with the state's line width, cap, join, miter limit and dash, and filled in the stroke color.
	 */
	public void strokePath() {
		if (currentPath == null)
			return;
		GeneralPath p = currentPath;
		currentPath = null;

		float width = state.getLineWidth();
		if (width <= 0f) {
			// Width 0 is the thinnest line the device can show: one device pixel.
			AffineTransform device = new AffineTransform(state.getTransform());
			if (state.getBaseTransform() != null)
				device.preConcatenate(state.getBaseTransform());
			double scale = Math.sqrt(Math.abs(device.getDeterminant()));
			width = scale > 0 ? (float) (1 / scale) : 1f;
		}
		float[] dash = state.getDashArray();
		if (dash != null && (dash.length == 0 || allZero(dash)))
			dash = null;
		BasicStroke stroke = new BasicStroke(width, state.getLineCap(), state.getLineJoin(), Math.max(1f, state.getMiterLimit()), dash,
				dash == null ? 0f : state.getDashPhase());
		GeneralPath outline = new GeneralPath(GeneralPath.WIND_NON_ZERO);
		outline.append(stroke.createStrokedShape(p), false);

		// The outline is filled in the stroke color and opacity, so they stand in for the fill's
		// for the call.
		ColorConverter fillColor = state.getFillColor();
		float[] fillComponents = state.getFillComponents();
		float fillAlpha = state.getFillAlpha();
		Shading pattern = state.getPattern();
		state.setFillColor(state.getStrokeColor());
		state.setFillComponents(state.getStrokeComponents());
		state.setFillAlpha(state.getStrokeAlpha());
		state.setPattern(state.getStrokePattern());
		try {
			fillPathWithRule(outline, null);
		} finally {
			state.setFillColor(fillColor);
			state.setFillComponents(fillComponents);
			state.setFillAlpha(fillAlpha);
			state.setPattern(pattern);
		}
	}

	private static boolean allZero(float[] dash) {
		for (int i = 0; i < dash.length; i++)
			if (dash[i] != 0f)
				return false;
		return true;
	}

	public void beginText() {
		state.getPathState().setTextMatrix(new AffineTransform());
		textLineMatrix = new AffineTransform();
	}

	/**
	 * Ends the text object; text shown in a clipping render mode now clips.
	 */
	public void endText() {
		state.getPathState().setTextMatrix(new AffineTransform());
		textLineMatrix = new AffineTransform();
		if (state.getTextClip() != null) {
			Area clip = state.getTextClip();
			state.setTextClip(null);
			if (state.getClipArea() != null)
				clip.intersect(state.getClipArea());
			state.setClipArea(clip);
		}
	}

	public void concatMatrix(AffineTransform transform) {
		state.getTransform().concatenate(transform);
	}

	public AffineTransform getCurrentMatrix() {
		return state.getTransform();
	}

	/**
	 * Sets the text matrix and the text line matrix (the Tm operator).
	 */
	public void setMatrix(AffineTransform transform) {
		state.getPathState().setTextMatrix(new AffineTransform(transform));
		textLineMatrix = new AffineTransform(transform);
	}

	public AffineTransform getTextMatrix() {
		return state.getPathState().getTextMatrix();
	}

	/**
	 * Moves to the start of the next line, offset by x and y from the start of the current line
	 * (the Td operator).
	 */
	public void moveTo(double x, double y) {
		textLineMatrix.translate(x, y);
		state.getPathState().setTextMatrix(new AffineTransform(textLineMatrix));
	}

	/**
	 * Moves the text matrix past the shown string: its width in the current font, with the
	 * spacing and horizontal scaling of the text style.
	 */
	protected void advanceText(char[] data) {
		TextStyle style = state.getPathState();
		if (style.getFont() == null)
			return;
		double width = style.getFont().measureChars(data, style);
		if (style.getFont().isVertical())
			style.getTextMatrix().translate(0, -width);
		else
			style.getTextMatrix().translate(width, 0);
	}

	/**
	 * Moves the text matrix past the strings of a TJ array and its adjustments, which are in
	 * thousandths of the font size and move the other way.
	 */
	protected void advanceTextArray(PdfArray array) {
		TextStyle style = state.getPathState();
		if (style.getFont() == null)
			return;
		for (int i = 0; i < array.size(); i++) {
			PdfObject item = array.getEntry(i);
			if (item instanceof PDFString) {
				advanceText(((PDFString) item).getChars());
			} else if (item instanceof PdfNumber) {
				double shift = -PdfUtil.toDouble(item) / 1000.0 * style.getFont().getSize();
				if (style.getFont().isVertical())
					style.getTextMatrix().translate(0, shift);
				else
					style.getTextMatrix().translate(shift * style.getHorizontalScale(), 0);
			}
		}
	}

	public void setLineWidth(double width) {
		state.setLineWidth((float) width);
	}

	public void setMiterLimit(double limit) {
		state.setMiterLimit((float) limit);
	}

	public void setWordSpacing(double spacing) {
		state.getPathState().setWordSpacing(spacing);
	}

	public void setTextLeading(double lead) {
		state.getPathState().setLeading(lead);
	}

	/**
	 * PDF caps 0, 1 and 2 (butt, round, projecting square); anything else is butt.
	 */
	public void setLineCap(int newLineCap) {
		if (newLineCap == 1)
			state.setLineCap(BasicStroke.CAP_ROUND);
		else if (newLineCap == 2)
			state.setLineCap(BasicStroke.CAP_SQUARE);
		else
			state.setLineCap(BasicStroke.CAP_BUTT);
	}

	/**
	 * PDF joins 0, 1 and 2 (miter, round, bevel); anything else is miter.
	 */
	public void setLineJoin(int newLineJoin) {
		if (newLineJoin == 1)
			state.setLineJoin(BasicStroke.JOIN_ROUND);
		else if (newLineJoin == 2)
			state.setLineJoin(BasicStroke.JOIN_BEVEL);
		else
			state.setLineJoin(BasicStroke.JOIN_MITER);
	}

	public void setTextRise(double textRise) {
		state.setTextRise((int) Math.round(textRise));
		state.getPathState().setRise(textRise);
	}

	public void applyFont(FontBase traFont) {
		state.getPathState().setFont(traFont);
	}

	public void saveState() {
		savedStates.push(state.copy());
	}

	/**
	 * A Q without a matching q is ignored.
	 */
	public void restoreState() {
		if (!savedStates.isEmpty())
			state = (GraphicsState) savedStates.pop();
	}

	public void setFillGray(float fill) {
		state.setFillColor(GrayColorSpace.getInstance());
		state.setFillComponents(new float[] { fill });
		state.setPattern(null);
	}

	public void setStrokeGray(float stroke) {
		state.setStrokeColor(GrayColorSpace.getInstance());
		state.setStrokeComponents(new float[] { stroke });
		state.setStrokePattern(null);
	}

	public void setTextRenderMode(int mode) {
		state.setTextRenderMode(mode);
		state.getPathState().setRenderMode(mode);
	}

	/**
	 * Only Normal blending is painted; other modes draw as Normal.
	 */
	public void setBlendMode(int mode) {
	}

	public void setDashPattern(float[] dashArray, float dashPhase) {
		state.setDashArray(dashArray);
		state.setDashPhase(dashPhase);
	}

	/**
	 * Selects the fill color space; the color becomes the space's initial color and any pattern is
	 * dropped.
	 */
	public void setFillColor(ColorConverter traColor) {
		state.setFillColor(traColor);
		state.setFillComponents(initialColor(traColor));
		state.setPattern(null);
	}

	public ColorConverter getFillColor() {
		return state.getFillColor();
	}

	public void setFillColorComponents(float[] components) {
		state.setFillComponents(components);
	}

	public void setStrokeColor(ColorConverter traColor) {
		state.setStrokeColor(traColor);
		state.setStrokeComponents(initialColor(traColor));
		state.setStrokePattern(null);
	}

	public ColorConverter getStrokeColor() {
		return state.getStrokeColor();
	}

	public void setStrokeColorComponents(float[] components) {
		state.setStrokeComponents(components);
	}

	private static float[] initialColor(ColorConverter space) {
		if (space instanceof PdfColorSpace)
			return ((PdfColorSpace) space).getDefaultColor();
		return new float[space.getNumComponents()];
	}

	/**
	 * Later fills paint with the shading until another fill color is set.
	 */
	public void fillWithPattern(Shading traShading) {
		state.setPattern(traShading);
	}

	/**
	 * Paints the shading over the whole clip (the sh operator); without a clip, over the shading's
	 * own extent as the renderer clips it to the device.
	 */
	public void drawShading(Shading traShading) {
		Shape area;
		if (state.getClipArea() != null) {
			try {
				area = state.getTransform().createInverse().createTransformedShape(state.getClipArea());
			} catch (java.awt.geom.NoninvertibleTransformException e) {
				return;
			}
		} else {
			area = new Rectangle2D.Double(-1e5, -1e5, 2e5, 2e5);
		}
		GeneralPath p = new GeneralPath(area);
		Shading previous = state.getPattern();
		state.setPattern(traShading);
		try {
			fillPathWithRule(p, null);
		} finally {
			state.setPattern(previous);
		}
	}

	public void setRenderingIntentName(String ri) {
		state.setRenderingIntent(ri);
	}

	public void setFontName(String fontName) {
		state.setFontName(fontName);
	}

	public void setFont(FontBase traFont) {
		state.setFont(traFont);
	}

	public void setCharSpacing(float charSpace) {
		state.getPathState().setCharSpacing(charSpace);
	}

	/**
	 * @param hScale the Tz operand, in percent of the normal width
	 */
	public void setHorizontalScaling(float hScale) {
		state.setTextScale(hScale / 100f);
		state.getPathState().setHorizontalScale(hScale / 100f);
	}

	/**
	 * Intersects the clip with the path, in page space.
	 */
	public void setClipPath(ClipPath pdDefaultPathCommand) {
		state.setClipPath(pdDefaultPathCommand);
		Area clip = new Area(pdDefaultPathCommand.getShape());
		if (state.getClipArea() != null)
			clip.intersect(state.getClipArea());
		state.setClipArea(clip);
	}

	public void setOverprint(boolean overprint) {
		state.setOverprint(overprint);
	}
}
