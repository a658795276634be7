/*
 * Callback interface for receiving notice of page label changes and page removals.
 */
package com.solvalio.pdf.dialogs;

public interface PageLabelListener {
	void labelChanged(int pageIndex, String newLabel);

	void pageRemoved(int pageIndex);
}
