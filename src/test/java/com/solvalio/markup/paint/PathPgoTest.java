/*
 * Moves one filled square drawn through a scale of 2 with PathPgo.translate, then checks the
 * content list, the element's shape on the page and undo. The element shares the contents and
 * elements vectors with the test, and the edits vector collects what ActionGroup later undoes.
 */
package com.solvalio.markup.paint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.LineWidthCommand;
import com.solvalio.pdf.content.commands.PathCommand;
import com.solvalio.pdf.content.commands.scene.SceneContext;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdfViewer.actions.ActionCommand;
import com.solvalio.pdfViewer.actions.ActionGroup;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * A path is moved by putting the moved path in place of the old one; the commands around it stay.
 */
public class PathPgoTest {

	private static String write(List<ContentCommand> commands) throws PDFException {
		ContentStream out = new ContentStream();
		for (ContentCommand command : commands) {
			command.write(out);
		}
		return new String(out.toBytes(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void moveReplacesThePathByOneMovedInUserSpace() throws PDFException {
		PathCommand square = new PathCommand(new GeneralPath(new Rectangle2D.Double(0, 0, 10, 10)), "f", null);
		LineWidthCommand width = new LineWidthCommand(2);
		// The width command stands before the path and must come through the move as the same
		// object.
		Vector<ContentCommand> contents = new Vector<ContentCommand>(List.of(width, square));
		String before = write(contents);

		// drawn at twice the size: 10 on the screen is 5 in user space
		SceneContext scene = new SceneContext(new Rectangle2D.Double(0, 0, 100, 100));
		scene.transform = AffineTransform.getScaleInstance(2, 2);
		Vector<GraphicElement> elements = new Vector<GraphicElement>();
		PathPgo element = new PathPgo(square, scene, null, contents, elements, null);
		elements.add(element);

		Vector<ActionCommand> edits = new Vector<ActionCommand>();
		// The move of 10, 4 on the page, divided by the scale of 2, is 5, 2 in user space; with y
		// turned, the square's bounds move to 5, -2. On the page the shape is twice that: at 10,
		// -4 and 20 wide.
		element.translate(10, 4, edits);

		assertSame(width, contents.get(0));
		assertEquals(new Rectangle2D.Double(5, -2, 10, 10), ((PathCommand) contents.get(1)).getPath().getBounds2D());
		assertEquals(new Rectangle2D.Double(10, -4, 20, 20), element.getShape().getBounds2D());
		assertTrue(element.isEditable());

		// Undo puts back the original PathCommand object, not an equal copy, so the written text
		// matches exactly.
		new ActionGroup(edits).undo();
		assertEquals(before, write(contents));
		assertSame(square, contents.get(1));
	}
}
