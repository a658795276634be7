/*
 * Turns rich text into PDF content inside a /Tx marked-content section, bracketed by a saved and
 * restored graphics state. paint parses the XFA text into the kit's RichFontDocument, attaches the
 * context, builds runs and sizes a root view, parented by a HostView, to the text box. paintView
 * then writes the rotation transform, and paintChildren walks the view tree depth first. It flips
 * each allocation to PDF's upward y and hands each text run to the subclass's drawTextRun, then
 * draws any underline and strike-through from the font's line metrics.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.dialogs.AppearanceBuilder;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.font.DocumentGlyphView;
import com.solvalio.util.DebugLog;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Writes rich text into an appearance stream: lays the text out with the views of a text
 * annotation kit (TextAnnotationBase) sized to the text box, then writes each laid-out run of
 * text (drawTextRun) with its underline and strike-through. createTextAnnotation can be
 * overridden to change the kit.
 */
public abstract class AbstractTextPainter {
	/**
	 * The attributes every document made by the kit starts from, reused by every paint of this
	 * painter.
	 */
	private SimpleAttributeSet attributeSet;
	/** The transform the text is drawn with */
	private AffineTransform transform;
	/**
	 * Assigned in paint before expandForText and paintView read it; both depend on that order.
	 */
	private int rotation;

	/** The resource name of the first font written, the font of the default appearance */
	String defaultFontName;

	/** The render context the underline and strike-through are measured with */
	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	static String lock = ""; //$NON-NLS-1$

	public AbstractTextPainter(SimpleAttributeSet attributeSet) {
		this.attributeSet = attributeSet;
	}

	/**
	 * @return the resource name of the first font the text was written with, null before paint
	 */
	public String getFontResourceName() {
		return defaultFontName;
	}

	/**
	 * Writes the rich text (XFA rich text, see TextFormatter) into the builder's content, laid out
	 * in the text box.
	 * 
	 * @param builder
	 *            the appearance being built
	 * @param text
	 *            the rich text
	 * @param rectangle
	 *            the annotation's rectangle (its size is the size of the appearance)
	 * @param textBox
	 *            the box the text is laid out in, inside the appearance
	 * @param context
	 *            the annotation or field whose text it is
	 */
	public void paint(AppearanceBuilder builder, String text, Rectangle2D rectangle, Rectangle2D textBox, XfaContext context) {
		// All painters share this one lock, so one layout runs at a time.
		synchronized (lock) {
			// The marked content and the saved state wrap everything written below, including the
			// rotation transform, which restoreState undoes.
			builder.getContent().append("/Tx BMC\n"); //$NON-NLS-1$
			builder.getContent().saveState();

			TextAnnotationBase kit = createTextAnnotation(builder.getFontContext().getDocument(), attributeSet);
			RichFontDocument document = (RichFontDocument) kit.createDefaultDocument();
			// Set before parsing, so it is already present while parseXfaInto fills the document.
			document.putProperty(RichFontDocument.BUILD_PROPERTY, Boolean.TRUE);
			try {
				// Null text gives zero bytes and parsing is skipped, leaving an empty document; a
				// parse failure is only logged and painting continues.
				byte[] bytes = text == null ? new byte[0] : text.getBytes("UTF-8"); //$NON-NLS-1$
				if (bytes.length > 0)
					TextFormatter.parseXfaInto(new ByteArrayInputStream(bytes), document, 0);
			} catch (Exception e) {
				DebugLog.log(e);
			}
			// the context is attached after the text is read: typing rules (length, keystroke
			// scripts) apply to edits, not to the value written
			document.setContext(context);
			document.buildRuns("AbstractTextPainter.paint()"); //$NON-NLS-1$

			Element rootElement = document.getDefaultRootElement();
			View rootView = kit.getViewFactory().create(rootElement);
			rootView.setParent(new HostView(rootElement, kit.getViewFactory()));

			// A context rotation of 90 gives 270 here; paintView turns the text for 90, 180 and 270.
			rotation = PdfUtil.normalizeAngle(360 - context.getRotation());

			// Must come after the rotation is assigned, because expandForText widens only text at
			// 0 or 180 degrees.
			Rectangle2D layoutBox = expandForText(textBox, context);
			// For text turned 90 or 270 degrees the view lays out unrotated, width and height swapped.
			if (rotation % 180 == 0)
				rootView.setSize((float) layoutBox.getWidth(), (float) layoutBox.getHeight());
			else
				rootView.setSize((float) layoutBox.getHeight(), (float) layoutBox.getWidth());
			// The crop is the rectangle's size placed at 0, 0, the appearance's own space, while
			// textBox keeps its position inside it.
			paintView(builder, rootView, textBox, new Rectangle2D.Double(0, 0, rectangle.getWidth(), rectangle.getHeight()), context);

			builder.getContent().restoreState();
			builder.getContent().append("EMC\n"); //$NON-NLS-1$
		}
	}

