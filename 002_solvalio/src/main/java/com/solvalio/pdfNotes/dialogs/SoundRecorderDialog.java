/*
 * Builds a modal sound-recording dialog with record and stop buttons, a no-audio label, a
 * microphone combo box, and OK, Cancel and Load File buttons. Each component is created lazily by
 * its getter on first call, so layout code and outside callers share the same instance. The public
 * getters expose the buttons and combo box so they can be wired and filled from outside. create
 * chooses the constructor that matches the owner window's type, and both constructors run
 * initialize, which builds the content before packing.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.print.BaseDialog;
import com.solvalio.pdf.print.ButtonPanel;
import com.solvalio.pdfViewer.panels.attachments.AttachmentToolbar;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;

public class SoundRecorderDialog extends BaseDialog {

    private javax.swing.JPanel contentPanel = null;
    private javax.swing.JButton okButton = null;
    private javax.swing.JButton cancelButton = null;
    private javax.swing.JButton recordButton = null;
    private javax.swing.JButton stopButton = null;
    private javax.swing.JPanel micPanel = null;
    private javax.swing.JLabel noAudioLabel = null;
    private javax.swing.JButton loadFileButton = null;
    private javax.swing.JComboBox micComboBox = null;

    private SoundRecorderDialog(Frame owner) {
	super(owner);
	initialize();
    }

    private SoundRecorderDialog(Dialog owner) {
	super(owner);
	initialize();
    }

    /**
     * An owner that is neither a Frame nor a Dialog, including null, yields a dialog with a null
     * Frame owner.
     */
    public static SoundRecorderDialog create(Window window) {
	if (window instanceof Frame) {
	    return new SoundRecorderDialog((Frame) window);
	} else if (window instanceof Dialog) {
	    return new SoundRecorderDialog((Dialog) window);
	} else {
	    return new SoundRecorderDialog((Frame) null);
	}
    }

    private void initialize() {
	this.setModal(true);
	this.setResizable(false);
	// The content pane must be in place before pack so that the dialog is sized to these
	// components.
	this.setContentPane(getContentPanel());
	this.setTitle(com.solvalio.pdfNotes.resources.Resources.bundle.getString("SoundRecorder"));
	// Pressing Enter in the dialog activates OK.
	this.getRootPane().setDefaultButton(getOkButton());
	this.pack();
    }

    private javax.swing.JPanel getContentPanel() {
	if (contentPanel == null) {
	    // The push between the two rows keeps the button row at the bottom when the dialog has
	    // extra height.
	    contentPanel = new javax.swing.JPanel(new net.miginfocom.swing.MigLayout("fill", "", "[]push[]"));
	    contentPanel.add(getMicPanel(), "growx, wrap");
	    contentPanel.add(createButtonPanel(), "growx");
	}
	return contentPanel;
    }
    
    private ButtonPanel createButtonPanel() {
	ButtonPanel buttonPanel = ButtonPanel.create();
	// The tag strings label each button's role for the button panel.
	buttonPanel.addButton(getOkButton(), "tag ok");
	buttonPanel.addButton(getCancelButton(), "tag cancel");
	buttonPanel.addButton(getLoadFileButton(), "tag other");
	
	return buttonPanel;
    }

    public javax.swing.JButton getOkButton() {
	if (okButton == null) {
	    okButton = new javax.swing.JButton(com.solvalio.pdf.dialogs.Messages.localizedStrings.getString("OK"));
	}
	return okButton;
    }

    public javax.swing.JButton getCancelButton() {
	if (cancelButton == null) {
	    cancelButton = new javax.swing.JButton(com.solvalio.pdf.dialogs.Messages.localizedStrings.getString("Cancel"));
	}
	return cancelButton;
    }
    
    public javax.swing.JButton getRecordButton() {
	if (recordButton == null) {
	    // The button shows only an icon and cannot take focus, so clicking it leaves the keyboard
	    // focus where it was.
	    recordButton = new javax.swing.JButton("", SoundDialog.recordIcon);
	    recordButton.setFocusable(false);
	    recordButton.setPreferredSize(AttachmentToolbar.smallButtonSize);
	    recordButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
	    recordButton.setBounds(new Rectangle(5, 5, 24, 22));
	}
	return recordButton;
    }

    /**
     * This method initializes stopButton
     * 
     * @return javax.swing.JButton
     */
    public javax.swing.JButton getStopButton() {
	if (stopButton == null) {
	    // The stop button uses the note icon and the same small size as the record button.
	    stopButton = new javax.swing.JButton("", SoundDialog.noteIcon);
	    stopButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
	    stopButton.setPreferredSize(AttachmentToolbar.smallButtonSize);
	    stopButton.setBounds(new Rectangle(29, 5, 24, 22));
	    stopButton.setFocusable(false);
	}
	return stopButton;
    }
    
    private javax.swing.JPanel getMicPanel() {
	if (micPanel == null) {
	    // The first two columns hold record and stop; a 10-pixel gap separates them from the third
	    // column, which holds the no-audio label and the combo box.
	    micPanel = new javax.swing.JPanel(new net.miginfocom.swing.MigLayout("fillx", "[][]10[]"));
	    micPanel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
	    micPanel.add(getRecordButton());
	    micPanel.add(getStopButton());
	    micPanel.add(getNoAudioLabel(), "wrap");
	    // The microphone label spans the two button columns and is right-aligned, so it sits next
	    // to the combo box.
	    micPanel.add(new javax.swing.JLabel(com.solvalio.pdfNotes.resources.Resources.bundle.getString("Mic") + ":"), "align right, span 2");
	    // The combo box fills the column's width and is never narrower than 260 pixels.
	    micPanel.add(getMicComboBox(), "growx, w 260:n");
	}
	return micPanel;
    }

    /**
     * This method initializes noAudioLabel
     * 
     * @return javax.swing.JLabel
     */
    public javax.swing.JLabel getNoAudioLabel() {
	if (noAudioLabel == null) {
	    noAudioLabel = new javax.swing.JLabel(com.solvalio.pdfNotes.resources.Resources.bundle.getString("NoAudio"));
	}
	return noAudioLabel;
    }

    /**
     * This method initializes loadFileButton
     * 
     * @return javax.swing.JButton
     */
    public javax.swing.JButton getLoadFileButton() {
	if (loadFileButton == null) {
	    loadFileButton = new javax.swing.JButton(com.solvalio.pdfNotes.resources.Resources.bundle.getString("LoadFile"));
	}
	return loadFileButton;
    }

    /**
     * This method initializes micComboBox
     * 
     * @return javax.swing.JComboBox
     */
    public javax.swing.JComboBox getMicComboBox() {
	if (micComboBox == null) {
	    // The combo box starts with no items.
	    micComboBox = new javax.swing.JComboBox();
	}
	return micComboBox;
    }
    
}
