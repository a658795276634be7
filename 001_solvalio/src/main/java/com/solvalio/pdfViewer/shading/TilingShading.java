/*
 * Renders the pattern's content stream once per cell. paint maps the clip to pattern space, works
 * out which cells can touch it, and draws each through a PagePainter translated to the cell and
 * clipped to BBox. A colored pattern draws onto a copy of the graphics. An uncolored one draws
 * into a mask that is then filled with its color, which setColor may change between paints.
 */
package com.solvalio.pdfViewer.shading;

import com.solvalio.content.errors.ErrorHandler;
import com.solvalio.content.render.ContentInterpreter;
import com.solvalio.content.render.PagePainter;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.graphics.GraphicsContext;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.PageResources;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

/**
 * A tiling pattern (PatternType 1) used as a fill: its cell, a small content stream clipped to the
 * pattern's BBox, is repeated every XStep and YStep in pattern space. An uncolored pattern
 * (PaintType 2) paints its cell's shapes in the color given with it.
 */
public class TilingShading extends Shading {
	/**
	 * Cells drawn for one fill at most; a finer pattern is not painted.
	 */
	private static final int MAX_CELLS = 20000;

	private PDFStream pattern;
	private PageResources resources;
	private FormFieldContext context;
	private AffineTransform patternToUser;
	private Color color;
	private ErrorHandler errorHandler;
	private Rectangle2D bbox;
	private double xStep, yStep;

	/**
	 * @param patternToUser maps pattern space to the user space of the fills
	 * @param color the color of an uncolored pattern, or null for a colored one
	 */
	public TilingShading(PDFStream pattern, PageResources parentResources, FormFieldContext context, AffineTransform patternToUser, Color color,
			ErrorHandler errorHandler) throws PDFException {
		this.pattern = pattern;
		this.context = context;
		this.patternToUser = patternToUser;
		// Only PaintType 2 keeps a color, black when none is given; any other type stores null,
		// which setColor and paint treat as a colored pattern.
		this.color = PdfUtil.toInt(pattern.get("PaintType")) == 2 ? (color != null ? color : Color.BLACK) : null;
		this.errorHandler = errorHandler;
		resources = new PageResources(parentResources, (PdfDictionary) pattern.get("Resources"));
		float[] b = PdfUtil.toFloatArray((PdfArray) pattern.get("BBox"));
		// Corners are ordered, so a BBox given as [10 20 0 0] becomes x 0, y 0, width 10, height
		// 20.
		bbox = new Rectangle2D.Double(Math.min(b[0], b[2]), Math.min(b[1], b[3]), Math.abs(b[2] - b[0]), Math.abs(b[3] - b[1]));
		xStep = Math.abs(PdfUtil.toDouble(pattern.get("XStep")));
		yStep = Math.abs(PdfUtil.toDouble(pattern.get("YStep")));
		// A zero step would divide by zero when paint counts the cells.
		if (xStep == 0 || yStep == 0)
			throw new PDFException("Tiling pattern with a zero step.");
	}

	/**
	 * The color of an uncolored pattern; a colored pattern keeps its own colors.
	 */
	public void setColor(Color color) {
		if (this.color != null && color != null)
			this.color = color;
	}

	public void paint(Graphics2D g, Shape bboxClip, AffineTransform userSpace) {
		AffineTransform toDevice;
		Rectangle2D area;
		try {
			toDevice = userSpace.createInverse();
			toDevice.concatenate(patternToUser);
			area = toDevice.createInverse().createTransformedShape(bboxClip).getBounds2D();
		} catch (NoninvertibleTransformException e) {
			return;
		}
		// Cell i covers BBox moved by i * xStep and may touch the area only between these bounds.
		// Example: BBox 0 to 10, xStep 10 and area x 25 to 45 give i from 1 to 5; rounding outward
		// may add a cell that is clipped away.
		int i0 = (int) Math.floor((area.getMinX() - bbox.getMaxX()) / xStep);
		int i1 = (int) Math.ceil((area.getMaxX() - bbox.getMinX()) / xStep);
		int j0 = (int) Math.floor((area.getMinY() - bbox.getMaxY()) / yStep);
		int j1 = (int) Math.ceil((area.getMaxY() - bbox.getMinY()) / yStep);
		// The product is taken in long so that a huge range can't overflow; 200 by 101 cells,
		// 20200, is over the limit, so nothing is painted.
		if (((long) i1 - i0 + 1) * ((long) j1 - j0 + 1) > MAX_CELLS) {
			errorHandler.reportError("PDF Error", "Tiling pattern too fine to paint", 0);
			return;
		}

		Rectangle target = bboxClip.getBounds();
		if (target.isEmpty())
			return;
		BufferedImage mask = null;
		Graphics2D pg;
		if (color != null) {
			// an uncolored cell is drawn as a mask and painted in the pattern's color
			mask = new BufferedImage(target.width, target.height, BufferedImage.TYPE_INT_ARGB);
			pg = mask.createGraphics();
			// The mask matches the clip bounds, so the shift puts device point (target.x,
			// target.y) at its corner.
			pg.translate(-target.x, -target.y);
		} else {
			pg = (Graphics2D) g.create();
		}
		try {
			// The clip is set in device space before the move to pattern space, so it holds for
			// every cell.
			pg.clip(bboxClip);
			pg.transform(toDevice);
			Vector contents = new Vector();
			contents.addElement(pattern);
			for (long j = j0; j <= j1; j++) {
				for (long i = i0; i <= i1; i++) {
					// Each cell gets its own copy, so translations and BBox clips don't build up
					// across cells.
					Graphics2D cg = (Graphics2D) pg.create();
					try {
						cg.translate(i * xStep, j * yStep);
						cg.clip(bbox);
						Vector renderers = new Vector();
						renderers.addElement(new PagePainter(new GraphicsContext(cg)));
						ContentInterpreter.render(contents, resources, context, renderers, new Vector(), errorHandler, 0, new AffineTransform());
					} catch (PDFException e) {
						errorHandler.reportError("PDF Error", e.getMessage(), 0);
						// The first failing cell stops all painting; for an uncolored pattern the
						// mask is then never drawn.
						return;
					} finally {
						cg.dispose();
					}
				}
			}
		} finally {
			pg.dispose();
		}
		if (mask != null) {
			Graphics2D mg = mask.createGraphics();
			// SrcIn keeps the alpha the cells left in the mask and replaces their colors with the
			// pattern's color.
			mg.setComposite(AlphaComposite.SrcIn);
			mg.setColor(color);
			mg.fillRect(0, 0, target.width, target.height);
			mg.dispose();
			g.drawImage(mask, target.x, target.y, null);
		}
	}
}
