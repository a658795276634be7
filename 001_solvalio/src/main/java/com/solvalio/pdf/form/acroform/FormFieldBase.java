package com.solvalio.pdf.form.acroform;

import com.solvalio.licensing.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.TriggerActions;
import com.solvalio.pdf.annotations.callout.WidgetAnnotation;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.form.FieldListener;
import com.solvalio.pdf.form.FormField;
import com.solvalio.pdf.form.acroform.XFAData.FormNode;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.xml.XmlElement;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A field of an AcroForm as read from its field dictionary: its names, flags, default
 * appearance, the fields below it and its widget annotations. Subclasses hold the value and
 * move it between the field dictionary, FDF, XFDF, XML and the XFA data.
 */
public abstract class FormFieldBase implements FormField {

	/** Field flag: the user may not change the value. */
	public static final int READ_ONLY = 1;

	/** Field flag: the field must have a value when the form is submitted. */
	public static final int REQUIRED = 2;

	/** Field flag: the field is left out of exports and submissions. */
	public static final int NO_EXPORT = 4;

	protected AcroFormImpl acroForm;

	/**
	 * The field dictionary; kept only for forms read with nocookie, so that changes are written
	 * back into the document.
	 */
	protected PdfDictionary fieldDictionary;

	private FormFieldBase parent;
	protected Vector<FormField> kids = new Vector<FormField>();
	protected Vector<WidgetAnnotation> widgets = new Vector<WidgetAnnotation>();

	private String fieldType;
	private String fieldName;
	private String altName;
	private String mapName;
	private String userName;
	private int flags;
	private String defaultAppearance;
	private int horzTextAlign;
	private TriggerActions triggerActions;
	private Vector<FieldListener> fieldListeners;

	protected PageResources resources;
	protected FormFieldContext context;
	protected FormOptions options;
	protected int objectNumber;
	protected int generation;

	/**
	 * The form's map of full names to fields, linked once every top-level field exists.
	 */
	private Hashtable fieldMap;

	/**
	 * Reads the field from its dictionary. Names, flags and the default appearance are read
	 * first (flags and appearance inherited from the parent when the field has none), then the
	 * value, then the kids: a kid with a name is a field of its own, one without is a widget of
	 * this field. A field without kids that is itself a widget gets that widget.
	 */
	protected FormFieldBase(AcroFormImpl acroForm, FormFieldBase parent, PdfDictionary dict, PageResources resources,
			FormFieldContext fieldContext, int objectNumber, int generation, boolean nocookie, FormOptions options)
			throws PDFException {
		this.acroForm = acroForm;
		this.parent = parent;
		this.resources = resources;
		this.context = fieldContext;
		this.options = options;
		this.objectNumber = objectNumber;
		this.generation = generation;
		if (nocookie) {
			this.fieldDictionary = dict;
		}

		fieldType = textOf(dict.get("FT"));
		if (fieldType == null && parent != null) {
			fieldType = parent.getFieldType();
		}
		fieldName = textOf(dict.get("T"));
		altName = textOf(dict.get("TU"));
		mapName = textOf(dict.get("TM"));

		PdfObject ff = dict.get("Ff");
		if (ff != null) {
			flags = PdfUtil.toInt(ff);
		} else if (parent != null) {
			flags = parent.getFlags();
		}

		PdfObject da = dict.get("DA");
		if (da instanceof PDFString) {
			defaultAppearance = ((PDFString) da).getText();
		} else if (parent != null) {
			defaultAppearance = parent.getDefaultAppearance();
		} else if (acroForm != null) {
			defaultAppearance = acroForm.getDefaultAppearance();
		}

		horzTextAlign = readTextAlign(dict);
		if (horzTextAlign == -1) {
			horzTextAlign = parent != null ? parent.getHorzTextAlign() : acroForm != null ? acroForm.getDefaultAlignment() : 2;
		}

		loadValue(parent, dict);

		PdfArray kidArray = (PdfArray) dict.get("Kids");
		if (kidArray != null) {
			for (int i = 0; i < kidArray.size(); ++i) {
				PdfObject kidObj = kidArray.get(i);
				if (!(kidObj instanceof PdfDictionary)) {
					continue;
				}
				PdfDictionary kidDict = (PdfDictionary) kidObj;
				if (kidDict.get("T") != null) {
					FormFieldBase kid = create(acroForm, this, kidDict, resources, fieldContext, kidDict.getObjectNumber(), 0,
							nocookie, options);
					if (kid != null) {
						kids.add(kid);
					}
				} else {
					addWidget(kidDict);
				}
			}
		} else if (dict.get("Subtype") != null && dict.get("Subtype").isName("Widget")) {
			addWidget(dict);
		}
	}

