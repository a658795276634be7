/*
 * Toggles bold on annotation text through the controller's shared FormatAction flow. applyToEditor
 * flips the bold state found in the pane's input attributes and stores the result in active.
 * syncToolbar and addPendingChange then reuse active, so the toolbar button and the queued
 * "FontBold" edit match the style just applied.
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

final class BoldFormatAction extends AnnotFormatController.FormatAction {
	/**
	 * Bold state set by the latest applyToEditor. When several panes are selected, each computes
	 * its own value and the last one is kept here.
	 */
	boolean active;
	final AnnotFormatController controller;

	BoldFormatAction(AnnotFormatController fc, String name) {
		fc.super(name);
		controller = fc;
	}

	@Override
	public void applyToEditor(EditableTextPane editor, ActionEvent a) {
		AttributeSet attrs = getStyledEditorKit(editor).getInputAttributes();
		// The toggle goes by the input attributes, the style at the caret, rather than the toolbar
		// button. Non-bold input gives active = true.
		active = !StyleConstants.isBold(attrs);
		SimpleAttributeSet sas = new SimpleAttributeSet();
		StyleConstants.setBold(sas, active);
		applyAttributes(editor, sas);
	}

	@Override
	public void syncToolbar() {
		controller.boldButton().setSelected(active);
	}

	@Override
	public void addPendingChange(MarkupComponent mc, Vector<UndoRecord> pending, Vector<Object> styleChanges) {
		// Queues an edit when bold is mixed across the selection or the annotation's stored bold
		// differs from the new state.
		if (styleChanges.contains("FontBold") || mc.getFontInfo().getBold() != active) { //$NON-NLS-1$
			controller.addChange("FontBold", active, mc, pending); //$NON-NLS-1$
		}
	}
}
