package com.solvalio.pdf.form.acroform;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.form.ChoiceField;
import com.solvalio.pdf.form.acroform.XFAData.FormNode;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;

import java.io.IOException;
import java.util.Vector;

/**
 * A choice field (/FT /Ch), a combo box or a list box: its options (/Opt, each a text or an
 * [export display] pair) and its selected values (/V, a text or an array of texts).
 */
public abstract class ChoiceFormField extends FieldBase implements ChoiceField {
	public static final String TYPE = "Ch";

	public static final int FLAG_COMBO = 0x20000;
	public static final int FLAG_EDIT = 0x40000;
	public static final int FLAG_SORT = 0x80000;
	public static final int FLAG_MULTI_SELECT = 0x200000;
	public static final int FLAG_DO_NOT_SPELL_CHECK = 0x400000;
	public static final int FLAG_COMMIT_ON_SEL_CHANGE = 0x4000000;

	private Vector<String> exportOptions;
	private Vector<String> displayOptions;
	private Vector<String> values;

	protected ChoiceFormField(AcroFormImpl acroForm, FormFieldBase parent, PdfDictionary dict, PageResources resources,
			FormFieldContext fieldContext, int objectNumber, int generation, boolean nocookie, FormOptions options)
			throws PDFException {
		super(acroForm, parent, dict, resources, fieldContext, objectNumber, generation, nocookie, options);
	}


	/**
	 * Reads the options (inherited from a parent choice field) and the selected values.
	 */
	@Override
	protected void setupWidget(FormFieldBase parent, PdfDictionary dictionary) throws PDFException {
		exportOptions = new Vector<String>();
		displayOptions = new Vector<String>();
		PdfObject opt = dictionary.get("Opt");
		if (opt instanceof PdfArray) {
			PdfArray arr = (PdfArray) opt;
			for (int i = 0; i < arr.size(); i++) {
				PdfObject o = arr.get(i);
				if (o instanceof PdfArray && ((PdfArray) o).size() >= 2) {
					exportOptions.add(textOf(((PdfArray) o).get(0)));
					displayOptions.add(textOf(((PdfArray) o).get(1)));
				} else {
					exportOptions.add(textOf(o));
					displayOptions.add(textOf(o));
				}
			}
		} else if (parent instanceof ChoiceFormField) {
			exportOptions.addAll(((ChoiceFormField) parent).getExportOptions());
			displayOptions.addAll(((ChoiceFormField) parent).getDisplayOptions());
		}

		values = new Vector<String>();
		PdfObject v = dictionary.get("V");
		if (v instanceof PdfArray) {
			PdfArray arr = (PdfArray) v;
			for (int i = 0; i < arr.size(); i++) {
				String s = textOf(arr.get(i));
				if (s != null) {
					values.add(s);
				}
			}
			value = values.size() > 0 ? values.get(0) : null;
		} else if (value != null) {
			values.add(value);
		}
	}

	@Override
	public Vector<String> getDisplayOptions() {
		return displayOptions;
	}

	@Override
	public Vector<String> getExportOptions() {
		return exportOptions;
	}

	/**
	 * Replaces the options; /Opt follows, as pairs where an export value differs from its text.
	 */
	@Override
	public void setOptions(Vector<String> exportOptions, Vector<String> displayOptions) {
		this.exportOptions = exportOptions != null ? exportOptions : new Vector<String>();
		this.displayOptions = displayOptions != null ? displayOptions : new Vector<String>(this.exportOptions);
		if (fieldDictionary != null) {
			PdfArray opt = new PdfArray();
			for (int i = 0; i < this.exportOptions.size(); i++) {
				String export = this.exportOptions.get(i);
				String display = i < this.displayOptions.size() ? this.displayOptions.get(i) : export;
				if (export.equals(display)) {
					opt.add(new PDFString(export));
				} else {
					PdfArray pair = new PdfArray();
					pair.add(new PDFString(export));
					pair.add(new PDFString(display));
					opt.add(pair);
				}
			}
			fieldDictionary.put("Opt", opt);
		}
	}

	@Override
	public Vector<String> getValues() {
		return values;
	}

	@Override
	public void setValue(String newValue) throws PDFException {
		Vector<String> v = new Vector<String>();
		if (newValue != null) {
			v.add(newValue);
		}
		setValues(v);
	}

