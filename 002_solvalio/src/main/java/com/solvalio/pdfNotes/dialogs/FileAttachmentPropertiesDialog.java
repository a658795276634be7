/*
 * Builds a modal, non-resizable properties dialog for a file attachment with these controls: an
 * icon choice, a transparency percentage, an icon colour, the attached file's name, and OK and
 * Cancel buttons. create() picks the owner, and each constructor calls initialize(), which builds
 * the content panel once and packs the window. Every control is created lazily by its public
 * getter and cached in a field, so the layout code and outside callers share one instance per
 * control. Callers fill and read the controls through those getters after create() returns.
 */
package com.solvalio.pdfNotes.dialogs;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.print.ButtonPanel;
import com.solvalio.pdf.print.EscapeDialog;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdfNotes.editors.ColorButton;

/**
 * Modal, fixed-size dialog. The constructors are private, so instances come from create().
 */
public class FileAttachmentPropertiesDialog extends EscapeDialog {

	/**
	 * Built once by createContentPanel(); a second call returns this same panel and does not add
	 * the controls again.
	 */
	private JPanel contentPanel = null;
	private ColorButton iconColorPicker = null;
	private JSpinner transparencySpinner = null;
	private JButton okButton = null;
	private JButton cancelButton = null;
	private JComboBox iconCombo = null;
	private JLabel filenameLabel = null;

	private FileAttachmentPropertiesDialog(Frame parentFrame) {
		super(parentFrame);
		initialize();
	}

	private FileAttachmentPropertiesDialog(Dialog parentDialog) {
		super(parentDialog);
		initialize();
	}

	/**
	 * A Frame or Dialog parent becomes the owner. Any other Window, or null, gives a dialog with
	 * no owner, through a null Frame.
	 */
	public static FileAttachmentPropertiesDialog create(Window parent) {
		if (parent instanceof Frame)
			return new FileAttachmentPropertiesDialog((Frame) parent);
		else if (parent instanceof Dialog)
			return new FileAttachmentPropertiesDialog((Dialog) parent);
		else
			return new FileAttachmentPropertiesDialog((Frame) null);
	}

	private void initialize() {
		// Modal, so setVisible(true) blocks the caller until the dialog is hidden, and the caller
		// reads the controls after that returns.
		setModal(true);
		
		setResizable(false);

		setContentPane(createContentPanel());

		setTitle("Annotation Properties");


		// Enter triggers OK. getOkButton() returns the same instance already placed in the button
		// bar.
		getRootPane().setDefaultButton(getOkButton());

		// pack() comes after the content is set, so the size fits the laid-out components.
		pack();
	}

	private JPanel createContentPanel() {
		if (contentPanel == null) {
			// Column gaps are 10 and 20 pixels. The "push" gap before the last row keeps the
			// buttons at the bottom when the dialog grows.
			contentPanel = new JPanel(new MigLayout("fill", "[]10[]20[][]", "[][][]push[]"));

			contentPanel.add(new JLabel(Resources.Messages.getString("Icon") + ":"), "align right");
			// Minimum width is 120 pixels; no maximum is set.
			contentPanel.add(getIconCombo(), "growx, w 120:n");

			contentPanel.add(new JLabel(Resources.Messages.getString("Transparency") + ":"));
			// "split" shares this cell with the "%" label that follows.
			contentPanel.add(getTransparencySpinner(), "split");
			contentPanel.add(new JLabel("%"), "span, wrap");

			// The colour row holds only its label and the picker; its wrap starts the file row.
			contentPanel.add(new JLabel(Resources.Messages.getString("IconColor") + ":"));
			contentPanel.add(getIconColorPicker(), "wrap");

			contentPanel.add(new JLabel(Messages.LocalizedStrings.getString("File") + ":"), "align right");
			contentPanel.add(getFilenameLabel(), "span, wrap");

			contentPanel.add(createButtonBar(), "span, growx");
		}
		return contentPanel;
	}
	
	/**
	 * This method initializes filenameLabel
	 * 
	 * @return javax.swing.JLabel
	 */
	public JLabel getFilenameLabel() {
		if (filenameLabel == null) {
			// Placeholder text, shown until a caller puts the file's name here through this
			// getter.
			filenameLabel = new JLabel("Filename");
		}
		return filenameLabel;
	}

	/**
	 * This method initializes iconColorPicker
	 * 
	 * @return com.solvalio.pdfNotes.editors.ColorButton
	 */
	public ColorButton getIconColorPicker() {
		if (iconColorPicker == null) {
			iconColorPicker = new ColorButton(false);
		}
		return iconColorPicker;
	}

	/**
	 * This method initializes transparencySpinner
	 * 
	 * @return javax.swing.JSpinner
	 */
	public JSpinner getTransparencySpinner() {
		if (transparencySpinner == null) {
			// Integer values from 0 to 100 in steps of 5, shown with the "%" label.
			transparencySpinner = new JSpinner(new SpinnerNumberModel(0, 0, 100, 5));
		}
		return transparencySpinner;
	}

	private ButtonPanel createButtonBar() {
		// A new ButtonPanel on each call; createContentPanel() calls this only once, inside its
		// null check, so the buttons are placed once.
		ButtonPanel buttonPanel = ButtonPanel.create();

		// The MigLayout tags "ok" and "cancel" let the layout order the two buttons as the
		// platform expects, whatever order they are added in.
		buttonPanel.addButton(getOkButton(), "tag ok");
		buttonPanel.addButton(getCancelButton(), "tag cancel");

		return buttonPanel;
	}

	/**
	 * This method initializes okButton
	 * 
	 * @return javax.swing.JButton
	 */
	public JButton getOkButton() {
		if (okButton == null) {
			// First built by createButtonBar(), since initialize() sets the content pane before
			// the default button; the later call returns the same button.
			okButton = new JButton(Messages.LocalizedStrings.getString("OK"));
		}
		return okButton;
	}

	/**
	 * This method initializes cancelButton
	 * 
	 * @return javax.swing.JButton
	 */
	public JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton(Messages.LocalizedStrings.getString("Cancel"));
		}
		return cancelButton;
	}

	/**
	 * This method initializes iconCombo
	 * 
	 * @return javax.swing.JComboBox
	 */
	public JComboBox getIconCombo() {
		if (iconCombo == null) {
			// Holds no items until a caller adds the icons through getIconCombo().
			iconCombo = new JComboBox();
		}
		return iconCombo;
	}

}
