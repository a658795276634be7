/*
 * Writes its integer mode before Tr; SceneBase keeps it in the text state and hands it to the
 * layout that measures text.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;

/**
 * Sets the text rendering mode (Tr).
 */
public class TextRenderingModeCommand extends ContentCommand {
	private int mode;

	public TextRenderingModeCommand(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	@Override
	public void write(ContentStream out) {
		out.appendNumber(mode);
		out.appendOperator("Tr");
	}
}
