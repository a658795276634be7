/*
 * Checks that NumberParser.parseLength turns unit-suffixed lengths into millimetres, reading a
 * bare number as inches, and that parseDouble reads the number at the start of a string.
 */
package com.solvalio.pdf.form.field;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NumberParserTest {

	@Test
	void lengthsAreMillimetresWithInchesByDefault() {
		assertEquals(10.0, NumberParser.parseLength("10mm"), 1e-9);
		assertEquals(25.4, NumberParser.parseLength("1in"), 1e-9);
		assertEquals(25.4, NumberParser.parseLength("1"), 1e-9);
		// 72 points make one inch, which is 25.4 mm.
		assertEquals(25.4, NumberParser.parseLength("72pt"), 1e-9);
		assertEquals(15.0, NumberParser.parseLength("1.5cm"), 1e-9);
		assertEquals(0.0, NumberParser.parseLength(null), 1e-9);
		// Leading blanks are skipped and the unit after the number is ignored.
		assertEquals(-12.5, NumberParser.parseDouble(" -12.5mm"), 1e-9);
		assertEquals(0.0, NumberParser.parseDouble("mm"), 1e-9);
	}
}
