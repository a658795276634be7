/*
 * Builds a six-command list with a marked-content section at indices 1 to 4. The section is
 * removed with one RemoveContentCommand per command, all in one ActionGroup. Executing must leave
 * only the two line widths, and undo must restore the original text.
 */
package com.solvalio.edit.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.EndMarkedContentCommand;
import com.solvalio.pdf.content.commands.LineWidthCommand;
import com.solvalio.pdf.content.commands.RestoreStateCommand;
import com.solvalio.pdf.content.commands.SaveStateCommand;
import com.solvalio.pdf.content.commands.BeginMarkedContentCommand;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdfViewer.actions.ActionCommand;
import com.solvalio.pdfViewer.actions.ActionGroup;

import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * Commands removed from a content list as one undoable group, each at the index it has once the
 * removals before it are done (as a page removes the content of a layer).
 */
public class RemoveContentCommandTest {

	private static String write(List<ContentCommand> commands) throws PDFException {
		ContentStream out = new ContentStream();
		for (ContentCommand command : commands) {
			command.write(out);
		}
		return new String(out.toBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	@Test
	public void groupRemovesTheSectionAndUndoPutsItBack() throws PDFException {
		Vector<ContentCommand> contents = new Vector<ContentCommand>();
		contents.add(new LineWidthCommand(1));
		contents.add(new BeginMarkedContentCommand("Artifact"));
		contents.add(new SaveStateCommand());
		contents.add(new RestoreStateCommand());
		contents.add(new EndMarkedContentCommand());
		contents.add(new LineWidthCommand(2));
		String before = write(contents);

		// the section is at 1..4; each removal at the index left by the ones before it
		Vector<ActionCommand> removals = new Vector<ActionCommand>();
		int decrement = 0;
		for (int i = 1; i <= 4; i++) {
			// Each command object is taken from the list before any change, while its index is
			// lowered by the number of removals that run before it. i = 1, 2, 3 and 4 give 1 - 0,
			// 2 - 1, 3 - 2 and 4 - 3, so every removal targets index 1 in turn.
			removals.add(new RemoveContentCommand(contents.get(i), contents, i - decrement++));
		}
		ActionGroup group = new ActionGroup(removals);

		group.execute();
		assertEquals("1 w\n2 w\n", write(contents));

		// Putting the commands back at index 1 in reverse order (EMC, then Q, q and BDC) rebuilds
		// BDC q Q EMC in its original order.
		group.undo();
		assertEquals(before, write(contents));
	}
}
