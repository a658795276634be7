/*
 * Is written back as the tag name, then the properties object if there is one, then BMC or BDC.
 * Which operator is used depends only on whether properties is null.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PdfObject;

/**
 * Begins a marked content section with a tag (BMC), or with a tag and its properties (a
 * dictionary or the name of a Properties resource) (BDC).
 */
public class BeginMarkedContentCommand extends ContentCommand {
	private String tag;
	private PdfObject properties;

	public BeginMarkedContentCommand(String tag) {
		this.tag = tag;
	}

	public BeginMarkedContentCommand(String tag, PdfObject properties) {
		this.tag = tag;
		this.properties = properties;
	}

	public String getTag() {
		return tag;
	}

	public PdfObject getProperties() {
		return properties;
	}

	@Override
	public void write(ContentStream out) {
		out.appendName(tag);
		// A null property list gives the short form: the tag, then BMC. A dictionary or a resource
		// name is written between the tag and BDC.
		if (properties == null) {
			out.appendOperator("BMC");
		} else {
			out.appendObject(properties);
			out.appendOperator("BDC");
		}
	}
}
