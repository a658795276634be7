/*
 * The constructor builds the whole pattern dictionary for one gradient: the shading's Coords come
 * from the paint's points, its Function blends the two colors, and both sit under the pattern's
 * /Shading. The paint and a resource name are kept beside the dictionary, so matches lets a caller
 * find an existing pattern for an equal gradient and reuse its name.
 */
package com.solvalio.graphics.dither;

import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.geom.Point2D;

/**
 * A shading pattern (PatternType 2) that paints a GradientPaint: an axial shading in DeviceRGB
 * from the paint's first point and color to its second, the end colors carried on beyond the
 * points. The points of the paint are given from the top of the page, y going down; the pattern
 * has them in PDF space, y going up from the bottom of the page.
 */
public class GradientPattern extends PdfDictionary {
	private GradientPaint paint;
	private String resourceName;

	/**
	 * @param name
	 *            the name the pattern has until it is named in a page's resources
	 * @param paint
	 *            the gradient
	 * @param pageHeight
	 *            the height of the page from which the points of the paint are measured
	 */
	public GradientPattern(String name, GradientPaint paint, double pageHeight) {
		this.paint = paint;
		this.resourceName = name;

		Point2D p1 = paint.getPoint1();
		Point2D p2 = paint.getPoint2();

		PdfArray coords = new PdfArray();
		coords.add(new PdfNumber(p1.getX()));
		// The y of each point is flipped against the page height; on a page 792 high, a point at y
		// 100 from the top becomes 692 in Coords.
		coords.add(new PdfNumber(pageHeight - p1.getY()));
		coords.add(new PdfNumber(p2.getX()));
		coords.add(new PdfNumber(pageHeight - p2.getY()));

		PdfDictionary function = new PdfDictionary();
		function.put("FunctionType", new PdfNumber(2)); //$NON-NLS-1$
		function.put("Domain", numbers(new double[] { 0, 1 })); //$NON-NLS-1$
		function.put("C0", rgb(paint.getColor1())); //$NON-NLS-1$
		function.put("C1", rgb(paint.getColor2())); //$NON-NLS-1$
		// An exponential function with N 1 is linear, so t 0.5 along the axis gives the color
		// halfway between C0 and C1.
		function.put("N", new PdfNumber(1)); //$NON-NLS-1$

		PdfArray extend = new PdfArray();
		// Both Extend entries are true, so beyond either point the shading keeps that end's color
		// instead of leaving the area unpainted.
		extend.add(new PdfBoolean(true));
		extend.add(new PdfBoolean(true));

		PdfDictionary shading = new PdfDictionary();
		shading.put("ShadingType", new PdfNumber(2)); //$NON-NLS-1$
		shading.put("ColorSpace", new PdfName("DeviceRGB")); //$NON-NLS-1$ //$NON-NLS-2$
		shading.put("Coords", coords); //$NON-NLS-1$
		shading.put("Function", function); //$NON-NLS-1$
		shading.put("Extend", extend); //$NON-NLS-1$

		put("Type", new PdfName("Pattern")); //$NON-NLS-1$ //$NON-NLS-2$
		put("PatternType", new PdfNumber(2)); //$NON-NLS-1$
		put("Shading", shading); //$NON-NLS-1$
	}

	private static PdfArray numbers(double[] values) {
		PdfArray array = new PdfArray();
		for (int i = 0; i < values.length; i++)
			array.add(new PdfNumber(values[i]));
		return array;
	}

	private static PdfArray rgb(Color color) {
		// Each channel in 0..255 is scaled to the 0..1 range DeviceRGB uses, so 255 becomes 1.0
		// and 128 about 0.502; alpha is not carried over.
		return numbers(new double[] { color.getRed() / 255d, color.getGreen() / 255d, color.getBlue() / 255d });
	}

	/**
	 * Whether two gradients paint the same: the same points, colors and cycling.
	 */
	public static boolean matches(GradientPaint a, GradientPaint b) {
		return a.getPoint1().equals(b.getPoint1()) && a.getPoint2().equals(b.getPoint2())
				&& a.getColor1().equals(b.getColor1()) && a.getColor2().equals(b.getColor2())
				&& a.isCyclic() == b.isCyclic();
	}

	public GradientPaint getPaint() {
		return paint;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}
}
