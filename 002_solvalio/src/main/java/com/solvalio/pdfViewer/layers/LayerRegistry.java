/*
 * Maps each registered document to a licence level, and on every query compares that stored level
 * with the current licence type.
 */
package com.solvalio.pdfViewer.layers;

import com.solvalio.licensing.LicenseValidator;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the licence level each open document was registered with. A document keeps the level it
 * was registered at, so a key accepted later does not change it; a document is in the evaluation
 * mode unless its level is that of the licence validated.
 */
public class LayerRegistry {
	/**
	 * Weak keys let a document's entry go once nothing else refers to the document; the
	 * synchronized wrapper allows calls from several threads.
	 */
	private static final Map<Object, Integer> levels = Collections.synchronizedMap(new WeakHashMap<Object, Integer>());

	private LayerRegistry() {
	}

	public static void register(Object document, int licenseLevel) {
		// Registering the same document again replaces its stored level.
		levels.put(document, Integer.valueOf(licenseLevel));
	}

	/**
	 * True when the document was not registered, or was registered at a level other than that of
	 * the validated licence (no licence validated counts as none).
	 */
	public static boolean isEvaluation(Object document) {
		Integer level = levels.get(document);
		// A document stored at level 2 is not in evaluation while getLicenseType returns 2, and is
		// in evaluation if it returns 3.
		return level == null || level.intValue() != LicenseValidator.getLicenseType();
	}
}