	private void addWidget(PdfDictionary widgetDict) throws PDFException {
		WidgetAnnotation widget = WidgetAnnotation.createWidget(this, widgetDict, false, context, options, resources, flags,
				readBorderWidth(widgetDict));
		if (widget != null) {
			widgets.add(widget);
		}
	}

	/**
	 * The border width of a widget: /BS /W, else the third number of /Border, else 1.
	 */
	private static int readBorderWidth(PdfDictionary widgetDict) throws PDFException {
		PdfObject bs = widgetDict.get("BS");
		if (bs instanceof PdfDictionary && ((PdfDictionary) bs).get("W") != null) {
			return PdfUtil.toInt(((PdfDictionary) bs).get("W"));
		}
		PdfObject border = widgetDict.get("Border");
		if (border instanceof PdfArray && ((PdfArray) border).size() >= 3) {
			return PdfUtil.toInt(((PdfArray) border).get(2));
		}
		return 1;
	}

	static String textOf(PdfObject obj) {
		if (obj instanceof PDFString) {
			return ((PDFString) obj).getText();
		}
		if (obj instanceof PdfName) {
			return ((PdfName) obj).getName();
		}
		return null;
	}

	/**
	 * Makes the field for a field dictionary. /FT and /Ff are inherited: a kid without /FT takes
	 * both from its parent. A dictionary without a type becomes a container when it has kids, and
	 * nothing otherwise.
	 */
	public static FormFieldBase create(AcroFormImpl acroForm, FormFieldBase parent, PdfDictionary dict, PageResources resources,
			FormFieldContext fieldContext, int objectNumber, int generation, boolean nocookie, FormOptions options)
			throws PDFException {
		String type = textOf(dict.get("FT"));
		int fieldFlags = PdfUtil.toInt(dict.get("Ff"));
		if (type == null && parent != null && parent.getFieldType() != null) {
			type = parent.getFieldType();
			if (dict.get("Ff") == null) {
				fieldFlags = parent.getFlags();
			}
		}
		if (type == null) {
			if (dict.get("Kids") != null) {
				return new FieldContainer(acroForm, parent, dict, resources, fieldContext, objectNumber, generation, nocookie, options);
			}
			LicenseValidator.debugLog("Invalid AcroForm field - field type missing");
			return null;
		}

		if ("Btn".equals(type)) {
			// Pushbutton (bit 17) wins over radio (bit 16); anything else is a check box.
			if ((fieldFlags & 0x10000) != 0) {
				return new PushButton(acroForm, parent, dict, resources, fieldContext, objectNumber, generation, nocookie, options);
			} else if ((fieldFlags & 0x8000) != 0) {
				return new RadioButtonField(acroForm, parent, dict, resources, fieldContext, objectNumber, generation, nocookie,
						options);
			}
			return new CheckBoxField(acroForm, parent, dict, resources, fieldContext, objectNumber, generation, nocookie, options);
		} else if ("Tx".equals(type)) {
			return new TextFormField(acroForm, parent, dict, resources, fieldContext, objectNumber, generation, nocookie, options);
		} else if ("Ch".equals(type)) {
			// The combo flag (bit 18) makes a combo box, otherwise a list box.
			if ((fieldFlags & 0x20000) != 0) {
				return new ComboBoxField(acroForm, parent, dict, resources, fieldContext, objectNumber, generation, nocookie, options);
			}
			return new ListBoxField(acroForm, parent, dict, resources, fieldContext, objectNumber, generation, nocookie, options);
		} else if ("Sig".equals(type)) {
			return new SignatureFormField(acroForm, parent, dict, resources, fieldContext, objectNumber, generation, nocookie,
					options);
		}
		LicenseValidator.debugLog("Unsupported AcroForm field type: " + type);
		return null;
	}

