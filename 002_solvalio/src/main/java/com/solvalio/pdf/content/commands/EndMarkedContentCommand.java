/*
 * Writes EMC, which closes the innermost open BMC or BDC section.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;

/**
 * Ends a marked content section (EMC).
 */
public class EndMarkedContentCommand extends ContentCommand {

	@Override
	public void write(ContentStream out) {
		out.appendOperator("EMC");
	}
}
