/*
 * Replays a nested display list between a save and a restore of the graphics context, clipped to
 * the form box. All of it is skipped when the form's optional content is off.
 */
package com.solvalio.pdfViewer.operators;

import com.solvalio.pdfViewer.graphics.GraphicsContext;
import com.solvalio.pdfViewer.layers.VisibilityGroup;

import java.awt.Shape;
import java.util.Vector;

/**
 * Do of a form XObject: the operators of the form's content, parsed in device space, drawn inside
 * the form's bounding box. What the form changes in the graphics ends with it.
 */
public class FormOperator extends Operator {
	private Vector operators;
	private Shape clip;

	/**
	 * @param operators the form's display list (Operator)
	 * @param clip the form's BBox in device space, or null
	 */
	public FormOperator(Vector operators, Shape clip, VisibilityGroup optionalContent) {
		this.operators = operators;
		this.clip = clip;
		this.optionalContent = optionalContent;
	}

	public void draw(GraphicsContext gc) {
		if (!isVisible())
			return;
		// Saving before clipping lets the restore in finally undo the box clip and the form's
		// changes, even if an operator throws.
		gc.save();
		try {
			if (clip != null)
				gc.graphics.clip(clip);
			for (int i = 0; i < operators.size(); i++)
				((Operator) operators.elementAt(i)).draw(gc);
		} finally {
			gc.restore();
		}
	}
}
