/*
 * Checks that a key LicenseValidator rejects leaves DebugLog's flags at zero, so no
 * flag-controlled feature is switched on.
 */
package com.solvalio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.solvalio.licensing.LicenseValidator;

class DebugLogTest {

	@Test
	void grantsNoFeatureFlagsWithoutAnAcceptedKey() {
		// the flags switch off the evaluation watermark (0x80) and brand stamp (8)
		assertFalse(LicenseValidator.checkKey("0123456789ABCDEF", (byte) 22));
		assertEquals(0, DebugLog.getFlags());
	}
}
