package com.solvalio.pdf.form.field;

import com.solvalio.pdf.form.acroform.AcroFormImpl;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.appearance.ButtonWidget;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.PermissionChecks;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.form.CheckBoxField;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;
import com.solvalio.xml.XmlElement;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * A check box: a button field that is neither a push button nor a radio button. Its value is
 * the on state of its widget (or, with an /Opt array, that option) when checked, and Off
 * otherwise.
 */
public class CheckBoxField2 extends FormFieldBase implements CheckBoxField {
	public static final String FIELD_TYPE_NAME = "CheckBox"; //$NON-NLS-1$
	private static final String OFF = "Off"; //$NON-NLS-1$

	/**
	 * The export values of /Opt, or null
	 */
	private Vector<String> options;
	private String currentValue;

	public CheckBoxField2(AcroFormImpl acroForm, AbstractFormField parent, PdfDictionary dict, PageResources context,
			int tabOrder, int page, FormOptions pr) throws PDFException {
		super(acroForm, parent, dict, context, tabOrder, page, pr);
	}

	/**
	 * Creates a new check box ready to be added to the form: a widget dictionary named name over
	 * bounds, drawn with ZapfDingbats, off.
	 */
	public static CheckBoxField2 create(AcroFormImpl a, AbstractFormField p, PdfDictionary d, String name, Rectangle2D bounds,
			double borderSize, int pageRotation) throws PDFException {
		if (d == null) {
			d = new PdfDictionary();
			PdfDictionary mk = new PdfDictionary();
			PdfArray bc = new PdfArray();
			bc.add(new PdfReal(0.0));
			mk.put("BC", bc); //$NON-NLS-1$
			PdfArray bg = new PdfArray();
			bg.add(new PdfReal(1.0));
			mk.put("BG", bg); //$NON-NLS-1$
			// the check mark of ZapfDingbats
			mk.put("CA", new PDFString("4")); //$NON-NLS-1$ //$NON-NLS-2$
			AbstractFormField.initWidgetDict(d, name, FIELD_TYPE_BTN, bounds, borderSize, mk, pageRotation, "/ZaDb 0 Tf 0 g"); //$NON-NLS-1$
			d.put("Ff", new PdfInteger(0)); //$NON-NLS-1$
			d.put("V", new PdfName(OFF)); //$NON-NLS-1$
			d.put("AS", new PdfName(OFF)); //$NON-NLS-1$
		}
		return new CheckBoxField2(a, p, d, a.getAnnotationContext(), 0, 0, a.getPageContext());
	}

	@Override
	public String getValue() {
		return currentValue;
	}

	public void setValue(String value) throws PDFException {
		applyValue(value, true);
	}

	/**
	 * @return true when the box is checked
	 */
	public boolean isChecked() {
		return currentValue != null && !OFF.equals(currentValue);
	}

	/**
	 * Sets the value: /V follows as a name (removed for null), then the XFA data, the widgets,
	 * the document and the field listeners. The same value again does nothing.
	 */
	public void applyValue(String value, boolean notify) throws PDFException {
		if (PdfUtil.sameValue(value, currentValue)) {
			return;
		}

		PermissionChecks.requireFormFilling(getAcroForm().getDocument());

		String oldValue = currentValue;
		currentValue = value;
		if (dict != null) {
			if (currentValue != null) {
				dict.put("V", new PdfName(value)); //$NON-NLS-1$
			} else {
				dict.remove("V"); //$NON-NLS-1$
			}
		}

		applyFormat(calcElement, matchName);
		refreshWidgets();
		if (notify) {
			((PDFDocumentImpl) getAcroForm().getDocument()).fieldChanged(this);
		}
		fireValueChanged(oldValue, currentValue);
	}

	/**
	 * @return the on states of the widgets, in widget order
	 */
	public Vector<String> getOnValues() {
		Vector<String> vals = new Vector<String>();
		for (int i = 0; i < widgets.size(); ++i) {
			if (widgets.get(i) instanceof ButtonWidget) {
				vals.add(((ButtonWidget) widgets.get(i)).getOnValue());
			}
		}
		return vals;
	}

	/**
	 * With an /Opt array the on state is the index of the widget's option; the value as option
	 * text turns that index back into the option.
	 */
	public String getValueFromOptions() {
		if (options != null && currentValue != null && !OFF.equals(currentValue)) {
			try {
				return options.get(Integer.parseInt(currentValue));
			} catch (NumberFormatException e) {
				return currentValue;
			} catch (ArrayIndexOutOfBoundsException e) {
				return currentValue;
			}
		}
		return currentValue;
	}

	/**
	 * Checks the box for its option text (or on state) and clears it for anything else.
	 */
	public void setValueFromOptions(String value) throws PDFException {
		if (value == null || OFF.equals(value)) {
			applyValue(OFF, true);
			return;
		}
		if (options != null) {
			int index = options.indexOf(value);
			if (index >= 0) {
				applyValue(Integer.toString(index), true);
				return;
			}
		}
		Vector<String> on = getOnValues();
		applyValue(on.contains(value) || on.isEmpty() ? value : OFF, true);
	}

