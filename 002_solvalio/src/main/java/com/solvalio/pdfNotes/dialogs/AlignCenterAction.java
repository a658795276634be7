/*
 * Sets centred horizontal alignment on annotation text through the controller's shared
 * FormatAction flow. applyToEditor restyles the pane it is given. When that pane is not in edit
 * mode, it instead restyles the full text of every selected markup component. syncToolbar moves
 * the alignment spinner to centre, and addPendingChange queues an "AlignHoriz" property edit for
 * components whose text is not being edited.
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

final class AlignCenterAction extends AnnotFormatController.AlignmentAction {
	final AnnotFormatController controller;

	AlignCenterAction(AnnotFormatController fc, String name) {
		fc.super(name);
		controller = fc;
	}

	@Override
	public void applyToEditor(EditableTextPane editor, ActionEvent a) {
		// A clean pane means no text edit is in progress, so the alignment goes to the whole text
		// of each selected markup component rather than only to the caret's paragraph.
		if (!editor.isDirty()) {
			for (AnnotationComponent c : controller.notesBean.getAnnotationManager().getSelectedComponents()) {
				if (c instanceof MarkupComponent) {
					applyAlignment(((MarkupComponent) c).getTextPane(), StyleConstants.ALIGN_CENTER);
				}
			}
		} else {
			applyAlignment(editor, StyleConstants.ALIGN_CENTER);
		}
	}

	@Override
	public void syncToolbar() {
		controller.alignmentButton().setValue(StyleConstants.ALIGN_CENTER);
	}

	@Override
	public void addPendingChange(MarkupComponent mc, Vector<UndoRecord> pending, Vector<Object> styleChanges) {
		// A pane in edit mode keeps its change in its own text until it is committed, so no
		// property edit is queued for it.
		if (!mc.getTextPane().isDirty()) {
			// Queue the edit when the selection's alignments differ or this component's stored
			// alignment is not centre; otherwise the edit would change nothing.
			if (styleChanges.contains(AnnotationHost.alignHorizontalKey) || mc.getAlignment() != StyleConstants.ALIGN_CENTER) {
				controller.addChange("AlignHoriz", StyleConstants.ALIGN_CENTER, mc, pending); //$NON-NLS-1$
			}
		}
	}
}
