package com.solvalio.pdf.form.acroform;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.form.ListField;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;

import java.util.Vector;

/**
 * A list box: a choice field without the combo flag, with one or (multiple selection) several
 * selected options.
 */
public class ListBoxField extends ChoiceFormField implements ListField {

	protected ListBoxField(AcroFormImpl acroForm, FormFieldBase parent, PdfDictionary dict, PageResources resources,
			FormFieldContext fieldContext, int objectNumber, int generation, boolean nocookie, FormOptions options)
			throws PDFException {
		super(acroForm, parent, dict, resources, fieldContext, objectNumber, generation, nocookie, options);
	}

	@Override
	public String getFieldTypeDesc() {
		return "ListBox";
	}

	/**
	 * @return the indexes of the selected options
	 */
	public int[] getSelectedIndices() {
		Vector<String> values = getValues();
		Vector<Integer> found = new Vector<Integer>();
		for (int i = 0; i < values.size(); i++) {
			int idx = getExportOptions().indexOf(values.get(i));
			if (idx >= 0) {
				found.add(Integer.valueOf(idx));
			}
		}
		int[] indices = new int[found.size()];
		for (int i = 0; i < indices.length; i++) {
			indices[i] = found.get(i).intValue();
		}
		return indices;
	}
}