	@Override
	protected void appendValue(StringBuffer query, boolean egValues) throws UnsupportedEncodingException {
		// An unchecked box is sent only when empty values are asked for, as "name=".
		if (!egValues && hasValue()) {
			return;
		}
		String val = hasValue() ? "" : getValueFromOptions(); //$NON-NLS-1$
		query.append(URLEncoder.encode(getFullFieldName(), "UTF-8") + "=" + URLEncoder.encode(val, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * True when the box is not checked, the way hasValue reports it for every field.
	 */
	@Override
	protected boolean hasValue() {
		return !isChecked();
	}

	@Override
	public boolean isEmpty() {
		return hasValue();
	}

	@Override
	protected void applyBinding(XmlElement parent, XmlElement bindInfo) throws PDFException {
		if (parent != null) {
			setValueFromOptions(parent.getText());
		}
	}

	@Override
	protected void applyBindingMatch(XmlElement parent, XmlElement bindInfo, String key) throws PDFException {
		if (parent != null && key != null && parent.getAttribute(key) != null) {
			setValueFromOptions(parent.getAttribute(key));
		}
	}

	/**
	 * The template's value is used only when the dictionary gave none.
	 */
	@Override
	protected void applyDefault() throws PDFException {
		if (fieldElement != null && (currentValue == null || OFF.equals(currentValue))) {
			XmlElement vals = fieldElement.getChild("value"); //$NON-NLS-1$
			if (vals != null && vals.getNodeCount() > 0) {
				setValueFromOptions(vals.getNodes().get(0).getText());
			}
		}
	}

	/**
	 * Writes the value as option text into the data element, or its matchName attribute.
	 */
	@Override
	protected void applyFormat(XmlElement element, String matchName) {
		if (element != null) {
			String text = isChecked() ? getValueFromOptions() : OFF;
			if (matchName != null) {
				element.setAttribute(matchName, text);
			} else {
				element.setText(text);
			}
			if (isGlobalBinding()) {
				acroForm.updateGlobalBindings();
			}
		}
	}

	@Override
	protected void writeElement(XmlElement dict) {
		XmlElement elem = new XmlElement(getSafeName());
		elem.setText(getValueFromOptions());
		dict.addChild(elem);
	}

	@Override
	protected void populateElement(XmlElement dict) {
		XmlElement elem = new XmlElement("value"); //$NON-NLS-1$
		elem.setText(getValueFromOptions());
		dict.addChild(elem);
	}

	@Override
	protected void writeContent(PdfOutputWriter dataOut) throws IOException {
		if (getValue() != null) {
			dataOut.writeString("/V "); //$NON-NLS-1$
			PdfName.write(dataOut, getValueFromOptions());
			dataOut.writeString("\n"); //$NON-NLS-1$
		}
	}

	@Override
	protected void loadValue(XmlElement parent, boolean isUnique) throws PDFException {
		XmlElement elm = parent.getChild("value"); //$NON-NLS-1$
		if (elm != null) {
			setValueFromOptions(PdfUtil.asString((Object) elm.getText()));
		}
	}

	/**
	 * Reads the export values (/Opt), the value (/V, Off when missing) and the default (/DV).
	 */
	@Override
	protected void loadSubclassData(AbstractFormField parentField, PdfDictionary dict) throws PDFException {
		PdfArray opts = (PdfArray) dict.get("Opt"); //$NON-NLS-1$
		if (opts != null) {
			options = new Vector<String>();
			for (int o = 0; o < opts.size(); ++o) {
				PdfObject opt = opts.get(o);
				options.add(opt instanceof PDFString ? ((PDFString) opt).getText() : opt.getStringValue());
			}
		}

		PdfObject val = dict.get("V"); //$NON-NLS-1$
		currentValue = val != null ? val.getStringValue() : OFF;

		PdfObject defVal = dict.get("DV"); //$NON-NLS-1$
		if (defVal != null) {
			defaultValue = defVal.getStringValue();
		}
	}

	/**
	 * FDF data carries the option text (see writeContent), which is turned back into the on state.
	 */
	@Override
	public void loadFromDictionary(PdfDictionary newDict) throws PDFException {
		super.loadFromDictionary(newDict);
		PdfObject val = newDict.get("V"); //$NON-NLS-1$
		if (val != null && options != null && options.contains(val.getStringValue())) {
			setValueFromOptions(val.getStringValue());
		}
	}

	@Override
	public void reset() throws PDFException {
		super.reset();
		// A reset does not notify the document; the value change is still reported.
		applyValue(getDefaultValue() != null ? defaultValue : OFF, false);
	}

	@Override
	public String getFieldTypeDesc() {
		return FIELD_TYPE_NAME;
	}

	/**
	 * A value set from script: true or "Yes"-like text checks the box, false or Off clears it.
	 */
	@Override
	protected void applyValue(Object value) throws PDFException {
		if (value instanceof Boolean) {
			Vector<String> on = getOnValues();
			applyValue(((Boolean) value).booleanValue() && on.size() > 0 ? on.get(0) : OFF, false);
		} else {
			applyValue(PdfUtil.asString(value), false);
		}
	}

	/**
	 * A widget attached to a box without value gives it its appearance state.
	 */
	@Override
	public void attachWidget(FormWidget w) throws PDFException {
		super.attachWidget(w);
		if (getValue() != null) {
			w.fieldValueChanged();
		} else if (!PdfUtil.objectsEqual((Object) OFF, (Object) w.getAppearanceState())) {
			currentValue = w.getAppearanceState();
			if (dict != null && currentValue != null) {
				dict.put("V", new PdfName(currentValue)); //$NON-NLS-1$
			}
			applyFormat(calcElement, matchName);
		}
	}

	@Override
	public XmlElement toElement() throws PDFException {
		XmlElement elm = super.toElement();
		XmlElement val = new XmlElement("value"); //$NON-NLS-1$
		val.setText(getValueFromOptions());
		elm.addChild(val);
		return elm;
	}
}
