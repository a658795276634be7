/*
 * Shows the progress of a long task in a non-modal dialog. create chooses the owner type and
 * builds the content once. After that, callers push values through the ProgressReporter methods,
 * which repaint at once so the bar moves even while the event thread is busy. Cancelling only
 * hides the dialog. The caller learns of it through the cancel button, the progress panel or the
 * escape action it registers, and must stop the task itself.
 */
package com.solvalio.pdf.dialogs;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.border.BevelBorder;

import com.solvalio.pdf.util.ProgressReporter;

/**
 * A small dialog showing the progress of a long task: a message above a progress bar from 0 to
 * 100, with a cancel button below that hides it. An undecorated one is a borderless popup without the button;
 * its caller cancels through a click on the progress panel or the escape key.
 */
public class ProgressDialog extends JDialog implements ProgressReporter {
	private static final long serialVersionUID = 1L;
	private static final String ESCAPE_KEY = "escape"; //$NON-NLS-1$

	private JPanel progressPanel;
	private JLabel messageLabel;
	private JProgressBar progressBar;
	private JButton cancelButton;

	/**
	 * A dialog with a title bar and a cancel button, over the window (a Dialog or a Frame; any
	 * other window, or null, gives a dialog without owner).
	 */
	public static ProgressDialog create(Window window, String title) {
		return create(window, title, false);
	}

	/**
	 * @param undecorated true for a borderless popup without title bar and cancel button
	 */
	public static ProgressDialog create(Window window, String title, boolean undecorated) {
		ProgressDialog dialog;
		// JDialog has separate owner constructors for Dialog and Frame, so the type is tested to
		// reach the right one. A null owner is cast to Frame so that only one constructor matches.
		if (window instanceof Dialog) {
			dialog = new ProgressDialog((Dialog) window);
		} else if (window instanceof Frame) {
			dialog = new ProgressDialog((Frame) window);
		} else {
			dialog = new ProgressDialog((Frame) null);
		}
		// initialize must run before setLocationRelativeTo, because pack sets the size that the
		// centering depends on.
		dialog.initialize(title, undecorated);
		dialog.setLocationRelativeTo(window);
		return dialog;
	}

	private ProgressDialog(Frame owner) {
		super(owner);
	}

	private ProgressDialog(Dialog owner) {
		super(owner);
	}

	private void initialize(String title, boolean undecorated) {
		setTitle(title);
		setModal(false);
		// The title bar's close button does nothing, so the dialog is hidden only through the
		// cancel button or by the caller.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		// The message shows the title until the first update replaces it.
		messageLabel = new JLabel(title);
		progressBar = new JProgressBar(0, 100);
		// The percentage is also drawn as text on the bar.
		progressBar.setStringPainted(true);

		progressPanel = new JPanel(new BorderLayout(0, FontSizeUtil.INSET));
		progressPanel.setBorder(BorderFactory.createEmptyBorder(FontSizeUtil.PADDING, FontSizeUtil.PADDING,
				FontSizeUtil.PADDING, FontSizeUtil.PADDING));
		progressPanel.add(messageLabel, BorderLayout.NORTH);
		progressPanel.add(progressBar, BorderLayout.CENTER);

		JPanel content = new JPanel(new BorderLayout());
		content.add(progressPanel, BorderLayout.CENTER);

		if (undecorated) {
			// Must come before pack: decorations cannot change once the dialog is displayable.
			setUndecorated(true);
			content.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		} else {
			cancelButton = new JButton(Messages.getString("Cancel")); //$NON-NLS-1$
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Nothing here stops the task; whoever runs it has to watch this button.
					setVisible(false);
				}
			});
			JPanel buttons = new JPanel();
			buttons.add(cancelButton);
			content.add(buttons, BorderLayout.SOUTH);
		}

		setContentPane(content);
		pack();
	}

	public void update(int percent, String message) {
		progressBar.setValue(percent);
		messageLabel.setText(message);
		// Painted at once, so the change shows while the caller keeps the event thread busy.
		progressPanel.paintImmediately(0, 0, progressPanel.getWidth(), progressPanel.getHeight());
	}

	/**
	 * Repaints only the bar and leaves the message as it was.
	 */
	public void setProgress(int percent) {
		progressBar.setValue(percent);
		progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
	}

	public void setProgress(int percent, String message) {
		update(percent, message);
	}

	/**
	 * The button that cancels the task; null for an undecorated dialog.
	 */
	public JButton getCancelButton() {
		return cancelButton;
	}

	/**
	 * The panel of the message and the bar.
	 */
	public JPanel getProgressPanel() {
		return progressPanel;
	}

	/**
	 * The action the escape key runs while the dialog has the focus.
	 */
	public void setEscapeAction(Action action) {
		// WHEN_IN_FOCUSED_WINDOW makes the key work wherever the focus lies inside the dialog. A
		// second call replaces the action under the same key name.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ESCAPE_KEY);
		getRootPane().getActionMap().put(ESCAPE_KEY, action);
	}
}
