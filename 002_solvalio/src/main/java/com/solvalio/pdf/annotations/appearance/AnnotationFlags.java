/*
 * Forwards a boolean to a form field editor's setActive or to a field annotation component's
 * applyValue, keeping no state and adding no checks of its own.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.actions.FieldAnnotationComponent;
import com.solvalio.pdf.annotations.actions.FormFieldEditor;

public class AnnotationFlags {
	
	/**
	 * Passes false through setFlag, so the editor receives setActive(false).
	 */
	public void disable(FormFieldEditor fieldEditor) throws PDFException{
		setFlag(fieldEditor,false);
	}
	
	public void setFlag(FormFieldEditor fieldEditor,boolean disable) throws PDFException {
		fieldEditor.setActive(disable);
	}
	
	public void setComponentFlag(FieldAnnotationComponent fieldAnnotationComponent,boolean disable) {
		fieldAnnotationComponent.applyValue(disable);
	}

}
