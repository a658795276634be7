package com.solvalio.content.render;

import com.solvalio.content.errors.ErrorHandler;
import com.solvalio.content.handlers.ContentRenderer;
import com.solvalio.content.handlers.OperatorParser;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.graphics.BlendModes;
import com.solvalio.pdf.graphics.SoftMask;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.render.RenderContext;
import com.solvalio.pdfViewer.graphics.GraphicsContext;
import com.solvalio.pdfViewer.image.ImageDecoder;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdfViewer.resources.TextStyle;
import com.solvalio.pdfViewer.shading.Shading;

import java.awt.AlphaComposite;
import java.awt.GraphicsDevice;
import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Paints the drawing events of a content stream onto a graphics. Each event is painted on a copy
 * of the graphics, clipped to the state's clip and transformed by the state's base transform
 * (page to device) and transform (user space to page).
 */
public class PagePainter implements ContentRenderer {
	private GraphicsContext gc;
	/**
	 * Largest area a shading is computed for, pixel by pixel.
	 */
	private static final long MAX_SHADING_PIXELS = 1L << 26;

	public PagePainter(GraphicsContext gc) {
		this.gc = gc;
	}

	/**
	 * User space to device: the base transform after the current transformation matrix.
	 */
	private static AffineTransform userToDevice(GraphicsState state) {
		AffineTransform at = state.getBaseTransform() != null ? new AffineTransform(state.getBaseTransform()) : new AffineTransform();
		at.concatenate(state.getTransform());
		return at;
	}

	/**
	 * A copy of the graphics, clipped to the state's clip (held in page space), painting with the
	 * state's fill opacity and blend mode.
	 */
	private Graphics2D createGraphics(GraphicsState state) {
		Graphics2D g = (Graphics2D) gc.graphics.create();
		if (state.getFillAlpha() < 1f || !"Normal".equals(state.getBlendMode())) {
			float base = g.getComposite() instanceof AlphaComposite ? ((AlphaComposite) g.getComposite()).getAlpha() : 1f;
			// A blend mode reads the pixels below, which only the graphics of an image gives (a
			// screen or printer surface throws): elsewhere the painting goes over with its opacity.
			boolean image = g.getDeviceConfiguration().getDevice().getType() == GraphicsDevice.TYPE_IMAGE_BUFFER;
			g.setComposite(BlendModes.getComposite(image ? state.getBlendMode() : "Normal", state.getFillAlpha() * base));
		}
		if (state.getClipArea() != null) {
			AffineTransform base = state.getBaseTransform() != null ? state.getBaseTransform() : new AffineTransform();
			g.clip(base.createTransformedShape(state.getClipArea()));
		}
		return g;
	}

	/**
	 * What one drawing event paints, on a graphics made ready for it.
	 */
	private interface Painting {
		void paint(Graphics2D g) throws NoninvertibleTransformException;
	}

	/**
	 * Paints on a copy of the graphics made by createGraphics. Under a soft mask the painting goes
	 * to a layer the size of the clip, whose opacity is multiplied by the mask before the layer is
	 * laid over the page with the state's opacity and blend mode.
	 */
	private void paint(GraphicsState state, ErrorHandler errorHandler, int pageNumber, Painting painting) throws NoninvertibleTransformException {
		Graphics2D g = createGraphics(state);
		try {
			if (state.getSoftMask() == null) {
				painting.paint(g);
				return;
			}
			AffineTransform t = g.getTransform();
			Shape clip = g.getClip();
			Rectangle area = clip != null ? t.createTransformedShape(clip).getBounds() : null;
			if (area == null || (long) area.width * area.height > MAX_SHADING_PIXELS) {
				errorHandler.reportError("PDF Error", "Soft mask over an unbounded area: the graphics has no clip", pageNumber);
				painting.paint(g);
				return;
			}
			if (area.isEmpty())
				return;
			BufferedImage layer = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D lg = layer.createGraphics();
			lg.setRenderingHints(g.getRenderingHints());
			AffineTransform lt = AffineTransform.getTranslateInstance(-area.x, -area.y);
			lt.concatenate(t);
			lg.setTransform(lt);
			lg.setClip(clip);
			try {
				painting.paint(lg);
			} finally {
				lg.dispose();
			}
			AffineTransform groupToDevice = new AffineTransform(t);
			if (state.getBaseTransform() != null)
				groupToDevice.concatenate(state.getBaseTransform());
			groupToDevice.concatenate(state.getSoftMaskTransform());
			SoftMask.apply(layer, state.getSoftMask().getMask(area, groupToDevice, errorHandler, pageNumber));
			g.setTransform(new AffineTransform());
			g.setClip(null);
			g.drawImage(layer, area.x, area.y, null);
		} finally {
			g.dispose();
		}
	}

