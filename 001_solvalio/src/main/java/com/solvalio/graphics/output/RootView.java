/*
 * A vertical box view over one element that answers getViewFactory with the factory given at
 * construction, so child views get it without a text component.
 */
package com.solvalio.graphics.output;

import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * The parent of a document's root view when it is laid out outside a text component: it gives
 * the views below it the editor kit's view factory, which they would otherwise ask of the
 * component.
 */
class RootView extends BoxView {
	private final ViewFactory factory;

	RootView(Element element, ViewFactory factory) {
		super(element, View.Y_AXIS);
		this.factory = factory;
	}

	@Override
	public ViewFactory getViewFactory() {
		return factory;
	}
}
