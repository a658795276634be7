/*
 * Checks two helpers of JavaVersion: cleaning file names taken from a PDF before they are saved,
 * and the popup-trigger and blocking flags an editor carries as spell checking is set up and
 * removed. The editor test runs its steps in order on one text area, so each assertion depends on
 * the calls before it.
 */
package com.solvalio.pdf.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JavaVersionTest {

	@Test
	void keepsAttachmentNamesInsideTheChosenFolder() {
		// names come from the PDF file, so separators and reserved characters must not survive
		assertEquals(".._.._etc_passwd", JavaVersion.sanitizeFileName("../../etc/passwd"));
		assertEquals("a_b_c_d_e_f_g_h_i.txt", JavaVersion.sanitizeFileName("a\\b:c*d?e\"f<g>h|i.txt"));
		// Control characters such as a tab are replaced as well.
		assertEquals("tab_name", JavaVersion.sanitizeFileName("tab\tname"));
		// An empty name becomes a single underscore, so the result is never empty.
		assertEquals("_", JavaVersion.sanitizeFileName(""));
		// Spaces, parentheses and dots are legal in file names and are kept.
		assertEquals("report (final).pdf", JavaVersion.sanitizeFileName("report (final).pdf"));
	}

	@Test
	void aSpellCheckedEditorKeepsThePopupTriggerForTheCheckersMenu() {
		javax.swing.JTextArea editor = new javax.swing.JTextArea();
		assertEquals(false, JavaVersion.ignorePopupTrigger(editor));
		JavaVersion.configureEditor(editor, true, false, true);
		// After configureEditor with these flags the editor ignores the popup trigger; the later
		// disableSpellCheck clears that flag again.
		assertEquals(true, JavaVersion.ignorePopupTrigger(editor));
		JavaVersion.enableSpellCheck(editor, false, false, true);
		assertEquals(false, JavaVersion.isBlocked(editor), "checked as typed, but without the checker's menu");
		JavaVersion.setupTextArea(editor, true, false, true);
		JavaVersion.disableSpellCheck(editor);
		assertEquals(false, JavaVersion.ignorePopupTrigger(editor));
	}
}
