package com.solvalio.pdf.annotations.appearance;

import java.awt.Shape;

import javax.swing.event.DocumentEvent;
import javax.swing.text.Element;
import javax.swing.text.ParagraphView;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * <code>TextFlowView</code> is a special {@link ParagraphView} that refreshes
 * the layout of its child views after each insert or remove update.
 */
public class TextFlowView extends ParagraphView {

	public TextFlowView(Element elem) {
		super(elem);
	}

	@Override
	public void removeUpdate(DocumentEvent e, Shape a, ViewFactory f) {
		super.removeUpdate(e, a, f);
		// Runs after the superclass update, so the children reflect the edited text before they
		// refresh.
		updateChildViews();
	}

	@Override
	public void insertUpdate(DocumentEvent e, Shape a, ViewFactory f) {
		super.insertUpdate(e, a, f);
		updateChildViews();
	}

	/**
	 * Perform any post layout processing to the child views within this flow.
	 * 
	 */
	private void updateChildViews() {
		// Only children in the layout pool that implement LayoutAwareView are refreshed.
		for (int i = 0; i < layoutPool.getViewCount(); i++) {
			View child = layoutPool.getView(i);
			if (child instanceof LayoutAwareView) {
				((LayoutAwareView) child).refreshLayout();
			}
		}

	}
}