	/**
	 * Widens a single-line field's box to the full width of its text plus 1, so the line is laid
	 * out in one piece, when the text is wider than the field's content area and not turned by
	 * 90 or 270 degrees. Otherwise the box itself.
	 */
	Rectangle2D expandForText(Rectangle2D box, XfaContext context) {
		// All the conditions must hold; any other context, a multi-line field or a component that
		// is not a JTextComponent gets the box back unchanged.
		if (context instanceof TextFieldContext && !((TextFieldContext) context).isMultiLine()
				&& ((TextFieldContext) context).getComponent() instanceof JTextComponent && rotation % 180 == 0) {
			Document doc = ((JTextComponent) ((TextFieldContext) context).getComponent()).getDocument();
			try {
				// Measures the component's whole plain text with the context's font metrics: text
				// 180 wide in a 150-wide content area gives a box 181 wide at the same x, y and
				// height.
				double totalW = ((TextFieldContext) context).stringWidth(doc.getText(0, doc.getLength()));
				if (totalW > ((TextFieldContext) context).getContentArea().getWidth())
					box = new Rectangle2D.Double(box.getX(), box.getY(), totalW + 1, box.getHeight());
			} catch (BadLocationException e) {
				// A bad offset is only logged, and the original box is kept.
				DebugLog.log(e);
			}
		}
		return box;
	}

	/**
	 * The kit that lays the text out, for the document whose fonts it uses first.
	 */
	TextAnnotationBase createTextAnnotation(IPDFDocument document, SimpleAttributeSet attributeSet) {
		// An override must return a kit whose createDefaultDocument yields a RichFontDocument, or
		// the cast in paint fails.
		return new TextAnnotationBase(document, attributeSet);
	}

	private void paintView(AppearanceBuilder builder, View v, Rectangle2D buffer, Rectangle2D crop, XfaContext context) {
		// A new transform is made for each call; at 0, or any angle other than 90, 180 or 270, it
		// stays the identity and nothing is written.
		transform = new AffineTransform();

		// Maps the box into the turned appearance. With crop 600x800 and box (100,50,200,30), 90
		// gives (50,300,30,200) and crop becomes 800x600.
		switch (rotation) {
		case 90:
			transform.translate(0, crop.getHeight());
			transform.rotate(Math.toRadians(-90));
			buffer = new Rectangle2D.Double(buffer.getY(), crop.getWidth() - buffer.getMaxX(), buffer.getHeight(), buffer.getWidth());
			crop = new Rectangle2D.Double(0, 0, crop.getHeight(), crop.getWidth());
			break;
		case 180:
			transform.translate(crop.getWidth(), crop.getHeight());
			transform.rotate(Math.toRadians(-180));
			// For 180 the crop keeps its size and the box is mirrored: crop 600x800 with box
			// (100,50,200,30) gives (300,720,200,30).
			buffer = new Rectangle2D.Double(crop.getWidth() - buffer.getMaxX(), crop.getHeight() - buffer.getMaxY(), buffer.getWidth(),
					buffer.getHeight());
			break;
		case 270:
			transform.translate(crop.getWidth(), 0);
			transform.rotate(Math.toRadians(-270));
			// For 270, crop 600x800 with box (100,50,200,30) gives (720,100,30,200) and a crop of
			// 800x600.
			buffer = new Rectangle2D.Double(crop.getHeight() - buffer.getHeight() - buffer.getY(), buffer.getX(), buffer.getHeight(),
					buffer.getWidth());
			crop = new Rectangle2D.Double(0, 0, crop.getHeight(), crop.getWidth());
		}
		// Written only for a turn, so unrotated text adds no transform to the content.
		if (!transform.isIdentity())
			builder.transform(transform);

		// Child allocations are computed from whole-unit bounds.
		buffer.setFrame(Math.round(buffer.getX()), Math.round(buffer.getY()), Math.round(buffer.getWidth()), Math.round(buffer.getHeight()));
		for (int i = 0; i < v.getViewCount(); i++) {
			// A child with a null allocation has no place in the box and is skipped.
			Shape shape = v.getChildAllocation(i, buffer);
			if (shape != null) {
				paintChildren(builder, v.getView(i), shape, crop);
			}
		}
	}

