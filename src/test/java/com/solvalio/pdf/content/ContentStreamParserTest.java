/*
 * Parses a page's content from two streams into display operators, draws each operator onto a
 * 100x100 image, and checks pixel colors. The first stream scales by 2 and clips before filling
 * red, then Q undoes both. The second stream fills a small blue square and draws a form XObject
 * that fills 100x100 green. The checks confirm three things: the clip bounds the red, Q drops the
 * scale and the clip, and the form is cut to its BBox moved by its Matrix. Pixels that nothing
 * paints keep the zero that BufferedImage starts with, so they read as black.
 */
package com.solvalio.pdf.content;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdfViewer.graphics.GraphicsContext;
import com.solvalio.pdfViewer.operators.Operator;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.GraphicsState;
import com.solvalio.pdfViewer.resources.PageResources;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * A content stream parsed into display operators and drawn: clipping, save/restore of the
 * transform, and a form XObject drawn through its Matrix inside its BBox.
 */
public class ContentStreamParserTest {

	/**
	 * Wraps the text's bytes as unfiltered stream data, so the parser reads the operators as
	 * written.
	 */
	private static PDFStream stream(String content) {
		PDFStream s = new PDFStream();
		s.setStreamData(content.getBytes(), null);
		return s;
	}

	/**
	 * Builds a PDF array of integers, as used for BBox and Matrix entries.
	 */
	private static PdfArray numbers(int... values) {
		PdfArray array = new PdfArray();
		for (int v : values) {
			array.add(new PdfNumber(v));
		}
		return array;
	}

	@Test
	public void parsedOperatorsDrawClippedPathsAndForms() throws Exception {
		PDFStream form = stream("0 1 0 rg 0 0 100 100 re f");
		form.put("Subtype", new PdfName("Form"));
		form.put("BBox", numbers(0, 0, 10, 10));
		form.put("Matrix", numbers(1, 0, 0, 1, 50, 50));
		PdfDictionary xobjects = new PdfDictionary();
		xobjects.put("Fm1", form);
		PdfDictionary resources = new PdfDictionary();
		resources.put("XObject", xobjects);

		Vector contents = new Vector();
		// The clip 0 0 10 10 under the scale of 2 covers device 0..20, so the red 0..100 x 0..50
		// fill shows only in that 20x20 corner.
		contents.add(stream("q 2 0 0 2 0 0 cm 0 0 10 10 re W n 1 0 0 rg 0 0 100 50 re f Q"));
		// A second stream continues the page's content
		contents.add(stream("0 0 1 rg 30 30 5 5 re f /Fm1 Do"));
		ContentStreamParser parser = new ContentStreamParser(new PageResources(null, resources), new FormFieldContext());
		parser.parse(contents, new GraphicsState());

		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		GraphicsContext gc = new GraphicsContext(g);
		// The operators draw in parse order, one stream after the other, so later fills paint over
		// earlier ones.
		for (Object op : parser.getOperators()) {
			((Operator) op).draw(gc);
		}
		g.dispose();

		// Red only inside the clip, scaled by the cm that Q then undid
		assertEquals(0xff0000, img.getRGB(5, 5) & 0xffffff);
		// 40,10 lies inside the red rectangle but outside the 20x20 clip, so it stays unpainted.
		assertEquals(0x000000, img.getRGB(40, 10) & 0xffffff);
		// The blue square covers 30..35 at scale 1, which proves Q restored both the transform and
		// the clip.
		assertEquals(0x0000ff, img.getRGB(32, 32) & 0xffffff);
		// The form fills its whole space, but shows only inside its BBox moved by its Matrix
		assertEquals(0x00ff00, img.getRGB(55, 55) & 0xffffff);
		// The BBox 0..10 moved by 50,50 covers 50..60, so 65,65 is outside it even though the
		// form's fill reaches there.
		assertEquals(0x000000, img.getRGB(65, 65) & 0xffffff);
	}
}
