package com.solvalio.pdf.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JavaVersionTest {

	@Test
	void keepsAttachmentNamesInsideTheChosenFolder() {
		// names come from the PDF file, so separators and reserved characters must not survive
		assertEquals(".._.._etc_passwd", JavaVersion.sanitizeFileName("../../etc/passwd"));
		assertEquals("a_b_c_d_e_f_g_h_i.txt", JavaVersion.sanitizeFileName("a\\b:c*d?e\"f<g>h|i.txt"));
		assertEquals("tab_name", JavaVersion.sanitizeFileName("tab\tname"));
		assertEquals("_", JavaVersion.sanitizeFileName(""));
		assertEquals("report (final).pdf", JavaVersion.sanitizeFileName("report (final).pdf"));
	}
}
