/*
 * Records the operators of a content string into commands, then runs them through a SceneBase over
 * a 100x100 page box. A snapshot of the scene's context is taken at each drawn element or form.
 * The tests check what each snapshot holds: transform and path bounds, color space and components,
 * line width, clip, alpha, and the text state and matrix, including restores by Q.
 */
package com.solvalio.pdf.content.commands.scene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.ContentOperatorRecorder;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.DrawingCommand;
import com.solvalio.pdf.content.commands.FormElement;
import com.solvalio.pdf.dialogs.CountingPushbackInputStream;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdfViewer.color.RgbColorSpace;
import com.solvalio.pdfViewer.resources.LayerManager;
import com.solvalio.pdfViewer.resources.PageResources;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The graphics state a scene gives each element of a content list read from a page.
 */
public class SceneBaseTest {

	/**
	 * Fonts, ExtGStates and other resources are looked up in the given dictionary.
	 */
	private static List<ContentCommand> read(String content, PdfDictionary resources) throws PDFException {
		ContentOperatorRecorder recorder = new ContentOperatorRecorder(new PageResources(null, resources),
				new DocumentContext(null, new LayerManager(), null), resources);
		recorder.processContent(new CountingPushbackInputStream(new ByteArrayInputStream(content.getBytes(StandardCharsets.ISO_8859_1))));
		return recorder.getOperations();
	}

	/** The state each element was drawn in. */
	private static List<SceneContext> states(List<ContentCommand> commands) throws PDFException {
		final List<SceneContext> states = new ArrayList<SceneContext>();
		// The page box 0..100 is the starting clip.
		new SceneBase(new Rectangle2D.Double(0, 0, 100, 100)) {
			@Override
			protected void handleElement(DrawingCommand element) {
				// The context is stored as a copy, so later changes to it do not show in snapshots
				// already taken.
				states.add(context.copy());
			}

			@Override
			protected void handleForm(FormElement form) {
				states.add(context.copy());
			}
		}.process(commands);
		return states;
	}

	@Test
	public void elementsGetTheStateOfTheirPlaceInTheList() throws PDFException {
		// cm scales by 2 and moves by 10, so the 0..5 path becomes 10..20; the fill is element 0
		// and the stroke after Q is element 1.
		List<SceneContext> states = states(read("q 2 0 0 2 10 10 cm 1 0 0 rg 3 w 0 0 m 5 0 l 5 5 l f Q 0 0 m 1 1 l S", new PdfDictionary()));

		assertEquals(2, states.size());
		assertEquals(new Rectangle2D.Double(10, 10, 10, 10), states.get(0).shape.getBounds2D());
		assertSame(RgbColorSpace.getInstance(), states.get(0).fillState.colorSpace);
		// The width is 3 as given by w, not scaled by the cm.
		assertEquals(3f, states.get(0).lineScaleOp.getWidth());

		// Q restores what q saved
		assertEquals(new Rectangle2D.Double(0, 0, 1, 1), states.get(1).shape.getBounds2D());
		// After Q, the fill color is back to its starting value, whose first component is 0.
		assertEquals(0, states.get(1).fillComponents[0]);
		// Once Q removes the w, no line width operator applies.
		assertNull(states.get(1).lineScaleOp);
	}

	@Test
	public void clipsIntersectAndAlphaComesFromTheGraphicsState() throws PDFException {
		PdfDictionary gs = new PdfDictionary();
		gs.put("ca", new PdfNumber(0.5));
		PdfDictionary states = new PdfDictionary();
		states.put("GS1", gs);
		PdfDictionary resources = new PdfDictionary();
		resources.put("ExtGState", states);

		// The clip square is 50..150 with the page box 0..100, and ca is 0.5 in GS1.
		List<SceneContext> result = states(read("/GS1 gs 50 50 m 150 50 l 150 150 l 50 150 l h W n 0 0 m 1 1 l S", resources));

		// the page box (0..100) and the clip (50..150) leave 50..100
		assertEquals(new Rectangle2D.Double(50, 50, 50, 50), result.get(0).clip.getBounds2D());
		// The alpha operator carries exactly one operand.
		assertEquals(1, result.get(0).alphaOp.getParameters().size());
	}

