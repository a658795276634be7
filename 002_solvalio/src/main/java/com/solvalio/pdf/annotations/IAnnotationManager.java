/*
 * Holds one selection shared across the pages of a viewer. Components can be added, made the only
 * selection, replaced as a set, removed or cleared, and registered listeners hear of each change.
 */
package com.solvalio.pdf.annotations;

import java.util.Vector;

/**
 * Keeps the selection of the annotation components on the pages of a viewer and tells its
 * listeners of the changes.
 */
public interface IAnnotationManager {
	public void addSelectionListener(IAnnotSelectionListener listener);

	/**
	 * Adds a component to the selection, keeping the components selected before.
	 */
	public void addComponentToSelection(AnnotationComponent component);

	/**
	 * Makes the component the only selected one.
	 */
	public void selectAnnotationComponent(AnnotationComponent component);

	/**
	 * Makes these components the selected ones.
	 */
	public void selectAnnotationComponents(AnnotationComponent[] components);

	/**
	 * Removes one component and leaves the others selected.
	 */
	public void deselectAnnotationComponent(AnnotationComponent component);

	public void clearSelection();

	public boolean isSelected(AnnotationComponent component);

	/**
	 * The selected components, in the order they have on the pages.
	 */
	public Vector<AnnotationComponent> getSelectedComponents();
}
