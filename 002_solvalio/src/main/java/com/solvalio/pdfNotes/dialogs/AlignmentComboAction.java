/*
 * Applies the alignment chosen in the toolbar's alignment spinner to every selected markup
 * component and queues matching "AlignHoriz" edits. applyToEditor stores the spinner's value in
 * the alignment field. addPendingChange then compares each component's stored alignment with that
 * field.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.pdf.annotations.appearance.AnnotationHost;
import com.solvalio.pdf.annotations.appearance.EditableTextPane;
import com.solvalio.pdf.annotations.appearance.MarkupComponent;
import com.solvalio.pdfNotes.editors.ValueSpinner;
import com.solvalio.pdfViewer.undo.UndoRecord;

import java.awt.event.ActionEvent;
import java.util.Vector;

final class AlignmentComboAction extends AnnotFormatController.AlignmentAction {
	/**
	 * Last alignment read from the spinner; it stays null until a spinner event with an Integer
	 * value arrives.
	 */
	Integer alignment;
	final AnnotFormatController controller;

	AlignmentComboAction(AnnotFormatController fc, String name) {
		fc.super(name);
		controller = fc;
	}

	@Override
	public void applyToEditor(EditableTextPane editor, ActionEvent ae) {
		// Only events whose source is a ValueSpinner carry an alignment; any other source leaves
		// the text and the alignment field untouched.
		if (ae.getSource() instanceof ValueSpinner) {
			Object oAlignment = ((ValueSpinner) ae.getSource()).getValue();
			// A spinner value that is not an Integer returns here before any component is
			// restyled.
			if (oAlignment instanceof Integer) {
				alignment = (Integer) oAlignment;
			} else
				return;

			for (AnnotationComponent ac : controller.notesBean.getAnnotationManager().getSelectedComponents()) {
				if (ac instanceof MarkupComponent) {
					applyAlignment(((MarkupComponent) ac).getTextPane(), ((Integer) oAlignment).intValue());
				}
			}
		}
	}

	@Override
	public void syncToolbar() {
	}

	@Override
	public void addPendingChange(MarkupComponent mc, Vector<UndoRecord> pending, Vector<Object> styleChanges) {
		// The queued value is read from the spinner again rather than from the alignment field;
		// both come from the same spinner.
		if (styleChanges.contains(AnnotationHost.alignHorizontalKey) || mc.getAlignment() != alignment) {
			controller.addChange("AlignHoriz", controller.alignmentButton().getValue(), mc, pending); //$NON-NLS-1$
		}
	}
}
