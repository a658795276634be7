/*
 * Sets the font family chosen in the font combo box on annotation text, through the controller's
 * shared FormatAction flow. applyToEditor stores the chosen family in the family field and
 * restyles the pane with it. addPendingChange compares each annotation's family with that field
 * and queues a "FontFamily" edit where they differ.
 */
package com.solvalio.pdfNotes.dialogs;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import com.solvalio.pdf.annotations.appearance.AnnotationHost;
import com.solvalio.pdf.annotations.appearance.EditableTextPane;
import com.solvalio.pdf.annotations.appearance.MarkupComponent;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfViewer.undo.UndoRecord;

final class FontFamilyAction extends AnnotFormatController.FormatAction {
	/**
	 * Family from the latest valid selection; it stays null until one arrives.
	 */
	String family;
	final AnnotFormatController controller;

	FontFamilyAction(AnnotFormatController fc, String name) {
		fc.super(name);
		controller = fc;
	}

	@Override
	public void applyToEditor(EditableTextPane editor, ActionEvent a) {
		 // The event source is expected to be a JComboBox, as it is when attachListeners registers
		 // this action on the font combo.
		 Object newFamily = ((JComboBox)a.getSource()).getSelectedItem();
		 // A blank selection, shown for mixed families, or a non-String item leaves the text and
		 // the family field as they were.
		 if(newFamily == null || !(newFamily instanceof String)) return;
		family = (String) newFamily;
		if (family != null) {
			SimpleAttributeSet sas = new SimpleAttributeSet();
			StyleConstants.setFontFamily(sas, family);
			applyAttributes(editor, sas);
		}
	}

	@Override
	public void syncToolbar() {
	}

	@Override
	public void addPendingChange(MarkupComponent mc, Vector<UndoRecord> pending, Vector<Object> styleChanges) {
		// The queued value is read from the combo box again, so it is the item currently selected
		// there.
		if (styleChanges.contains(AnnotationHost.fontKey) || !PdfUtil.equalStrings(mc.getFontInfo().getFamilyName(), family)) {
			controller.addChange("FontFamily", controller.fontComboBox().getSelectedItem(), mc, pending); //$NON-NLS-1$
		}
	}
}
