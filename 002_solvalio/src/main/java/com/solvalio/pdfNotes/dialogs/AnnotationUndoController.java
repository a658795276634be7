package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.actions.FieldAnnotationComponent;
import com.solvalio.pdf.annotations.actions.FormFieldEditor;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.form.field.ComboBoxField;
import com.solvalio.pdf.form.field.FieldEditHandler;
import com.solvalio.pdf.form.field.ListBoxField;
import com.solvalio.pdf.form.field.TextField2;
import com.solvalio.pdfNotes.PDFNotesBean;

/**
 * This class is responsible for tracking user actions so they can be undone.
 */
public class AnnotationUndoController extends FieldEditHandler {
	private PDFNotesBean notesBean;

	public AnnotationUndoController(PDFNotesBean bean) {
		notesBean = bean;
	}

	@Override
	public void commitEditor(FormFieldEditor fieldEditor) throws PDFException {
		applyValue(fieldEditor, false);
	}

	/**
	 * Enter in an editor commits its value (the field's commit actions run) as an undoable edit.
	 */
	@Override
	public void editingSubmitted(FormFieldEditor fieldEditor, boolean commit) throws PDFException {
		if (commit)
			applyValue(fieldEditor, true);
	}

	/**
	 * The editor's value becomes its field's value: committed (flatten true) or set.
	 */
	public void applyValue(FormFieldEditor fieldEditor, boolean flatten) throws PDFException {
		// Only a real change goes through the undo manager as a FormFieldEdit. Unchanged
		// values are applied directly, so no empty undo step is recorded.
		if (hasFieldValueChanged(fieldEditor)) {
			com.solvalio.pdfNotes.edit.FormFieldEdit editSetValue = new com.solvalio.pdfNotes.edit.FormFieldEdit(fieldEditor, flatten);
			notesBean.getUndoManager().performEdit(editSetValue);
		} else {
			fieldEditor.setActive(flatten);
		}
	}

	@Override
	public void setChecked(FieldAnnotationComponent annotationView, boolean flatten) {
		// Checking follows the same rule: a state change becomes an undoable FormFieldEdit. Errors
		// are shown in a dialog rather than thrown.
		if (annotationView.isChecked() != flatten) {
			com.solvalio.pdfNotes.edit.FormFieldEdit editFlatten = new com.solvalio.pdfNotes.edit.FormFieldEdit(annotationView, flatten);

			try {
				notesBean.getUndoManager().performEdit(editFlatten);
			} catch (Exception e) {
				MessageDialog.showErrorWithException(notesBean, editFlatten.getEditName(), e.getMessage(), e);
			}
		} else {
			super.setChecked(annotationView, flatten);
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
