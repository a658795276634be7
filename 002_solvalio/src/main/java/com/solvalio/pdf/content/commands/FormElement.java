/*
 * Draws by name alone: only the resource name is written, so after setResourceName the form must
 * be in the resources under the new name. The AppearanceForm is held for code that works with the
 * form's contents. The optional content groups go to DrawingCommand.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdfViewer.render.AppearanceForm;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdfViewer.layers.VisibilityGroup;

import java.util.List;

/**
 * Draws a form XObject under its resource name (Do).
 */
public class FormElement extends DrawingCommand {
	private AppearanceForm form;
	private String resourceName;

	public FormElement(AppearanceForm form, String resourceName, List<VisibilityGroup> optionalContent) {
		super(optionalContent);
		this.form = form;
		this.resourceName = resourceName;
	}

	public AppearanceForm getAppearanceForm() {
		return form;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	@Override
	public void write(ContentStream out) {
		out.appendName(resourceName);
		out.appendOperator("Do");
	}
}
