/*
 * Moves and removes a PostScript XObject's Do command through XObjectGraphicElement, checking the
 * written content after each step and after undo. The element shares the contents and elements
 * vectors with the test, and each edit vector is undone as its own ActionGroup.
 */
package com.solvalio.markup.paint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.XObjectElement;
import com.solvalio.pdf.content.commands.scene.SceneContext;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdfViewer.actions.ActionCommand;
import com.solvalio.pdfViewer.actions.ActionGroup;

import java.awt.geom.Rectangle2D;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * A PostScript XObject has no outline, so it is moved by a matrix in a q ... Q of its own.
 */
public class XObjectGraphicElementTest {

	private static String write(List<ContentCommand> commands) throws PDFException {
		ContentStream out = new ContentStream();
		for (ContentCommand command : commands) {
			command.write(out);
		}
		return new String(out.toBytes(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void moveWrapsTheXObjectInItsOwnMatrixAndRemoveTakesItOut() throws PDFException {
		XObjectElement ps = new XObjectElement(null, "PS0", null);
		Vector<ContentCommand> contents = new Vector<ContentCommand>(List.of(ps));
		Vector<GraphicElement> elements = new Vector<GraphicElement>();
		XObjectGraphicElement element = new XObjectGraphicElement(ps, new SceneContext(new Rectangle2D.Double(0, 0, 100, 100)), null, contents, elements, null);
		elements.add(element);

		Vector<ActionCommand> moves = new Vector<ActionCommand>();
		// y is turned for the page, so a move of 3, 4 is written as the matrix 1 0 0 1 3 -4.
		element.translate(3, 4, moves);
		assertEquals("q\n1 0 0 1 3 -4 cm\n/PS0 Do\nQ\n", write(contents));

		Vector<ActionCommand> removal = new Vector<ActionCommand>();
		element.remove(removal);
		// remove takes out only the Do; the q, cm and Q from the move stay.
		assertEquals("q\n1 0 0 1 3 -4 cm\nQ\n", write(contents));
		assertEquals(List.of(), elements);

		// Undone in the reverse order of the edits, so each undo finds the list as its own edit
		// left it.
		new ActionGroup(removal).undo();
		new ActionGroup(moves).undo();
		assertEquals("/PS0 Do\n", write(contents));
	}
}
