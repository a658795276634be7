/*
 * Writes a pattern colour as optional components, then the pattern's name, then SCN or scn.
 * SceneBase takes only the components from it and leaves the colour space as cs or CS set it.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;

import java.awt.Paint;

/**
 * Sets a pattern as the stroking (SCN) or the other (scn) colour, by its resource name; an
 * uncoloured tiling pattern also takes the components of its colour.
 */
public class PatternColorCommand extends ContentCommand {
	private Paint paint;
	private float[] components;
	private boolean stroke;
	private String patternName;

	public PatternColorCommand(Paint paint, float[] components, boolean stroke, String patternName) {
		this.paint = paint;
		this.components = components;
		this.stroke = stroke;
		this.patternName = patternName;
	}

	public float[] getComponents() {
		return components;
	}

	public boolean isStroke() {
		return stroke;
	}

	@Override
	public void write(ContentStream out) {
		// Null components mean a coloured pattern, so only the name and the operator are written.
		if (components != null) {
			for (int i = 0; i < components.length; i++) {
				out.appendNumber(components[i]);
			}
		}
		out.appendName(patternName);
		out.appendOperator(stroke ? "SCN" : "scn");
	}
}
