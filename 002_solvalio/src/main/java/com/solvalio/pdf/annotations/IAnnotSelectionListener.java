/*
 * A pair of callbacks: one call for each selected component, and one batch call for all the
 * deselected ones.
 */
package com.solvalio.pdf.annotations;

import java.util.Vector;

/**
 * Told when annotation components are selected and deselected on the pages of a viewer.
 */
public interface IAnnotSelectionListener {
	public void componentSelected(AnnotationComponent component);

	public void componentsDeselected(Vector<AnnotationComponent> components);
}
