/*
 * Abstract base for a document's optional content groups; it holds no state and leaves storage and
 * listener notification to subclasses. The current visibility (isVisible) is kept apart from
 * getDefaultState, the state the document opens with. Locking limits the user, not the setters.
 */
package com.solvalio.pdf;

/**
 * A layer (optional content group) of a document: a named part of the page content that the
 * user can show or hide. Listeners hear of changes to its visibility and to its properties.
 */
public abstract class Layer {
	public abstract String getName();

	public abstract void setName(String name);

	public abstract boolean isVisible();

	public abstract void setVisible(boolean visible);

	/**
	 * The state the document gives the layer when it opens: 1 on, 0 off.
	 */
	public abstract int getDefaultState();

	public abstract void setDefaultState(int state);

	/**
	 * A locked layer's visibility cannot be changed by the user.
	 */
	public abstract boolean isLocked();

	public abstract void setLocked(boolean locked);

	public abstract void addLayerListener(LayerListener listener);

	public abstract void removeLayerListener(LayerListener listener);
}