	/**
	 * The quadding (/Q) of a field or widget dictionary as the internal alignment code: 0 (left)
	 * gives 2, 1 (centred) gives 0, 2 (right) gives 4, and a missing or other value gives -1.
	 */
	public static int readTextAlign(PdfDictionary dict) throws PDFException {
		PdfObject q = dict.get("Q");
		if (q == null) {
			return -1;
		}
		switch (PdfUtil.toInt(q)) {
		case 0:
			return 2;
		case 1:
			return 0;
		case 2:
			return 4;
		default:
			return -1;
		}
	}

	/* ---------------------------------------------------------------- the subclass hooks */

	/**
	 * @return the field type as written in /FT (Tx, Btn, Ch, Sig), inherited from the parent;
	 *         null for a container
	 */
	public String getFieldType() {
		return fieldType;
	}

	/**
	 * @return the kind of field for display
	 */
	public abstract String getFieldTypeDesc();

	/**
	 * Reads the value (/V) from the dictionary.
	 */
	protected abstract void loadValue(FormFieldBase parent, PdfDictionary dict) throws PDFException;

	/**
	 * Writes the value entries of an FDF field dictionary.
	 */
	protected abstract void writeValue(PdfOutputWriter writer) throws PDFException, IOException;

	/**
	 * Puts the value into a node: the XFA data node, or an element of XML export.
	 */
	protected abstract void updateNode(FormNode fieldNode, boolean spawned);

	/**
	 * Puts the value into an XFDF field element.
	 */
	protected abstract void exportValue(FormNode fieldNode);

	/**
	 * Takes the value from an XFDF field element or an XFA data node.
	 */
	protected abstract void importValue(FormNode fieldNode) throws PDFException;

	/**
	 * Brings the widgets up to date with the value.
	 */
	protected void refresh() throws PDFException {
		for (int i = 0; i < widgets.size(); ++i) {
			widgets.get(i).fieldValueChanged();
		}
	}

	/* ---------------------------------------------------------------- names and tree */

	public AcroFormImpl getAcroForm() {
		return acroForm;
	}

	public FormFieldBase getParent() {
		return parent;
	}

	public PdfDictionary getFieldDictionary() {
		return fieldDictionary;
	}

	public PdfDictionary getDictionary() {
		return fieldDictionary;
	}

	public FormFieldContext getContext() {
		return context;
	}

	public PageResources getResources() {
		return resources;
	}

	@Override
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * Renames the field; the field dictionary's /T follows.
	 */
	public void setFieldName(String name) {
		this.fieldName = name;
		if (fieldDictionary != null) {
			fieldDictionary.put("T", new PDFString(name));
		}
	}

	@Override
	public String getFullFieldName() {
		String parentName = parent != null ? parent.getFullFieldName() : null;
		if (parentName == null) {
			return fieldName;
		}
		if (fieldName == null) {
			return parentName;
		}
		return parentName + "." + fieldName;
	}

	@Override
	public String getAltFieldName() {
		return altName;
	}

	public String getMapFieldName() {
		return mapName;
	}

	/**
	 * Sets the mapping name; /TM follows.
	 */
	@Override
	public void setMapFieldName(String name) {
		this.mapName = name;
		if (fieldDictionary != null) {
			fieldDictionary.put("TM", new PDFString(name));
		}
	}

	/**
	 * Sets the alternate name; /TU follows.
	 */
	@Override
	public void setAltFieldName(String name) {
		this.altName = name;
		if (fieldDictionary != null) {
			fieldDictionary.put("TU", new PDFString(name));
		}
	}

	@Override
	public String getUserName() {
		return userName != null ? userName : altName;
	}

