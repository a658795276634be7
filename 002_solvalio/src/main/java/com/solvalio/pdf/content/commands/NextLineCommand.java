/*
 * Writes the operandless T*, for which SceneBase moves the text line down by the current leading.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;

/**
 * Moves to the start of the next text line (T*).
 */
public class NextLineCommand extends ContentCommand {

	@Override
	public void write(ContentStream out) {
		out.appendOperator("T*");
	}
}
