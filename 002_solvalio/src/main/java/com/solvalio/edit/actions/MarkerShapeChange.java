/*
 * Changes a clip marker's outline as an undoable action. Both shapes are given at construction and
 * set in turn, so undo restores oldShape exactly as it was passed in, whatever the marker held at
 * that time.
 */
package com.solvalio.edit.actions;

import com.solvalio.pdf.content.commands.MarkerCommand;
import com.solvalio.pdfViewer.actions.ActionCommand;

import java.awt.Shape;

/**
 * Gives a clip marker a new outline, and its old one back on undo.
 */
public class MarkerShapeChange implements ActionCommand {
	private MarkerCommand marker;
	private Shape oldShape;
	private Shape newShape;
	private String text;

	public MarkerShapeChange(MarkerCommand marker, Shape oldShape, Shape newShape) {
		this.marker = marker;
		this.oldShape = oldShape;
		this.newShape = newShape;
	}

	@Override
	public void execute() {
		marker.setShape(newShape);
	}

	@Override
	public void undo() {
		marker.setShape(oldShape);
	}

	@Override
	public void setText(String txt) {
		text = txt;
	}

	@Override
	public String getDisplayName() {
		return text;
	}
}
