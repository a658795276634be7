/*
 * Checks that PlaceholderTextField, which shows a hint while it is empty, reports an empty string
 * instead of the hint from getText across focus changes. The focus handlers are called directly
 * with built FocusEvents, so no window or real keyboard focus is needed.
 */
package com.solvalio.pdf.print;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.FocusEvent;

import org.junit.jupiter.api.Test;

/**
 * The hint a search field shows while it is empty, and what it reports as its text.
 */
class PlaceholderTextFieldTest {

	/**
	 * Builds a focus event of the given id with the field as its source, to feed the field's own
	 * listener methods.
	 */
	private static FocusEvent focus(PlaceholderTextField field, int id) {
		return new FocusEvent(field, id);
	}

	@Test
	void theHintIsNeverReportedAsText() {
		PlaceholderTextField field = new PlaceholderTextField();
		field.setPlaceholder("Find");
		// Without focus the hint is on show, yet getText answers empty.
		assertEquals("", field.getText());

		field.focusGained(focus(field, FocusEvent.FOCUS_GAINED));
		field.setText("annual report");
		field.focusLost(focus(field, FocusEvent.FOCUS_LOST));
		// Real text survives losing the focus unchanged.
		assertEquals("annual report", field.getText());

		// Cleared while it has the focus (as after a search is reset): the hint comes back and
		// leaving the field must not turn it into typed text.
		field.focusGained(focus(field, FocusEvent.FOCUS_GAINED));
		field.setText("");
		field.focusLost(focus(field, FocusEvent.FOCUS_LOST));
		assertEquals("", field.getText());

		// Blank typing is taken for no text at all.
		field.focusGained(focus(field, FocusEvent.FOCUS_GAINED));
		field.setText("   ");
		field.focusLost(focus(field, FocusEvent.FOCUS_LOST));
		assertEquals("", field.getText());
	}
}
