/*
 * Writes the XObject's resource name and Do. As a drawing command it reaches the scene's
 * handleElement, where outline finds no shape for it, so context.shape is null.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdfViewer.layers.VisibilityGroup;

import java.util.List;

/**
 * Draws an XObject that is neither an image nor a form (a PostScript XObject) under its resource name (Do).
 */
public class XObjectElement extends DrawingCommand {
	private PDFStream stream;
	private String resourceName;

	public XObjectElement(PDFStream stream, String resourceName, List<VisibilityGroup> optionalContent) {
		super(optionalContent);
		this.stream = stream;
		this.resourceName = resourceName;
	}

	@Override
	public void write(ContentStream out) {
		out.appendName(resourceName);
		out.appendOperator("Do");
	}
}
