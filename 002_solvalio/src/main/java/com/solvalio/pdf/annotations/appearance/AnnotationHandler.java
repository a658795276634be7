package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.actions.FieldAnnotationComponent;
import com.solvalio.pdf.annotations.actions.FormFieldEditor;

/**
 * Takes the edits made in the form field components of a viewer to their fields: the viewer sets
 * one (ViewerSettings.getAnnotationHandler) and the components tell it when an edit is to be
 * committed, when editing stopped and when a button is checked.
 */
public interface AnnotationHandler {
	/**
	 * The value shown in the editor is to become the field's value.
	 */
	public void commitEditor(FormFieldEditor editor) throws PDFException;

	/**
	 * The editor lost the focus: its edit ends.
	 */
	public void editingStopped(FormFieldEditor editor) throws PDFException;

	/**
	 * The edit was submitted from the editor (Enter in a single line field).
	 */
	public void editingSubmitted(FormFieldEditor editor, boolean commit) throws PDFException;

	/**
	 * The choice made in the editor (a combo box) changed.
	 */
	public void onFieldChanged(FormFieldEditor editor) throws PDFException;

	/**
	 * A check box or radio button is to be checked or unchecked.
	 */
	public void setChecked(FieldAnnotationComponent button, boolean checked);
}
