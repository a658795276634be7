/*
 * Lays out a message above a "don't show again" checkbox. Callers read shouldShow() afterwards to
 * decide whether to show the message again.
 */
package com.solvalio.pdfNotes.editors;

import com.solvalio.pdf.dialogs.Messages;
import net.miginfocom.swing.MigLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MessagePanel extends JPanel {
	
	private JCheckBox dontShowAgain;

	public MessagePanel(String message) {
		super(new MigLayout());
		
		// Newlines become br tags inside html, so the JLabel breaks the message at the same
		// points.
		String html = "<html>" + message.replaceAll("\n", "<br>") + "</html>";
		add(new JLabel(html), "wrap");
		add(getDontShowAgainBox(), "align left");
		
	}

	private JCheckBox getDontShowAgainBox() {
		if (dontShowAgain == null) {
			dontShowAgain = new JCheckBox(Messages.getString("DontShowDialogAgain"));
		}
		return dontShowAgain;
	}
	
	public boolean shouldShow() {
		return !getDontShowAgainBox().isSelected();
	}
	
}
