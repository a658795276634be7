package com.solvalio.pdf.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * The progress dialog of the viewer's long tasks (printing, importing comments): its cancel
 * button hides it, a borderless one has none and is cancelled through escape.
 */
class ProgressDialogTest {

	@Test
	void cancelButtonHidesTheDialogAndEscapeRunsTheGivenAction() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(() -> {
			ProgressDialog dialog = ProgressDialog.create(null, "Importing");
			dialog.setVisible(true);
			dialog.update(40, "Page 2");
			JProgressBar bar = (JProgressBar) find(dialog.getProgressPanel(), JProgressBar.class);
			assertEquals(40, bar.getValue());
			dialog.setProgress(75);
			assertEquals(75, bar.getValue());

			dialog.getCancelButton().doClick();
			assertFalse(dialog.isVisible());
			dialog.dispose();

			ProgressDialog popup = ProgressDialog.create(null, "Printing", true);
			assertTrue(popup.isUndecorated());
			assertNull(popup.getCancelButton());
			boolean[] cancelled = { false };
			Action escape = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					cancelled[0] = true;
				}
			};
			popup.setEscapeAction(escape);
			Object key = popup.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
			assertSame(escape, popup.getRootPane().getActionMap().get(key));
			popup.getRootPane().getActionMap().get(key).actionPerformed(null);
			assertTrue(cancelled[0]);
			popup.dispose();
		});
	}

	private static java.awt.Component find(java.awt.Container container, Class<?> type) {
		for (java.awt.Component child : container.getComponents()) {
			if (type.isInstance(child)) {
				return child;
			}
		}
		return null;
	}
}
