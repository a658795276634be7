/*
 * Reads the entries all mesh shadings share, and lets subclasses decode their vertex data with
 * BitReader, decode and readColor. At paint time, the optional transform and then the inverse of
 * userSpace take shading coordinates to device pixels. The subclass returns its triangles already
 * in that space, as chains linked by Patch.parent. Each triangle is filled into one ARGB int
 * buffer the size of the clip bounds by blending its corner values. Only the blended values pass
 * through the Function, if any, and the converter.
 */
package com.solvalio.pdfViewer.shading;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdfViewer.color.ColorConverter;
import com.solvalio.pdfViewer.function.PdfFunction;
import com.solvalio.pdfViewer.resources.FormFieldContext;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Vector;

/**
 * The shadings given as a mesh in a stream (types 4 to 7): the mesh is painted as triangles in
 * device space, each with its corner colors blended across it.
 */
public abstract class MeshShading extends Shading {
	protected ColorConverter converter;
	protected PdfFunction function;
	protected AffineTransform transform;
	protected int bitsPerCoordinate;
	protected int bitsPerComponent;
	/**
	 * Holds the x range, the y range, then a min and a max per color value: xmin, xmax, ymin,
	 * ymax, c0min, c0max, and so on.
	 */
	protected float[] decode;
	/**
	 * Values a color of the mesh has: one (the function's input) when there is a Function.
	 */
	protected int components;

	/**
	 * @param transform maps the shading's coordinates to the space it is painted in, or null
	 */
	protected MeshShading(PDFStream shading, FormFieldContext context, ColorConverter converter, AffineTransform transform) throws PDFException {
		this.converter = converter;
		this.transform = transform;
		if (shading.get("Function") != null)
			function = context.getFunctionFactory().createFunction(shading.get("Function"));
		bitsPerCoordinate = PdfUtil.toInt(shading.get("BitsPerCoordinate"));
		bitsPerComponent = PdfUtil.toInt(shading.get("BitsPerComponent"));
		decode = PdfUtil.toFloatArray((PdfArray) shading.get("Decode"));
		components = function != null ? 1 : converter.getNumComponents();
		// readColor reads up to index 3 + 2 * components, so with 3 components the array needs at
		// least 10 entries.
		if (decode.length < 4 + 2 * components)
			throw new PDFException("Shading Decode array too short.");
	}

	/**
	 * The triangles of the mesh in device space: each element a chain of triangles (Patch.parent).
	 */
	protected abstract Vector triangles(AffineTransform toDevice);

	/**
	 * Maps a raw value linearly from 0 .. 2^bits - 1 onto min .. max: with 8 bits and the range 0
	 * to 1, raw 0 gives 0, 51 gives 0.2 and 255 gives 1.
	 */
	protected static double decode(long raw, int bits, double min, double max) {
		double maxRaw = Math.pow(2, bits) - 1;
		return min + raw * (max - min) / maxRaw;
	}

	/**
	 * Reads one color: components values through the Decode ranges after the coordinates.
	 */
	protected float[] readColor(BitReader in) {
		float[] color = new float[components];
		for (int k = 0; k < components; k++)
			color[k] = (float) decode(in.read(bitsPerComponent), bitsPerComponent, decode[4 + 2 * k], decode[5 + 2 * k]);
		return color;
	}

	public void paint(Graphics2D g, Shape bboxClip, AffineTransform userSpace) {
		Rectangle bbox = bboxClip.getBounds();
		if (bbox.width <= 0 || bbox.height <= 0)
			return;
		AffineTransform toDevice;
		try {
			toDevice = userSpace.createInverse();
		} catch (NoninvertibleTransformException e) {
			return;
		}
		// concatenate applies transform to a point first, so shading coordinates go through
		// transform and then from user space to device.
		if (transform != null)
			toDevice.concatenate(transform);
		// An all-zero int is a clear pixel, so area that no triangle covers stays transparent;
		// where triangles overlap, the one filled last wins.
		int[] pixels = new int[bbox.width * bbox.height];
		Vector chains = triangles(toDevice);
		for (int i = 0; i < chains.size(); i++) {
			for (Patch t = (Patch) chains.elementAt(i); t != null; t = t.parent)
				fillTriangle(t, bbox, pixels);
		}
		WritableRaster r = Raster.createPackedRaster(new DataBufferInt(pixels, pixels.length), bbox.width, bbox.height, bbox.width, new int[] {
				0x00ff0000, 0x0000ff00, 0x000000ff, 0xff000000 }, null);
		g.drawImage(new BufferedImage(ColorConverter.COLOR_MODEL, r, false, null), bbox.x, bbox.y, null);
	}

