package com.solvalio.pdf;

import com.solvalio.pdf.dom.IPDFDocument;

/**
 * Decides whether the JavaScript of a document may run.
 */
public interface IJavaScriptEnabler {

	/**
	 * Called for each document; true allows its scripts to run.
	 */
	public boolean shouldEnableJS(IPDFDocument doc);
}
