/*
 * Toggles italic on annotation text through the controller's shared FormatAction flow.
 * applyToEditor flips the italic state found in the pane's input attributes, applies it, and
 * stores it in active. syncToolbar sets the italic button from active, and addPendingChange queues
 * a "FontItalic" edit.
 */
package com.solvalio.pdfNotes.dialogs;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import com.solvalio.pdf.annotations.appearance.EditableTextPane;
import com.solvalio.pdf.annotations.appearance.MarkupComponent;
import com.solvalio.pdfViewer.undo.UndoRecord;

final class ItalicFormatAction extends AnnotFormatController.FormatAction {
	/**
	 * Italic state from the latest applyToEditor call; with several panes selected, the last one's
	 * value is kept.
	 */
	boolean active;
	final AnnotFormatController controller;

	ItalicFormatAction(AnnotFormatController fc, String name) {
		fc.super(name);
		controller = fc;
	}

	@Override
	public void applyToEditor(EditableTextPane editor, ActionEvent a) {
		AttributeSet attrs = getStyledEditorKit(editor).getInputAttributes();
		// The toggle goes by the style at the caret, not by the button. Non-italic input gives
		// active = true.
		active = !StyleConstants.isItalic(attrs);
		SimpleAttributeSet sas = new SimpleAttributeSet();
		StyleConstants.setItalic(sas, active);
		applyAttributes(editor, sas);
	}

	@Override
	public void syncToolbar() {
		controller.italicButton().setSelected(active);
	}

	@Override
	public void addPendingChange(MarkupComponent mc, Vector<UndoRecord> pending, Vector<Object> styleChanges) {
		// The comparison uses active, but the queued value is read from the italic button.
		if (styleChanges.contains("FontItalic") || mc.getFontInfo().getItalic() != active) { //$NON-NLS-1$
			controller.addChange("FontItalic", controller.italicButton().isSelected(), mc, pending); //$NON-NLS-1$
		}
	}
}
