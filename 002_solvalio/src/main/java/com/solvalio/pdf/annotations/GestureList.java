/*
 * An index-based list of strokes with a modified flag that setModified clears.
 */
package com.solvalio.pdf.annotations;

/**
 * The strokes of an ink annotation, one Vertices a stroke, in the order they were drawn.
 */
public interface GestureList {

	/**
	 * Adds a new empty stroke at the end and returns it.
	 */
	public Vertices addGesture();

	/**
	 * Indexes run from 0 to getGestureCount() - 1.
	 */
	public Vertices getGesture(int index);

	public int getGestureCount();

	public void removeGesture(int index);

	/**
	 * True if a stroke was added or removed or the points of a stroke changed.
	 */
	public boolean isModified();

	public void setModified(boolean modified);
}