	public void fillPath(final GeneralPath path, final GraphicsState state, final ErrorHandler errorHandler, final int pageNumber) {
		try {
			paint(state, errorHandler, pageNumber, g -> fill(g, path, state, errorHandler, pageNumber));
		} catch (NoninvertibleTransformException e) {
			// a transform that flattens user space to a line or point leaves nothing to shade
			errorHandler.reportError("PDF Error", "Shading in a degenerate transform", pageNumber);
		}
	}

	private void fill(Graphics2D g, GeneralPath path, GraphicsState state, ErrorHandler errorHandler, int pageNumber) throws NoninvertibleTransformException {
		AffineTransform toDevice = userToDevice(state);
		Shape shape = toDevice.createTransformedShape(path);
		Shading pattern = state.getPattern();
		if (pattern != null) {
			g.clip(shape);
			// shadings paint pixel by pixel: only over the part of the shape that can show
			Rectangle visible = g.getClipBounds().createIntersection(
					g.getTransform().createInverse().createTransformedShape(g.getDeviceConfiguration().getBounds()).getBounds2D()).getBounds();
			// an image's graphics has no bounds of its own; without a clip the area is unbounded
			if ((long) visible.width * visible.height > MAX_SHADING_PIXELS)
				errorHandler.reportError("PDF Error", "Shading over an unbounded area: the graphics has no clip", pageNumber);
			else
				pattern.paint(g, visible, toDevice.createInverse());
		} else {
			g.setColor(state.getFillColor().toColor(state.getFillComponents()));
			g.fill(shape);
		}
	}

	/**
	 * Intersects the state's clip with the path, in page space.
	 */
	public void clipPath(GeneralPath path, GraphicsState state, ErrorHandler errorHandler, int pageNumber) {
		Area clip = new Area(state.getTransform().createTransformedShape(path));
		if (state.getClipArea() != null)
			clip.intersect(state.getClipArea());
		state.setClipArea(clip);
	}

	/**
	 * Draws the image into the unit square of user space. An image mask paints the fill color
	 * where the mask is set.
	 */
	public void drawImage(PDFStream image, GraphicsState state, ErrorHandler errorHandler, int pageNumber, FormFieldContext context, PageResources resources)
			throws PDFException {
		ImageDecoder decoder;
		if (image.get("Width") == null)
			decoder = context.getImageFactory().createInlineImage(image, resources, context);
		else
			decoder = context.getImageFactory().loadImage(image, resources, context);
		if (!decoder.isVisible())
			return;

		BufferedImage img = decoder.createImage();
		if (PdfUtil.toBoolean(image.get("ImageMask"), false) || PdfUtil.toBoolean(image.get("IM"), false)) {
			// the mask image is opaque where it paints; keep its alpha and take the fill color
			BufferedImage tinted = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D tg = tinted.createGraphics();
			tg.drawImage(img, 0, 0, null);
			tg.setComposite(AlphaComposite.SrcIn);
			tg.setColor(state.getFillColor().toColor(state.getFillComponents()));
			tg.fillRect(0, 0, img.getWidth(), img.getHeight());
			tg.dispose();
			img = tinted;
		}

		final BufferedImage painted = img;
		try {
			paint(state, errorHandler, pageNumber, g -> new GraphicsContext(g).drawImage(painted, userToDevice(state)));
		} catch (NoninvertibleTransformException e) {
			errorHandler.reportError("PDF Error", "Image in a degenerate transform", pageNumber);
		}
	}

	/**
	 * The form's content is painted as it is interpreted; a form must say its bounding box.
	 */
	public void drawForm(PDFStream form, GraphicsState state, ErrorHandler errorHandler, int pageNumber, FormFieldContext context, PageResources resources)
			throws PDFException {
		if (!(form.get("BBox") instanceof PdfArray))
			errorHandler.reportError("PDF Error", "Form XObject without BBox", pageNumber);
	}

