/*
 * Builds a one-page PDF with a line, a polyline and a polygon, each carrying a /Measure
 * dictionary, then reads the annotations back and checks the labels written into their contents.
 * The line is relabelled by setCoordinates; the polyline and polygon are relabelled only when
 * prepareDimension is called. The number formats passed in decide the units and whether the result
 * shows decimals or sixteenths.
 */
package com.solvalio.pdf.annotations.appearance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdfViewer.resources.MiniPdf;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The measuring annotations of a file read back with their /Measure scale: a distance line, a
 * perimeter polyline and an area polygon give their labels in the scale's units and precision.
 * The scale is 1 in = 10 ft, so one point is 10/72 ft.
 */
class MeasureLabelTest {

	/**
	 * /X turns points into feet, and /D 100 gives the two decimals of "20.00 ft"; the /D and /A
	 * entries label distances and areas.
	 */
	private static final String FEET = "/X [<< /Type /NumberFormat /U (ft) /C 0.1388888889 /D 100 /F /D >>]"
			+ " /D [<< /Type /NumberFormat /U (ft) /C 1 /D 100 /F /D /PS ( ) >>]"
			+ " /A [<< /Type /NumberFormat /U (sq ft) /C 1 /D 100 /F /D /PS ( ) >>]";

	/**
	 * /X turns points into inches, and /F /F with /D 16 writes the result as a fraction in
	 * sixteenths, followed by the unit (").
	 */
	private static final String INCH_FRACTIONS = "/X [<< /Type /NumberFormat /U (in) /C 0.0138888889 /D 16 /F /F >>]"
			+ " /D [<< /Type /NumberFormat /U (\") /C 1 /D 16 /F /F >>]";

	private static Vector<Annotation> annotations(Path dir, String lineScale) throws Exception {
		// Left open on purpose: each annotation appends its number formats, then " >> >>" closes
		// /Measure and the annotation.
		String measure = " /Measure << /Type /Measure /Subtype /RL /R (1 in = 10 ft) ";
		MiniPdf pdf = new MiniPdf()
				.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 612 792] >>")
				.obj(3, "<< /Type /Page /Parent 2 0 R /Annots [4 0 R 5 0 R 6 0 R] >>")
				.obj(4, "<< /Type /Annot /Subtype /Line /Rect [0 0 200 40] /L [10 20 20 20] /IT /LineDimension"
						+ measure + lineScale + " >> >>")
				.obj(5, "<< /Type /Annot /Subtype /PolyLine /Rect [0 0 100 100] /IT /PolyLineDimension"
						+ " /Vertices [0 700 72 700 72 664]" + measure + FEET + " >> >>")
				.obj(6, "<< /Type /Annot /Subtype /Polygon /Rect [0 0 100 100] /IT /PolygonDimension"
						+ " /Vertices [100 700 172 700 172 628 100 628]" + measure + FEET + " >> >>");
		Path file = dir.resolve("measure.pdf");
		Files.write(file, pdf.bytes());
		// The annotations come back in /Annots order, so the line, polyline and polygon sit at
		// indices 0 to 2.
		return new PdfResources(file.toString(), null).getPdfPage(0).getAnnotations();
	}

	@Test
	void distancePerimeterAndAreaAreLabelledInTheScaleUnits(@TempDir Path dir) throws Exception {
		Vector<Annotation> annots = annotations(dir, FEET);

		// A line 144 points (2 in) long measures 20 ft.
		LineAnnotation line = (LineAnnotation) annots.get(0);
		line.setCoordinates(10, 154, 20, 20);
		assertEquals("20.00 ft", line.getContents());

		// Segments of 72 and 36 points: 1.5 in = 15 ft.
		PolyLineAnnotation polyline = (PolyLineAnnotation) annots.get(1);
		// Vertices (0,700), (72,700) and (72,664) give segments of 72 and 36 points, 108 in all.
		polyline.prepareDimension();
		assertEquals("15.00 ft", polyline.getContents());
		// Measured again after a vertex moved, a caption before the measurement stays.
		polyline.setContents("Fence\n" + polyline.getContents());
		// Vertex 2 moves 72 points above vertex 1, so the run becomes 72 + 72 = 144 points, which
		// is 20 ft.
		polyline.getVertices().getVertex(2).setLocation(72, polyline.getVertices().getVertex(1).getY() + 72);
		polyline.prepareDimension();
		assertEquals("Fence\n20.00 ft", polyline.getContents());

		// A square of 72 points (1 in) a side: 10 ft by 10 ft.
		PolygonAnnotation polygon = (PolygonAnnotation) annots.get(2);
		// Vertices from 100 to 172 across and 628 to 700 up make a square 72 points a side.
		polygon.prepareDimension();
		assertEquals("100.00 sq ft", polygon.getContents());
	}

	@Test
	void fractionalUnitsRoundToTheirDenominator(@TempDir Path dir) throws Exception {
		LineAnnotation line = (LineAnnotation) annotations(dir, INCH_FRACTIONS).get(0);

		// 108 points are 1 1/2 in; 110 points (1.53 in) round to the same sixteenth.
		line.setCoordinates(0, 108, 20, 20);
		assertEquals("1 1/2\"", line.getContents());
		// 110 / 72 = 1.528 in, and 1.528 × 16 = 24.4 rounds to 24 sixteenths, which is 1 1/2.
		line.setCoordinates(0, 110, 20, 20);
		assertEquals("1 1/2\"", line.getContents());
		// 71 points round up to a whole inch.
		line.setCoordinates(0, 71.9, 20, 20);
		// 71.9 / 72 × 16 = 15.98 rounds to 16 sixteenths, a whole inch with no fraction left.
		assertEquals("1\"", line.getContents());
	}
}
