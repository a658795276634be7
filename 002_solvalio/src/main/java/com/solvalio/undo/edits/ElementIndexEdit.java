/*
 * Undo entry that restores copies of a TextFieldContext. The constructor takes the copy before the
 * change and store takes the copy after it; undo and execute apply them with showAs, and setText
 * sets the name shown.
 */
package com.solvalio.undo.edits;

import com.solvalio.pdf.content.commands.TextFieldContext;
import com.solvalio.pdfViewer.actions.ActionCommand;

/**
 * A change of a text element of a content list, as an action that can be undone: made before the
 * change, it keeps what the element shows then; {@link #store()}, called once the change is made,
 * keeps what it shows after. Undo shows the first again, redo the second.
 */
public class ElementIndexEdit implements ActionCommand {
	private TextFieldContext content;
	private TextFieldContext before;
	private TextFieldContext after;
	private String text;

	/**
	 * @param content the text element changed
	 * @param kind what changes: 1 how the text is drawn (the chars shown stay), 2 the chars shown
	 */
	public ElementIndexEdit(TextFieldContext content, int kind) {
		this.content = content;
		before = content.copy();
	}

	/**
	 * Keeps what the element shows now, after the change, for redo.
	 */
	public void store() {
		after = content.copy();
	}

	@Override
	public void execute() {
		// Does nothing until store has been called, so executing the edit before the change is
		// complete leaves the element untouched.
		if (after != null)
			content.showAs(after);
	}

	@Override
	public void undo() {
		// Applies the copy taken at construction, so the edit must be created before the element
		// is changed.
		content.showAs(before);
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
