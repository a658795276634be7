/*
 * Tests the quick search find field. The hint must sit in the field's document while getText
 * reports empty text, so that no search runs on the hint. Once focus is gained, typed text reads
 * back as typed, and the hint comes back when the field is emptied and loses focus.
 */
package com.solvalio.pdfViewer.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.pdf.dialogs.Messages;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;
import javax.swing.text.BadLocationException;

import org.junit.jupiter.api.Test;

/**
 * The find field of the viewer's quick search bar.
 */
public class SearchToolbarTest {

	@Test
	public void theFindFieldShowsItsHintButSearchesOnlyTypedText() throws BadLocationException {
		// The casts below require the field itself to implement FocusListener. The focus events
		// are called directly because no window gives real focus in the test.
		JTextField field = new SearchToolbar().getFindField();
		String hint = Messages.bundle.getMessage("FindText");
		// the hint is shown, but the text to search for is empty, so no search runs
		assertEquals(hint, shown(field));
		assertEquals("", field.getText());

		((FocusListener) field).focusGained(new FocusEvent(field, FocusEvent.FOCUS_GAINED));
		field.setText("needle");
		assertEquals("needle", field.getText());

		// deleted by the user, the hint comes back when the field loses the focus
		field.getDocument().remove(0, field.getDocument().getLength());
		((FocusListener) field).focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
		assertEquals(hint, shown(field));
		assertEquals("", field.getText());
	}

	/**
	 * Reads the document itself, which holds the hint, where getText hides it.
	 */
	private static String shown(JTextField field) throws BadLocationException {
		return field.getDocument().getText(0, field.getDocument().getLength());
	}
}
