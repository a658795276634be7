/*
 * Runs a list of commands as one undoable unit, under a single label of its own.
 */
package com.solvalio.pdfViewer.actions;

import com.solvalio.pdf.PDFException;

import java.util.Vector;

/**
 * Several actions done as one: in their order, and undone in the reverse order.
 */
public class ActionGroup implements ActionCommand {
	/**
	 * Held as passed in, not copied; an exception from one command stops the loop, leaving the
	 * earlier ones done.
	 */
	private Vector<ActionCommand> commands;
	private String text;

	public ActionGroup(Vector<ActionCommand> commands) {
		this.commands = commands;
	}

	@Override
	public void execute() throws PDFException {
		for (int i = 0; i < commands.size(); i++) {
			commands.get(i).execute();
		}
	}

	@Override
	public void undo() throws PDFException {
		for (int i = commands.size() - 1; i >= 0; i--) {
			commands.get(i).undo();
		}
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
