/*
 * Reads the two circles, Domain, Extend and Function from the dictionary. paint maps each device
 * pixel center back through userSpace and the inverted transform to shading coordinates.
 * parameterAt solves for the circle through that point, and colorAt turns the parameter into a
 * color through Function and the converter. The colors are packed into one ARGB image drawn at the
 * clip bounds' corner.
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
 * Type 3 shading: colors blend between two circles; each point takes the color of the largest
 * circle between them (or beyond, where Extend says) that passes through it.
 */
public class RadialShading extends Shading {
	private double x0, y0, r0, x1, y1, r1;
	private double[] domain = { 0, 1 };
	private boolean[] extend = { false, false };
	private ColorConverter converter;
	private PdfFunction function;
	/**
	 * Maps the painting space to the shading's coordinates, or null when they are the same.
	 */
	private AffineTransform toShading;

	public RadialShading(PdfDictionary shading, FormFieldContext formFieldContext, ColorConverter converter, AffineTransform transform) throws PDFException {
		this.converter = converter;
		float[] c = PdfUtil.toFloatArray((PdfArray) shading.get("Coords"));
		x0 = c[0];
		y0 = c[1];
		r0 = c[2];
		x1 = c[3];
		y1 = c[4];
		r1 = c[5];
		PdfArray domainArray = (PdfArray) shading.get("Domain");
		if (domainArray != null) {
			domain[0] = PdfUtil.toDouble(domainArray.get(0));
			domain[1] = PdfUtil.toDouble(domainArray.get(1));
		}
		PdfArray extendArray = (PdfArray) shading.get("Extend");
		if (extendArray != null) {
			extend[0] = PdfUtil.toBoolean(extendArray.get(0), false);
			extend[1] = PdfUtil.toBoolean(extendArray.get(1), false);
		}
		function = formFieldContext.getFunctionFactory().createFunction(shading.get("Function"));
		if (transform != null) {
			try {
				toShading = transform.createInverse();
			} catch (NoninvertibleTransformException e) {
				throw new PDFException("Shading in a degenerate transform");
			}
		}
	}

	/**
	 * The circle parameter t for a point, or NaN where no circle passes through it.
	 */
	private double parameterAt(double px, double py) {
		// Circle t has center (x0, y0) + t * (cdx, cdy) and radius r0 + t * dr. With pdx, pdy the
		// point relative to the first center, the point lies on that circle where a t² - 2 b t + c
		// = 0.
		double cdx = x1 - x0, cdy = y1 - y0, dr = r1 - r0;
		double pdx = px - x0, pdy = py - y0;
		double a = cdx * cdx + cdy * cdy - dr * dr;
		double b = pdx * cdx + pdy * cdy + r0 * dr;
		double c = pdx * pdx + pdy * pdy - r0 * r0;
		double[] candidates;
		// With a near zero the equation is linear, and t is c / (2b).
		if (Math.abs(a) < 1e-12) {
			if (b == 0)
				return Double.NaN;
			candidates = new double[] { c / (2 * b) };
		} else {
			double disc = b * b - a * c;
			if (disc < 0)
				return Double.NaN;
			double s = Math.sqrt(disc);
			double t1 = (b + s) / a, t2 = (b - s) / a;
			// The larger root is tried first, so a point takes the largest circle through it.
			// Example: circles at the origin with radii 0 and 10, and the point (5, 0), give a =
			// -100, b = 0 and c = 25. The roots are 0.5 and -0.5, so t is 0.5.
			candidates = new double[] { Math.max(t1, t2), Math.min(t1, t2) };
		}
		for (int i = 0; i < candidates.length; i++) {
			double t = candidates[i];
			// A circle of negative radius doesn't exist, so that root is passed over.
			if (r0 + t * dr < 0)
				continue;
			if (t >= 0 && t <= 1)
				return t;
			if (t > 1 && extend[1])
				return t;
			if (t < 0 && extend[0])
				return t;
		}
		return Double.NaN;
	}

	private int colorAt(double px, double py) throws PDFException {
		double t = parameterAt(px, py);
		if (Double.isNaN(t))
			return 0; // transparent
		// Clamping gives the extended parts the end colors. t is then mapped into Domain, so with
		// a Domain of 0 to 2, a t of 0.25 evaluates the Function at 0.5.
		t = Math.max(0, Math.min(1, t));
		float[] color = function.evaluate(new float[] { (float) (domain[0] + t * (domain[1] - domain[0])) });
		return converter.toColor(color).getRGB();
	}

	public void paint(Graphics2D g, Shape bboxClip, AffineTransform userSpace) {
		Rectangle bbox = bboxClip.getBounds();
		if (bbox.width <= 0 || bbox.height <= 0)
			return;
		int[] pixels = new int[bbox.width * bbox.height];
		Point2D.Double p = new Point2D.Double();
		try {
			for (int i = 0; i < bbox.height; i++) {
				for (int j = 0; j < bbox.width; j++) {
					// Samples at the pixel center; userSpace takes the point from device space to
					// the shading's user space.
					p.setLocation(bbox.x + j + 0.5, bbox.y + i + 0.5);
					userSpace.transform(p, p);
					if (toShading != null)
						toShading.transform(p, p);
					pixels[i * bbox.width + j] = colorAt(p.x, p.y);
				}
			}
		} catch (PDFException e) {
			// a function that fails leaves the shading unpainted
			return;
		}
		WritableRaster r = Raster.createPackedRaster(new DataBufferInt(pixels, pixels.length), bbox.width, bbox.height, bbox.width, new int[] {
				0x00ff0000, 0x0000ff00, 0x000000ff, 0xff000000 }, null);
		g.drawImage(new BufferedImage(ColorConverter.COLOR_MODEL, r, false, null), bbox.x, bbox.y, null);
	}
}
