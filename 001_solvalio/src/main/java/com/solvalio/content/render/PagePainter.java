package com.solvalio.content.render;

import com.solvalio.content.errors.ErrorHandler;
import com.solvalio.content.handlers.ContentRenderer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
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
import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Paints the drawing events of a content stream onto a graphics. Each event is painted on a copy
 * of the graphics, clipped to the state's clip and transformed by the state's base transform
 * (page to device) and transform (user space to page).
 */
public class PagePainter implements ContentRenderer {
	private GraphicsContext gc;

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
	 * A copy of the graphics, clipped to the state's clip (held in page space).
	 */
	private Graphics2D createGraphics(GraphicsState state) {
		Graphics2D g = (Graphics2D) gc.graphics.create();
		if (state.getClipArea() != null) {
			AffineTransform base = state.getBaseTransform() != null ? state.getBaseTransform() : new AffineTransform();
			g.clip(base.createTransformedShape(state.getClipArea()));
		}
		return g;
	}

	public void fillPath(GeneralPath path, GraphicsState state, ErrorHandler errorHandler, int pageNumber) {
		Graphics2D g = createGraphics(state);
		try {
			AffineTransform toDevice = userToDevice(state);
			Shape shape = toDevice.createTransformedShape(path);
			Shading pattern = state.getPattern();
			if (pattern != null) {
				g.clip(shape);
				pattern.paint(g, shape, toDevice.createInverse());
			} else {
				g.setColor(state.getFillColor().toColor(state.getFillComponents()));
				g.fill(shape);
			}
		} catch (NoninvertibleTransformException e) {
			// a transform that flattens user space to a line or point leaves nothing to shade
			errorHandler.reportError("PDF Error", "Shading in a degenerate transform", pageNumber);
		} finally {
			g.dispose();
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

		Graphics2D g = createGraphics(state);
		try {
			new GraphicsContext(g).drawImage(img, userToDevice(state));
		} finally {
			g.dispose();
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
	 * Takes over the line width, cap, miter limit, dash, overprint and rendering intent entries.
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
		drawString(data, state.getPathState().getTextMatrix(), state);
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
				drawString(chars, textMatrix, state);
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

	private void drawString(char[] data, AffineTransform textMatrix, GraphicsState state) {
		TextStyle style = state.getPathState();
		if (!style.isFill() && !style.isStroke())
			return;
		Graphics2D g = createGraphics(state);
		try {
			AffineTransform trm = userToDevice(state);
			trm.concatenate(textMatrix);
			trm.concatenate(new AffineTransform(style.getHorizontalScale(), 0, 0, 1, 0, style.getRise()));
			g.transform(trm);
			if (style.isFill())
				g.setColor(state.getFillColor().toColor(state.getFillComponents()));
			else
				g.setColor(state.getStrokeColor().toColor(state.getStrokeComponents()));
			style.getFont().drawText(data, new RenderContext(g, style), new BasicStroke(state.getLineWidth()), trm);
		} finally {
			g.dispose();
		}
	}
}
