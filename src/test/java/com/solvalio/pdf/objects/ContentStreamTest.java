/*
 * Writes operators through ContentStream's methods, then decodes the stream data and compares the
 * exact text. Each operator ends with a newline. Matrices, paths and text runs are each turned
 * into their PDF operators.
 */
package com.solvalio.pdf.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * A content stream written operator by operator is a stream whose data is the text written.
 */
public class ContentStreamTest {

	/**
	 * ISO-8859-1 maps each byte to exactly one char, so the text matches the bytes one for one.
	 */
	private static String data(PDFStream stream) throws Exception {
		return new String(stream.getDecodedData(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void dataIsTheTextWrittenAndFollowsLaterWrites() throws Exception {
		ContentStream content = new ContentStream();
		content.saveState();
		content.writeMatrix(new AffineTransform(2, 0, 0, 2, 10.5, -3), "cm");
		content.writeOperator("Do", new PdfName("Fm 1"));
		// A space inside a name is written as #20, and whole numbers are written with no fraction.
		assertEquals("q\n2 0 0 2 10.5 -3 cm\n/Fm#201 Do\n", data(content));
		// The 32-byte length is 2 for q, 19 for the cm line and 11 for the Do line.
		assertEquals(32, content.get("Length").intValue());

		content.restoreState();
		// Data read after another write includes it: the stream is not fixed when first read.
		assertEquals("q\n2 0 0 2 10.5 -3 cm\n/Fm#201 Do\nQ\n", data(content));
	}

	@Test
	public void pathsAreWrittenWithQuadraticsRaisedAndTheFillRuleOfThePath() throws Exception {
		// The quadratic from (0,0) with control (3,3) to (6,0) becomes a cubic with controls two
		// thirds of the way to the quadratic control: (2,2) and (4,2).
		GeneralPath path = new GeneralPath(PathIterator.WIND_EVEN_ODD);
		path.moveTo(0, 0);
		path.quadTo(3, 3, 6, 0);
		path.closePath();
		ContentStream content = new ContentStream();
		// fillPath uses the path's own even-odd rule, giving f*; the next call passes non-zero
		// winding and fills and strokes, giving B.
		content.fillPath(path);
		content.fillStrokePath(path.getPathIterator(null), PathIterator.WIND_NON_ZERO);
		assertEquals("0 0 m\n2 2 4 2 6 0 c\nh\nf*\n0 0 m\n2 2 4 2 6 0 c\nh\nB\n", data(content));
	}

	@Test
	public void textRunsAreWrittenAsOneTextObject() throws Exception {
		ContentStream content = new ContentStream();
		// TextRun is an inner class, so it is created through a ContentStream instance.
		ContentStream.TextRun run = content.new TextRun();
		run.fontName = "F1";
		run.fontSize = 12;
		run.text = "a(b)".getBytes(StandardCharsets.ISO_8859_1);
		run.transform = AffineTransform.getTranslateInstance(5, 7.25);
		content.addTextRuns(java.util.Collections.singletonList(run));
		// The parentheses inside the text are escaped with backslashes, and the translation 5,
		// 7.25 becomes the Tm matrix 1 0 0 1 5 7.25.
		assertEquals("BT\n/F1 12 Tf\n1 0 0 1 5 7.25 Tm\n(a\\(b\\)) Tj\nET\n", data(content));
	}
}
