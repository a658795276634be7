/*
 * Extends the annotation selection listener with two bulk notifications, each passing the selected
 * components as one Vector, so a listener can react once to a whole group.
 */
package com.solvalio.pdf.annotations.actions;

import com.solvalio.pdf.annotations.IAnnotSelectionListener;

import java.util.Vector;

/**
 * A selection listener that is also told of selections made as a whole, without a
 * componentSelected call for each component: a thread of replies, or a group of components (as
 * after they are brought to front).
 */
public interface FilteredSelectionListener extends IAnnotSelectionListener {
	/**
	 * The components of one thread (an annotation and its replies) were selected.
	 */
	public void threadSelected(Vector<SelectableAnnotationComponent> components);

	public void componentsSelected(Vector<SelectableAnnotationComponent> components);
}
