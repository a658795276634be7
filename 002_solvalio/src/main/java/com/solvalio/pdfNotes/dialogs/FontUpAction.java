/*
 * Works out the next larger font size for the toolbar's size box. applyToEditor starts from the
 * size box, or from the pane's first character when the box is blank, and steps the size up into
 * the size field. syncToolbar then writes that size back into the box.
 */
package com.solvalio.pdfNotes.dialogs;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.text.AttributeSet;

import com.solvalio.pdf.annotations.appearance.EditableTextPane;
import com.solvalio.pdf.annotations.appearance.MarkupComponent;
import com.solvalio.pdf.annotations.appearance.RichFontDocument;
import com.solvalio.pdf.annotations.appearance.StyleHelper;
import com.solvalio.pdfViewer.undo.UndoRecord;

final class FontUpAction extends AnnotFormatController.FormatAction {
	/**
	 * Size computed by the latest applyToEditor call; syncToolbar reads it.
	 */
	float size;
	final AnnotFormatController controller;

	FontUpAction(AnnotFormatController fc, String name) {
		fc.super(name);
		controller = fc;
	}

	@Override
	public void applyToEditor(EditableTextPane editor, ActionEvent a) {
		// A blank box means the sizes are mixed, so the first character's size is the starting
		// point.
		if (controller.fontSizeComboBox().getSelectedItem() == null) {
			RichFontDocument doc = (RichFontDocument) editor.getDocument();
			AttributeSet attrs = doc.getCharacterElement(doc.getStartPosition().getOffset()).getAttributes();
			size = StyleHelper.getFontSize(attrs);
		} else {
			size = ((Float) controller.fontSizeComboBox().getSelectedItem());
		}
		// Sizes below 12 rise by 1, sizes from 12 to below 1999 by 2, and larger ones stay put: 11
		// gives 12, 12 gives 14, 1998 gives 2000, and 1999 stays 1999.
		if (size < 12) {
			size += 1;
		} else if (size < 1999) {
			size += 2;
		}
	}

	@Override
	public void syncToolbar() {
		controller.fontSizeComboBox().setSelectedItem(new Float(size));
	}

	@Override
	public void addPendingChange(MarkupComponent mc, Vector<UndoRecord> pending, Vector<Object> styleChanges) {
	}
}
