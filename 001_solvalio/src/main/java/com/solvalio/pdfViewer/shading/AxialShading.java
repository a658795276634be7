package com.solvalio.pdfViewer.shading;

import com.solvalio.licensing.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfViewer.color.ColorConverter;
import com.solvalio.pdfViewer.function.PdfFunction;
import com.solvalio.pdfViewer.resources.FormFieldContext;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class AxialShading extends Shading {
	// Coordinates
	private double coords[] = new double[4];
	// Domain
	private double[] domain = { 0, 1 };
	private ColorConverter converter;
	// Function
	private PdfFunction function;
	// Pre-calculated based on 4 values of coordinates
	private double lengthSq;
	// Extend colors
	private int startColor, endColor;

	/**
	 * Reads the axial shading dictionary and prepares the colors used beyond
	 * the start and end of the axis.
	 */
	public AxialShading(PdfDictionary shading, FormFieldContext formFieldContext, ColorConverter converter, AffineTransform transform) throws PDFException {
		this.converter = converter;
		// Coordinates of the start and end point
		PdfArray co = (PdfArray) shading.get("Coords");
		coords[0] = PdfUtil.toDouble(co.get(0));
		coords[1] = PdfUtil.toDouble(co.get(1));
		coords[2] = PdfUtil.toDouble(co.get(2));
		coords[3] = PdfUtil.toDouble(co.get(3));

		// Transform the points of start and end to device space
		if (transform != null)
			transform.transform(coords, 0, coords, 0, 2);

		// Domain
		PdfArray domainArray = (PdfArray) shading.get("Domain");
		if (domainArray != null) {
			domain[0] = PdfUtil.toDouble(domainArray.get(0));
			domain[1] = PdfUtil.toDouble(domainArray.get(1));
		}

		// Function to get color at param
		function = formFieldContext.getFunctionFactory().createFunction(shading.get("Function"));

		// pre-calculated squared length of the axis between the two
		// coordinates
		lengthSq = Math.pow(coords[2] - coords[0], 2) + Math.pow(coords[3] - coords[1], 2);

		// Extend the shading before the start region and after the end region
		PdfArray extendArray = (PdfArray) shading.get("Extend");
		// Without Extend the area before the start stays fully transparent (0); with it the color
		// at domain[0] is repeated.
		if (extendArray != null && PdfUtil.toBoolean(extendArray.get(0), false)) {
			float c = (float) domain[0];
			float[] color = function.evaluate(new float[] { c });
			startColor = converter.toColor(color).getRGB();
		} else {
			startColor = 0; // Transparent
		}

		if (extendArray != null && PdfUtil.toBoolean(extendArray.get(1), false)) {
			float c = (float) domain[1];
			float[] color = function.evaluate(new float[] { c });
			endColor = converter.toColor(color).getRGB();
		} else {
			endColor = 0; // Transparent
		}

	}

	/**
	 * Paints the shading over the bounds of the given shape.
	 */
	public void paint(Graphics2D g, Shape bboxClip, AffineTransform userSpace) {
		Rectangle bbox = bboxClip.getBounds();
		if (bbox.width == 0 || bbox.height == 0)
			return;

		// Create an image to render into
		int pixelIdxs[] = new int[bbox.width * bbox.height];

		try {
			// An exactly horizontal axis makes the color depend on x alone, so one sample per
			// column is enough; a vertical axis does the same per row.
			if (coords[1] == coords[3]) {
				// Horizontal axis (fill via columns)
				fillColumns(bbox, coords, pixelIdxs, userSpace);
			} else if (coords[0] == coords[2]) {
				// Vertical axis (fill via rows)
				fillRows(bbox, coords, pixelIdxs, userSpace);
			} else {
				fillPixels(bbox, coords, pixelIdxs, userSpace);
			}

			// Masks place red, green, blue and alpha bits so each int in pixelIdxs is read as
			// ARGB, matching Color.getRGB().
			WritableRaster r = Raster.createPackedRaster(new DataBufferInt(pixelIdxs, pixelIdxs.length), bbox.width, bbox.height, bbox.width, new int[] { 0x00ff0000, 0x0000ff00,
					0x000000ff, 0xff000000 }, null);

			BufferedImage img = new BufferedImage(ColorConverter.COLOR_MODEL, r, false, null);
			
			g.drawImage(img, bbox.x, bbox.y, null);
		} catch (PDFException ex) {
			// A function or color failure drops the whole shading for this paint call and nothing
			// is drawn.
			if (LicenseValidator.isDebugMode())
				ex.printStackTrace();
		}
	}

	/**
	 * Get the color at device coordinates
	 */
	private int colorAt(double gx, double gy, double[] coords, double lengthSq) throws PDFException {
		// Projects the point onto the axis, giving 0 at the start point and 1 at the end; with
		// start (0,0), end (10,0) and point (5,3), t = 50 / 100 = 0.5. Zero lengthSq, when both
		// points coincide, makes t infinite or NaN.
		double t = (((coords[2] - coords[0]) * (gx - coords[0])) + ((coords[3] - coords[1]) * (gy - coords[1]))) / (lengthSq);

		// NaN fails all three tests and falls to endColor.
		if (t >= 0 && t <= 1) {
			// Maps the 0..1 axis position into the function domain; with domain {2, 4}, t = 0.5
			// gives 3.
			t = domain[0] + t * (domain[1] - domain[0]);
			float[] color = function.evaluate(new float[] { (float) t });
			return converter.toColor(color).getRGB();
		} else if (t < 0)
			return startColor;
		else
			return endColor;
	}

	/**
	 * Fill columns
	 */
	private void fillColumns(Rectangle bbox, double[] coords, int[] pixelIdxs, AffineTransform userSpace) throws PDFException {
		Point devicePt = new Point();
		Point2D ptRect = new Point2D.Double();
		for (int i = 0; i < bbox.getWidth(); i++) {
			// Upper left of pixel
			devicePt.x = i + bbox.x;
			devicePt.y = bbox.y;

			// Convert devicePt to user space point
			userSpace.transform(devicePt, ptRect);

			int color = colorAt(ptRect.getX(), ptRect.getY(), coords, lengthSq);

			// Fill column
			for (int j = 0; j < bbox.getHeight(); j++)
				pixelIdxs[j * bbox.width + i] = color;
		}
	}

	/**
	 * Fill rows
	 */
	private void fillRows(Rectangle bbox, double[] coords, int[] pixelIdxs, AffineTransform userSpace) throws PDFException {
		Point devicePt = new Point();
		Point2D ptRect = new Point2D.Double();
		for (int i = 0; i < bbox.getHeight(); i++) {
			// Upper left of pixel
			devicePt.x = bbox.x;
			devicePt.y = i + bbox.y;

			// Convert devicePt to user space point
			userSpace.transform(devicePt, ptRect);

			int color = colorAt(ptRect.getX(), ptRect.getY(), coords, lengthSq);

			// Fill row
			int offset = i * bbox.width;
			for (int j = 0; j < bbox.width; j++)
				pixelIdxs[j + offset] = color;
		}
	}

	/**
	 * Fill pixels
	 */
	private void fillPixels(Rectangle bbox, double[] coords, int[] pixelIdxs, AffineTransform userSpace) throws PDFException {
		Point devicePt = new Point();
		Point2D ptRect = new Point2D.Double();

		for (int i = 0; i < bbox.height; i++) {
			int offset = i * bbox.width;
			for (int j = 0; j < bbox.width; j++) {
				devicePt.x = j + bbox.x;
				devicePt.y = i + bbox.y;

				userSpace.transform(devicePt, ptRect);

				int color = colorAt(ptRect.getX(), ptRect.getY(), coords, lengthSq);

				// Row-major layout: pixel (j, i) is at i * width + j, the same layout as the
				// raster scanline stride.
				pixelIdxs[offset + j] = color;
			}
		}
	}

}
