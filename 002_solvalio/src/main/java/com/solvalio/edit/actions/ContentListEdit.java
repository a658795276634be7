/*
 * Puts a save/restore pair around a content list as an undoable action. isNeeded decides whether
 * the list needs the pair, execute inserts this edit's own two command objects at the front and
 * the back, and undo removes them again. The same two objects are reused on every redo.
 */
package com.solvalio.edit.actions;

import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.RestoreStateCommand;
import com.solvalio.pdf.content.commands.SaveStateCommand;
import com.solvalio.pdfViewer.actions.ActionCommand;

import java.util.List;

/**
 * Wraps a page's content list in q ... Q, so that the graphics state its commands leave behind
 * cannot change what is appended after them; undo takes the pair out again.
 */
public class ContentListEdit implements ActionCommand {
	private List<ContentCommand> contents;
	private SaveStateCommand save = new SaveStateCommand();
	private RestoreStateCommand restore = new RestoreStateCommand();
	private String text;

	public ContentListEdit(List<ContentCommand> contents) {
		this.contents = contents;
	}

	/**
	 * True unless the list is empty or already one q ... Q block: its first q closed by its last
	 * Q.
	 */
	public static boolean isNeeded(List<ContentCommand> contents) {
		if (contents.isEmpty()) {
			return false;
		}
		if (!(contents.get(0) instanceof SaveStateCommand)) {
			return true;
		}
		int depth = 0;
		for (int i = 0; i < contents.size(); i++) {
			ContentCommand command = contents.get(i);
			if (command instanceof SaveStateCommand) {
				depth++;
			} else if (command instanceof RestoreStateCommand) {
				depth--;
				// the first q is closed here: the block must end with it
				if (depth == 0) {
					// Example: q cm Q q re Q closes its first q at index 2, not at the last index
					// 5, so the pair is needed. q q Q Q closes it at the last index, so it is not.
					return i != contents.size() - 1;
				}
			}
		}
		// This is reached when the first q is never closed, as in q re, and then the pair is
		// added.
		return true;
	}

	@Override
	public void execute() {
		contents.add(0, save);
		contents.add(restore);
	}

	/**
	 * Takes out the pair this edit put in, wherever commands added since have moved them.
	 */
	@Override
	public void undo() {
		// List.remove(Object) takes out the first element equal to each held command, not the
		// element at a fixed position.
		contents.remove(save);
		contents.remove(restore);
	}

	@Override
	public void setText(String txt) {
		text = txt;
	}

	@Override
	public String getDisplayName() {
		return text;
	}
}
