/*
 * Writes a shading by its resource name with sh. SceneBase gives it the current clip as its
 * outline, because sh paints the whole clipping area.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdfViewer.shading.Shading;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdfViewer.layers.VisibilityGroup;

import java.util.List;

/**
 * Fills the clipping area with a shading under its resource name (sh).
 */
public class ShadingCommand extends DrawingCommand {
	private Shading shading;
	private String resourceName;

	public ShadingCommand(Shading shading, String resourceName, List<VisibilityGroup> optionalContent) {
		super(optionalContent);
		this.shading = shading;
		this.resourceName = resourceName;
	}

	@Override
	public void write(ContentStream out) {
		out.appendName(resourceName);
		out.appendOperator("sh");
	}
}
