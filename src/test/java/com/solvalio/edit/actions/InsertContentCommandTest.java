/*
 * Puts two InsertContentCommands into one ActionGroup: a q with a width as a block, then a single
 * Q. Executing them must give the wrapped list, undo must restore the exact original text, and a
 * second execute must reproduce the first result. The second insert's index already counts the two
 * commands added by the first, so the group has to run its members in order.
 */
package com.solvalio.edit.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.LineWidthCommand;
import com.solvalio.pdf.content.commands.RestoreStateCommand;
import com.solvalio.pdf.content.commands.SaveStateCommand;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdfViewer.actions.ActionCommand;
import com.solvalio.pdfViewer.actions.ActionGroup;

import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * Commands put into a content list as an undoable group, a block at once or one by one, as the
 * editor wraps an element in q ... Q.
 */
public class InsertContentCommandTest {

	private static String write(List<ContentCommand> commands) throws PDFException {
		ContentStream out = new ContentStream();
		for (ContentCommand command : commands) {
			command.write(out);
		}
		return new String(out.toBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	@Test
	public void blockAndSingleInsertsUndoAndRedoInOrder() throws PDFException {
		Vector<ContentCommand> contents = new Vector<ContentCommand>();
		contents.add(new LineWidthCommand(1));
		contents.add(new LineWidthCommand(2));
		String before = write(contents);

		Vector<ActionCommand> edits = new Vector<ActionCommand>();
		// a q and a width as one block before the second command, then the Q after it
		List<ContentCommand> block = List.of(new SaveStateCommand(), new LineWidthCommand(3));
		edits.add(new InsertContentCommand(block, contents, 1));
		// After the block the list is 1 w, q, 3 w, 2 w, which is four commands, so index 4 appends
		// the Q right after 2 w.
		edits.add(new InsertContentCommand(new RestoreStateCommand(), contents, 4));
		ActionGroup group = new ActionGroup(edits);

		group.execute();
		String after = write(contents);
		assertEquals("1 w\nq\n3 w\n2 w\nQ\n", after);

		// To get back the original text, each insertion must be undone at the index it was made
		// at, which holds when the Q is taken out before the block.
		group.undo();
		assertEquals(before, write(contents));
		group.execute();
		assertEquals(after, write(contents));
	}
}
