package com.solvalio.graphics.output;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.graphics.PaintResourceRegistry;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.compositing.BlendComposite;
import com.solvalio.pdf.compositing.BlendMode;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The content stream a page is drawn into: paints, alphas and blend modes are written only when
 * they change, through the resources of the page; a copy of it is drawn on apart.
 */
public class PageContentBuilderTest {

	/**
	 * The page's side: it names each graphics state and pattern asked for.
	 */
	private static class Resources implements PaintResourceRegistry {
		List<String> states = new ArrayList<String>();
		int patterns;

		public String getGradientPatternName(GradientPaint paint) {
			return "P" + (++patterns);
		}

		public String getGroupName(double fillAlpha, double strokeAlpha, String blendMode) {
			states.add(fillAlpha + " " + strokeAlpha + " " + blendMode);
			return "GS" + states.size();
		}
	}

	private static String text(PageContentBuilder stream) throws PDFException {
		return new String(stream.getContentBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	/**
	 * What was drawn after the opening q, without the closing Q.
	 */
	private static String body(PageContentBuilder stream) throws PDFException {
		String text = text(stream);
		return text.substring(text.indexOf("q\n") + 2, text.length() - "\nQ\n".length());
	}

	@Test
	public void drawsAFilledRectangle() throws PDFException {
		PageContentBuilder stream = new PageContentBuilder();
		Resources page = new Resources();

		stream.setFillPaint(Color.red, page);
		stream.appendPath(new Rectangle2D.Double(10, 20, 30, 40).getPathIterator(null), 0, 0, PageContentBuilder.FILL_OP);
		// the same paint again writes nothing
		stream.setFillPaint(Color.red, page);

		assertEquals("1.0 1.0 1.0 rg\n0.0 0.0 0.0 RG\nq\n"
				+ "1.00 0.00 0.00 rg\n"
				+ "10.00 20.00 m\n40.00 20.00 l\n40.00 60.00 l\n10.00 60.00 l\n10.00 20.00 l\nh\nf\n"
				+ "\nQ\n", text(stream));
		assertEquals(0, page.states.size());
	}

	@Test
	public void alphaAndMultiplyGoThroughAGraphicsState() throws PDFException {
		PageContentBuilder stream = new PageContentBuilder();
		Resources page = new Resources();

		// a half transparent colour under a half transparent composite: a quarter
		stream.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		stream.setFillPaint(new Color(0, 0, 255, 128), page);
		assertEquals("0.25098039215686274 0.5 null", page.states.get(0));

		stream.setComposite(new BlendComposite(BlendMode.forName("Multiply"), 1f));
		stream.setStrokePaint(Color.black, page);
		assertEquals("0.5019607843137255 1.0 Multiply", page.states.get(1));

		assertEquals("/GS1 gs\n0.00 0.00 1.00 rg\n/GS2 gs\n", body(stream));
	}

	@Test
	public void gradientIsAPatternAndPathsGoOnAfterClose() throws PDFException {
		PageContentBuilder stream = new PageContentBuilder();
		Resources page = new Resources();

		stream.setStrokePaint(new GradientPaint(0, 0, Color.red, 10, 0, Color.blue), page);
		// the same gradient, a new object: no new pattern
		stream.setStrokePaint(new GradientPaint(0, 0, Color.red, 10, 0, Color.blue), page);
		GeneralPath path = new GeneralPath();
		path.moveTo(1, 1);
		path.lineTo(2, 1);
		path.closePath();
		path.lineTo(3, 3);
		stream.appendPath(path.getPathIterator(null), 0, 0, PageContentBuilder.STROKE_OP);

		assertEquals("/Pattern CS\n/P1 SCN\n1.00 1.00 m\n2.00 1.00 l\nh\n1.00 1.00 m\n3.00 3.00 l\nS\n",
				body(stream));
		assertEquals(1, page.patterns);
	}

	@Test
	public void aCopyAndItsOriginalAreDrawnOnApart() throws PDFException {
		PageContentBuilder stream = new PageContentBuilder();
		stream.appendString("1 0 0 1 5 5 cm\n");
		PageContentBuilder copy = (PageContentBuilder) stream.copy();

		stream.appendString("0 0 10 10 re f\n");
		copy.appendString("0 0 20 20 re S\n");

		assertEquals("1 0 0 1 5 5 cm\n0 0 10 10 re f\n", body(stream));
		assertEquals("1 0 0 1 5 5 cm\n0 0 20 20 re S\n", body(copy));
	}

	@Test
	public void aCopyKeepsTheTextRenderModeItsContentIsIn() throws PDFException {
		PageContentBuilder stream = new PageContentBuilder();
		stream.setTextRenderMode(PageContentBuilder.TEXT_RENDER_STROKE);
		PageContentBuilder copy = (PageContentBuilder) stream.copy();

		// the copy's content strokes text: filling it again needs a Tr
		copy.setTextRenderMode(PageContentBuilder.TEXT_RENDER_FILL);
		assertEquals("1 Tr\n0 Tr\n", body(copy));
	}
}
