/*
 * Writes ET, which closes the text object opened by the last BT.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;

/**
 * Ends a text object (ET).
 */
public class EndTextCommand extends ContentCommand {

	@Override
	public void write(ContentStream out) {
		out.appendOperator("ET");
	}
}
