package com.solvalio.pdfNotes.dialogs;

/**
 * An annotation component that moves its annotation along with itself: the selection's drags,
 * arrow key nudges, alignments and their undo move it through moveBy, so that what the annotation
 * holds beside its rectangle (vertices, ink strokes, line end points) moves too.
 */
public interface MovableAnnotationComponent {

	/**
	 * Moves the component, and its annotation with it, by dx, dy pixels of the page view, kept
	 * within the page view.
	 */
	void moveBy(int dx, int dy);
}
