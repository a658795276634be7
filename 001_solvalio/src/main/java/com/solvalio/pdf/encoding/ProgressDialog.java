/*
 * Builds an undecorated, non-modal progress window with a message label above a progress bar,
 * framed by a raised bevel border. It is owned by the given window when that window is a Dialog or
 * Frame. The update methods change the bar and the label, then repaint with paintImmediately, so
 * each change is drawn at once rather than queued.
 */
package com.solvalio.pdf.encoding;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.border.BevelBorder;

public class ProgressDialog extends JDialog implements ProgressIndicator {
	private static final long serialVersionUID = 1L;
	
	private JPanel outerPanel = null;
	private JPanel innerPanel = null;
	private JLabel messageLabel = null;
	private JProgressBar progressBar = null;
	
	
	/**
	 * Any other window, or null, gives an ownerless dialog; the dialog is packed but not shown.
	 */
	public static ProgressDialog create(Window window){
		ProgressDialog dialog;
		if( window instanceof Dialog )
			dialog = new ProgressDialog((Dialog)window);
		else if( window instanceof Frame )
			dialog = new ProgressDialog((Frame)window);
		else
			dialog = new ProgressDialog((Frame)null);
		
		return dialog;
	}
	
	private ProgressDialog(Frame owner) {
		super(owner);
		initialize();
	}

	private ProgressDialog(Dialog dialog) {
		super(dialog);
		initialize();
	}
	
	private void initialize() {
		setContentPane(getOuterPanel());
		// Swing allows this only before the dialog is displayable, which holds during
		// construction.
		setUndecorated(true);
		getRootPane().setWindowDecorationStyle(JRootPane.PLAIN_DIALOG);
		setModal(false);
		pack();
	}

	private JPanel getInnerPanel() {
		if (innerPanel == null) {
			innerPanel = new JPanel();
			innerPanel.setLayout(new BorderLayout());
			innerPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			innerPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			innerPanel.add(getMessageLabel(), BorderLayout.NORTH);
			// With no constraint, BorderLayout places the spacer in the center slot, between the
			// label and the bar.
			innerPanel.add(Box.createRigidArea(new Dimension(0, 8)));
			innerPanel.add(getProgressBar(), BorderLayout.SOUTH);
			
		}
		return innerPanel;
	}

	private JPanel getOuterPanel() {
		if (outerPanel == null) {
			outerPanel = new JPanel(new BorderLayout());
			outerPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
			outerPanel.add(getInnerPanel());
		}
		return outerPanel;
	}

	private JLabel getMessageLabel() {
		if (messageLabel == null) {
			// The wide placeholder text sets the label's preferred width, so the first pack leaves
			// room for long messages.
			messageLabel = new JLabel("MMMMMMMMMMMMMMMMMMMMMMMMMMMMMM");
		}
		return messageLabel;
	}
	
	
	
	private JProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = new JProgressBar();
		}
		return progressBar;
	}

	public void updateProgressMessage(int value, String message) {
		getProgressBar().setValue(value);
		getMessageLabel().setText(message);
		getOuterPanel().paintImmediately(0, 0, getOuterPanel().getWidth(), getOuterPanel().getHeight());
	}

	public void setProgressValue(int value) {
		getProgressBar().setValue(value);
		getProgressBar().paintImmediately(0, 0, getProgressBar().getWidth(), getProgressBar().getHeight());
	}

	/**
	 * Packs again because a new message can change the label's preferred size.
	 */
	public void setIndeterminateMessage(boolean indeterminate, String message) {
		getMessageLabel().setText(message);
		getProgressBar().setIndeterminate(indeterminate);
		pack();
	}

	
}
