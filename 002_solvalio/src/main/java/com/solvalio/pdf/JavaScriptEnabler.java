/*
 * Fixed policy: the flag given to the constructor is final and is returned for every document,
 * whatever the doc argument is.
 */
package com.solvalio.pdf;

import com.solvalio.pdf.dom.IPDFDocument;

/**
 * An enabler that gives the same answer for every document.
 */
public class JavaScriptEnabler implements IJavaScriptEnabler {
	private final boolean enable;

	public JavaScriptEnabler(boolean enable) {
		this.enable = enable;
	}

	@Override
	public boolean shouldEnableJS(IPDFDocument doc) {
		return enable;
	}
}
