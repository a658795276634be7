/*
 * Writes the operandless Q; SceneBase then restores the context it pushed at the matching q.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;

/**
 * Restores the graphics state last saved (Q).
 */
public class RestoreStateCommand extends ContentCommand {

	@Override
	public void write(ContentStream out) {
		out.appendOperator("Q");
	}
}
