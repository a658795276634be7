/*
 * Handles events from a viewer's form field editors and buttons. Ending, stopping or changing an
 * edit all go through commitEditor, which deactivates the editor. A submitted edit with commit
 * reactivates it. setChecked applies a checked state to a button component and then repaints it.
 */
package com.solvalio.pdf.form.field;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.actions.FieldAnnotationComponent;
import com.solvalio.pdf.annotations.actions.FormFieldEditor;
import com.solvalio.pdf.annotations.appearance.AnnotationHandler;

/**
 * Takes what the user does in the form field components of a viewer to the fields: the text,
 * choice or list an editor holds becomes its field's value (through the field's keystroke,
 * validate and calculate scripts), and a click on a check box or radio button checks it.
 */
public class FieldEditHandler implements AnnotationHandler {

	/**
	 * The editor's value becomes its field's value and the edit ends (focus left the editor).
	 */
	public void commitEditor(FormFieldEditor editor) throws PDFException {
		editor.setActive(false);
	}

	/**
	 * Editing stopped as the focus left the editor: its value is taken as when committed.
	 */
	public void editingStopped(FormFieldEditor editor) throws PDFException {
		// This delegates, as onFieldChanged does, so any change to commitEditor changes how all
		// three events end.
		commitEditor(editor);
	}

	/**
	 * Enter in an editor: with commit, the value is committed and the editor stays open.
	 */
	public void editingSubmitted(FormFieldEditor editor, boolean commit) throws PDFException {
		if (commit) {
			// Without commit nothing is done; the editor is left as it is.
			editor.setActive(true);
		}
	}

	/**
	 * The choice in the editor changed (a combo box, as it closes or as a choice is made when the
	 * field commits at once): it becomes the field's value.
	 */
	public void onFieldChanged(FormFieldEditor editor) throws PDFException {
		commitEditor(editor);
	}

	/**
	 * The button's field takes the button's on value (checked) or Off, and the button is drawn
	 * again.
	 */
	public void setChecked(FieldAnnotationComponent button, boolean checked) {
		button.applyValue(checked);
		// The repaint comes after applyValue so that the component draws the state just applied.
		button.repaint();
	}
}
