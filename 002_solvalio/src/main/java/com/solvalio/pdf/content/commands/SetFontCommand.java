package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdfViewer.font.FontBase;

/**
 * Sets the text font and size (Tf): the font under its resource name, at the font's size.
 */
public class SetFontCommand extends ContentCommand {
	private FontBase font;
	private String resourceName;

	public SetFontCommand(FontBase font, String resourceName) {
		this.font = font;
		this.resourceName = resourceName;
	}

	@Override
	public void write(ContentStream out) {
		out.appendName(resourceName);
		out.appendNumber(font.getSize());
		out.appendOperator("Tf");
	}
}
