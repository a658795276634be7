/*
 * Builds the properties dialog for a text note on top of AnnotationPropertiesDialog. forWindow()
 * picks the owner, each constructor calls initContents(), and that call hands the note panel to
 * installContent(). The panel mixes its own controls, the icon combo and the open-initially
 * checkbox, with controls inherited from the base dialog, such as the opacity spinner, colour
 * button, contents panel and button panel. Each control is fetched through its getter, so each one
 * exists once.
 */
package com.solvalio.pdfNotes.dialogs;

import net.miginfocom.swing.MigLayout;
import com.solvalio.pdfNotes.editors.StruckCheckBox;
import com.solvalio.pdfNotes.resources.Resources;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Properties dialog for text notes: icon, opacity, color, open-initially option and contents.
 */
public class IconPropertiesDialog extends AnnotationPropertiesDialog {
	/**
	 * Built once; initContents() and any later getNotePanel() call get the same panel.
	 */
	private JPanel notePanel = null;
	private StruckCheckBox openInitiallyCheckBox = null;
	private JComboBox iconComboBox;

	private IconPropertiesDialog(Frame frame) {
		super(frame);
		initContents();
	}

	private IconPropertiesDialog(Dialog dialog) {
		super(dialog);
		initContents();
	}

	/**
	 * Owned by a Frame or Dialog when given one; any other window gives a dialog with no owner.
	 */
	public static BaseAnnotationDialog forWindow(Window window) {
		IconPropertiesDialog dialog;
		if (window instanceof Frame) {
			dialog = new IconPropertiesDialog((Frame) window);
		} else if (window instanceof Dialog) {
			dialog = new IconPropertiesDialog((Dialog) window);
		} else {
			dialog = new IconPropertiesDialog((Frame) null);
		}
		// Returned as BaseAnnotationDialog, so callers that need the note-specific getters must
		// cast it back.
		return dialog;
	}

	@Override
	protected void initContents() {
		installContent(getNotePanel());
	}

	private JPanel getNotePanel() {
		if (notePanel == null) {
			// hidemode 2 leaves no space for hidden components; push moves the last column to the
			// right edge.
			notePanel = new JPanel(new MigLayout("fill, hidemode 2, ins 20 10 n 10", "[][]10[]push[]"));
			notePanel.add(new JLabel(Resources.Messages.getString("Icon") + ":"), "align right");
			notePanel.add(getIconComboBox());
			// split puts the opacity label, spinner and percent sign in a single cell.
			notePanel.add(getTransparencyLabel(), "split");
			notePanel.add(getOpacitySpinner(), "sg, split");
			notePanel.add(getPercentLabel(), "wrap");
			notePanel.add(getColorLabel());
			notePanel.add(getColorButton(), "wrap");
			notePanel.add(getOpenInitiallyCheckBox(), "span, wrap");
			// "grow" lets the contents panel take the spare space of the "fill" layout, so it
			// grows with the dialog.
			notePanel.add(getContentsPanel(), "grow, span");
			notePanel.add(getButtonPanel(), "span, wrap, gaptop 10");
		}
		return notePanel;
	}

	@Override
	public JLabel getColorLabel() {
		// Because this override fills the inherited colorLabel field, every call through the base
		// type gets this icon-colour label.
		if (colorLabel == null) {
			// Replaces the inherited label so the color reads as the icon's color.
			colorLabel = new JLabel(Resources.Messages.getString("IconColor") + ":");
		}
		return colorLabel;
	}

	public StruckCheckBox getOpenInitiallyCheckBox() {
		if (openInitiallyCheckBox == null) {
			openInitiallyCheckBox = new StruckCheckBox(Resources.Messages.getString("OpenInitially"));
		}
		return openInitiallyCheckBox;
	}

	public JComboBox getIconComboBox() {
		if (iconComboBox == null) {
			// Created empty; the items are filled in elsewhere.
			iconComboBox = new JComboBox<>();
		}
		return iconComboBox;
	}
}
