package com.solvalio.pdf.form.acroform;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.form.acroform.XFAData.FormNode;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;

import java.io.IOException;

/**
 * A field that holds a value: text, a button state or a choice. The value is read from /V
 * (from the parent when the field has none) and /DV, written back to /V, exported and imported,
 * and kept in step with the field's node in the XFA data when the form has one.
 */
public abstract class FieldBase extends FormFieldBase {

	protected String value;
	protected String defaultValue;

	/**
	 * The template node of an XFA form that describes this field, or null
	 */
	protected FormNode formNode;

	/**
	 * The XFA data node that holds this field's value, or null
	 */
	protected FormNode xfaNode;

	protected FieldBase(AcroFormImpl acroForm, FormFieldBase parent, PdfDictionary dict, PageResources resources,
			FormFieldContext fieldContext, int objectNumber, int generation, boolean nocookie, FormOptions options)
			throws PDFException {
		super(acroForm, parent, dict, resources, fieldContext, objectNumber, generation, nocookie, options);
	}

	/* ---------------------------------------------------------------- the subclass hooks */

	/**
	 * The value changed; the XFA data node, when there is one, is to follow.
	 */
	protected abstract void onValueChanged(FormNode xfaNode, boolean fromEvent);

	/**
	 * The field was bound to this XFA data node.
	 */
	protected abstract void onInit(FormNode xfaNode);

	/**
	 * The field is no longer bound to this XFA data node.
	 */
	protected abstract void onRemove(FormNode xfaNode);

	/**
	 * Writes the default value entries of an FDF field dictionary.
	 */
	protected abstract void setDefaults(PdfOutputWriter updater) throws IOException;

	/**
	 * @return true when the value is a button state, written as a name
	 */
	protected abstract boolean isButton();

	/**
	 * @return whether a click on a widget may switch the value; down tells whether the widget
	 *         is on
	 */
	protected abstract boolean allowsToggle(boolean down);

	/**
	 * Reads what the widget part of the dictionary says about the field.
	 */
	protected abstract void setupWidget(FormFieldBase parent, PdfDictionary dictionary) throws PDFException;

	/**
	 * Applies an image that the XFA data holds for an image field.
	 */
	protected abstract void applyImageEdit(FormNode xfaNode, FormNode templateNode) throws PDFException;

	/**
	 * The XFA data node was read again.
	 */
	protected abstract void onNodeUpdate(FormNode xfaNode);

	/**
	 * The field was reset.
	 */
	protected abstract void onReset() throws PDFException;

	/* ---------------------------------------------------------------- the value */

	@Override
	protected void loadValue(FormFieldBase parent, PdfDictionary dict) throws PDFException {
		PdfObject v = dict.get("V");
		if (v != null) {
			value = textOf(v);
		} else if (parent instanceof FieldBase) {
			value = ((FieldBase) parent).getValue();
		} else if (parent instanceof FieldContainer) {
			value = ((FieldContainer) parent).getValue();
		}
		PdfObject dv = dict.get("DV");
		if (dv != null) {
			defaultValue = textOf(dv);
		}
		setupWidget(parent, dict);
	}

	public String getValue() {
		return value;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Sets the value: /V of the field dictionary follows (a name for buttons), and so do the XFA
	 * data node and the widgets. Setting the value it already has does nothing.
	 */
	public void setValue(String newValue) throws PDFException {
		if (PdfUtil.objectsEqual(newValue, value)) {
			return;
		}
		String oldValue = value;
		value = newValue;
		if (fieldDictionary != null) {
			if (newValue == null) {
				fieldDictionary.remove("V");
			} else if (isButton()) {
				fieldDictionary.put("V", new PdfName(newValue));
			} else {
				fieldDictionary.put("V", new PDFString(newValue));
			}
		}
		if (xfaNode != null) {
			onValueChanged(xfaNode, false);
		}
		refresh();
		fireValueChanged(oldValue, newValue);
	}

	/**
	 * Puts back the default value.
	 */
	@Override
	public void reset() throws PDFException {
		super.reset();
		setValue(defaultValue);
		onReset();
	}

	/* ---------------------------------------------------------------- import and export */

	@Override
	protected void writeValue(PdfOutputWriter writer) throws PDFException, IOException {
		if (value != null) {
			writer.writeString("/V ");
			if (isButton()) {
				PdfName.write(writer, value);
			} else {
				writer.write(PDFString.encode(new PDFString(value).getBytes(), true, false));
			}
			writer.writeString("\n");
		}
		setDefaults(writer);
	}

	@Override
	protected void updateNode(FormNode fieldNode, boolean spawned) {
		fieldNode.setValue(value);
	}

	@Override
	protected void exportValue(FormNode fieldNode) {
		FormNode valueNode = new FormNode(AcroFormImpl.XML_VALUE_KEY);
		valueNode.setValue(value);
		fieldNode.addChild(valueNode);
	}

	/**
	 * Takes the text of the node's value child (XFDF), or else the node's own text (XFA data).
	 */
	@Override
	protected void importValue(FormNode fieldNode) throws PDFException {
		FormNode valueNode = fieldNode.getChild(AcroFormImpl.XML_VALUE_KEY);
		setValue(valueNode != null ? valueNode.getValue() : fieldNode.getValue());
	}

	/**
	 * Binds the field to its XFA data node and template node, then takes the value.
	 */
	@Override
	public void importXFAValues(XfaForm xfaForm) throws PDFException {
		FormNode node = findDataNode(xfaForm.getData(), getFullFieldName());
		if (node == null) {
			return;
		}
		if (xfaNode != null && !xfaNode.equals(node)) {
			onRemove(xfaNode);
		}
		boolean first = xfaNode == null || !xfaNode.equals(node);
		xfaNode = node;
		if (xfaForm.getTemplate() != null) {
			FieldNode templateField = new FieldResolver(xfaForm.getTemplate()).findField(getFullFieldName());
			formNode = templateField != null ? templateField.getTemplate() : null;
		}
		if (first) {
			onInit(xfaNode);
		}
		importValue(node);
		if (formNode != null) {
			applyImageEdit(xfaNode, formNode);
		}
		onNodeUpdate(xfaNode);
		refresh();
	}
}
