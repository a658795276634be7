package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.annotations.GestureList;
import com.solvalio.pdf.annotations.Vertices;

import java.util.Vector;

/**
 * Holds a list of gestures. Each gesture is a Vertices object holding the
 * points of one stroke.
 * 
 *
 */
public class GestureListImpl implements GestureList {

	private Vector<Vertices> gestures = new Vector<Vertices>();

	/**
	 * True if the list itself has been modified.
	 */
	private boolean modified = false;

	public GestureListImpl() {
		gestures = new Vector<Vertices>();
	}

	/**
	 * The vector is copied, so adding or removing gestures does not change the caller's vector.
	 * The Vertices objects themselves are shared.
	 */
	public GestureListImpl(Vector<Vertices> gestures1) {
		gestures = new Vector<Vertices>(gestures1);
	}

	/**
	 * Creates a new gesture (Vertices) to be added to this list.
	 */
	@Override
	public Vertices addGesture() {
		Vertices gesture = new Vertices();
		gestures.add(gesture);
		modified = true;
		return gesture;
	}

	/**
	 * Adds the given object itself, not a copy, and flags the list as modified.
	 */
	public void appendGesture(Vertices gesture) {
		gestures.add(gesture);
		modified = true;

	}
	/**
	 * Get a gesture specified by the index.
	 */
	@Override
	public Vertices getGesture(int index) {
		return gestures.get(index);
	}

	/**
	 * Returns the number of gestures in this list.
	 */
	@Override
	public int getGestureCount() {
		return gestures.size();
	}

	/**
	 * True if this list of gestures have been modified.
	 */
	@Override
	public boolean isModified() {
		// The list counts as modified if its own flag is set or if any gesture reports a change.
		if (modified) 
			return true;
		for( int i = 0; i < gestures.size(); i++){
			if (gestures.get(i).isModified()){
				return true;
			}
		}
		return false;
	}

	/**
	 * Remove a gesture specified by the given index.
	 */
	@Override
	public void removeGesture(int index) {
		gestures.remove(index);
		modified = true;
	}

	/**
	 * Set wether this list has been modified.
	 */
	@Override
	public void setModified(boolean modified) {
		// Clears only the list's own flag. Gestures keep their flags, so isModified can still
		// return true.
		this.modified = modified;

	}
}
