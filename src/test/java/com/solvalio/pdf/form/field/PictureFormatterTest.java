/*
 * Checks that PictureFormatter applies num and text pictures to values, and that values which do
 * not fit, and other kinds of picture, come back unchanged.
 */
package com.solvalio.pdf.form.field;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PictureFormatterTest {

	@Test
	void numberPicturesGroupRoundAndPad() {
		// In this picture z is a digit place that can stay blank and 9 always shows a digit, with
		// two fixed decimals.
		PictureFormatter f = new PictureFormatter("num{zzz,zz9.99}");
		assertEquals("1,234.50", f.format("1234.5"));
		// For 5 the blank leading places and the unused comma are dropped, giving 5.00.
		assertEquals("5.00", f.format("5"));
		// 0.125 is a tie at two decimals and is rounded up, to 0.13.
		assertEquals("0.13", f.format("0.125"));
		// too many digits for the picture, or no number: shown as it is
		assertEquals("1234567", f.format("1234567"));
		assertEquals("abc", f.format("abc"));
		// The minus sign in the picture carries the sign of -12, and the single decimal place is
		// filled with 0.
		assertEquals("-12.0", new PictureFormatter("num{-zz9.9}").format("-12"));
		// Each 9 must show a digit, so 7 is padded with zeros to 007.
		assertEquals("007", new PictureFormatter("num{999}").format("7"));
	}

	@Test
	void textPicturesPlaceCharactersAndOtherPicturesPassThrough() {
		PictureFormatter f = new PictureFormatter("text{999-99-9999}");
		assertEquals("123-45-6789", f.format("123456789"));
		// The letter A falls on a 9 place, so the value does not fit and is returned as it is.
		assertEquals("12345678A", f.format("12345678A"));
		// Five characters are too few for the nine places, so the value is left unchanged.
		assertEquals("12345", f.format("12345"));
		// The alternatives are separated by a bar, and the first, AA-99, fits AB12 and inserts the
		// dash.
		assertEquals("AB-12", new PictureFormatter("text{AA-99}|text{X}").format("AB12"));
		// A date picture is not reformatted, so the value passes through.
		assertEquals("2026-12-14", new PictureFormatter("date{YYYY-MM-DD}").format("2026-12-14"));
	}
}
