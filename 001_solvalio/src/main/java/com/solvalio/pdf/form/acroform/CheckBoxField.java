package com.solvalio.pdf.form.acroform;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.form.acroform.XFAData.FormNode;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;

import java.io.IOException;
import java.util.Vector;

/**
 * A check box (a button field with neither the radio nor the pushbutton flag). Its value is the
 * name of the on state of its widget when checked, and Off otherwise.
 */
public class CheckBoxField extends FieldBase implements com.solvalio.pdf.form.CheckBoxField {
	public static final String TYPE = "Btn";

	private String onValue;

	protected CheckBoxField(AcroFormImpl acroForm, FormFieldBase parent, PdfDictionary dict, PageResources resources,
			FormFieldContext fieldContext, int objectNumber, int generation, boolean nocookie, FormOptions options)
			throws PDFException {
		super(acroForm, parent, dict, resources, fieldContext, objectNumber, generation, nocookie, options);
	}


	@Override
	public String getFieldTypeDesc() {
		return "CheckBox";
	}

	/**
	 * Finds the on state among the widget appearances (Yes when there is none); a missing value
	 * is Off.
	 */
	@Override
	protected void setupWidget(FormFieldBase parent, PdfDictionary dictionary) throws PDFException {
		Vector<String> states = ButtonStates.onStates(dictionary);
		onValue = states.size() > 0 ? states.get(0) : "Yes";
		if (value == null) {
			value = ButtonStates.OFF;
		}
	}

	/**
	 * @return the name of the checked state
	 */
	public String getOnValue() {
		return onValue;
	}

	public boolean isChecked() {
		return value != null && !ButtonStates.OFF.equals(value);
	}

	/**
	 * Checks or clears the box.
	 */
	public void setChecked(boolean checked) throws PDFException {
		setValue(checked ? onValue : ButtonStates.OFF);
	}

	/**
	 * A null value clears the box.
	 */
	@Override
	public void setValue(String newValue) throws PDFException {
		super.setValue(newValue == null ? ButtonStates.OFF : newValue);
	}

	/**
	 * The XFA data holds 1 for checked and 0 for cleared.
	 */
	@Override
	protected void onValueChanged(FormNode xfaNode, boolean fromEvent) {
		xfaNode.setValue(isChecked() ? "1" : "0");
	}

	@Override
	protected void onInit(FormNode xfaNode) {
		if (xfaNode.getValue() == null) {
			xfaNode.setValue(isChecked() ? "1" : "0");
		}
	}

	@Override
	protected void onRemove(FormNode xfaNode) {
		xfaNode.setValue(isChecked() ? "1" : "0");
	}

	@Override
	protected void setDefaults(PdfOutputWriter updater) throws IOException {
		if (defaultValue != null) {
			updater.writeString("/DV ");
			PdfName.write(updater, defaultValue);
			updater.writeString("\n");
		}
	}

	@Override
	protected boolean isButton() {
		return true;
	}

	/**
	 * A check box always switches.
	 */
	@Override
	protected boolean allowsToggle(boolean down) {
		return true;
	}

	/**
	 * A check box takes no image; the data node only sets its state.
	 */
	@Override
	protected void applyImageEdit(FormNode xfaNode, FormNode templateNode) throws PDFException {
		onNodeUpdate(xfaNode);
	}

	/**
	 * XFA data "1" (or the on state's name) checks the box, anything else clears it.
	 */
	@Override
	protected void onNodeUpdate(FormNode xfaNode) {
		String data = xfaNode.getValue();
		value = "1".equals(data) || (onValue != null && onValue.equals(data)) ? onValue : ButtonStates.OFF;
	}

	/**
	 * XFA data "1" checks the box, anything else clears it.
	 */
	@Override
	protected void importValue(FormNode fieldNode) throws PDFException {
		FormNode valueNode = fieldNode.getChild(AcroFormImpl.XML_VALUE_KEY);
		String data = valueNode != null ? valueNode.getValue() : fieldNode.getValue();
		setValue("1".equals(data) ? onValue : data);
	}

	@Override
	protected void onReset() throws PDFException {
		if (xfaNode != null) {
			onValueChanged(xfaNode, false);
		}
	}
}
