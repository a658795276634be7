/*
 * Serves as the base of the commands that paint. The group list is taken at construction and
 * handed out as the same list, so commands built with one list share it.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdfViewer.layers.VisibilityGroup;

import java.util.List;

/**
 * A command that draws something (a path, text, an image, a form, a shading). It keeps the
 * optional content groups of the marked content sections it was read in, outermost first.
 */
public abstract class DrawingCommand extends ContentCommand {
	protected List<VisibilityGroup> optionalContent;

	protected DrawingCommand(List<VisibilityGroup> optionalContent) {
		this.optionalContent = optionalContent;
	}

	/**
	 * The optional content groups the element is drawn in, or null when it is in none.
	 */
	public List<VisibilityGroup> getOptionalContent() {
		return optionalContent;
	}
}