	/**
	 * Paints the triangle's pixels (by their centers) with its corner colors blended by barycentric
	 * weights.
	 */
	private void fillTriangle(Patch t, Rectangle bbox, int[] pixels) {
		double x0 = t.p0.x, y0 = t.p0.y, x1 = t.p1.x, y1 = t.p1.y, x2 = t.p2.x, y2 = t.p2.y;
		// Twice the signed area; its sign follows the corner order, and dividing the weights by it
		// makes them come out right for either order.
		double area = (x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0);
		if (area == 0)
			return;
		// Only pixels inside both the triangle's bounding box and the clip bounds are tested;
		// corners at x 3.2, 5 and 7.8 test columns 3 to 8.
		int minX = Math.max(bbox.x, (int) Math.floor(Math.min(x0, Math.min(x1, x2))));
		int maxX = Math.min(bbox.x + bbox.width - 1, (int) Math.ceil(Math.max(x0, Math.max(x1, x2))));
		int minY = Math.max(bbox.y, (int) Math.floor(Math.min(y0, Math.min(y1, y2))));
		int maxY = Math.min(bbox.y + bbox.height - 1, (int) Math.ceil(Math.max(y0, Math.max(y1, y2))));
		float[] color = new float[t.c0.length];
		for (int y = minY; y <= maxY; y++) {
			double py = y + 0.5;
			for (int x = minX; x <= maxX; x++) {
				double px = x + 0.5;
				// Each weight is a sub-triangle's area over the whole: at p1 itself w1 is 1 and w2
				// is 0, and at p0 both are 0, so w0 is 1.
				double w1 = ((px - x0) * (y2 - y0) - (x2 - x0) * (py - y0)) / area;
				double w2 = ((x1 - x0) * (py - y0) - (px - x0) * (y1 - y0)) / area;
				double w0 = 1 - w1 - w2;
				// The small tolerance keeps pixel centers lying exactly on an edge, so a shared
				// edge leaves no unpainted seam.
				if (w0 < -1e-9 || w1 < -1e-9 || w2 < -1e-9)
					continue;
				for (int k = 0; k < color.length; k++)
					color[k] = (float) (w0 * t.c0[k] + w1 * t.c1[k] + w2 * t.c2[k]);
				pixels[(y - bbox.y) * bbox.width + (x - bbox.x)] = colorOf(color);
			}
		}
	}

	private int colorOf(float[] components) {
		if (function != null) {
			try {
				// With a Function the blended value is its single input; a failing evaluation
				// gives 0, a clear pixel.
				return converter.toColor(function.evaluate(components)).getRGB();
			} catch (PDFException e) {
				return 0;
			}
		}
		return converter.toColor(components).getRGB();
	}

	/**
	 * Reads numbers of any bit width, most significant bit first.
	 */
	protected static class BitReader {
		private byte[] data;
		private long bit;

		BitReader(byte[] data) {
			this.data = data;
		}

		boolean hasMore(long bits) {
			// Counted in long so that data of 2^28 bytes or more can't overflow the bit total.
			return bit + bits <= (long) data.length * 8;
		}

		long read(int bits) {
			long value = 0;
			for (int i = 0; i < bits; i++, bit++)
				value = (value << 1) | ((data[(int) (bit >> 3)] >> (7 - (int) (bit & 7))) & 1);
			return value;
		}

		void alignToByte() {
			// Rounds the position up to a multiple of 8: 13 becomes 16, and 16 stays 16.
			bit = (bit + 7) & ~7L;
		}
	}
}