	/**
	 * Selects the values; more than one only in a multiple selection list. /V is a text for
	 * one value and an array for several.
	 */
	@Override
	public void setValues(Vector<String> newValues) throws PDFException {
		if (newValues == null) {
			newValues = new Vector<String>();
		}
		if (newValues.size() > 1 && !isMultiSelect()) {
			newValues = new Vector<String>(newValues.subList(0, 1));
		}
		values = newValues;
		String first = newValues.size() > 0 ? newValues.get(0) : null;
		if (newValues.size() > 1) {
			value = first;
			if (fieldDictionary != null) {
				PdfArray arr = new PdfArray();
				for (int i = 0; i < newValues.size(); i++) {
					arr.add(new PDFString(newValues.get(i)));
				}
				fieldDictionary.put("V", arr);
			}
			if (xfaNode != null) {
				onValueChanged(xfaNode, false);
			}
			refresh();
		} else {
			if (fieldDictionary != null && fieldDictionary.get("V") instanceof PdfArray) {
				// from several values to one: /V must become a text even if the first stays
				value = null;
			}
			super.setValue(first);
		}
	}

	/**
	 * @return the display text of the option with this export value, or the value itself
	 */
	@Override
	public String getDisplayValue(String exportValue) {
		int i = exportOptions.indexOf(exportValue);
		return i >= 0 && i < displayOptions.size() ? displayOptions.get(i) : exportValue;
	}

	/**
	 * @return the display text of the option at this index, or null
	 */
	public String getDisplayValue(int index) {
		return index >= 0 && index < displayOptions.size() ? displayOptions.get(index) : null;
	}

	/**
	 * @return the export value of the option with this display text, or the text itself
	 */
	@Override
	public String getExportValue(String displayValue) {
		int i = displayOptions.indexOf(displayValue);
		return i >= 0 && i < exportOptions.size() ? exportOptions.get(i) : displayValue;
	}

	@Override
	public boolean isCombo() {
		return (getFlags() & FLAG_COMBO) != 0;
	}

	@Override
	public boolean isEditable() {
		return (getFlags() & FLAG_EDIT) != 0;
	}

	@Override
	public boolean isMultiSelect() {
		return (getFlags() & FLAG_MULTI_SELECT) != 0;
	}

	@Override
	public boolean isSpellCheck() {
		return (getFlags() & FLAG_DO_NOT_SPELL_CHECK) == 0;
	}

	/**
	 * The XFA data node takes the selected values, one per line.
	 */
	@Override
	protected void onValueChanged(FormNode xfaNode, boolean fromEvent) {
		xfaNode.setValue(values.size() > 0 ? String.join("\n", values) : null);
	}

	@Override
	protected void onInit(FormNode xfaNode) {
		if (xfaNode.getValue() == null && values.size() > 0) {
			onValueChanged(xfaNode, false);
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
			updater.write(PDFString.encode(new PDFString(defaultValue).getBytes(), true, false));
			updater.writeString("\n");
		}
	}

	/**
	 * Several values are written as an array.
	 */
	@Override
	protected void writeValue(PdfOutputWriter writer) throws PDFException, IOException {
		if (values.size() > 1) {
			writer.writeString("/V [");
			for (int i = 0; i < values.size(); i++) {
				writer.write(PDFString.encode(new PDFString(values.get(i)).getBytes(), true, false));
			}
			writer.writeString("]\n");
			setDefaults(writer);
		} else {
			super.writeValue(writer);
		}
	}

	@Override
	protected boolean isButton() {
		return false;
	}

	@Override
	protected boolean allowsToggle(boolean down) {
		return isMultiSelect();
	}

	/**
	 * A choice field takes no image; the data node only selects values.
	 */
	@Override
	protected void applyImageEdit(FormNode xfaNode, FormNode templateNode) throws PDFException {
		onNodeUpdate(xfaNode);
	}

	/**
	 * Takes the values of the data node, one per line.
	 */
	@Override
	protected void onNodeUpdate(FormNode xfaNode) {
		Vector<String> v = new Vector<String>();
		String data = xfaNode.getValue();
		if (data != null) {
			String[] lines = data.split("\n");
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].length() > 0) {
					v.add(lines[i]);
				}
			}
		}
		values = v;
		value = v.size() > 0 ? v.get(0) : null;
	}

	@Override
	protected void onReset() throws PDFException {
		if (xfaNode != null) {
			onValueChanged(xfaNode, false);
		}
	}
}
