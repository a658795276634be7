/*
 * Pairs a font with its resource name. write emits Tf with the size the font itself reports.
 * applyTo records both the command and its font in a SceneContext, and SceneBase calls it when it
 * meets this command.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.content.commands.scene.SceneContext;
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

	public FontBase getFont() {
		return font;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setFont(FontBase font) {
		this.font = font;
	}

	public SetFontCommand copy() {
		return new SetFontCommand(font, resourceName);
	}

	/**
	 * Makes this the font of the scene, as drawing this command does.
	 */
	public void applyTo(SceneContext context) {
		// Both are set: the context keeps the command in fontOp and the font in its text state,
		// which text layout and measuring read.
		context.fontOp = this;
		context.textState.font = font;
	}

	@Override
	public void write(ContentStream out) {
		out.appendName(resourceName);
		out.appendNumber(font.getSize());
		out.appendOperator("Tf");
	}
}
