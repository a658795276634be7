/*
 * Receives each extra element an edit creates, so the caller can add it to its own lists.
 */
package com.solvalio.markup.paint;

/**
 * Told of each element an edit creates beside the one edited, such as the text element that
 * AbstractTextEditor.setText makes for every line after the first.
 */
public interface EditCallback {

	public void onCreated(GraphicElement element);
}
