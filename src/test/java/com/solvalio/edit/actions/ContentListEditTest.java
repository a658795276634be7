/*
 * Exercises ContentListEdit on plain command lists. isNeeded reports whether the list is not
 * already a single q ... Q block spanning it. execute wraps the list in place, and undo takes that
 * pair back out. write serialises each command into a ContentStream and decodes it, so operators
 * can be compared as text, one per line.
 */
package com.solvalio.edit.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.LineWidthCommand;
import com.solvalio.pdf.content.commands.RestoreStateCommand;
import com.solvalio.pdf.content.commands.SaveStateCommand;
import com.solvalio.pdf.objects.ContentStream;

import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * A page's content is wrapped in q ... Q before a layer is appended, unless it already is one
 * such block.
 */
public class ContentListEditTest {

	private static String write(List<ContentCommand> commands) throws PDFException {
		ContentStream out = new ContentStream();
		for (ContentCommand command : commands) {
			command.write(out);
		}
		// ISO-8859-1 maps each byte to one char, so the text matches the stream bytes exactly.
		return new String(out.toBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	@Test
	public void contentIsWrappedAndUndoTakesThePairOutAfterLaterAdditions() throws PDFException {
		Vector<ContentCommand> contents = new Vector<ContentCommand>();
		contents.add(new LineWidthCommand(5));
		// A lone 5 w has no block around it, so a wrap is needed.
		assertTrue(ContentListEdit.isNeeded(contents));

		ContentListEdit edit = new ContentListEdit(contents);
		edit.execute();
		assertEquals("q\n5 w\nQ\n", write(contents));
		assertFalse(ContentListEdit.isNeeded(contents));

		// the layer goes after the block; undoing the wrap leaves it in place
		contents.add(new LineWidthCommand(1));
		// The list has grown past the Q, yet undo still removes exactly the q at the start and the
		// Q before 1 w, leaving both widths in their order.
		edit.undo();
		assertEquals("5 w\n1 w\n", write(contents));
	}

	@Test
	public void onlyOneBlockOverTheWholeListCounts() {
		List<ContentCommand> empty = new Vector<ContentCommand>();
		// An empty list holds nothing to isolate, so no wrap is reported.
		assertFalse(ContentListEdit.isNeeded(empty));

		// q Q q Q: the first q closes before the end
		List<ContentCommand> twoBlocks = List.of(new SaveStateCommand(), new RestoreStateCommand(), new SaveStateCommand(), new RestoreStateCommand());
		assertTrue(ContentListEdit.isNeeded(twoBlocks));

		// q q Q Q: one block
		List<ContentCommand> nested = List.of(new SaveStateCommand(), new SaveStateCommand(), new RestoreStateCommand(), new RestoreStateCommand());
		assertFalse(ContentListEdit.isNeeded(nested));

		// an unclosed q
		List<ContentCommand> open = List.of(new SaveStateCommand(), new LineWidthCommand(1));
		assertTrue(ContentListEdit.isNeeded(open));
	}
}
