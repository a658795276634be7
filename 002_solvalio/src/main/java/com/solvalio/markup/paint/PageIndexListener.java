package com.solvalio.markup.paint;

/**
 * ImagePgo calls this once per page whose image commands were replaced, with the zero-based page
 * index.
 */
public interface PageIndexListener {

	/**
	 * Called with the index of a page whose content was modified.
	 * @param index
	 */
	public void onPage(int index);
}