	@Test
	public void textGetsItsLineAndTheTextParameters() throws PDFException {
		// The text operators set these values in order: Tz 50 gives a horizontal scale of 0.5, TL
		// 14 the leading, Ts the rise and Tr the render mode. Then q 0 Tr and Q bracket the third
		// text.
		List<SceneContext> result = states(read("BT 2 Tc 3 Tw 50 Tz 14 TL 1 Ts 2 Tr 1 0 0 1 72 700 Tm (a) Tj T* (b) Tj"
				+ " 10 -20 TD q 0 Tr (c) Tj Q (d) Tj ET", new PdfDictionary()));

		assertEquals(4, result.size());
		TextState first = result.get(0).textState;
		assertEquals(2, first.charSpacing);
		assertEquals(3, first.wordSpacing);
		assertEquals(0.5, first.horizontalScale);
		// The field named scale holds the TL leading.
		assertEquals(14, first.scale);
		assertEquals(1, first.rise);
		assertEquals(2, first.renderMode);
		assertEquals(AffineTransform.getTranslateInstance(72, 700), first.getTextMatrix());
		// T* goes down by the leading
		assertEquals(AffineTransform.getTranslateInstance(72, 686), result.get(1).textState.getTextMatrix());
		// TD moves from the line start and sets the leading
		assertEquals(AffineTransform.getTranslateInstance(82, 666), result.get(2).textState.getTextMatrix());
		// TD 10 -20 sets the leading to 20, the negated y.
		assertEquals(20, result.get(2).textState.scale);
		assertEquals(0, result.get(2).textState.renderMode);
		// the render mode is part of the graphics state: Q brings 2 back
		assertEquals(2, result.get(3).textState.renderMode);
	}

	@Test
	public void lineStartIsWhereTheTextStandsFromTheLine() {
		TextState text = new TextState();
		AffineTransform tm = AffineTransform.getTranslateInstance(72, 700);
		tm.scale(2, 2);
		// The translation is set first and then scaled by 2, so text-space units are doubled on
		// the page.
		text.setTextMatrix(tm);
		// the text shown so far moved the text matrix 10 units along the line
		text.getTextMatrix().translate(10, 0);
		// The line start is 10 in text-space units, not 20 on the page, because it is measured
		// before the scale.
		assertEquals(10, text.getLineStart()[0]);
		assertEquals(0, text.getLineStart()[1]);

		// a Td to the line start lands where the text stands
		TextState moved = text.copy();
		moved.moveLine(text.getLineStart()[0], text.getLineStart()[1]);
		assertEquals(text.getTextMatrix(), moved.getTextMatrix());

		// Syncing takes the current text matrix as the new line start, so the offset drops to 0.
		text.syncLineMatrix();
		assertEquals(0, text.getLineStart()[0]);
	}

	@Test
	public void eachTextStartsWhereTheTextBeforeItEnded() throws PDFException {
		PdfDictionary helvetica = new PdfDictionary();
		helvetica.put("Type", new PdfName("Font"));
		helvetica.put("Subtype", new PdfName("Type1"));
		helvetica.put("BaseFont", new PdfName("Helvetica"));
		PdfDictionary fonts = new PdfDictionary();
		fonts.put("F1", helvetica);
		PdfDictionary resources = new PdfDictionary();
		resources.put("Font", fonts);

		// Each snapshot is taken where that show starts, so its x is the end of the text shown
		// before it.
		List<SceneContext> result = states(read("BT /F1 10 Tf 1 0 0 1 100 700 Tm (AB) Tj (C) Tj [(C) 500 (A)] TJ (B) Tj ET", resources));

		// Helvetica: A and B 667, C 722 thousandths of the size
		assertEquals(100, result.get(0).textState.getTextMatrix().getTranslateX(), 1e-9);
		// AB is 6.67 + 6.67, so the second show starts at 113.34; adding C's 7.22 gives 120.56.
		assertEquals(113.34, result.get(1).textState.getTextMatrix().getTranslateX(), 1e-9);
		assertEquals(120.56, result.get(2).textState.getTextMatrix().getTranslateX(), 1e-9);
		// the adjustment of 500 moves back half the size
		assertEquals(120.56 + 7.22 - 5 + 6.67, result.get(3).textState.getTextMatrix().getTranslateX(), 1e-9);
		// Horizontal text never changes y.
		assertEquals(700, result.get(3).textState.getTextMatrix().getTranslateY(), 1e-9);
	}
}
