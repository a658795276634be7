/*
 * Writes its leading before TL. SceneBase stores it in the text state's scale field, which T*, '
 * and " move down by.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;

/**
 * Sets the text leading (TL).
 */
public class TextLeadingCommand extends ContentCommand {
	private double leading;

	public TextLeadingCommand(double leading) {
		this.leading = leading;
	}

	public double getLeading() {
		return leading;
	}

	public void setLeading(double leading) {
		this.leading = leading;
	}

	@Override
	public void write(ContentStream out) {
		out.appendNumber(leading);
		out.appendOperator("TL");
	}
}
