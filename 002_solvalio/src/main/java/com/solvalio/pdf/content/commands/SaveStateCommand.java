/*
 * Writes q; SceneBase pushes a copy of its state so that a later Q can restore it.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;

/**
 * Saves the graphics state (q).
 */
public class SaveStateCommand extends ContentCommand {

	@Override
	public void write(ContentStream out) {
		out.appendOperator("q");
	}
}
