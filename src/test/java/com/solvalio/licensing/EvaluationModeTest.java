/*
 * Checks that LicenseValidator refuses a made-up webstart key, and that LayerRegistry then reports
 * every object as in evaluation, whatever state it was registered with.
 */
package com.solvalio.licensing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.solvalio.pdfViewer.layers.LayerRegistry;

/**
 * The viewer runs in its evaluation mode: a made-up key passes no check, and a document opened by
 * the viewer stays in the evaluation mode (watermarked) whatever state it was registered with
 * while no key was validated.
 */
class EvaluationModeTest {

	@Test
	void documentsStayInTheEvaluationModeWithoutAValidatedKey() {
		assertFalse(LicenseValidator.checkWebstartKey("FEDCBA9876543210", (byte) 17));

		Object evaluated = new Object();
		// Registered with -1, the object reads as in evaluation.
		LayerRegistry.register(evaluated, -1);
		assertTrue(LayerRegistry.isEvaluation(evaluated));

		// even the licensed state gives no licence when no key was validated
		Object claimed = new Object();
		LayerRegistry.register(claimed, LicenseValidator.LICENSED);
		// The licensed state alone does not lift evaluation.
		assertTrue(LayerRegistry.isEvaluation(claimed));

		// An object never registered counts as in evaluation too.
		assertTrue(LayerRegistry.isEvaluation(new Object()));
	}
}
