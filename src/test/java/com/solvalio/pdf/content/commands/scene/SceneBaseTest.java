package com.solvalio.pdf.content.commands.scene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.ContentOperatorRecorder;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.Element2;
import com.solvalio.pdf.content.commands.FormElement;
import com.solvalio.pdf.dialogs.CountingPushbackInputStream;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdfViewer.color.RgbColorSpace;
import com.solvalio.pdfViewer.resources.LayerManager;
import com.solvalio.pdfViewer.resources.PageResources;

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

	private static List<ContentCommand> read(String content, PdfDictionary resources) throws PDFException {
		ContentOperatorRecorder recorder = new ContentOperatorRecorder(new PageResources(null, resources),
				new DocumentContext(null, new LayerManager(), null), resources);
		recorder.processContent(new CountingPushbackInputStream(new ByteArrayInputStream(content.getBytes(StandardCharsets.ISO_8859_1))));
		return recorder.getOperations();
	}

	/** The state each element was drawn in. */
	private static List<SceneContext> states(List<ContentCommand> commands) throws PDFException {
		final List<SceneContext> states = new ArrayList<SceneContext>();
		new SceneBase(new Rectangle2D.Double(0, 0, 100, 100)) {
			@Override
			protected void handleElement(Element2 element) {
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
		List<SceneContext> states = states(read("q 2 0 0 2 10 10 cm 1 0 0 rg 3 w 0 0 m 5 0 l 5 5 l f Q 0 0 m 1 1 l S", new PdfDictionary()));

		assertEquals(2, states.size());
		assertEquals(new Rectangle2D.Double(10, 10, 10, 10), states.get(0).shape.getBounds2D());
		assertSame(RgbColorSpace.getInstance(), states.get(0).fillState.colorSpace);
		assertEquals(3f, states.get(0).lineScaleOp.getWidth());

		// Q restores what q saved
		assertEquals(new Rectangle2D.Double(0, 0, 1, 1), states.get(1).shape.getBounds2D());
		assertEquals(0, states.get(1).fillComponents[0]);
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

		List<SceneContext> result = states(read("/GS1 gs 50 50 m 150 50 l 150 150 l 50 150 l h W n 0 0 m 1 1 l S", resources));

		// the page box (0..100) and the clip (50..150) leave 50..100
		assertEquals(new Rectangle2D.Double(50, 50, 50, 50), result.get(0).clip.getBounds2D());
		assertEquals(1, result.get(0).alphaOp.getParameters().size());
	}
}
