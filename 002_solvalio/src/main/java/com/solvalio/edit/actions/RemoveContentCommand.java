/*
 * Removes a content command by position as an undoable action. Execute removes whatever sits at
 * index, and undo reinserts the held command there, shifting the later commands back by one.
 */
package com.solvalio.edit.actions;

import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdfViewer.actions.ActionCommand;

import java.util.List;

/**
 * Removes a command from a page's content list at an index, and puts it back there on undo. The
 * index is the one the command has when this action runs, after the actions before it in a group.
 */
public class RemoveContentCommand implements ActionCommand {
	/**
	 * Only undo reads this field. Execute removes by index and never checks that the command it
	 * removes is this one.
	 */
	private ContentCommand command;
	private List<ContentCommand> contents;
	private int index;
	private String text;

	public RemoveContentCommand(ContentCommand command, List<ContentCommand> contents, int index) {
		this.command = command;
		this.contents = contents;
		this.index = index;
	}

	@Override
	public void execute() {
		contents.remove(index);
	}

	@Override
	public void undo() {
		contents.add(index, command);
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
