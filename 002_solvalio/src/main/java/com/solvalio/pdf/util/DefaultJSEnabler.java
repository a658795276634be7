/*
 * Default script enabler that lets scripts run for any document that is present.
 */
package com.solvalio.pdf.util;

import com.solvalio.pdf.IJavaScriptEnabler;
import com.solvalio.pdf.dom.IPDFDocument;

/**
 * The enabler the viewer installs unless the host sets another: the scripts of any open
 * document may run.
 */
public class DefaultJSEnabler implements IJavaScriptEnabler {

	@Override
	public boolean shouldEnableJS(IPDFDocument doc) {
		// Only a null document is refused.
		return doc != null;
	}
}
