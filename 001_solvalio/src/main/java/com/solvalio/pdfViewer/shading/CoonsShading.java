/*
 * Reads the patches of a type 6 or type 7 mesh shading from its packed stream at construction. On
 * request, it then cuts each patch into triangle chains for a given device transform. Reading
 * stops quietly at the first patch whose data is short, so a truncated stream keeps the patches
 * before it.
 */
package com.solvalio.pdfViewer.shading;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdfViewer.color.ColorConverter;
import com.solvalio.pdfViewer.resources.FormFieldContext;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Coons patch mesh (type 6) and tensor-product patch mesh (type 7) shadings. Each patch is cut into
 * triangles flat enough in device space.
 */
public class CoonsShading extends MeshShading {
	private Vector patches = new Vector();

	public CoonsShading(PDFStream shading, FormFieldContext context, ColorConverter converter, AffineTransform transform) throws PDFException {
		super(shading, context, converter, transform);
		boolean tensor = PdfUtil.toInt(shading.get("ShadingType")) == 7;
		// The flag width is read from the shading, while coordinate and component widths and the
		// decode ranges come from MeshShading.
		int bitsPerFlag = PdfUtil.toInt(shading.get("BitsPerFlag"));

		BitReader in = new BitReader(shading.getDecodedData());
		CoonsPatch previous = null;
		while (in.hasMore(bitsPerFlag)) {
			int flag = (int) in.read(bitsPerFlag);
			// A patch that continues another needs a previous patch, so a stream that starts with
			// one ends the reading.
			if (flag != 0 && previous == null)
				break;
			int points = tensor ? 16 : 12;
			int colors = 4;
			int first = 0;
			CoonsPatch patch = new CoonsPatch(false);
			if (flag != 0) {
				// the new patch shares an edge (4 points, 2 colors) with the previous one
				int[] edge = flag == 1 ? new int[] { 3, 4, 5, 6 } : flag == 2 ? new int[] { 6, 7, 8, 9 } : new int[] { 9, 10, 11, 0 };
				int[] edgeColors = flag == 1 ? new int[] { 1, 2 } : flag == 2 ? new int[] { 2, 3 } : new int[] { 3, 0 };
				for (int i = 0; i < 4; i++)
					patch.controlPoints[i] = (Point2D.Double) previous.controlPoints[edge[i]].clone();
				patch.colors[0] = previous.colors[edgeColors[0]];
				patch.colors[1] = previous.colors[edgeColors[1]];
				// The shared edge fills slots 0 to 3 and colours 0 and 1, so reading resumes at
				// slot 4 with 8 more points, or 12 for a tensor patch, and two colours.
				first = 4;
				points -= 4;
				colors = 2;
			}
			// The whole patch must be present before any of it is read, and longs keep the bit
			// count from overflowing. Example: a fresh type 6 patch with 32-bit coordinates and
			// three 8-bit components needs 12*2*32 + 4*3*8 = 864 bits.
			if (!in.hasMore((long) points * 2 * bitsPerCoordinate + (long) colors * components * bitsPerComponent))
				break;
			for (int i = 0; i < points; i++) {
				double x = decode(in.read(bitsPerCoordinate), bitsPerCoordinate, decode[0], decode[1]);
				double y = decode(in.read(bitsPerCoordinate), bitsPerCoordinate, decode[2], decode[3]);
				// the twelve boundary points come first; a tensor patch then lists its four inner
				// points in the order CoonsPatch keeps them (p11 p12 p22 p21)
				patch.controlPoints[first + i] = new Point2D.Double(x, y);
			}
			// after a shared edge the two colors read are those of the far corners
			for (int c = 4 - colors; c < 4; c++)
				patch.colors[c] = readColor(in);
			// The data of every patch begins on a byte boundary.
			in.alignToByte();
			// A Coons patch carries no inner points in the stream, so computeInnerPoints fills
			// them from its boundary.
			if (!tensor)
				patch.computeInnerPoints();
			patches.addElement(patch);
			previous = patch;
		}
	}

	protected Vector triangles(AffineTransform toDevice) {
		Vector chains = new Vector();
		for (int p = 0; p < patches.size(); p++) {
			Enumeration pieces = ((CoonsPatch) patches.elementAt(p)).enumerate(toDevice);
			while (pieces.hasMoreElements()) {
				Object chain = pieces.nextElement();
				// Null pieces from a patch are skipped.
				if (chain != null)
					chains.addElement(chain);
			}
		}
		return chains;
	}
}
