package com.solvalio.pdf.annotations.actions;

/**
 * Implementations are asked to refresh themselves; this is the only method.
 */
public interface CommitListener {
	/**
	 * Called to refresh the listener
	 */
	public void refresh();
}
