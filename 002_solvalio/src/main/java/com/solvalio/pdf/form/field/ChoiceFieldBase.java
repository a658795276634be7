package com.solvalio.pdf.form.field;

import com.solvalio.pdf.form.acroform.AcroFormImpl;
import com.solvalio.util.DebugLog;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.PermissionChecks;
import com.solvalio.pdf.form.ChoiceField;
import com.solvalio.pdf.javascript.Event;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;
import com.solvalio.xml.XmlElement;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * Base class to Choice Fields. Holds the common functionality to Combo Box and
 * List Fields.
 */
public abstract class ChoiceFieldBase extends AbstractFormField implements
		ChoiceField {

	/**
	 * Flag specifying whether a choice field is a combo box or a list box.
	 */
	public static final int FLAG_COMBO = 0x20000;

	public static final int FLAG_EDIT = 0x40000;
	public static final int FLAG_SORT = 0x80000;
	public static final int FLAG_MULTI_SELECT = 0x200000;
	public static final int FLAG_DO_NOT_SPELL_CHECK = 0x400000;
	public static final int FLAG_COMMIT_ON_SEL_CHANGE = 0x4000000;
	public static final String FIELD_TYPE = "Ch";

	/**
	 * Elements to be displayed to the user.
	 */
	protected Vector<String> displayOptions;
	
	/**
	 * Exported values associated with each display option.
	 */
	protected Vector<String> exportOptions;

	/**
	 * List of current choices on this choice field.
	 */
	protected Vector<String> values;

	/**
	 * If it is a list box, which option is at the top.
	 */
	protected int topIndex;
	
	private Vector<FieldChangeListener> listeners;

	/**
	 * Constructor.
	 */
	protected ChoiceFieldBase(AcroFormImpl acroForm, AbstractFormField parent,
			PdfDictionary dict, PageResources annotContext, int pageOffset,
			int index, FormOptions pageContext) throws PDFException {
		super(acroForm, parent, dict, annotContext, pageOffset, index,
				pageContext);
	}
	
	/**
	 * Returns FIELD TYPE for choice field
	 */
	@Override
	public String getTypeName() {
		return FIELD_TYPE;
	}

	@Override
	public boolean isCombo() {
		// These flags share one field-flags word, and each setter changes only its own bit.
		return ((getFlags() & FLAG_COMBO) != 0);
	}

	@Override
	public boolean isEditable() {
		return (getFlags() & FLAG_EDIT) != 0;
	}

	public void setEditable(boolean fEditable) {
		if (fEditable) {
			setFieldFlags(getFlags() | FLAG_EDIT);
		} else {
			setFieldFlags(getFlags() & ~FLAG_EDIT);
		}
		fireFlagsChanged();
		
	}

	/**
	 * Returns whether or not this choice field allows multiple selections.
	 */
	@Override
	public boolean isMultiSelect() {
		return (getFlags() & FLAG_MULTI_SELECT) != 0;
	}
	
	public void setMultiSelect(boolean multiSelect){
		if(multiSelect){
			setFieldFlags(getFlags() | FLAG_MULTI_SELECT);
		}
		else{
			setFieldFlags(getFlags() & ~FLAG_MULTI_SELECT);
		}
		fireFlagsChanged();
	}

	/**
	 * @see com.solvalio.pdf.form.ChoiceField#isSpellCheck()
	 */
	@Override
	public boolean isSpellCheck() {
		// Spell checking is on when the do-not-spell-check bit is clear.
		return (getFlags() & FLAG_DO_NOT_SPELL_CHECK) == 0;
	}

	public void setSpellCheck(boolean spellCheck) {
		if (!spellCheck) {
			setFieldFlags(getFlags() | FLAG_DO_NOT_SPELL_CHECK);
		} else {
			setFieldFlags(getFlags() & ~FLAG_DO_NOT_SPELL_CHECK);
		}
	}

	public boolean isCommitOnSelChange() {
		return ((getFlags() & FLAG_COMMIT_ON_SEL_CHANGE) != 0);
	}

	public void setCommitOnSelChange(boolean commitOnSelChange) {
		if (commitOnSelChange) {
			setFieldFlags(getFlags() | FLAG_COMMIT_ON_SEL_CHANGE);
		} else {
			setFieldFlags(getFlags() & ~FLAG_COMMIT_ON_SEL_CHANGE);
		}
	}

	public boolean isSorted() {
		return (getFlags() & FLAG_SORT) != 0;
	}

	public void setSorted(boolean sorted) {
		if (sorted) {
			setFieldFlags(getFlags() | FLAG_SORT);
		} else {
			setFieldFlags(getFlags() & ~FLAG_SORT);
		}
	}

	/**
	 * @see com.solvalio.pdf.form.ChoiceField#getDisplayOptions()
	 */
	@Override
	public Vector<String> getDisplayOptions() {
		return displayOptions;
	}

	/**
	 * @see com.solvalio.pdf.form.ChoiceField#getExportOptions()
	 */
	@Override
	public Vector<String> getExportOptions() {
		return exportOptions;
	}
	
	public int getTopIndex() {
		return topIndex;
	}

	/**
	 * @see com.solvalio.pdf.form.ChoiceField#getValues()
	 */
	@Override
	public Vector<String> getValues() {
		return values;
	}

	@Override
	public void reset() throws PDFException {
		super.reset();
		
		// Reset selects the default value when there is one, otherwise it clears the selection.
		// The document is not notified.
		if (getDefaultValue() != null) {
			applyValue(defaultValue, false, false);
		} else {
			applyValue((String) null, false, false);
		}
	}

	/**
	 * Set the export and display options for this field. If only one of the
	 * lists is given, it is used for both; if both are null, the options are
	 * cleared.
	 */
	@Override
	public void setOptions(Vector<String> exportOptions, Vector<String> displayOptions) {
		// Both null is stored as two empty lists rather than null, so the size check further down
		// always has a list to test.
		if (exportOptions == null && displayOptions == null) {
			exportOptions = new Vector<>();
			displayOptions = new Vector<>();
		} else if (displayOptions == null) {
			// When only one list is given, both fields hold the same Vector instance, so a change
			// to one shows in the other.
			displayOptions = exportOptions;
		} else if (exportOptions == null){
			exportOptions = displayOptions;
		}
		
		this.displayOptions = displayOptions;
		this.exportOptions = exportOptions;
		
		if (dict != null) {
			PdfArray newOpts = new PdfArray();

			if (exportOptions != null) {
				// Only pairs up to the shorter list are written to /Opt. For example, 3 export and
				// 2 display options give 2 entries.
				int count = Math.min(exportOptions.size(), displayOptions.size());

				for (int i = 0; i < count; ++i) {
					PdfArray opt = new PdfArray();
					opt.add(new PDFString(PdfUtil.asString(exportOptions.get(i))));
					opt.add(new PDFString(PdfUtil.asString(displayOptions.get(i))));
					newOpts.add(opt);
				}
			}

			dict.set("Opt", newOpts);
		}

		try {
			// Reconcile the current selection with the new options. Selected values missing from
			// exportOptions are dropped. If nothing is left, the default value is used when it is
			// one of the options, otherwise the first option. An empty option list clears the
			// value.
			if (this.exportOptions.size() > 0) {
				if (getValues() == null || getValues().size() == 0) {
					if (getDefaultValue() != null && this.exportOptions.contains(getDefaultValue())) {
						setValue(getDefaultValue());
					} else {
						setValue(this.exportOptions.get(0));
					}
				} else {
					// Walk backwards so that removing an entry does not shift the indices still to
					// be visited.
					for (int i = getValues().size() - 1; i >= 0; --i) {
						if (!this.exportOptions.contains(getValues().get(i))) {
							getValues().remove(i);
						}
					}
					if (getValues().size() == 0) {
						if (getDefaultValue() != null && this.exportOptions.contains(getDefaultValue())) {
							setValue(getDefaultValue());
						} else {
							setValue(this.exportOptions.get(0));
						}
					}
				}
			} else {
				setValue(null);
			}
		} catch (PDFException ex) {
			DebugLog.log(ex);
		}

		try {
			refreshWidgets();
		} catch (PDFException ex) {
			DebugLog.log(ex);
		}

		fireOptionsChanged();
	}

	/**
	 * <p>
	 * Set the index of which option is to be at the top of the list.
	 * </p>
	 * 
	 * @param newTopIndex
	 *            index of which option is to be at the top of the list
	 */
	public void setTopIndex(int newTopIndex) {
		this.topIndex = newTopIndex;
		if (dict != null) {
			dict.set("TI", new PdfNumber(newTopIndex));
		}
	}

	@Override
	public void setValues(Vector<String> newValues) throws PDFException {
		applyValues(newValues, true, false);
	}
	
	public void applyValues(Vector<String> newValues, boolean bNotifyDoc, boolean bRepaint) throws PDFException {

		// An unchanged value skips the permission check, scripts, the dictionary update and
		// listener events. Only an optional repaint happens.
		if (PdfUtil.safeEquals(newValues, values)) {
			if (bRepaint) {
				refreshWidgets();
			}
			return;
		}

		PermissionChecks.requireFormFilling(getAcroForm().getDocument());

		// Only combo boxes with a non-empty new value run scripts, and they see the display text
		// of the first value. The keystroke script runs first, then validate gets the possibly
		// rewritten text.
		if (isCombo() && newValues != null && newValues.size() > 0) {
			String value = getDisplayValue(newValues.get(0));
			// first the change value event should be fired
			Event event = runKeystroke(value);

			if (event != null) {
				value = event.jsGet_value().toString();
			}

			Event validateEvent = runValidate(value);

			if (validateEvent != null) {
				value = validateEvent.jsGet_value().toString();
			}

			// If either script sets rc to false, focus returns to the field with the script's text
			// and the stored values stay as they were.
			if ((event != null && !event.jsGet_rc().booleanValue())
					|| ((validateEvent != null) && !validateEvent.jsGet_rc().booleanValue())) {

				requestFocus(value);

				return;
			}
		}

		Vector oldValues = values;
		this.values = newValues;

		if (dict != null) {
			if (this.values == null || this.values.size() == 0) {
				dict.remove("V");
			} else {
				// A single value is written as a plain string even on a multi-select field, and /I
				// is then removed. Only two or more values produce a /V array plus /I indices.
				if (isMultiSelect() && this.values.size() > 1) {
					PdfArray PdfNewValues = new PdfArray();
					for (int i = 0; i < this.values.size(); ++i) {
						PdfNewValues.add(new PDFString(PdfUtil.toTextString(newValues.get(i))));
					}
					dict.set("V", PdfNewValues);

					// the I key holds the indices of the selected options
					dict.set("I", buildIndicesArray(newValues, dict));
				} else {
					PDFString PdfValue = new PDFString(values.get(0)
							.toString());
					dict.set("V", PdfValue);
					dict.remove("I");
				}
			}
		}

		// The bound data element is updated before the widgets are repainted and before the
		// document and listeners are told.
		applyFormat(calcElement, matchName);

		refreshWidgets();

		if (bNotifyDoc) {
			((PDFDocumentImpl) getAcroForm().getDocument()).fieldChanged(this);
		}

		// Listeners receive both the previous and the new vector, which may be null or empty.
		fireValueChanged(oldValues, values);
	}

	/**
	 * Binds the given elements to this field
	 */
	@Override
	protected void applyBinding(XmlElement bindNode, XmlElement bindData) throws PDFException {
		if (bindNode == null) {
			return;
		}
		Vector v = bindNode.getChildren();

		if (v != null && v.size() > 0) {
			Vector<String> vValues = new Vector<>();
			for (int i = 0; i < v.size(); i++) {
				// Each child element's text becomes one selected value, in document order.
				vValues.add(((XmlElement) v.get(i)).getText());
			}

			setValues(vValues);
		} else {
			setValue(bindNode.getText());
		}
	}
	
	@Override
	protected void applyBindingMatch(XmlElement bindNode, XmlElement bindData, String matchAttribute) throws PDFException {
		if (bindNode == null || matchAttribute == null) {
			return;
		}
		
		Object child = bindNode.getAttribute(matchAttribute);
		
		// The attribute is assumed to be present, since toString is called on it without a null
		// test.
		setValue(child.toString());
	}

	@Override
	protected void applyDefault() throws PDFException {
		// The XML default applies only while the field has no value, and only its first value
		// child is used.
		if (fieldElement == null || !PdfUtil.isEmpty(getValue())) {
			return;
		}

		XmlElement value = fieldElement.getChild("value");

		if (value == null || value.getChildCount() <= 0) {
			return;
		}

		setValue(value.getChildren().get(0).getText());
	}

	@Override
	protected void applyFormat(XmlElement format, String matchName) {
		if (format == null) {
			return;
		}
		if (isMultiSelect()) {
			// for Multi-Select is just add the array we got;
			format.setText((String) null);
			Vector children = format.getChildren();
			if (children != null) {
				for (int i = 0; i < children.size(); i++) {
					format.removeChild((XmlElement) children.get(i));
				}
			}

			if (values != null) {
				for (int i = 0; i < values.size(); ++i) {
					XmlElement value = new XmlElement("value");
					value.setText(values.get(i).toString());
					format.addChild(value);
				}
			}
		} else {
			// when not multi-select just set the value in the string node
			if (values != null && values.size() > 0) {
				// With a match name the value goes into that child of calcElement, otherwise into
				// calcElement's own text.
				if (this.matchName != null) {
					calcElement.setChildText(this.matchName, values.get(0).toString());
				} else {
					calcElement.setText(values.get(0).toString());
				}
			} else {
				calcElement.setText((String) null);
			}
		}
		// The form is notified only for data-bound fields.
		if (isDataBound()) {
			acroForm.dataChanged();
		}
	}

	/**
	 * @see com.solvalio.pdf.form.ChoiceField#getDisplayValue(java.lang.String)
	 */
	@Override
	public String getDisplayValue(String exportValue) {
		if (exportOptions == null) {
			return exportValue;
		} else {
			// get the index of the export value in the exportOptions.
			int index = exportOptions.indexOf(exportValue);
			
			// An export value not found among the options, or one without a display entry at its
			// index, is returned unchanged.
			if (displayOptions != null && index >= 0 && index < displayOptions.size()) {
				// return the display value in the same index as the export value
				// in the export Options.
				return displayOptions.get(index);
			}
		}

		return exportValue;
	}

	/**
	 * Given a display value this function would return the export value
	 * associated with this display value.
	 * 
	 * @param displayValue
	 *            display value
	 * @return export value, or null if none.
	 */

	@Override
	public String getExportValue(String displayValue) {
		if (displayOptions == null) {
			return null;
		} else {
			int index = displayOptions.indexOf(displayValue);

			// Returns null when the display text is not found or has no export entry at its index.
			if (exportOptions != null && index >= 0 && index < exportOptions.size()) {
				return exportOptions.get(index);
			}
		}
		return null;
	}

	/**
	 * This function will set the current value of the field. It would allow the
	 * API to select the values of the field.
	 * 
	 * @param value
	 *            new value of the field.
	 */
	@Override
	public void setValue(String value) throws PDFException {
		applyValue(value, true, false);
	}
	
	public void applyValue(String value, boolean bNotifyDoc, boolean bRepaint) throws PDFException {
		// This short-circuit only matches a selection of exactly one equal value. Other selections
		// fall through to applyValues, which compares again.
		if (values != null && values.size() == 1 && PdfUtil.safeEquals(value, values.get(0))) {
			if (bRepaint) {
				this.refreshWidgets();
			}
			return;
		}

		PermissionChecks.requireFormFilling(getAcroForm().getDocument());

		Vector<String> vValues = new Vector<>();

		// A null value becomes an empty vector, which removes /V from the dictionary.
		if (value != null) {
			vValues.add(value);
		}

		applyValues(vValues, bNotifyDoc, bRepaint);
	}

	/**
	 * Return the current value of the field as a String.
	 * 
	 * @return Current value field the combo/list box.
	 */
	@Override
	public String getValue() {
		Vector values = getValues();
		if (values != null && values.size() > 0) {
			return (String) values.get(0);
		}
		return null;
	}

	/**
	 * Get a display option at the specified index.
	 * 
	 * @param index
	 *            of the options.
	 * @return the display option.
	 */
	public String getDisplayOptionAt(int index) {
		if (displayOptions != null && index < displayOptions.size()) {
			return displayOptions.get(index);
		}

		return null;
	}

	/**
	 * Generate an array with the indexes in exportOptions of the given values.
	 * If a null or empty vector is given, the array is empty; otherwise it has
	 * the same size as the given vector.
	 * 
	 * @param expectedValues
	 * @return integer array with the indexes of the given values.
	 */
	public int[] getSelectedIndices(Vector<String> expectedValues) {
		// The result has one slot per requested value. A value not found among the export options
		// gives -1, so options [a,b,c] and values [c,x] give [2,-1].
		int[] indexes = new int[0];
		if (expectedValues == null || expectedValues.size() == 0) {
			return indexes;
		} else {
			indexes = new int[expectedValues.size()];
		}

		// When exportOptions is null, every slot stays 0.
		if (exportOptions != null && expectedValues != null
				&& expectedValues.size() > 0) {
			for (int i = 0; i < expectedValues.size(); i++) {
				// get the index of the export value in the exportOptions.
				indexes[i] = exportOptions.indexOf(expectedValues.get(i));
			}
		}

		return indexes;
	}

	/**
	 * This function will return a PdfArray with the indices of the selected
	 * values.
	 * 
	 * @param selectedValues
	 * @param dict
	 *            dictionary that contains this choiceField.
	 * @return an array holding the indices of the selected values.
	 */
	private PdfArray buildIndicesArray(Vector<String> selectedValues, PdfDictionary dict) {
		PdfArray ArrayObj = new PdfArray();
		int indexes[] = getSelectedIndices(selectedValues);
		if (indexes != null) {
			for (int i = 0; i < indexes.length; i++) {
				ArrayObj.add(new PdfNumber(indexes[i]));
			}
			return ArrayObj;
		}
		return ArrayObj;
	}

	/**
	 * This function will return the values at the given indices.
	 * 
	 * @param indexes
	 *            of the values to return.
	 * @return vector with the requested values.
	 */
	public Vector<String> getExportValuesAt(int[] indexes) {
		if (exportOptions == null) {
			return null;
		} else {
			Vector<String> selected = new Vector<>();
			for (int i = 0; i < indexes.length; i++) {
				// Indices outside the option list, including -1, are skipped, so the result can be
				// shorter than the input.
				if (indexes[i] >= 0 && indexes[i] < exportOptions.size()) {
					selected.add(exportOptions.get(indexes[i]));
				}
			}
			return selected;
		}
	}

	/**
	 * Gets the index of an specific value in the exportOptions
	 * 
	 * @param value
	 * @return index of the value in the exportOptions if found. -1 if export
	 *         options is null or value is not there.
	 */
	protected int indexOfExportValue(String value) {
		if ((exportOptions != null) && (value != null)) {
			return exportOptions.indexOf(value);
		}

		return -1;
	}

	@Override
	protected void populateElement(XmlElement fieldNode) {
		Vector vValues = getValues();

		if (vValues != null) {
			for (int i = 0; i < vValues.size(); i++) {
				XmlElement child = new XmlElement("value");
				child.setText(PdfUtil.asString(vValues.get(i)));
				fieldNode.addChild(child);
			}
		}
	}

	@Override
	protected void writeElement(XmlElement valueElement) {
		XmlElement element = new XmlElement(getSafeName());

		Vector vValues = getValues();

		if (vValues != null) {
			StringBuffer valueString = new StringBuffer();

			for (int i = 0; i < vValues.size(); i++) {
				if (i > 0) {
					// Values are joined with commas and no escaping, so a value that contains a
					// comma cannot be told apart after joining.
					valueString.append(",");
				}

				valueString.append(PdfUtil.asString(vValues.get(i)));
			}

			element.setText(valueString.toString());
		}

		valueElement.addChild(element);
	}

	@Override
	public void loadFromDictionary(PdfDictionary d) throws PDFException {
		super.loadFromDictionary(d);

		// /I is rebuilt from the loaded values so that it agrees with /V after loading.
		if (dict != null) {
			// the I key holds the indices of the selected options
			dict.set("I", buildIndicesArray(getValues(), dict));
		}
	}

	@Override
	protected void loadValue(XmlElement fieldNode, boolean isUnique) throws PDFException {
		Vector vChildren = fieldNode.getChildrenNamed("value");
		if (vChildren != null) {
			Vector<String> vValues = new Vector<>();
			for (int i = 0; i < vChildren.size(); i++) {
				XmlElement child = (XmlElement) vChildren.get(i);
				if (child != null) {
					vValues.add(PdfUtil.asString(child.getText()));
				}
			}
			setValues(vValues);
		}
	}

	@Override
	protected void writeContent(PdfOutputWriter os) throws IOException {
		Vector values = getValues();

		if (values != null && values.size() > 0) {
			if (values.size() == 1) {
				os.writeString("/V (");
				// One value is written as a literal string. Several are written as an array.
				os.write(PDFString.encode(new PDFString((String) values.get(0)).getBytes(), false, false));
				os.writeString(")\n");
			} else {
				os.writeString("/V\n");
				ValueWriter.writeArray(values, os);
			}
		}		
	}

	@Override
	protected void appendValue(StringBuffer sb, boolean firstField) throws UnsupportedEncodingException {
		Vector vValues = getValues();
		if (vValues != null && vValues.size() > 0) {
			for (int i = 0; i < vValues.size(); i++) {
				if (i > 0) {
					sb.append("&");
				}
				// Every selected value repeats the full field name, for example name=a&name=b.
				// Separators are added only between values of this field, and firstField is not
				// read here.
				sb.append(URLEncoder.encode(getFullFieldName(), "UTF-8") + "=" 
						+ URLEncoder.encode(((String) vValues.get(i)).toString(), "UTF-8"));
			}
		}
	}
	
	@Override
	protected void loadSubclassData(AbstractFormField kid, PdfDictionary fieldDict) throws PDFException {

		PdfArray opt = (PdfArray) fieldDict.get("Opt");
		if (opt != null) {
			Vector<String> display = new Vector<>();
			Vector<String> export = new Vector<>();
			for (int i = 0; i < opt.size(); ++i) {
				PdfObject obj = opt.get(i);

				// An /Opt entry is either a pair array of export then display text, or a single
				// string used for both.
				if (obj instanceof PdfArray) {
					String ex = ((PdfArray) obj).get(0).getString();
					String dis = ((PdfArray) obj).get(1).getString();
					export.add(ex);
					display.add(dis);
				} else {
					String ex = obj.getString();
					display.add(ex);
					export.add(ex);
				}
			}

			this.displayOptions = display;
			this.exportOptions = export;
		} else {
			// A kid with no /Opt of its own shares its parent's option vectors as the same
			// instances.
			if (getParent() != null && getParent() instanceof ChoiceFieldBase) {
				ChoiceFieldBase parent = (ChoiceFieldBase)getParent();

				this.displayOptions = parent.getDisplayOptions();
				this.exportOptions = parent.getExportOptions();
			} else {
				// Options are never left null, so later size and contains calls on them have a
				// list.
				if (displayOptions == null) {
					displayOptions = new Vector<>();
				}

				if (exportOptions == null) {
					exportOptions = new Vector<>();
				}
			}
		}

		// The top index comes straight from /TI.
		topIndex = PdfUtil.toInt(fieldDict.get("TI"));

		PdfObject dv = fieldDict.get("DV");
		if (dv != null) {
			this.defaultValue = dv.getString();
 		}
		
		try {
			Vector<String> vec = new Vector<>();
			
			PdfObject v = fieldDict.get("V");
			if (v != null) {
				if (v instanceof PdfArray) {
					PdfArray values = (PdfArray)v;
					for (int i = 0; i < values.size(); ++i) {
						vec.add(values.get(i).getString());
					}
				} else {
					vec.add(v.getString());
				}
			}
			
			// Values are replaced only if every /V entry could be read. On an exception the
			// previous values are kept.
			this.values = vec;
		} catch (PDFException x) {
			// Ignore exception
		}
	}

	public void addListener(FieldChangeListener l) {
		// The listener list is created on the first add, and the fire methods do nothing while it
		// is null.
		if (listeners == null) {
			listeners = new Vector<>();
		}
		
		listeners.add(l);
	}

	private void fireOptionsChanged() {
		if (listeners == null) {
			return;
		}
		
		for (int i = 0; i < listeners.size(); ++i) {
			listeners.get(i).optionsChanged();
		}
	}
	
	public void fireFlagsChanged() {
		if (listeners == null) {
			return;
		}
		
		for (int i = 0; i < listeners.size(); ++i) {
			listeners.get(i).flagsChanged();
		}
	}
	
	@Override
	public XmlElement toElement() throws PDFException {
		XmlElement oElm = super.toElement();
		Vector<String> exports = getExportOptions();
		Vector<String> display = getDisplayOptions();
		
		if (exports != null && display != null) {
			// Options are emitted in pairs up to the shorter of the two lists.
			for (int i = 0; i < exports.size() && i < display.size(); ++i) {
				XmlElement opt = new XmlElement("option");
				
				XmlElement e = new XmlElement("export");
				e.setText(PdfUtil.asString(exports.get(i)));
				opt.addChild(e);
				
				e = new XmlElement("display");
				e.setText(PdfUtil.asString(display.get(i)));
				opt.addChild(e);
				
				oElm.addChild(opt);
			}
		}

		Vector values = getValues();
		if (values != null) {
			for (int i = 0; i < values.size(); ++i) {
				XmlElement value = new XmlElement("value");
				
				value.setText(PdfUtil.asString(values.get(i)));
				oElm.addChild(value);
			}
		}
		
		return oElm;
	}
}
