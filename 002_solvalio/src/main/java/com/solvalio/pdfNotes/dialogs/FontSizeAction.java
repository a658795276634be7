/*
 * Sets the font size chosen in the size combo box on annotation text, through the controller's
 * shared FormatAction flow. applyToEditor stores a valid size in the size field and restyles the
 * pane. addPendingChange compares each annotation's size with that field and queues a "FontSize"
 * edit where they differ.
 */
package com.solvalio.pdfNotes.dialogs;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.text.SimpleAttributeSet;

import com.solvalio.pdf.annotations.appearance.EditableTextPane;
import com.solvalio.pdf.annotations.appearance.MarkupComponent;
import com.solvalio.pdf.annotations.appearance.StyleHelper;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfViewer.undo.UndoRecord;

final class FontSizeAction extends AnnotFormatController.FormatAction {
	/**
	 * Size from the latest Float selection; stays 0 until one arrives.
	 */
	float size;
	final AnnotFormatController controller;

	FontSizeAction(AnnotFormatController fc, String name) {
		fc.super(name);
		controller = fc;
	}

	@Override
	public void applyToEditor(EditableTextPane editor, ActionEvent a) {
		Object newSize = ((JComboBox) a.getSource()).getSelectedItem();
		// A blank item, shown for mixed sizes, or any non-Float item returns here without
		// restyling.
		if (newSize == null || !(newSize instanceof Float)) {
			return;
		}
		try {
			size = ((Float) newSize).floatValue();
			// A size of zero is recorded but not applied to the text.
			if (size != 0) {
				SimpleAttributeSet sas = new SimpleAttributeSet();
				StyleHelper.setFontSize(sas, size);
				applyAttributes(editor, sas);
			}
		} catch (NumberFormatException nbfe) {
		}
	}

	@Override
	public void syncToolbar() {
	}

	@Override
	public void addPendingChange(MarkupComponent mc, Vector<UndoRecord> pending, Vector<Object> styleChanges) {
		// The queued value is read from the size box again and converted to a Float.
		if (styleChanges.contains("FontSize") || mc.getFontInfo().getSize() != size) { //$NON-NLS-1$
			controller.addChange("FontSize", new Float(PdfUtil.getFloatValue(controller.fontSizeComboBox().getSelectedItem())), mc, pending); //$NON-NLS-1$
		}
	}
}
