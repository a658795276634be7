package com.solvalio.pdfNotes.edit;

import com.solvalio.pdf.annotations.appearance.FreeTextAnnotation;
import com.solvalio.pdfViewer.undo.BaseEdit;

import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * The text of a free-text annotation changed in its in-place editor, recorded when the editor
 * commits and before the new text is applied: undo puts the old text back, redo the new one.
 * Typing may grow the annotation, so each step also swaps the annotation's rectangle (and, for a
 * callout, its inner rectangle; see getInnerRect2) with the one saved at the other step.
 */
public class TextChangeEdit extends BaseEdit {
	protected final FreeTextAnnotation annotation;
	private final String newText;
	private final String oldText;
	/**
	 * The bounds of the editor's view when editing began.
	 */
	protected final Rectangle2D bounds;

	/**
	 * The rectangles the next undo or redo puts back: at first those of the annotation as the
	 * editing ends, which the annotation had before the new text was applied.
	 */
	private Rectangle2D savedRect;
	private Rectangle2D savedInnerRect;

	public TextChangeEdit(FreeTextAnnotation annotation, String newText, String oldText, Rectangle2D bounds) {
		this.annotation = annotation;
		this.newText = newText;
		this.oldText = oldText;
		this.bounds = bounds;
		savedRect = copy(annotation.getRectangle());
		savedInnerRect = copy(getInnerRect2());
	}

	@Override
	public void undoEdit() {
		apply(oldText);
	}

	@Override
	public void redoEdit() {
		apply(newText);
	}

	private void apply(String text) {
		Rectangle2D rect = copy(annotation.getRectangle());
		Rectangle2D innerRect = copy(getInnerRect2());
		annotation.setContents(text);
		if (savedRect != null)
			annotation.setRectangle(savedRect);
		if (savedInnerRect != null)
			setInnerRect2(savedInnerRect);
		savedRect = rect;
		savedInnerRect = innerRect;

		JComponent component = annotation.getComponent();
		if (component != null) {
			component.revalidate();
			component.repaint();
		}
	}

	/**
	 * The inner rectangle (the text box) of a callout, null for the annotations that have none.
	 */
	protected Rectangle2D getInnerRect2() {
		return null;
	}

	/**
	 * Sets the inner rectangle of a callout; the annotations that have none ignore it.
	 */
	protected void setInnerRect2(Rectangle2D innerRect) {
	}

	private static Rectangle2D copy(Rectangle2D r) {
		return r == null ? null : (Rectangle2D) r.clone();
	}
}
