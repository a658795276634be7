/*
 * Stores a form field's value from before and after a widget edit, and writes the new value on
 * redo and the original one on undo. The original value is read from the field when the record is
 * constructed, and the new value is the widget's edited value. Which setter is used depends on the
 * field's kind: check box, radio button, list box, combo box or text. Field kinds that none of
 * these branches match are left unchanged by both methods.
 */
package com.solvalio.pdfNotes.undo;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.textfield.FieldComponent;
import com.solvalio.pdf.form.impl.CheckBoxFieldImpl;
import com.solvalio.pdf.form.impl.ChoiceFieldImpl;
import com.solvalio.pdf.form.impl.ComboBoxFieldImpl;
import com.solvalio.pdf.form.impl.FieldImpl;
import com.solvalio.pdf.form.impl.ListBoxFieldImpl;
import com.solvalio.pdf.form.impl.RadioButtonFieldImpl;
import com.solvalio.pdf.form.impl.TextFieldImpl;
import com.solvalio.pdfNotes.resources.strings.NotesStringResources;
import com.solvalio.pdfViewer.undo.UndoRecord;

import java.util.Vector;

public class FormFieldEdit extends UndoRecord {
	
	protected FieldImpl field = null;
	protected Object originalValue = null;
	/**
	 * A String for check box, radio button, text and combo box fields, and a Vector of strings for
	 * list boxes.
	 */
	protected Object newValue = null;
	//When set, the first redo applies the new value through setValueSilently instead of setValue
	private boolean pendingFirstSet=false;
	
	/***
	 * Create an edit that sets the component's field to the component's current value
	 */
	public FormFieldEdit(FieldComponent widget, boolean pendingFirstSet) {
		field = (FieldImpl) (widget.getWidget()).getField();
		originalValue = getFieldValue(field);
		newValue = widget.getEditedValue();
		setPresentationName(NotesStringResources.getString("SetFieldValue"));
		this.pendingFirstSet=pendingFirstSet;
	}
	
	/**
	 * @see com.solvalio.pdfViewer.undo.UndoRecord#redo()
	 */
	@Override
	public void redo() throws PDFException {

		// List box is tested before combo box because each takes its values in a different form,
		// though both are set through ChoiceFieldImpl.setValues.
		if (field instanceof CheckBoxFieldImpl){
			((CheckBoxFieldImpl)field).setValue((String)newValue);
		}else if (field instanceof RadioButtonFieldImpl){
			((RadioButtonFieldImpl)field).setValue((String)newValue);
		}else if(field instanceof ListBoxFieldImpl){
			((ChoiceFieldImpl)field).setValues((Vector<String>)newValue);
		}else if (field instanceof ComboBoxFieldImpl){
			// A combo box's single value is wrapped in a Vector: "Red" gives [Red], and null gives
			// an empty Vector.
			Vector values=new Vector();
			if (newValue != null)
				values.add(newValue);
			((ChoiceFieldImpl)field).setValues(values);
		}else if (field instanceof TextFieldImpl){
			// Only the first redo of a text field, and only when pendingFirstSet was passed as
			// true, uses setValueSilently; every later redo uses setValue.
			if (pendingFirstSet) {
				pendingFirstSet=false;
			    ((TextFieldImpl)field).setValueSilently((String)newValue);
			}else
			    ((TextFieldImpl)field).setValue((String)newValue);
		}
	}

	/**
	 * @see com.solvalio.pdfViewer.undo.UndoRecord#undo()
	 */
	@Override
	public void undo() throws PDFException {
		
		
		// Undo passes any choice field's original value straight to setValues, because
		// getFieldValue stored getValues() for list and combo boxes alike.
		if (field instanceof CheckBoxFieldImpl){
			((CheckBoxFieldImpl)field).setValue((String)originalValue);
		}else if (field instanceof RadioButtonFieldImpl){
			((RadioButtonFieldImpl)field).setValue((String)originalValue);
		}else if(field instanceof ChoiceFieldImpl){
			((ChoiceFieldImpl)field).setValues((Vector<String>)originalValue);
		}else if (field instanceof TextFieldImpl){
			((TextFieldImpl)field).setValue((String)originalValue);
		}
	}

	/**
	 * Choice fields are tested first and return their value list. Text fields return a string, and
	 * check boxes and radio buttons return getValue(). Any other kind gives null.
	 */
	private Object getFieldValue(FieldImpl field) {
		if (field instanceof ChoiceFieldImpl)
			return ((ChoiceFieldImpl) field).getValues();
		else if (field instanceof TextFieldImpl)
			return ((TextFieldImpl) field).getStringValue();
		else if (field instanceof CheckBoxFieldImpl)
			return ((CheckBoxFieldImpl) field).getValue();
		else if (field instanceof RadioButtonFieldImpl)
			return ((RadioButtonFieldImpl) field).getValue();
		else
			return null;
	}
}