	/**
	 * Takes over the line width, cap, join, miter limit, dash, overprint, rendering intent, opacity
	 * and blend mode entries.
	 */
	public void applyExtGState(PDFStream extGState, GraphicsState state, ErrorHandler errorHandler, int pageNumber, FormFieldContext context, PageResources resources)
			throws PDFException {
		PdfObject obj = extGState.get("LW");
		if (obj != null)
			state.setLineWidth(PdfUtil.toFloat(obj));
		obj = extGState.get("LC");
		if (obj != null)
			// PDF caps 0, 1, 2 are BasicStroke's CAP_BUTT, CAP_ROUND, CAP_SQUARE
			state.setLineCap(Math.max(0, Math.min(2, PdfUtil.toInt(obj))));
		obj = extGState.get("LJ");
		if (obj != null)
			// PDF joins 0, 1, 2 are BasicStroke's JOIN_MITER, JOIN_ROUND, JOIN_BEVEL
			state.setLineJoin(Math.max(0, Math.min(2, PdfUtil.toInt(obj))));
		obj = extGState.get("ML");
		if (obj != null)
			state.setMiterLimit(PdfUtil.toFloat(obj));
		obj = extGState.get("D");
		if (obj instanceof PdfArray && ((PdfArray) obj).size() == 2) {
			PdfArray d = (PdfArray) obj;
			state.setDashArray(PdfUtil.toFloatArray((PdfArray) d.get(0)));
			state.setDashPhase(PdfUtil.toFloat(d.get(1)));
		}
		obj = extGState.get("OP");
		if (obj != null)
			state.setOverprint(PdfUtil.toBoolean(obj, false));
		obj = extGState.get("RI");
		if (obj != null)
			state.setRenderingIntent(obj.getValue());
		obj = extGState.get("CA");
		if (obj != null)
			state.setStrokeAlpha(Math.max(0f, Math.min(1f, PdfUtil.toFloat(obj))));
		obj = extGState.get("ca");
		if (obj != null)
			state.setFillAlpha(Math.max(0f, Math.min(1f, PdfUtil.toFloat(obj))));
		obj = extGState.get("SMask");
		if (obj != null && obj.isName("None")) {
			state.setSoftMask(null, null);
		} else if (obj instanceof PdfDictionary) {
			// the mask's group is painted in the user space of the gs operator
			state.setSoftMask(new SoftMask((PdfDictionary) obj, context), new AffineTransform(state.getTransform()));
		}
		obj = extGState.get("BM");
		if (obj instanceof PdfName) {
			state.setBlendMode(((PdfName) obj).getName());
		} else if (obj instanceof PdfArray) {
			// the first mode that can be painted; Normal when none can
			state.setBlendMode("Normal");
			PdfArray modes = (PdfArray) obj;
			for (int i = 0; i < modes.size(); i++) {
				if (modes.getEntry(i) instanceof PdfName && BlendModes.isSupported(((PdfName) modes.getEntry(i)).getName())) {
					state.setBlendMode(((PdfName) modes.getEntry(i)).getName());
					break;
				}
			}
		}
	}

	/**
	 * Draws the string at the text matrix in the current font; the font fills, strokes or does
	 * neither as the text render mode says. The text matrix is moved on by the interpreter.
	 */
	public void showText(char[] data, GraphicsState state, ErrorHandler errorHandler, int pageNumber, Hashtable fonts) {
		if (state.getPathState().getFont() == null) {
			errorHandler.reportError("PDF Error", "Text shown without a font", pageNumber);
			return;
		}
		drawString(data, state.getPathState().getTextMatrix(), state, errorHandler, pageNumber);
	}

	/**
	 * Draws the strings of a TJ array, each moved on by the width of the ones before it and by
	 * the adjustments (thousandths of the font size, the other way).
	 */
	public void showTextArray(PdfArray array, GraphicsState state, ErrorHandler errorHandler, int pageNumber, Hashtable fonts) {
		TextStyle style = state.getPathState();
		if (style.getFont() == null) {
			errorHandler.reportError("PDF Error", "Text shown without a font", pageNumber);
			return;
		}
		AffineTransform textMatrix = new AffineTransform(style.getTextMatrix());
		for (int i = 0; i < array.size(); i++) {
			PdfObject item = array.getEntry(i);
			if (item instanceof PDFString) {
				char[] chars = ((PDFString) item).getChars();
				drawString(chars, textMatrix, state, errorHandler, pageNumber);
				double width = style.getFont().measureChars(chars, style);
				if (style.getFont().isVertical())
					textMatrix.translate(0, -width);
				else
					textMatrix.translate(width, 0);
			} else if (item instanceof PdfNumber) {
				double shift = -PdfUtil.toDouble(item) / 1000.0 * style.getFont().getSize();
				if (style.getFont().isVertical())
					textMatrix.translate(0, shift);
				else
					textMatrix.translate(shift * style.getHorizontalScale(), 0);
			}
		}
	}

