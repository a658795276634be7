/*
 * Text pane that edits a text field's value inside the field editor. setWidget makes the widget
 * its model, and prepareForEditing reattaches the document listener. stopEditing or a selection
 * change ends the edit through the FormFieldEditor, which must be the pane's annotation.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.annotations.actions.FormFieldEditor;
import com.solvalio.util.DebugLog;

/**
 * The text pane a text field's value is typed into (in the field editor's scroll pane): the
 * field's rich text laid out in the text box of its widget.
 */
public class MultilineTextField extends EditableTextPane {

	public MultilineTextField(FormFieldEditor fieldEditor) {
		super(fieldEditor);
	}

	/**
	 * The widget whose text box, limits and font the typed text is laid out and checked with.
	 */
	public void setWidget(TextFieldWidget widget) {
		setModel(widget);
	}

	/**
	 * Called when editing begins: the pane follows the changes of its text again (endEdit
	 * uninstalls the listener).
	 */
	public void prepareForEditing() {
		installDocumentListener();
	}

	@Override
	public void stopEditing() {
		FormFieldEditor fieldEditor = (FormFieldEditor) getAnnotation();
		// endEdit runs first, so the edit is finished before the handler hears that editing
		// stopped; a failure in the handler is only logged.
		fieldEditor.endEdit();
		try {
			fieldEditor.getAnnotationHandler().editingStopped(fieldEditor);
		} catch (Throwable t) {
			DebugLog.logError(t);
		}
	}

	@Override
	public void onTextChanged() {
		// the field takes the typed text when editing ends (stopEditing), as in MultiLineEditor
	}

	@Override
	public void onSelectionChanged() {
		((FormFieldEditor) getAnnotation()).endEdit();
	}
}
