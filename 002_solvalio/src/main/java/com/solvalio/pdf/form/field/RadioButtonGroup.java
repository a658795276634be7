/*
 * Holds the value of a radio button group in currentValue. When the dictionary has an Opt array,
 * the value is the decimal index of an option; otherwise it is the export value itself. applyValue
 * is the main setter: it updates /V, writes the mapped value to the bound XML through applyFormat,
 * refreshes widgets, optionally notifies the document and fires change listeners. Incoming XML
 * text goes through setValueFromOptions, which turns option text into an index where it can. Every
 * outgoing form, whether XML, query or written /V, passes through getValueFromOptions, which maps
 * an index back to option text.
 */
package com.solvalio.pdf.form.field;

import com.solvalio.pdf.form.acroform.AcroFormImpl;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.appearance.ButtonWidget;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.PermissionChecks;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.form.RadioButtonGroupField;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;
import com.solvalio.xml.XmlElement;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

public class RadioButtonGroup extends FormFieldBase implements RadioButtonGroupField {

	/**
	 * Null when the dictionary has no Opt array; otherwise holds the option strings in array
	 * order.
	 */
	private Vector<String> options;
	/**
	 * Null or empty means that nothing is selected.
	 */
	private String currentValue;

	public final static String FIELD_TYPE_NAME = "RadioButtonGroup"; //$NON-NLS-1$

	public RadioButtonGroup(AcroFormImpl acroForm, AbstractFormField parent, PdfDictionary dict, PageResources context,
			int tabOrder, int page, FormOptions pr) throws PDFException {
		super (acroForm, parent, dict, context, tabOrder, page, pr);
	}

	@Override
	public String getValue (){
		return currentValue;
	}