	private void paintChildren(AppearanceBuilder builder, View p, Shape a, Rectangle2D crop) {
		// Allocations that are not rectangles are reduced to their bounding box. The flip then
		// maps bounds at y 10, 20 high, in a crop 100 high, to y 70.
		Rectangle2D bounds = (a instanceof Rectangle2D ? (Rectangle2D) a : a.getBounds2D());
		// PDF y goes up: the bounds are flipped in the appearance
		bounds = new Rectangle2D.Double(bounds.getX(), crop.getHeight() - bounds.getMaxY(), bounds.getWidth(), bounds.getHeight());
		if (p instanceof TextRunElement) {
			TextRunElement run = (TextRunElement) p;
			String text;
			try {
				// A bad offset gives an empty string; the run then writes nothing, but its
				// children are still walked.
				text = run.getDocument().getText(run.getStartOffset(), run.getEndOffset() - run.getStartOffset());
			} catch (BadLocationException e) {
				text = ""; //$NON-NLS-1$
			}
			if (!text.isEmpty() && !text.equals("\n")) { //$NON-NLS-1$
				DocumentGlyphView dgv = ((RichFontDocument) run.getDocument()).createView(run);
				float x = (float) bounds.getX();
				// in flipped bounds maxY is the top edge: less the ascent it is the baseline
				float y = (float) (bounds.getMaxY() - dgv.getDeviceFont().getAscent());
				// One color serves the text and both lines; StyleConstants returns black when no
				// foreground is set.
				Color color = StyleConstants.getForeground(run.getAttributes());

				drawTextRun(text, color, builder, dgv, run, x, y);

				// line breaks are left out of the width of the lines
				text = text.replace("\n", ""); //$NON-NLS-1$ //$NON-NLS-2$
				float x2 = x + (float) dgv.getDeviceFont().getStringBounds(text, null).getWidth();
				// Measured with the shared FRC (identity transform, antialiased, fractional
				// metrics), so thickness and offsets do not depend on any screen.
				LineMetrics lm = dgv.getLineMetrics(text, FRC);
				if (StyleConstants.isUnderline(run.getAttributes()))
					drawLine(builder, lm.getUnderlineThickness(), x, x2, y - lm.getUnderlineOffset(), color);
				if (StyleConstants.isStrikeThrough(run.getAttributes()))
					drawLine(builder, lm.getStrikethroughThickness(), x, x2, y - lm.getStrikethroughOffset(), color);
			}
		}
		// Every view's children are walked, text run or not, with the unflipped allocation a,
		// since the flip is applied separately at each node.
		for (int i = 0; i < p.getViewCount(); i++) {
			Shape shape = p.getChildAllocation(i, a);
			if (shape != null) {
				paintChildren(builder, p.getView(i), shape, crop);
			}
		}
	}

	/**
	 * Writes the text of one run of the laid-out text at (x, y), its baseline, in the appearance.
	 */
	abstract void drawTextRun(String text, Color color, AppearanceBuilder bc, DocumentGlyphView dgv, final TextRunElement buf, float x, float y);

	/**
	 * Draws a line from x1 to x2 at y with the thickness (an underline or strike-through).
	 */
	private void drawLine(AppearanceBuilder builder, float thickness, float x1, float x2, float y, Color color) {
		// Saving and restoring around the line keeps its color and width from carrying into the
		// next run's text.
		builder.getContent().saveState();
		builder.setStrokeColor(color);
		builder.setLineWidth(thickness);
		builder.strokeShape(new Line2D.Float(x1, y, x2, y));
		builder.getContent().restoreState();
	}

	/**
	 * The parent of the root view of the laid-out text: it gives the views their factory and
	 * takes no container.
	 */
	private static class HostView extends View {
		private final ViewFactory factory;

		HostView(Element elem, ViewFactory factory) {
			super(elem);
			this.factory = factory;
		}

		@Override
		public float getPreferredSpan(int axis) {
			// Asks for no space; paint sets the root view's size directly.
			return 0;
		}

		@Override
		public void paint(Graphics g, Shape allocation) {
			// nothing of its own to paint
		}

		@Override
		public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
			return a;
		}

		@Override
		public int viewToModel(float x, float y, Shape a, Position.Bias[] biasReturn) {
			return getStartOffset();
		}

		@Override
		public ViewFactory getViewFactory() {
			return factory;
		}

		@Override
		public Container getContainer() {
			return null;
		}

		@Override
		public void preferenceChanged(View child, boolean width, boolean height) {
			// the size of the text box is fixed
		}
	}
}
