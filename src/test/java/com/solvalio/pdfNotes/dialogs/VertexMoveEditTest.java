/*
 * Loads a perimeter straight from a file with PdfResources, without a viewer, and measures it with
 * prepareDimension. It then moves the last vertex by hand and builds a VertexMoveEdit from the
 * start point. Because the edit is made after the move, it takes the vertex's current place as the
 * new one and start as the old. Undo and redo then each set the vertex and measure again.
 */
package com.solvalio.pdfNotes.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.annotations.appearance.PolyLineAnnotation;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.resources.MiniPdf;

import java.awt.geom.Point2D;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A perimeter (polyline dimension) on a scale of 1 in = 10 ft: a vertex dragged is measured
 * again, and the recorded edit takes the vertex and the measurement back and forth.
 */
class VertexMoveEditTest {

	@Test
	void vertexMoveIsMeasuredUndoneAndRedone(@TempDir Path dir) throws Exception {
		String measure = " /Measure << /Type /Measure /Subtype /RL /R (1 in = 10 ft)"
				+ " /X [<< /Type /NumberFormat /U (ft) /C 0.1388888889 /D 100 /F /D >>]"
				+ " /D [<< /Type /NumberFormat /U (ft) /C 1 /D 100 /F /D /PS ( ) >>] >>";
		Path file = dir.resolve("perimeter.pdf");
		Files.write(file, new MiniPdf()
				.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 612 792] >>")
				.obj(3, "<< /Type /Page /Parent 2 0 R /Annots [4 0 R] >>")
				.obj(4, "<< /Type /Annot /Subtype /PolyLine /Rect [0 0 100 100] /IT /PolyLineDimension"
						+ " /Vertices [0 700 72 700 72 664]" + measure + " >>").bytes());
		PolyLineAnnotation polyline = (PolyLineAnnotation) new PdfResources(file.toString(), null).getPdfPage(0).getAnnotations().get(0);
		// prepareDimension writes the measured length into the contents.
		polyline.prepareDimension();
		// 72 + 36 points = 1.5 in = 15 ft.
		assertEquals("15.00 ft", polyline.getContents());

		// The handle drags the last vertex 36 points further along its segment: 72 + 72 points =
		// 20 ft. (The vertices are held in the annotation's own space, y down from the page top.)
		Point2D start = (Point2D) polyline.getVertices().getVertex(2).clone();
		// Vertices 1 and 2 share x, so adding their y difference again doubles the last segment:
		// the 36 point segment becomes 72.
		double moved = start.getY() + (start.getY() - polyline.getVertices().getVertex(1).getY());
		polyline.getVertices().getVertex(2).setLocation(start.getX(), moved);
		VertexMoveEdit edit = new VertexMoveEdit(polyline, 2, start, new PDFViewerBean());

		edit.undoEdit();
		assertEquals(start.getY(), polyline.getVertices().getVertex(2).getY(), 1e-9);
		assertEquals("15.00 ft", polyline.getContents());
		// Redo puts the moved vertex back, and the length reads 20 ft again.
		edit.redoEdit();
		assertEquals(moved, polyline.getVertices().getVertex(2).getY(), 1e-9);
		assertEquals("20.00 ft", polyline.getContents());
	}
}
