/*
 * Modal dialog that reports a signature validation status. It shows an icon on the left, a
 * read-only scrollable message with a Details button in the centre, and a Close button at the
 * bottom right. Each part is built lazily by its getter on first call, and initialize triggers the
 * whole tree through getMainPanel. Callers use the public getters to set the icon and message and
 * to attach button listeners, since none are added here.
 */
package com.solvalio.pdf.annotations.actions;

import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdf.print.BaseDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class SignatureValidationDialog extends BaseDialog {
	private JPanel mainPanel = null;
	private JPanel centerPanel = null;
	private JPanel westPanel = null;
	private JLabel iconLabel = null;
	private JTextPane messageTextPane = null;
	private JButton closeButton = null;
	private JButton detailsButton = null;
	private JScrollPane scrollPane = null;
	private JPanel southPanel = null;

	public SignatureValidationDialog(Frame frame) {
		super(frame);
		initialize();
	}

	private void initialize() {
		this.setTitle(Resources.messages.getString("SignatureValidationStatus"));
		setModal(true);
		this.setContentPane(getMainPanel());
		// Enter presses Close, and closing the window disposes the dialog.
		getRootPane().setDefaultButton(getCloseButton());
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel(new BorderLayout());
			mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
			mainPanel.add(getWestPanel(), BorderLayout.WEST);
			mainPanel.add(getCenterPanel(), BorderLayout.CENTER);
			mainPanel.add(getSouthPanel(), BorderLayout.SOUTH);
		}
		return mainPanel;
	}

	private JPanel getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = new JPanel();
			centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.Y_AXIS));
			centerPanel.add(getScrollPane());
			centerPanel.add(getDetailsButton());
		}
		return centerPanel;
	}

	private JPanel getWestPanel() {
		if (westPanel == null) {
			// Right alignment with zero gaps keeps the icon against the message area.
			westPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
			westPanel.add(getIconLabel());
		}
		return westPanel;
	}

	public JLabel getIconLabel() {
		if (iconLabel == null) {
			// Starts with no text or icon; callers fill it in.
			iconLabel = new JLabel("");
		}
		return iconLabel;
	}

	public JTextPane getMessageTextPane() {
		if (messageTextPane == null) {
			messageTextPane = new JTextPane();
			messageTextPane.setEditable(false);
			messageTextPane.setMargin(new Insets(5,5,5,5));
			// Non-opaque, so the panel background shows through the read-only text.
			messageTextPane.setOpaque(false);
		}
		return messageTextPane;
	}

	private JPanel getSouthPanel() {
		if (southPanel == null) {
			southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			southPanel.add(getCloseButton());
		}
		return southPanel;
	}

	public JButton getCloseButton() {
		if (closeButton == null) {
			closeButton = new JButton(Resources.messages.getString("Close"));
		}
		return closeButton;
	}
	
	public JButton getDetailsButton() {
		if (detailsButton == null) {
			detailsButton = new JButton(Resources.messages.getString("Details"));
			// BoxLayout aligns children by alignmentX; the scroll pane and this button are both
			// left-aligned so they line up.
			detailsButton.setAlignmentX(LEFT_ALIGNMENT);
		}
		return detailsButton;
	}

	public JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setViewportView(getMessageTextPane());
			scrollPane.setAlignmentX(LEFT_ALIGNMENT);
		}
		return scrollPane;
	}
}