	@Override
	public void setUserName(String name) {
		this.userName = name;
	}

	@Override
	public Vector<FormField> getKids() {
		return kids;
	}

	public boolean hasKids() {
		return kids.size() > 0;
	}

	@Override
	public Vector<WidgetAnnotation> getWidgets() {
		return widgets;
	}

	public boolean hasWidgets() {
		return widgets.size() > 0;
	}

	/**
	 * @return the kid with this partial name, or null
	 */
	public FormFieldBase getKid(String name) {
		for (int i = 0; i < kids.size(); ++i) {
			FormFieldBase kid = (FormFieldBase) kids.get(i);
			if (name.equals(kid.getFieldName())) {
				return kid;
			}
		}
		return null;
	}

	/**
	 * @return this field and every field below it by full name
	 */
	public Hashtable getFieldMap() {
		Hashtable map = new Hashtable();
		collectFieldMap(map);
		return map;
	}

	private void collectFieldMap(Hashtable map) {
		String full = getFullFieldName();
		if (full != null) {
			map.put(full, this);
		}
		for (int i = 0; i < kids.size(); ++i) {
			((FormFieldBase) kids.get(i)).collectFieldMap(map);
		}
	}

	/**
	 * Gives this field and its kids the form's map of fields, so that they can find other fields
	 * by full name.
	 */
	public void linkFieldMap(Hashtable map) {
		this.fieldMap = map;
		for (int i = 0; i < kids.size(); ++i) {
			((FormFieldBase) kids.get(i)).linkFieldMap(map);
		}
	}

	/**
	 * @return the field of the form with this full name, once the field map is linked
	 */
	public FormFieldBase findField(String fullName) {
		return fieldMap != null ? (FormFieldBase) fieldMap.get(fullName) : null;
	}

	/**
	 * Adds this field and every field below it to the list, depth first.
	 */
	public void collectDescendants(Vector list) {
		list.add(this);
		for (int i = 0; i < kids.size(); ++i) {
			((FormFieldBase) kids.get(i)).collectDescendants(list);
		}
	}

	/* ---------------------------------------------------------------- flags and appearance */

	public int getFlags() {
		return flags;
	}

	/**
	 * Sets the field flags; the field dictionary's /Ff follows.
	 */
	public void setFlags(int flags) {
		this.flags = flags;
		if (fieldDictionary != null) {
			fieldDictionary.put("Ff", new PdfInteger(flags));
		}
	}

	@Override
	public void setFieldFlags(int flags) {
		setFlags(flags);
	}

	private void setFlag(int mask, boolean on) {
		setFlags(on ? flags | mask : flags & ~mask);
	}

	@Override
	public boolean isReadOnly() {
		return (flags & READ_ONLY) != 0;
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		setFlag(READ_ONLY, readOnly);
	}

	@Override
	public boolean isRequired() {
		return (flags & REQUIRED) != 0;
	}

	public void setRequired(boolean required) {
		setFlag(REQUIRED, required);
	}

	public boolean isNoExport() {
		return (flags & NO_EXPORT) != 0;
	}

	public void setNoExport(boolean noExport) {
		setFlag(NO_EXPORT, noExport);
	}

	/**
	 * @return the default appearance string (/DA), inherited from the parent or the form
	 */
	public String getDefaultAppearance() {
		return defaultAppearance;
	}

	public void setDefaultAppearance(String da) {
		this.defaultAppearance = da;
		if (fieldDictionary != null) {
			fieldDictionary.put("DA", new PDFString(da));
		}
	}

	public int getHorzTextAlign() {
		return horzTextAlign;
	}

	@Override
	public TriggerActions getTriggerActions() {
		return triggerActions;
	}

	@Override
	public void setTriggerActions(TriggerActions triggerActions) {
		this.triggerActions = triggerActions;
	}

	/**
	 * Resets the kids; a field with a value resets that too.
	 */
	@Override
	public void reset() throws PDFException {
		for (int i = 0; i < kids.size(); ++i) {
			kids.get(i).reset();
		}
	}

