/*
 * Forwards all four calls, label included, to the wrapped command, so a subclass can override
 * execute or undo, call super and add its own steps.
 */
package com.solvalio.pdfViewer.actions;

import com.solvalio.pdf.PDFException;

/**
 * An action that does what another one does; subclasses add what has to follow it.
 */
public class ActionWrapper implements ActionCommand {
	private ActionCommand command;

	public ActionWrapper(ActionCommand command) {
		this.command = command;
	}

	@Override
	public void execute() throws PDFException {
		command.execute();
	}

	@Override
	public void undo() throws PDFException {
		command.undo();
	}

	@Override
	public void setText(String txt) {
		command.setText(txt);
	}

	@Override
	public String getDisplayName() {
		return command.getDisplayName();
	}
}
