/*
 * Writes the intent name as the one operand of ri; the scene walk keeps no rendering intent.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PdfName;

/**
 * Sets the colour rendering intent (ri).
 */
public class RenderingIntentCommand extends ContentCommand {
	private PdfName intent;

	public RenderingIntentCommand(PdfName intent) {
		this.intent = intent;
	}

	@Override
	public void write(ContentStream out) {
		out.appendObject(intent);
		out.appendOperator("ri");
	}
}