	/* ---------------------------------------------------------------- widgets and listeners */

	@Override
	public void setComponentVisible(boolean visible) {
		for (int i = 0; i < widgets.size(); ++i) {
			if (widgets.get(i).getComponent() != null) {
				widgets.get(i).getComponent().setVisible(visible);
			}
		}
	}

	@Override
	public void setPrintable(boolean print) {
		for (int i = 0; i < widgets.size(); ++i) {
			widgets.get(i).setPrintable(print);
		}
	}

	@Override
	public void setHidden(boolean hidden) {
		for (int i = 0; i < widgets.size(); ++i) {
			widgets.get(i).setHidden(hidden);
		}
	}

	@Override
	public void addFieldListener(FieldListener l) {
		if (fieldListeners == null) {
			fieldListeners = new Vector<FieldListener>();
		}
		if (!fieldListeners.contains(l)) {
			fieldListeners.add(l);
		}
	}

	@Override
	public void removeFieldListener(FieldListener l) {
		if (fieldListeners != null) {
			fieldListeners.remove(l);
		}
	}

	/**
	 * Tells the field listeners that the value changed.
	 */
	protected void fireValueChanged(Object oldValue, Object newValue) {
		if (fieldListeners != null) {
			for (int i = 0; i < fieldListeners.size(); ++i) {
				fieldListeners.get(i).valueChanged(this, oldValue, newValue);
			}
		}
	}

	/**
	 * Adds the listener to the components of the widgets that have one.
	 */
	@Override
	public void addMouseListener(MouseListener ml) {
		for (int i = 0; i < widgets.size(); ++i) {
			if (widgets.get(i).getComponent() != null) {
				widgets.get(i).getComponent().addMouseListener(ml);
			}
		}
	}

	@Override
	public void addKeyListener(KeyListener kl) {
		for (int i = 0; i < widgets.size(); ++i) {
			if (widgets.get(i).getComponent() != null) {
				widgets.get(i).getComponent().addKeyListener(kl);
			}
		}
	}

	/**
	 * Flattens the widgets of the field and of its kids.
	 */
	@Override
	public void flattenField() throws PDFException {
		for (int i = 0; i < widgets.size(); ++i) {
			widgets.get(i).flatten();
		}
		for (int i = 0; i < kids.size(); ++i) {
			kids.get(i).flattenField();
		}
	}

	/* ---------------------------------------------------------------- import and export */

	/**
	 * Fields marked NoExport are left out, unless the whole form is flattened.
	 */
	public boolean isExportable(boolean flatten) {
		return flatten || !isNoExport();
	}

	/**
	 * Adds an XFDF field element (name, value or kids) to the fields element.
	 */
	public void exportToXFDF(XmlElement fields) {
		FormNode node = new FormNode(AcroFormImpl.XML_FIELD_KEY);
		node.setAttribute(AcroFormImpl.XML_NAME_KEY, fieldName);
		if (hasKids()) {
			for (int i = 0; i < kids.size(); ++i) {
				FormFieldBase kid = (FormFieldBase) kids.get(i);
				if (kid.isExportable(false)) {
					kid.exportToXFDF(node.getElement());
				}
			}
		} else {
			exportValue(node);
		}
		fields.addChild(node.getElement());
	}

	/**
	 * Adds an element named after the field, holding the value or the kids' elements.
	 */
	public void exportToXML(XmlElement parentElement, boolean flatten) {
		if (fieldName == null) {
			for (int i = 0; i < kids.size(); ++i) {
				((FormFieldBase) kids.get(i)).exportToXML(parentElement, flatten);
			}
			return;
		}
		FormNode node = new FormNode(fieldName);
		if (hasKids()) {
			for (int i = 0; i < kids.size(); ++i) {
				FormFieldBase kid = (FormFieldBase) kids.get(i);
				if (kid.isExportable(flatten)) {
					kid.exportToXML(node.getElement(), flatten);
				}
			}
		} else {
			updateNode(node, false);
		}
		parentElement.addChild(node.getElement());
	}

