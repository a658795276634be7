package com.solvalio.pdf.form.acroform;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.form.acroform.XFAData.FormNode;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;

import java.io.IOException;

/**
 * A field without a type of its own that only groups other fields (e.g. "address" over
 * "address.city"). A value it carries (/V) is the one its kids inherit; its data is that of its
 * kids.
 */
public class FieldContainer extends FormFieldBase {
	public static final String TYPE = "Container";

	private String value;

	protected FieldContainer(AcroFormImpl acroForm, FormFieldBase parent, PdfDictionary dict, PageResources resources,
			FormFieldContext fieldContext, int objectNumber, int generation, boolean nocookie, FormOptions options)
			throws PDFException {
		super(acroForm, parent, dict, resources, fieldContext, objectNumber, generation, nocookie, options);
	}


	@Override
	public String getFieldTypeDesc() {
		return TYPE;
	}

	/**
	 * @return the value the kids inherit, or null
	 */
	public String getValue() {
		return value;
	}

	@Override
	protected void loadValue(FormFieldBase parent, PdfDictionary dict) throws PDFException {
		value = textOf(dict.get("V"));
	}

	/**
	 * Writes the kids as the /Kids of the FDF field dictionary.
	 */
	@Override
	protected void writeValue(PdfOutputWriter writer) throws PDFException, IOException {
		writer.writeString("/Kids [");
		for (int i = 0; i < kids.size(); ++i) {
			writer.writeString("<<\n");
			((FormFieldBase) kids.get(i)).exportToFDF(writer);
			writer.writeString(">>\n");
		}
		writer.writeString("]\n");
	}

	/**
	 * Each kid puts its value into the child node of its name.
	 */
	@Override
	protected void updateNode(FormNode fieldNode, boolean spawned) {
		for (int i = 0; i < kids.size(); ++i) {
			FormFieldBase kid = (FormFieldBase) kids.get(i);
			FormNode child = fieldNode.getChild(kid.getFieldName());
			if (child == null) {
				child = new FormNode(kid.getFieldName());
				fieldNode.addChild(child);
			}
			kid.updateNode(child, spawned);
		}
	}

	@Override
	protected void exportValue(FormNode fieldNode) {
		for (int i = 0; i < kids.size(); ++i) {
			((FormFieldBase) kids.get(i)).exportToXFDF(fieldNode.getElement());
		}
	}

	/**
	 * Each kid takes its value from the child node of its name.
	 */
	@Override
	protected void importValue(FormNode fieldNode) throws PDFException {
		for (int i = 0; i < kids.size(); ++i) {
			FormFieldBase kid = (FormFieldBase) kids.get(i);
			FormNode child = fieldNode.getChild(kid.getFieldName());
			if (child != null) {
				kid.importValue(child);
			}
		}
	}
}
