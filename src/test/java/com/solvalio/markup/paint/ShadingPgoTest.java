/*
 * Drives ShadingPgo through translate and remove, and MarkerLinker.link, on content lists holding
 * shading commands, then checks the commands inserted around them and their undo. Page keeps the
 * contents list and implements ContentState with only what these tests use. render links markers
 * once until reset, flushPage is counted, and the page bounds are the 200 x 100 crop box. Each
 * ShadingPgo shares the contents and elements vectors with its Page and the test.
 */
package com.solvalio.markup.paint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.MarkerCommand;
import com.solvalio.pdf.content.commands.RestoreStateCommand;
import com.solvalio.pdf.content.commands.SaveStateCommand;
import com.solvalio.pdf.content.commands.ShadingCommand;
import com.solvalio.pdf.content.commands.scene.SceneContext;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.actions.ActionCommand;
import com.solvalio.pdfViewer.actions.ActionGroup;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * A shading is drawn through its clip, so it is moved by a matrix put in front of a clip marker
 * of its own; linking gives it that marker.
 */
public class ShadingPgoTest {
	private static final Rectangle2D CROP = new Rectangle2D.Double(0, 0, 200, 100);

	/**
	 * The content state of a page as PdfPage keeps it: markers are linked once until reset.
	 */
	private static class Page implements ContentState {
		Vector<ContentCommand> contents;
		/**
		 * rendered guards render, so markers are linked only once until reset; flushes counts
		 * flushPage calls for the asserts.
		 */
		boolean rendered;
		int flushes;

		Page(Vector<ContentCommand> contents) {
			this.contents = contents;
		}

		public void render(Vector<GraphicElement> elements, Vector<ActionCommand> actions) {
			if (!rendered) {
				MarkerLinker.link(contents, elements, actions);
				rendered = true;
			}
		}

		public Shape getPageBounds() {
			return CROP;
		}

		public PdfDictionary getContentDictionary() {
			return null;
		}

		public String writeReference(PDFReference ref) {
			return null;
		}

		public IPDFDocument getOwnerDocument() {
			return null;
		}

		public void flushPage() {
			flushes++;
		}

		public void removeContent(String qname) {
		}

		public String writeElement(PDFStream stream) {
			return null;
		}

		public void reset() {
			rendered = false;
		}
	}

	private static String write(List<ContentCommand> commands) throws PDFException {
		ContentStream out = new ContentStream();
		for (ContentCommand command : commands) {
			command.write(out);
		}
		return new String(out.toBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	private static ShadingPgo shading(ShadingCommand command, Page page, Vector<GraphicElement> elements) {
		// Setting shape to the clip makes the crop box the shading's outline, so the element's
		// shape starts at 0, 0, 200, 100.
		SceneContext context = new SceneContext(CROP);
		context.shape = context.clip;
		ShadingPgo element = new ShadingPgo(command, context, page, page.contents, elements, null);
		elements.add(element);
		return element;
	}

	@Test
	public void moveWrapsTheShadingWithItsClipAndOneMatrix() throws PDFException {
		ShadingCommand sh = new ShadingCommand(null, "Sh0", null);
		Vector<ContentCommand> contents = new Vector<ContentCommand>();
		contents.add(sh);
		Page page = new Page(contents);
		Vector<GraphicElement> elements = new Vector<GraphicElement>();
		ShadingPgo element = shading(sh, page, elements);

		Vector<ActionCommand> edits = new Vector<ActionCommand>();
		// Each move flushes the page once, hence 2 flushes. The two moves of 10, 5 add up to 20,
		// 5, and turning y upwards gives the single matrix 1 0 0 1 20 -10.
		element.translate(10, 5, edits);
		element.translate(10, 5, edits);

		// q, the two moves as one matrix (y turned upwards), the crop box as clip, the shading, Q
		assertEquals(5, contents.size());
		assertSame(SaveStateCommand.class, contents.get(0).getClass());
		assertSame(MarkerCommand.class, contents.get(2).getClass());
		assertSame(sh, contents.get(3));
		assertSame(RestoreStateCommand.class, contents.get(4).getClass());
		assertEquals("1 0 0 1 20 -10 cm\n", write(contents.subList(1, 2)));
		// The shape is the crop box shifted by the summed move.
		assertEquals(new Rectangle2D.Double(20, -10, 200, 100), element.getShape().getBounds2D());
		assertEquals(2, page.flushes);

		// Undoing both moves takes out q, cm, marker and Q together, leaving only the shading.
		new ActionGroup(edits).undo();
		assertEquals(List.of(sh), contents);
	}

	@Test
	public void linkingAgainReplacesTheMarkersOnly() throws PDFException {
		ShadingCommand sh = new ShadingCommand(null, "Sh0", null);
		Vector<ContentCommand> contents = new Vector<ContentCommand>();
		contents.add(sh);
		Page page = new Page(contents);
		Vector<GraphicElement> elements = new Vector<GraphicElement>();
		shading(sh, page, elements);

		Vector<ActionCommand> first = new Vector<ActionCommand>();
		// The first link wraps the shading as q, marker, shading, Q, so the marker sits at index
		// 1.
		MarkerLinker.link(contents, elements, first);
		String linked = write(contents);
		ContentCommand marker = contents.get(1);

		// the marker is made again inside the Save/Restore pair already there
		Vector<ActionCommand> second = new Vector<ActionCommand>();
		MarkerLinker.link(contents, elements, second);
		// Same text and still 4 commands: no second q and Q pair is added.
		assertEquals(linked, write(contents));
		assertEquals(4, contents.size());

		// Undoing the second link puts the first marker object back at index 1; executing it again
		// gives the same text.
		new ActionGroup(second).undo();
		assertSame(marker, contents.get(1));
		assertEquals(4, contents.size());
		new ActionGroup(second).execute();
		assertEquals(linked, write(contents));
	}

	@Test
	public void removeTakesTheCommandOutAndUndoPutsItBack() throws PDFException {
		ShadingCommand sh = new ShadingCommand(null, "Sh0", null);
		ShadingCommand other = new ShadingCommand(null, "Sh1", null);
		Vector<ContentCommand> contents = new Vector<ContentCommand>();
		contents.add(other);
		contents.add(sh);
		Page page = new Page(contents);
		Vector<GraphicElement> elements = new Vector<GraphicElement>();
		ShadingPgo element = shading(sh, page, elements);

		Vector<ActionCommand> edits = new Vector<ActionCommand>();
		// remove takes the shading out of the content list and the element out of elements,
		// leaving only the other shading.
		element.remove(edits);
		assertEquals(List.of(other), contents);
		assertEquals(0, elements.size());

		// once out of the list it is no longer editable: removing again records nothing
		element.remove(edits);
		assertEquals(1, edits.size());

		// Undo puts the shading back after the other one, at its old index.
		new ActionGroup(edits).undo();
		assertEquals(List.of(other, sh), contents);
	}
}