	/**
	 * Writes the entries of an FDF field dictionary: /T, then /Kids or the value.
	 */
	public void exportToFDF(PdfOutputWriter writer) throws PDFException, IOException {
		if (fieldName != null) {
			writer.writeString("/T ");
			writer.write(PDFString.encode(new PDFString(fieldName).getBytes(), true, false));
			writer.writeString("\n");
		}
		if (hasKids()) {
			writer.writeString("/Kids [");
			for (int i = 0; i < kids.size(); ++i) {
				FormFieldBase kid = (FormFieldBase) kids.get(i);
				if (kid.isExportable(false)) {
					writer.writeString("<<\n");
					kid.exportToFDF(writer);
					writer.writeString(">>\n");
				}
			}
			writer.writeString("]\n");
		} else {
			writeValue(writer);
		}
	}

	/**
	 * Takes the values of an FDF field dictionary: its kids by name, or its value.
	 */
	public void importFDFValues(PdfDictionary fdfField) throws PDFException {
		PdfArray fdfKids = (PdfArray) fdfField.get("Kids");
		if (fdfKids != null) {
			for (int i = 0; i < fdfKids.size(); ++i) {
				PdfDictionary kidDict = (PdfDictionary) fdfKids.get(i);
				String kidName = textOf(kidDict.get("T"));
				FormFieldBase kid = kidName != null ? getKid(kidName) : null;
				if (kid != null) {
					kid.importFDFValues(kidDict);
				}
			}
		} else if (fdfField.get("V") != null) {
			loadValue(parent, fdfField);
			if (fieldDictionary != null) {
				fieldDictionary.put("V", fdfField.get("V"));
			}
			refresh();
		}
	}

	/**
	 * Takes the values of an XFDF field element: its field children by name, or its value.
	 */
	public void importXFDFValues(XmlElement field) throws PDFException {
		Vector<XmlElement> kidElems = field.getChildren(AcroFormImpl.XML_FIELD_KEY);
		if (kidElems.size() > 0) {
			for (int i = 0; i < kidElems.size(); ++i) {
				XmlElement kidElem = kidElems.get(i);
				String kidName = kidElem.getAttribute(AcroFormImpl.XML_NAME_KEY);
				FormFieldBase kid = kidName != null ? getKid(kidName) : null;
				if (kid != null) {
					kid.importXFDFValues(kidElem);
				}
			}
		} else {
			importValue(new FormNode(field));
			refresh();
		}
	}

	/**
	 * Takes the values of the XFA data: the data node found by following the full name from the
	 * data root ("form1[0].name" or "form1.name").
	 */
	public void importXFAValues(XfaForm xfaForm) throws PDFException {
		if (hasKids()) {
			for (int i = 0; i < kids.size(); ++i) {
				((FormFieldBase) kids.get(i)).importXFAValues(xfaForm);
			}
			return;
		}
		FormNode node = findDataNode(xfaForm.getData(), getFullFieldName());
		if (node != null) {
			importValue(node);
			refresh();
		}
	}

	/**
	 * Follows a SOM-like name ("a[0].b[1].c") down from the data root, whose own name is the
	 * first step.
	 */
	static FormNode findDataNode(FormNode dataRoot, String fullName) {
		if (dataRoot == null || fullName == null) {
			return null;
		}
		String[] steps = fullName.split("\\.");
		FormNode node = dataRoot;
		for (int s = 0; s < steps.length && node != null; ++s) {
			String name = steps[s];
			int index = 0;
			int open = name.indexOf('[');
			int close = name.indexOf(']');
			if (open != -1 && close > open) {
				try {
					index = Integer.parseInt(name.substring(open + 1, close));
				} catch (NumberFormatException e) {
					return null;
				}
				name = name.substring(0, open);
			}
			if (s == 0) {
				if (!name.equals(node.getName())) {
					return null;
				}
				continue;
			}
			Vector<FormNode> named = node.getChildren(name);
			node = index < named.size() ? named.get(index) : null;
		}
		return node;
	}

	@Override
	public String toString() {
		return getFullFieldName();
	}
}
