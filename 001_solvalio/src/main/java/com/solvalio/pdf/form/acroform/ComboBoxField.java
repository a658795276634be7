package com.solvalio.pdf.form.acroform;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.form.ComboField;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;

/**
 * A combo box: a choice field with the combo flag, whose value may be typed when it is
 * editable.
 */
public class ComboBoxField extends ChoiceFormField implements ComboField {

	protected ComboBoxField(AcroFormImpl acroForm, FormFieldBase parent, PdfDictionary dict, PageResources resources,
			FormFieldContext fieldContext, int objectNumber, int generation, boolean nocookie, FormOptions options)
			throws PDFException {
		super(acroForm, parent, dict, resources, fieldContext, objectNumber, generation, nocookie, options);
	}

	@Override
	public String getFieldTypeDesc() {
		return "ComboBox";
	}

	/**
	 * A value that is no option is taken only when the combo box is editable.
	 */
	@Override
	public void setValue(String newValue) throws PDFException {
		if (newValue != null && !isEditable() && !getExportOptions().contains(newValue)) {
			newValue = getExportValue(newValue);
			if (!getExportOptions().contains(newValue)) {
				return;
			}
		}
		super.setValue(newValue);
	}
}
