package com.solvalio.pdf.form.acroform;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.form.RadioButtonGroupField;
import com.solvalio.pdf.form.acroform.XFAData.FormNode;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;

import java.io.IOException;
import java.util.Vector;

/**
 * A group of radio buttons (a button field with the radio flag): one widget per button, each
 * with its own on state. The value is the on state of the selected button, or Off.
 */
public class RadioButtonField extends FieldBase implements RadioButtonGroupField {
	public static final String TYPE = "Btn";

	/** Button flag: a selected button cannot be turned off by clicking it. */
	public static final int FLAG_NO_TOGGLE_TO_OFF = 0x4000;

	/** The on states of the buttons, in widget order */
	private Vector<String> options;
	/** The export values of /Opt, one per button, or null */
	private Vector<String> exportOptions;

	protected RadioButtonField(AcroFormImpl acroForm, FormFieldBase parent, PdfDictionary dict, PageResources resources,
			FormFieldContext fieldContext, int objectNumber, int generation, boolean nocookie, FormOptions options)
			throws PDFException {
		super(acroForm, parent, dict, resources, fieldContext, objectNumber, generation, nocookie, options);
	}


	@Override
	public String getFieldTypeDesc() {
		return "RadioButton";
	}

	/**
	 * Collects the on states of the buttons; a missing value is Off.
	 */
	@Override
	protected void setupWidget(FormFieldBase parent, PdfDictionary dictionary) throws PDFException {
		options = ButtonStates.onStates(dictionary);
		PdfObject opt = dictionary.get("Opt");
		if (opt instanceof PdfArray) {
			exportOptions = new Vector<String>();
			for (int i = 0; i < ((PdfArray) opt).size(); i++) {
				exportOptions.add(textOf(((PdfArray) opt).get(i)));
			}
		}
		if (value == null) {
			value = ButtonStates.OFF;
		}
	}

	/**
	 * @return the export values of /Opt, or else the on states
	 */
	@Override
	public Vector<String> getOptions() {
		return exportOptions != null ? exportOptions : options;
	}

	@Override
	public Vector<String> getOnValues() {
		return options;
	}

	/**
	 * @return the export value of the selected button when /Opt gives one, else the value
	 */
	@Override
	public String getValueFromOptions() {
		int i = value != null ? options.indexOf(value) : -1;
		if (exportOptions != null && i >= 0 && i < exportOptions.size()) {
			return exportOptions.get(i);
		}
		return value;
	}

	/**
	 * Selects the button of this export value (or on state).
	 */
	@Override
	public void setValueFromOptions(String text) throws PDFException {
		int i = exportOptions != null && text != null ? exportOptions.indexOf(text) : -1;
		setValue(i >= 0 && i < options.size() ? options.get(i) : text);
	}

	/**
	 * Selects the button with this on state; null or a state no button has selects none.
	 */
	@Override
	public void setValue(String newValue) throws PDFException {
		super.setValue(newValue != null && options.contains(newValue) ? newValue : ButtonStates.OFF);
	}

	/**
	 * The XFA data holds the selected on state, or nothing.
	 */
	@Override
	protected void onValueChanged(FormNode xfaNode, boolean fromEvent) {
		xfaNode.setValue(ButtonStates.OFF.equals(value) ? null : value);
	}

	@Override
	protected void onInit(FormNode xfaNode) {
		if (xfaNode.getValue() == null && !ButtonStates.OFF.equals(value)) {
			xfaNode.setValue(value);
		}
	}

	@Override
	protected void onRemove(FormNode xfaNode) {
		onValueChanged(xfaNode, false);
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
	 * A button that is off can always be selected; one that is on can be turned off only when
	 * the NoToggleToOff flag is clear.
	 */
	@Override
	protected boolean allowsToggle(boolean down) {
		return !down || (getFlags() & FLAG_NO_TOGGLE_TO_OFF) == 0;
	}

	/**
	 * A radio button takes no image; the data node only selects a button.
	 */
	@Override
	protected void applyImageEdit(FormNode xfaNode, FormNode templateNode) throws PDFException {
		onNodeUpdate(xfaNode);
	}

	@Override
	protected void onNodeUpdate(FormNode xfaNode) {
		String data = xfaNode.getValue();
		value = data != null && options.contains(data) ? data : ButtonStates.OFF;
	}

	@Override
	protected void onReset() throws PDFException {
		if (xfaNode != null) {
			onValueChanged(xfaNode, false);
		}
	}
}
