package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.actions.FieldAnnotationComponent;
import com.solvalio.pdf.annotations.actions.FormFieldEditor;
import com.solvalio.pdf.annotations.appearance.FormInteraction;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.form.field.ComboBoxField;
import com.solvalio.pdf.form.field.ListBoxField;
import com.solvalio.pdf.form.field.TextField2;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.undo.UndoManager;

/**
 * This class is responsible for tracking user actions so they can be undone.
 */
public class AnnotationUndoController extends FormInteraction {
	private PDFNotesBean notesBean;

	public AnnotationUndoController(PDFNotesBean bean) {
		notesBean = bean;
	}

	@Override
	public void applyValue(FormFieldEditor fieldEditor) throws PDFException {
		applyValue(fieldEditor, false);
	}

	@Override
	public void applyValue(FormFieldEditor fieldEditor, boolean flatten) throws PDFException {
		// Only a real change goes through the undo manager as a SetFieldValueEdit. Unchanged
		// values are applied directly, so no empty undo step is recorded.
		if (hasFieldValueChanged(fieldEditor)) {
			com.solvalio.pdfNotes.edit.SetFieldValueEdit editSetValue = new com.solvalio.pdfNotes.edit.SetFieldValueEdit(fieldEditor, flatten);
			((UndoManager) notesBean.getUndoManager()).performEdit(editSetValue);
		} else {
			super.applyValue(fieldEditor, flatten);
		}
	}

	@Override
	public void setFlatten(FieldAnnotationComponent annotationView, boolean flatten) {
		// Flattening follows the same rule: a state change becomes an undoable FlattenEdit. Errors
		// are shown in a dialog rather than thrown.
		if (annotationView.isFlattened() != flatten) {
			com.solvalio.pdfNotes.edit.FlattenEdit editFlatten = new com.solvalio.pdfNotes.edit.FlattenEdit(annotationView, flatten);

			try {
				((UndoManager) notesBean.getUndoManager()).performEdit(editFlatten);
			} catch (Exception e) {
				MessageDialog.showErrorWithException(notesBean, editFlatten.getTitle(), e.getMessage(), e);
			}
		} else {
			super.setFlatten(annotationView, flatten);
		}
	}

	/**
	 * Only list box, combo box and text fields are compared. Any other field type reports no
	 * change and so bypasses the undo manager.
	 */
	private boolean hasFieldValueChanged(FormFieldEditor fieldEditor) {
		Object originalValue = null;
		if (fieldEditor.getAnnotation().getField() instanceof ListBoxField) {
			originalValue = ((ListBoxField) fieldEditor.getAnnotation().getField()).getValues();
		} else if (fieldEditor.getAnnotation().getField() instanceof ComboBoxField) {
			originalValue = ((ComboBoxField) fieldEditor.getAnnotation().getField()).getValue();
		} else if (fieldEditor.getAnnotation().getField() instanceof TextField2) {
			originalValue = ((TextField2) fieldEditor.getAnnotation().getField()).getValue();
		} else {
			return false;
		}

		// An empty new value counts as a change only if the original was not empty, so null and
		// empty are treated alike.
		if (PdfUtil.isEmpty(fieldEditor.getValue())) {
			return !PdfUtil.isEmpty(originalValue);
		}

		return !fieldEditor.getValue().equals(originalValue);
	}
}