	@Override
	protected void appendValue(StringBuffer query, boolean egValues) throws UnsupportedEncodingException {
		// hasValue is true when currentValue is null or empty, so an empty group is written only
		// when egValues is set, and then with an empty value; a selected group is always written
		// with its mapped value.
		if (!egValues && hasValue()) {return;}

		String val = hasValue() ? "" : getValueFromOptions(); //$NON-NLS-1$
		query.append (URLEncoder.encode (getFullFieldName(), "UTF-8") + "=" + URLEncoder.encode (val, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected boolean hasValue() {
		return PdfUtil.isNullOrEmpty((Object) currentValue);
	}

	@Override
	public void setValue (String value) throws PDFException{
		applyValue(value, true);
	}

	public void applyValue (String value, boolean notify) throws PDFException {
		// See if there's anything to do.
		if (PdfUtil.sameValue(value, currentValue)) {
			return;
		}

		// Turn on write permissions if needed.
		PermissionChecks.requireFormFilling(getAcroForm ().getDocument());

		String oldValue = currentValue;

		currentValue = value;
		if (dict != null) {
			if (currentValue != null) {
				// Stores the raw value, which is an index string when options exist, while
				// writeContent writes the mapped option text.
				dict.put ("V", new PdfName (value)); //$NON-NLS-1$
			} else {
				dict.remove ("V"); //$NON-NLS-1$
			}
		}

		// The XML data is written only after currentValue has changed, because applyFormat writes
		// the value mapped through getValueFromOptions.
		applyFormat (calcElement, matchName);
		refreshWidgets ();
		// reset and applyValue(Object) pass false, which skips the document notification but still
		// fires listeners.
		if (notify) {
			((PDFDocumentImpl) getAcroForm ().getDocument()).fieldChanged(this);
		}

		fireValueChanged (oldValue, currentValue);
	}

	@Override
	protected void applyBinding(XmlElement parent, XmlElement value) throws PDFException {
		if (parent != null) {
			setValueFromOptions (parent.getText());
		}
	}

	@Override
	protected void applyBindingMatch(XmlElement parent, XmlElement bindInfo, String key) throws PDFException {
		if (parent != null && key != null) {
			setValueFromOptions (parent.getAttribute(key).toString());
		}
	}

	@Override
	public void setValueFromOptions(String value) throws PDFException {
		applyOptionValue(value, true);
	}

	private void applyOptionValue(String value, boolean notifyDocument) throws PDFException {
		if (options == null) {
			applyValue (value, notifyDocument);
		} else {
			// With options Yes and No, the text No becomes 1, while Maybe has no match and is kept
			// as Maybe.
			String index = indexOfOption (value);

			applyValue (index != null ? index : value, notifyDocument);
		}
	}

	private String indexOfOption(String option) {
		if (options != null) {
			for (int index = 0; index < options.size(); ++ index) {
				// Returns the first equal entry, so a duplicated option always maps to its lower
				// index.
				if (PdfUtil.objectsEqual ((Object) option, (Object) options.get (index))) {
					return Integer.toString (index);
				}
			}

			return null;
		} else {
			return null;
		}
	}

	@Override
	protected void applyDefault() throws PDFException {
		// XML data is used only when no value was loaded from the PDF dictionary. Only the first
		// child node under value is read.
		if (fieldElement != null && PdfUtil.isNullOrEmpty((Object) getValue())) {
			XmlElement vals = fieldElement.getChild ("value"); //$NON-NLS-1$

			if (vals != null && vals.getNodeCount() > 0) {
				setValue (vals.getNodes ().get (0).getText());
			}
		}
	}

	@Override
	protected void applyFormat(XmlElement element, String matchName) {
		if (element != null) {
			if (matchName != null) {
				// A match name writes the value to that attribute; otherwise it becomes the
				// element text.
				element.setAttribute (matchName, getValueFromOptions ());
			} else {
				element.setText (getValueFromOptions ());
			}

			// A global binding shares its data with other fields, so the form refreshes all of
			// them.
			if (isGlobalBinding ()) {
				acroForm.updateGlobalBindings ();
			}
		}
	}

	@Override
	public Vector<String> getOptions (){
		if (options != null) {
			return options;
		} else {
			// Without Opt, the options are each widget's on value in widget order; every widget
			// must be a ButtonWidget.
			return getOnValues();
		}
	}

	@Override
	public Vector<String> getOnValues() {
		Vector<String> vals = new Vector<String> ();
		for (int i = 0; i < widgets.size(); ++i) {
			vals.add (((ButtonWidget) widgets.get (i)).getOnValue ());
		}

		return vals;
	}

	@Override
	protected void writeElement(XmlElement dict) {
		XmlElement parent = new XmlElement (getSafeName ());
		parent.setText (getValueFromOptions ());
		dict.addChild (parent);
	}

	@Override
	protected void populateElement(XmlElement dict) {
		XmlElement parent = new XmlElement ("value"); //$NON-NLS-1$
		parent.setText (getValueFromOptions ());
		dict.addChild (parent);
	}

	@Override
	protected void writeContent(PdfOutputWriter dataOut)throws IOException {
		if (getValue() != null) {
			dataOut.writeString ("/V "); //$NON-NLS-1$
			PdfName.write (dataOut, getValueFromOptions ());
			dataOut.writeString ("\n"); //$NON-NLS-1$
		}
	}


	@Override
	public String getValueFromOptions() {
		if (options != null && currentValue != null) {
			try {
				// With options Yes and No, 1 gives No. A non-numeric value such as Yes, or an
				// index out of range such as 5, throws and is returned unchanged.
				return options.get (Integer.parseInt (currentValue));
			} catch (Throwable t) {
				return currentValue;
			}
		} else {
			return currentValue;
		}
	}

	@Override
	protected void loadValue(XmlElement parent, boolean isUnique) throws PDFException {
		XmlElement elm = parent.getChild ("value"); //$NON-NLS-1$

		if (elm != null) {
			setValueFromOptions (PdfUtil.asString ((Object) elm.getText()));
		}
	}

	@Override
	protected void loadSubclassData(AbstractFormField parentField, PdfDictionary dict) throws PDFException {
		// Load radio options
		PdfArray opts = (PdfArray) dict.get ("Opt"); //$NON-NLS-1$
		if (opts != null) {
			options = new Vector<String> ();

			for (int o = 0; o < opts.size(); ++ o) {
				// Every Opt entry is cast to PDFString, so this loading code only handles arrays
				// of strings.
				PDFString opt = (PDFString) opts.get(o);
				options.add (opt.getString());
			}
		}

		// Load current value
		PdfObject val = dict.get ("V"); //$NON-NLS-1$
		if (val != null) {
			// V is kept exactly as read, with no conversion to an index. This differs from
			// loadFromDictionary, which stores the index.
			currentValue = val.getStringValue();
		}

		// Load default value
		PdfObject defVal = dict.get ("DV"); //$NON-NLS-1$
		if (defVal != null) {
			defaultValue = defVal.getStringValue();
		}
	}

	@Override
	public void loadFromDictionary(PdfDictionary newDict) throws PDFException {
		super.loadFromDictionary(newDict);

		PdfObject val = newDict.get("V"); //$NON-NLS-1$
		// Unlike loadSubclassData, V is turned into an index here, so a V that matches no option
		// leaves currentValue null.
		if (val != null && options != null) {
			currentValue = indexOfOption (val.getStringValue());
		}

		refreshWidgets();
	}

	@Override
	public void reset() throws PDFException{
		super.reset ();

		// Apply default value
		if (getDefaultValue () != null) {
			applyValue(defaultValue, false);
		} else {
			applyValue(null, false);
		}
	}

	@Override
	public String getFieldTypeDesc() {
		return FIELD_TYPE_NAME;
	}

	@Override
	public boolean isEmpty() {
		return hasValue();
	}

	@Override
	protected void applyValue(Object value) throws PDFException {
		applyValue (PdfUtil.asString (value), false);
	}

	@Override
	public void attachWidget(FormWidget w) throws PDFException {
		super.attachWidget (w);
		// When the group already has a value, the new widget updates itself to it. Otherwise the
		// first widget found in a state other than Off supplies its appearance state as the value;
		// this skips the permission check and listeners.
		if (getValue () != null) {
			w.fieldValueChanged ();
		} else if (!PdfUtil.objectsEqual ((Object) "Off", (Object) w.getAppearanceState())){ //$NON-NLS-1$
			currentValue = w.getAppearanceState ();

			if (dict != null) {
				if (currentValue != null) {
					dict.put ("V", new PdfName (currentValue)); //$NON-NLS-1$
				} else {
					dict.remove ("V"); //$NON-NLS-1$
				}
			}

			applyFormat (calcElement, matchName);
		}
	}

	public static RadioButtonGroup createRadioGroup(AcroFormImpl a, AbstractFormField p, PdfDictionary d, String l,
			Rectangle2D b, double rot, int tabOrder) throws PDFException {

		// A null dictionary gets a default widget dictionary with a black border, a white
		// background, an Off appearance state and an inset border of width 1.
		if (d == null){
			d = new PdfDictionary();

			// Border and background colours
			PdfDictionary mk = new PdfDictionary ();
			PdfArray bc = new PdfArray ();
			bc.add (new PdfReal (0.0));
			mk.put ("BC", bc); //$NON-NLS-1$

			PdfArray bg  = new PdfArray();
			bg.add(new PdfReal (1.0));
			mk.put ("BG", bg); //$NON-NLS-1$
			AbstractFormField.initWidgetDict(d, l, "Btn", b, rot, mk, tabOrder, "/ZapfDingbats 0 Tf 0 g"); //$NON-NLS-1$ //$NON-NLS-2$

			d.put ("Ff", new PdfInteger(49152)); //$NON-NLS-1$
			d.put ("AS", new PdfName("Off")); //$NON-NLS-1$ //$NON-NLS-2$

			PdfDictionary baseState = new PdfDictionary();
			baseState.put ("S", new PdfName ("I")); //$NON-NLS-1$ //$NON-NLS-2$
			baseState.put ("W", new PdfInteger (1)); //$NON-NLS-1$

			d.put ("BS", baseState); //$NON-NLS-1$
		}

		// The page and tab order given to the constructor are always 0; tabOrder reaches only the
		// widget dictionary.
		return new RadioButtonGroup(a,  p, d, a.getAnnotationContext(), 0, 0, a.getPageContext());
	}

	@Override
	public XmlElement toElement() throws PDFException{
		// Adds a value child holding the mapped option text, not the stored index.
		XmlElement elm = super.toElement ();
		XmlElement val = new XmlElement ("value"); //$NON-NLS-1$
		val.setText (getValueFromOptions ());
		elm.addChild (val);

		return elm;
	}

}
