/*
 * Inserts a run of content commands at a fixed index as an undoable action. Undo removes exactly
 * that many commands starting at the same index, so it relies on the list around them being as
 * execute left it.
 */
package com.solvalio.edit.actions;

import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdfViewer.actions.ActionCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Inserts commands into a page's content list at an index, and takes them out again on undo. The
 * index is the one the first command gets when this action runs, after the actions before it in a
 * group.
 */
public class InsertContentCommand implements ActionCommand {
	private List<ContentCommand> commands;
	private List<ContentCommand> contents;
	private int index;
	private String text;

	public InsertContentCommand(ContentCommand command, List<ContentCommand> contents, int index) {
		this(Collections.singletonList(command), contents, index);
	}

	/**
	 * Inserts the commands one after the other, in their order.
	 */
	public InsertContentCommand(List<ContentCommand> commands, List<ContentCommand> contents, int index) {
		// The commands are copied into a list this action owns. Later changes to the caller's list
		// therefore change neither what is inserted nor how many commands undo removes.
		this.commands = new ArrayList<ContentCommand>(commands);
		this.contents = contents;
		this.index = index;
	}

	@Override
	public void execute() {
		contents.addAll(index, commands);
	}

	@Override
	public void undo() {
		// With index 3 and two commands, execute puts them at 3 and 4 and undo clears the range 3
		// to 5, end excluded. With no commands the list is unchanged both ways.
		contents.subList(index, index + commands.size()).clear();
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
