/*
 * Wraps a placed text so that ShapeUtil can sort and place it by its run and TextLine can list it.
 */
package com.solvalio.pdf.shape.group;

import com.solvalio.pdf.selection.TextRun;

/**
 * A placed text as it takes part in the layout of lines.
 */
public class Path {
	private PlacedText text;

	public Path(PlacedText text) {
		this.text = text;
	}

	public PlacedText getPlacedText() {
		return text;
	}

	TextRun getRun() {
		return text.getRun();
	}
}
