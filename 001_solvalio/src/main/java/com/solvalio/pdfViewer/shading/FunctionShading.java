/*
 * Paints a type 1 shading by sampling its function once per device pixel of the clip's bounds. The
 * constructor reads Domain, joins the given transform with the shading's Matrix and inverts the
 * result. paint can then map each pixel centre through userSpace and that inverse into domain
 * coordinates. Points inside the domain get the function's colour, and the rest stay 0. The pixel
 * array then becomes an image drawn at the bounds' corner.
 */
package com.solvalio.pdfViewer.shading;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.color.ColorConverter;
import com.solvalio.pdfViewer.function.PdfFunction;
import com.solvalio.pdfViewer.resources.FormFieldContext;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Type 1 shading: the color of each point of a rectangular domain is a function of its two
 * coordinates; the domain is placed by the shading's Matrix. Outside the domain nothing is painted.
 */
public class FunctionShading extends Shading {
	private double[] domain = { 0, 1, 0, 1 };
	private AffineTransform toDomain;
	private ColorConverter converter;
	private PdfFunction function;

	/**
	 * @param transform maps the shading's coordinates to the space it is painted in, or null
	 */
	public FunctionShading(PdfDictionary shading, FormFieldContext context, ColorConverter converter, AffineTransform transform) throws PDFException {
		this.converter = converter;
		PdfArray d = (PdfArray) shading.get("Domain");
		// A Domain with fewer than four numbers leaves the default ranges 0 to 1 on both axes.
		if (d != null && d.size() >= 4) {
			for (int i = 0; i < 4; i++)
				domain[i] = PdfUtil.toDouble(d.get(i));
		}
		// The caller's transform is copied, so concatenating the Matrix does not change it.
		AffineTransform domainToTarget = transform != null ? new AffineTransform(transform) : new AffineTransform();
		PdfArray m = (PdfArray) shading.get("Matrix");
		if (m != null)
			domainToTarget.concatenate(new AffineTransform(PdfUtil.toFloatArray(m)));
		try {
			// A singular combined transform fails here, at construction, rather than during paint.
			toDomain = domainToTarget.createInverse();
		} catch (NoninvertibleTransformException e) {
			throw new PDFException("Shading in a degenerate transform");
		}
		function = context.getFunctionFactory().createFunction(shading.get("Function"));
	}

	public void paint(Graphics2D g, Shape bboxClip, AffineTransform userSpace) {
		Rectangle bbox = bboxClip.getBounds();
		if (bbox.width <= 0 || bbox.height <= 0)
			return;
		int[] pixels = new int[bbox.width * bbox.height];
		Point2D.Double p = new Point2D.Double();
		float[] xy = new float[2];
		try {
			for (int i = 0; i < bbox.height; i++) {
				for (int j = 0; j < bbox.width; j++) {
					// The 0.5 offset samples each pixel's centre. For example, the first pixel of
					// bounds at (10, 20) is sampled at (10.5, 20.5).
					p.setLocation(bbox.x + j + 0.5, bbox.y + i + 0.5);
					userSpace.transform(p, p);
					toDomain.transform(p, p);
					// The domain is closed: a point exactly on a boundary value is painted.
					if (p.x < domain[0] || p.x > domain[1] || p.y < domain[2] || p.y > domain[3])
						continue;
					xy[0] = (float) p.x;
					xy[1] = (float) p.y;
					// Each colour is packed by getRGB into the int layout that the raster's four
					// masks read back.
					pixels[i * bbox.width + j] = converter.toColor(function.evaluate(xy)).getRGB();
				}
			}
		} catch (PDFException e) {
			// a function that fails leaves the shading unpainted
			return;
		}
		// The pixel array is wrapped as the raster's data with a row stride of bbox.width, so its
		// rows line up with the loop's i * bbox.width indexing.
		WritableRaster r = Raster.createPackedRaster(new DataBufferInt(pixels, pixels.length), bbox.width, bbox.height, bbox.width, new int[] {
				0x00ff0000, 0x0000ff00, 0x000000ff, 0xff000000 }, null);
		g.drawImage(new BufferedImage(ColorConverter.COLOR_MODEL, r, false, null), bbox.x, bbox.y, null);
	}
}
