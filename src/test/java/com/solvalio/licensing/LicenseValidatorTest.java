/*
 * A made-up key fails checkKey, and the license type then reads 0.
 */
package com.solvalio.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class LicenseValidatorTest {

	@Test
	void refusesAMadeUpKey() {
		assertFalse(LicenseValidator.checkKey("0123456789ABCDEF", (byte) 7));
		assertEquals(0, LicenseValidator.getLicenseType());
	}
}
