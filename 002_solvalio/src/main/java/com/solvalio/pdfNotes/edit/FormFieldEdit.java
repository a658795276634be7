/*
 * Records a form field value change and applies it as an undoable edit. Each constructor reads the
 * field's current value through readFieldValue as the undo value and takes the new value from an
 * editor or from a button state. Redo and undo then cast by field type and write the matching
 * value back. Check boxes, radio groups and text fields use a String. Choice fields are restored
 * from a Vector, while a combo box's new value is a single String.
 */
package com.solvalio.pdfNotes.edit;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.actions.FieldAnnotationComponent;
import com.solvalio.pdf.annotations.actions.FormFieldEditor;
import com.solvalio.pdf.form.field.AbstractFormField;
import com.solvalio.pdf.form.field.CheckBoxField2;
import com.solvalio.pdf.form.field.ChoiceFieldBase;
import com.solvalio.pdf.form.field.ComboBoxField;
import com.solvalio.pdf.form.field.ListBoxField;
import com.solvalio.pdf.form.field.RadioButtonGroup;
import com.solvalio.pdf.form.field.TextField2;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfViewer.undo.BaseEdit;

import java.util.Vector;

public class FormFieldEdit extends BaseEdit {

	protected AbstractFormField field;
	protected Object oldValue;
	protected Object newValue;
	/**
	 * When set, the first redo of a text field writes the value with commitValue instead of
	 * setValue; the flag is then cleared, so every later redo uses setValue.
	 */
	private boolean skipFirstApply = false;
	
	public FormFieldEdit(FormFieldEditor editor, boolean skipFirstApply) {
		field = (AbstractFormField) editor.getAnnotation().getField();
		oldValue = readFieldValue(field);
		newValue = editor.getValue();
		setEditName(Messages.getString("SetFieldValue")); //$NON-NLS-1$
		
		this.skipFirstApply = skipFirstApply;
	}

	/**
	 * A check box or radio button checked (its field takes the button's on value) or unchecked
	 * (Off).
	 */
	public FormFieldEdit(FieldAnnotationComponent button, boolean checked) {
		field = (AbstractFormField) button.getAnnotation().getField();
		oldValue = readFieldValue(field);
		newValue = checked ? button.getOnValue() : "Off"; //$NON-NLS-1$
		setEditName(Messages.getString("SetFieldValue")); //$NON-NLS-1$
	}

	@Override
	public void redoEdit() throws PDFException {
		if( field instanceof CheckBoxField2 ) {
			((CheckBoxField2)field).setValue((String) newValue);
		} else if (field instanceof RadioButtonGroup) {
			((RadioButtonGroup) field).setValue((String) newValue);
		} else if (field instanceof ListBoxField) {
			((ChoiceFieldBase) field).setValues((Vector<String>) newValue);
		} else if (field instanceof ComboBoxField) {
			// A combo box holds one selection, so the String value is wrapped in a one-element
			// Vector; a null value gives an empty Vector.
			Vector<String> newVal = new Vector<String>();
			if (newValue != null)
				newVal.add((String) newValue);
			((ChoiceFieldBase) field).setValues(newVal);
		} else if (field instanceof TextField2) {
			if (skipFirstApply) {
				skipFirstApply = false;
				((TextField2)field).commitValue((String)newValue);
			}
			else 
				((TextField2)field).setValue((String) newValue);
		}
	}

	@Override
	public void undoEdit() throws PDFException {
		if( field instanceof CheckBoxField2 ) {
			((CheckBoxField2)field).setValue((String) oldValue);
		} else if (field instanceof RadioButtonGroup) {
			((RadioButtonGroup) field).setValue((String) oldValue);
		} else if( field instanceof ChoiceFieldBase ) {
			((ChoiceFieldBase)field).setValues((Vector<String>) oldValue);
		} else if (field instanceof TextField2) {
			((TextField2)field).setValue((String) oldValue);
		}
	}

	/**
	 * Returns the value in the shape that undo writes back. That is the Vector of values for any
	 * ChoiceFieldBase, the display value for a text field and the string value for check boxes and
	 * radio groups. Other field types give null, and redo and undo have no branch for them.
	 */
	private Object readFieldValue(AbstractFormField formField) {
		if( formField instanceof ChoiceFieldBase ) {
			return ((ChoiceFieldBase)formField).getValues();
		} else if( formField instanceof TextField2 ) {
			return ((TextField2)formField).getDisplayValue();
		} else if( formField instanceof CheckBoxField2 ) {
			return ((CheckBoxField2)formField).getValue();
		} else if( formField instanceof RadioButtonGroup ) {
			return ((RadioButtonGroup)formField).getValue();
		}
		
		return null;
	}

}
