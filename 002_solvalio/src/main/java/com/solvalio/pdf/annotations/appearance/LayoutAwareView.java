package com.solvalio.pdf.annotations.appearance;

/**
 * A text view that lays itself out again when the paragraph holding it has changed, for views
 * whose size depends on the text around them.
 */
public interface LayoutAwareView {

	/**
	 * Called by {@link TextFlowView} after each insert or remove in its paragraph.
	 */
	public void refreshLayout();
}
