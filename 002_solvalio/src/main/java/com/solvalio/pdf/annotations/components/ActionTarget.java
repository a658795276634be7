/*
 * A one-method callback; what stopping does, and whether repeating it matters, is left to the
 * implementers.
 */
package com.solvalio.pdf.annotations.components;

/**
 * A text editor of an annotation that the annotation's component can tell to stop editing (when
 * it is deselected, moved or closed), so that the editor hands its text back to the annotation.
 */
public interface ActionTarget {
	public void stopEditing();
}