	/**
	 * Paints one glyph of a Type 3 font: its glyph procedure, interpreted on the graphics the font
	 * set to the glyph's space. A glyph that declares its box with d1 has no colors of its own and
	 * is painted in the text's fill paint.
	 */
	public static void paintType3Glyph(PDFStream procedure, PdfDictionary fontResources, Graphics2D glyphGraphics, Paint fill,
			ErrorHandler errorHandler, int pageNumber) {
		Vector contents = new Vector();
		contents.addElement(procedure);
		final Rectangle2D[] box = new Rectangle2D[1];
		Vector probe = new Vector();
		probe.addElement((OperatorParser) (op, stack, handler, page, res) -> {
			if (op.equals("d1") && stack.size() >= 6) {
				float llx = PdfUtil.toFloat(stack.get(stack.size() - 4)), lly = PdfUtil.toFloat(stack.get(stack.size() - 3));
				float urx = PdfUtil.toFloat(stack.get(stack.size() - 2)), ury = PdfUtil.toFloat(stack.get(stack.size() - 1));
				box[0] = new Rectangle2D.Double(Math.min(llx, urx), Math.min(lly, ury), Math.abs(urx - llx), Math.abs(ury - lly));
			}
		});
		try {
			PageResources resources = new PageResources(null, fontResources);
			FormFieldContext context = new FormFieldContext();
			ContentInterpreter.render(contents, resources, context, new Vector(), probe, errorHandler, pageNumber, new AffineTransform());
			Vector renderers = new Vector();
			if (box[0] == null) {
				renderers.addElement(new PagePainter(new GraphicsContext(glyphGraphics)));
				ContentInterpreter.render(contents, resources, context, renderers, new Vector(), errorHandler, pageNumber, new AffineTransform());
				return;
			}
			Rectangle device = glyphGraphics.getTransform().createTransformedShape(box[0]).getBounds();
			if (device.isEmpty())
				return;
			BufferedImage mask = new BufferedImage(device.width, device.height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D mg = mask.createGraphics();
			mg.translate(-device.x, -device.y);
			mg.transform(glyphGraphics.getTransform());
			renderers.addElement(new PagePainter(new GraphicsContext(mg)));
			ContentInterpreter.render(contents, resources, context, renderers, new Vector(), errorHandler, pageNumber, new AffineTransform());
			mg.setTransform(new AffineTransform());
			mg.setComposite(AlphaComposite.SrcIn);
			mg.setPaint(fill);
			mg.fillRect(0, 0, device.width, device.height);
			mg.dispose();
			AffineTransform at = glyphGraphics.getTransform();
			glyphGraphics.setTransform(new AffineTransform());
			glyphGraphics.drawImage(mask, device.x, device.y, null);
			glyphGraphics.setTransform(at);
		} catch (PDFException e) {
			errorHandler.reportError("PDF Error", e.getMessage(), pageNumber);
		}
	}

	private void drawString(final char[] data, final AffineTransform textMatrix, final GraphicsState state, final ErrorHandler errorHandler,
			final int pageNumber) {
		final TextStyle style = state.getPathState();
		if (!style.isFill() && !style.isStroke() && !style.isClip())
			return;
		try {
			paint(state, errorHandler, pageNumber, g -> {
				AffineTransform trm = userToDevice(state);
				trm.concatenate(textMatrix);
				trm.concatenate(new AffineTransform(style.getHorizontalScale(), 0, 0, 1, 0, style.getRise()));
				g.transform(trm);
				if (style.isFill())
					g.setColor(state.getFillColor().toColor(state.getFillComponents()));
				else
					g.setColor(state.getStrokeColor().toColor(state.getStrokeComponents()));
				RenderContext rc = new RenderContext(g, style);
				Paint fill = state.getFillColor().toColor(state.getFillComponents());
				rc.setGlyphPainter((procedure, fontResources, glyphGraphics) -> paintType3Glyph(procedure, fontResources, glyphGraphics, fill,
						errorHandler, pageNumber));
				style.getFont().drawText(data, rc, new BasicStroke(state.getLineWidth()), trm);
				Area outlines = rc.takeTextClip();
				if (outlines != null) {
					// collected in device space; kept in page space until ET
					AffineTransform pageToDevice = new AffineTransform(gc.graphics.getTransform());
					if (state.getBaseTransform() != null)
						pageToDevice.concatenate(state.getBaseTransform());
					outlines.transform(pageToDevice.createInverse());
					if (state.getTextClip() == null)
						state.setTextClip(outlines);
					else
						state.getTextClip().add(outlines);
				}
			});
		} catch (NoninvertibleTransformException e) {
			errorHandler.reportError("PDF Error", "Text in a degenerate transform", pageNumber);
		}
	}
}
