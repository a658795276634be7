/*
 * Calls Util's static script functions directly, without a Rhino scope. printx lays out a source
 * string according to a pattern, and printf formats its first argument with the numbers that
 * follow.
 */
package com.solvalio.pdf.javascript;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * util.printx patterns.
 */
class UtilTest {

	@Test
	void printxTakesDigitsLettersAndLiterals() {
		// Each 9 takes the next digit of the source and skips the spaces between, so the ten
		// digits fill the ten places.
		assertEquals("(555) 123-4567", Util.jsFunction_printx("(999) 999-9999", "555 123 4567"));
		// A skips what is no letter, > upper-cases from there on, \ writes the next char as it is
		assertEquals("AB-12", Util.jsFunction_printx(">AA\\-99", "a1b 12"));
		// the output ends with the source
		assertEquals("12", Util.jsFunction_printx("9999", "1x2"));
		// * copies the rest, ? any one character
		assertEquals("ab:-cd", Util.jsFunction_printx("??:*", "ab-cd"));
	}

	@Test
	void printfWritesScriptNumbersAsIntegersWithTheirSign() {
		// script numbers arrive as Double
		assertEquals("3 of -42", Util.jsFunction_printf(null, null, new Object[] { "%d of %d", 3.0, -42.0 }, null));
		// The + flag is kept and the Double 7.0 is written as the integer 7.
		assertEquals("+7", Util.jsFunction_printf(null, null, new Object[] { "%+d", 7.0 }, null));
	}
}
