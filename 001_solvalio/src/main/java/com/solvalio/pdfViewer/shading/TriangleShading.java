/*
 * Decodes the stream once, in the constructor, into triangles of vertices in shading coordinates;
 * readVertex reads each vertex, which is then padded to a whole byte. At each paint, triangles
 * moves the corners to device space and hands every triangle back as a chain of its own.
 */
package com.solvalio.pdfViewer.shading;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdfViewer.color.ColorConverter;
import com.solvalio.pdfViewer.resources.FormFieldContext;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Vector;

/**
 * Free-form (type 4) and lattice-form (type 5) triangle mesh shadings.
 */
public class TriangleShading extends MeshShading {
	/**
	 * Triangles as vertex triples; a vertex is { x, y } with its color beside it.
	 */
	private Vector triangles = new Vector();

	public TriangleShading(PDFStream shading, FormFieldContext context, ColorConverter converter, AffineTransform transform) throws PDFException {
		super(shading, context, converter, transform);
		BitReader in = new BitReader(shading.getDecodedData());
		// Any ShadingType other than 4 is read as the lattice form.
		if (PdfUtil.toInt(shading.get("ShadingType")) == 4) {
			int bitsPerFlag = PdfUtil.toInt(shading.get("BitsPerFlag"));
			Object[] a = null, b = null, c = null;
			// The bits one vertex needs before its byte padding, in long so that wide fields can't
			// overflow.
			long vertexBits = bitsPerFlag + 2L * bitsPerCoordinate + (long) components * bitsPerComponent;
			while (in.hasMore(vertexBits)) {
				int flag = (int) in.read(bitsPerFlag);
				Object[] v = readVertex(in);
				in.alignToByte();
				if (flag == 0) {
					// a new triangle: this vertex and the next two
					Object[] v2 = null, v3 = null;
					// The flags of the two vertices completing the triangle are read and ignored;
					// if fewer than two remain, reading stops.
					if (in.hasMore(vertexBits)) {
						in.read(bitsPerFlag);
						v2 = readVertex(in);
						in.alignToByte();
					}
					if (in.hasMore(vertexBits)) {
						in.read(bitsPerFlag);
						v3 = readVertex(in);
						in.alignToByte();
					}
					if (v3 == null)
						break;
					a = v;
					b = v2;
					c = v3;
				} else if (a == null) {
					break;
				} else if (flag == 1) {
					// shares the edge b-c of the last triangle
					a = b;
					b = c;
					c = v;
				} else {
					// shares the edge a-c of the last triangle
					b = c;
					c = v;
				}
				// After triangle (A, B, C), a vertex D with flag 1 gives (B, C, D), and one with
				// flag 2 or higher gives (A, C, D).
				triangles.addElement(new Object[][] { a, b, c });
			}
		} else {
			int perRow = PdfUtil.toInt(shading.get("VerticesPerRow"));
			if (perRow < 2)
				throw new PDFException("Lattice shading with fewer than 2 vertices a row.");
			long vertexBits = 2L * bitsPerCoordinate + (long) components * bitsPerComponent;
			Vector rows = new Vector();
			while (true) {
				Object[][] row = new Object[perRow][];
				int i = 0;
				for (; i < perRow && in.hasMore(vertexBits); i++) {
					row[i] = readVertex(in);
					in.alignToByte();
				}
				// A row cut short by the end of the data is dropped.
				if (i < perRow)
					break;
				rows.addElement(row);
			}
			// Neighboring rows form a strip of quads, each split into two triangles: 3 vertices a
			// row and 2 rows give 4 triangles.
			for (int r = 1; r < rows.size(); r++) {
				Object[][] top = (Object[][]) rows.elementAt(r - 1), bottom = (Object[][]) rows.elementAt(r);
				for (int i = 1; i < perRow; i++) {
					triangles.addElement(new Object[][] { top[i - 1], top[i], bottom[i - 1] });
					triangles.addElement(new Object[][] { top[i], bottom[i], bottom[i - 1] });
				}
			}
		}
	}

	private Object[] readVertex(BitReader in) {
		double x = decode(in.read(bitsPerCoordinate), bitsPerCoordinate, decode[0], decode[1]);
		double y = decode(in.read(bitsPerCoordinate), bitsPerCoordinate, decode[2], decode[3]);
		return new Object[] { new Point2D.Double(x, y), readColor(in) };
	}

	protected Vector triangles(AffineTransform toDevice) {
		Vector chains = new Vector();
		for (int i = 0; i < triangles.size(); i++) {
			Object[][] t = (Object[][]) triangles.elementAt(i);
			Point2D.Double[] p = new Point2D.Double[3];
			for (int k = 0; k < 3; k++)
				p[k] = (Point2D.Double) toDevice.transform((Point2D) t[k][0], new Point2D.Double());
			// The colors are the stored arrays themselves, and each triangle is a chain of one
			// with a null parent.
			chains.addElement(new Patch(p[0], p[1], p[2], (float[]) t[0][1], (float[]) t[1][1], (float[]) t[2][1], 1, 1, null));
		}
		return chains;
	}
}
