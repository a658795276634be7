package com.solvalio.pdf.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.junit.jupiter.api.Test;

/**
 * The hint a search field shows while it is empty, and what it reports as its text.
 */
class PlaceholderTextFieldTest {

	private static FocusEvent focus(PlaceholderTextField field, int id) {
		return new FocusEvent(field, id);
	}

	@Test
	void theHintIsNeverReportedAsText() {
		PlaceholderTextField field = new PlaceholderTextField();
		field.setPlaceholder("Find");
		assertEquals("", field.getText());

		field.focusGained(focus(field, FocusEvent.FOCUS_GAINED));
		field.setText("annual report");
		field.focusLost(focus(field, FocusEvent.FOCUS_LOST));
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

	/**
	 * A window holding the field, with the hint Find, and a button to take the focus away.
	 */
	private static JButton show(JFrame frame, PlaceholderTextField field) throws Exception {
		JButton other = new JButton("Go");
		SwingUtilities.invokeAndWait(() -> {
			field.setColumns(20);
			field.setPlaceholder("Find");
			frame.getContentPane().setLayout(new FlowLayout());
			frame.getContentPane().add(field);
			frame.getContentPane().add(other);
			frame.pack();
			frame.setVisible(true);
		});
		return other;
	}

	private static void focusOn(JComponent c) throws Exception {
		SwingUtilities.invokeAndWait(c::requestFocusInWindow);
		for (int i = 0; i < 50 && !c.isFocusOwner(); i++)
			Thread.sleep(100);
		// The focus events are handled before what is queued after them.
		SwingUtilities.invokeAndWait(() -> {
		});
		assertTrue(c.isFocusOwner());
	}

	private static void type(PlaceholderTextField field, String text) {
		for (char c : text.toCharArray())
			field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
	}

	/** What the field shows, hint or text. */
	private static String shown(PlaceholderTextField field) {
		try {
			return field.getDocument().getText(0, field.getDocument().getLength());
		} catch (BadLocationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * A second hint given to the empty field takes the place of the first and is no text either:
	 * the field still empties when the user comes to it, and what is typed is its text.
	 */
	@Test
	void aNewHintReplacesTheOldOne() throws Exception {
		JFrame frame = new JFrame();
		try {
			PlaceholderTextField field = new PlaceholderTextField();
			show(frame, field);
			SwingUtilities.invokeAndWait(() -> {
				field.setPlaceholder("Search");
				assertEquals("", field.getText());
				assertEquals("Search", shown(field));
				assertEquals(Color.gray, field.getForeground());
			});
			focusOn(field);
			SwingUtilities.invokeAndWait(() -> {
				type(field, "annual");
				assertEquals("annual", field.getText());
			});
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	/**
	 * The field is cleared while it has the focus (as a search reset does), the user types into it
	 * and leaves it: what was typed is its text. Cleared and left empty, it shows the hint again.
	 */
	@Test
	void whatIsTypedAfterAClearIsTheText() throws Exception {
		JFrame frame = new JFrame();
		try {
			PlaceholderTextField field = new PlaceholderTextField();
			JButton other = show(frame, field);
			focusOn(field);
			SwingUtilities.invokeAndWait(() -> {
				field.setText("old words");
				field.setText("");
				type(field, "annual");
				assertEquals("annual", field.getText());
			});
			focusOn(other);
			SwingUtilities.invokeAndWait(() -> assertEquals("annual", field.getText()));

			focusOn(field);
			SwingUtilities.invokeAndWait(() -> field.setText(""));
			focusOn(other);
			SwingUtilities.invokeAndWait(() -> {
				assertEquals("", field.getText());
				assertEquals("Find", shown(field));
			});
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
