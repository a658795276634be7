/*
 * Writes BT alone; the text commands that follow run until a later ET closes the object.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;

/**
 * Begins a text object (BT).
 */
public class BeginTextCommand extends ContentCommand {

	@Override
	public void write(ContentStream out) {
		out.appendOperator("BT");
	}
}
