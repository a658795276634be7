package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.ContentStream;

/**
 * One operator of a content stream with its operands, as read from a page or a form, or as built
 * by the editor. A list of them is the editable content of a page: commands are moved, removed and
 * added in the list, and the list is written back as a content stream.
 */
public abstract class ContentCommand {

	/**
	 * Writes the operands and the operator in content stream syntax.
	 */
	public abstract void write(ContentStream out) throws PDFException;
}
