/*
 * Sets left horizontal alignment on annotation text through the controller's shared FormatAction
 * flow. applyToEditor restyles the pane it is given. When that pane is not in edit mode, it
 * instead restyles every selected markup component. syncToolbar moves the alignment spinner to
 * left, and addPendingChange queues an "AlignHoriz" property edit for components whose text is not
 * being edited.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.pdf.annotations.appearance.AnnotationHost;
import com.solvalio.pdf.annotations.appearance.EditableTextPane;
import com.solvalio.pdf.annotations.appearance.MarkupComponent;
import com.solvalio.pdfViewer.undo.UndoRecord;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.text.StyleConstants;

final class AlignLeftAction extends AnnotFormatController.AlignmentAction {
	final AnnotFormatController controller;

	AlignLeftAction(AnnotFormatController fc, String name) {
		fc.super(name);
		controller = fc;
	}

	@Override
	public void applyToEditor(EditableTextPane editor, ActionEvent a) {
		// Outside edit mode the whole text of each selected markup component is realigned, not
		// just the paragraph at the caret.
		if (!editor.isDirty()) {
			for (AnnotationComponent c : controller.notesBean.getAnnotationManager().getSelectedComponents()) {
				if (c instanceof MarkupComponent) {
					applyAlignment(((MarkupComponent) c).getTextPane(), StyleConstants.ALIGN_LEFT);
				}
			}
		} else {
			applyAlignment(editor, StyleConstants.ALIGN_LEFT);
		}
	}

	@Override
	public void syncToolbar() {
		controller.alignmentButton().setValue(StyleConstants.ALIGN_LEFT);
	}

	@Override
	public void addPendingChange(MarkupComponent mc, Vector<UndoRecord> pending, Vector<Object> styleChanges) {
		// Panes in edit mode keep the change in their text, so no property edit is queued for
		// them.
		if (!mc.getTextPane().isDirty()) {
			// An edit is queued only when alignments are mixed across the selection or this
			// component is not already left-aligned; otherwise it would be a no-op entry in the
			// undo history.
			if (styleChanges.contains(AnnotationHost.alignHorizontalKey) || mc.getAlignment() != StyleConstants.ALIGN_LEFT) {
				controller.addChange("AlignHoriz", StyleConstants.ALIGN_LEFT, mc, pending); //$NON-NLS-1$
			}
		}
	}
}
