/*
 * A word-wrapping text area in which Tab moves keyboard focus instead of typing a tab.
 */
package com.solvalio.pdfNotes.editors;

import com.solvalio.pdf.print.ViewerSwingUtils;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextArea;

public class FocusTextArea extends JTextArea {

	public FocusTextArea() {
		ViewerSwingUtils.applyTextPaneFont(this);

		this.setLineWrap(true);
		this.setWrapStyleWord(true);

		this.addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}

			@Override
			public void keyPressed(KeyEvent event) {
				// Shift+Tab moves focus backward and plain Tab moves it forward; consuming the
				// event keeps the tab character out of the text.
				if (event.getKeyCode() == KeyEvent.VK_TAB) {
					if ((event.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) == KeyEvent.SHIFT_DOWN_MASK) {
						transferFocusBackward();
						event.consume();
					} else {
						transferFocus();
						event.consume();
					}
				}
			}
		});
	}
}
