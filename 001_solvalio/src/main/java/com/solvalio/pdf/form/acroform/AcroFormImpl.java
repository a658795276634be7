package com.solvalio.pdf.form.acroform;

import com.solvalio.licensing.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.Widget;
import com.solvalio.pdf.content.XRefDocumentLoader;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.encryption.SignatureDigest;
import com.solvalio.pdf.form.AcroForm;
import com.solvalio.pdf.form.FormField;
import com.solvalio.pdf.form.field.AbstractFormField;
import com.solvalio.pdf.form.field.DataNode;
import com.solvalio.pdf.form.field.FieldBinder;
import com.solvalio.pdf.form.field.ParentField;
import com.solvalio.pdf.form.field.SignatureField2;
import com.solvalio.pdf.form.field.TextField2;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.util.FileSourceUtil;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.xml.XmlElement;
import com.solvalio.xml.XmlParseException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingConstants;

/**
 * The interactive form (AcroForm) of a PDF document. Holds the top-level form fields and the optional XFA form, and
 * imports and exports field data as FDF, XFDF, XDP and XML.
 */
public class AcroFormImpl implements AcroForm {

	private PdfDictionary acroFormDict; /** PdfDictionary storing the AcroForm entries required for PDF document*/
	private Vector fieldList; /** Vector containing fields in AcroForm*/
	private Hashtable fieldMap; /** Hashtable to hold fields */
	private IPDFDocument document; /** The document that this FormContext represents*/
	private int defaultAlignment = SwingConstants.LEFT;
	private boolean needAppearances = false;

	public static final int SIG_FLAG_SIGNATURES_EXIST = 1;
	public static final int SIG_FLAG_APPEND_ONLY = 2;
	public int sigFlags = 0;

	private XfaForm xfaForm;
	/** Binds the fields to the XFA data; null without XFA */
	private FieldBinder fieldBinder;
	private FormFieldContext fieldContext;
	private PageResources defaultResources;
	private FormOptions formOptions;
	private Vector<AbstractFormField> calculationOrder;
	private boolean dataModified;

	public static final String XML_FIELDS_KEY = "fields";
	public static final String XML_FIELD_KEY = "field";
	public static final String XML_NAME_KEY = "name";
	public static final String XML_VALUE_KEY = "value";

	private static final String FIELDS_KEY = "Fields";

	private String defaultAppearance;
	private int DEMO_FIELD_LIMIT = 5;
	private int demoCounter;

	/**
	 * Creates a new, empty AcroForm. The AcroForm dictionary is only created when nocookie is true.
	 * 
	 * @param doc
	 * @param r
	 * @param nocookie
	 */
	public AcroFormImpl(IPDFDocument doc, XRefDocumentLoader r, boolean nocookie) {
		// Only this form gets a dictionary, starting with an empty /Fields array that
		// registerField can add to.
		if (nocookie) {
			acroFormDict = new PdfDictionary();

			acroFormDict.put(FIELDS_KEY, new PdfArray());
		}

		fieldList = new Vector();
		fieldMap = new Hashtable();
		document = doc;
	}

	/**
	 * Creates an AcroForm from the given AcroForm dictionary.
	 * 
	 * @param doc
	 * @param r
	 * @param acroDict
	 * @throws PDFException
	 */
	public AcroFormImpl(IPDFDocument doc, XRefDocumentLoader r, PdfDictionary acroDict, FormFieldContext fieldContext,
			boolean nocookie, FormOptions options) throws PDFException {

		// keeping the acroDict is dependent on the nocookie flag
		xfaForm = XfaForm.fromDictionary(acroDict);
		// The fields bind to the XFA data as they are made, so the binder comes first.
		fieldBinder = createBinder(xfaForm);
		this.fieldContext = fieldContext;
		this.formOptions = options;
		// Without nocookie, acroFormDict stays null. The setters and removeField then change only
		// the in-memory state and never write back to a dictionary.
		if (nocookie) {
			acroFormDict = acroDict;
		}
		fieldList = new Vector();
		fieldMap = new Hashtable();
		document = doc;

		PDFString defApVal = (PDFString) acroDict.get("DA");
		if (defApVal != null) {
			defaultAppearance = defApVal.getText();
		}
		// The PDF quadding value Q (0 left, 1 centered, 2 right) becomes an internal alignment
		// code: 0 becomes 2, 1 becomes 0, and 2 becomes 4. Any other value keeps the default of 2.
		if (acroDict.get("Q") != null) {
			int alignment = PdfUtil.toInt(acroDict.get("Q"));
			if (alignment == 0) {
				setDefaultAlignment(SwingConstants.LEFT);
			} else if (alignment == 1) {
				setDefaultAlignment(SwingConstants.CENTER);
			} else if (alignment == 2) {
				setDefaultAlignment(SwingConstants.RIGHT);
			}
		}

		sigFlags = PdfUtil.getInt(acroDict.get("SigFlags"), 0);
		needAppearances = PdfUtil.getBoolean(acroDict.get("NeedAppearances"), false);
		PdfArray fieldArr = (PdfArray) acroDict.get(FIELDS_KEY);

		// The counter is shared by every field added from this point on, including later calls to
		// addFieldFromRef.
		demoCounter = 0;

		// Get Default Resources
		PageResources defResources = getDefaultResources(acroDict);
		defaultResources = defResources;

		if (fieldArr == null || fieldArr.size() <= 0) {
			return;
		}

		HashSet fieldsSet = new HashSet();

		for (int i = 0; i < fieldArr.size(); ++i) {
			PdfObject arrEntry = fieldArr.getEntry(i);

			if (!(arrEntry instanceof PDFReference)) {
				continue;
			}

			// A reference listed twice in /Fields is turned into a field only once. Otherwise the
			// field would appear twice in fieldList.
			if (fieldsSet.contains(arrEntry)) {
				continue;
			}
			fieldsSet.add(arrEntry);

			// Fill in AcroForm structure for field and widget annotation dictionaries
			if (addFieldFromDict(defResources, (PDFReference) arrEntry, fieldContext, nocookie, options) == null
					&& LicenseValidator.isDebugMode()) {
				System.out.println(new StringBuffer("Couldn't Add Acroform Field ").append(i + 1).toString());
			}

		}

		// Field maps are linked only after every top-level field exists, so links can resolve to
		// fields that appear later in the array.
		for (int i = 0; i < fieldList.size(); ++i) {
			AbstractFormField ffb = (AbstractFormField) fieldList.get(i);
			ffb.mapWidgets(fieldMap);
		}
	}

	/**
	 * This returns null unless DR exists and is a dictionary.
	 */
	public static PageResources getDefaultResources(PdfDictionary acroDict) throws PDFException {
		// Get Default Resources
		PdfObject defResources = acroDict.get("DR");
		PageResources defRes = null;
		if (defResources != null && defResources instanceof PdfDictionary) {
			defRes = new PageResources(null, (PdfDictionary) defResources);
		}
		return defRes;
	}

	public AbstractFormField addFieldFromRef(PDFReference ref, FormFieldContext fieldContext, FormOptions options)
			throws PDFException {
		// This reads default resources from acroFormDict, so it needs a form built with nocookie.
		PageResources defResources = getDefaultResources(acroFormDict);
		AbstractFormField ffb = addFieldFromDict(defResources, ref, fieldContext, true, options);

		if (ffb == null && LicenseValidator.isDebugMode()) {
			System.out.println("Couldn't Add Acroform Field.");
		}
		if (ffb != null) {
			ffb.mapWidgets(fieldMap);
		}
		return ffb;
	}

	public AbstractFormField addFieldFromDict(PageResources defRes, PDFReference arrEntry, FormFieldContext fieldContext,
			boolean nocookie, FormOptions options) throws PDFException {
		// Builds the field object from the referenced field dictionary
		PdfDictionary fieldDict = (PdfDictionary) arrEntry.getObject();
		// An entry that resolves to nothing is skipped. Callers treat null as "field not added".
		if (fieldDict == null) {
			return null;
		}
		AbstractFormField field = AbstractFormField.create(this, null,
				fieldDict, defRes, arrEntry.getObjectNumber(), arrEntry.getGenerationNumber(), options);

		if (field != null) {
			fieldList.add(field);
			fieldMap.putAll(field.getFieldMap());

			// After DEMO_FIELD_LIMIT (5) non-empty text values have been counted, the next value
			// of 12 or more characters becomes "Demo Version", and one of 4 to 11 characters
			// becomes "Demo". Either replacement resets the counter. Values under 4 characters are
			// left as they are and do not advance the counter while it is at the limit.
			if (LicenseValidator.isLicensedForCpu() && field instanceof TextField2) {
				TextField2 textField = (TextField2) field;
				String val = textField.getValue();
				if (!PdfUtil.isEmpty((Object) val)) {
					if (demoCounter >= DEMO_FIELD_LIMIT) {
						if (val.length() >= 12) {
							textField.setValue("Demo Version");
							demoCounter = 0;
						} else if (val.length() >= 4) {
							textField.setValue("Demo");
							demoCounter = 0;
						}
					} else {
						demoCounter++;
					}
				}
			}
		}

		return field;
	}

	/**
	 * The binder of the XFA form's template and data, bound; null when the form has no XFA or
	 * no template or data.
	 */
	private static FieldBinder createBinder(XfaForm xfa) {
		if (xfa == null) {
			return null;
		}
		XmlElement template = xfa.getTemplate();
		XmlElement data = xfa.getData();
		if (template == null || template.getChildCount() == 0 || data == null) {
			return null;
		}
		FieldBinder binder = new FieldBinder(template, new DataNode(data, null));
		binder.bind();
		return binder;
	}

	/**
	 * @return the binder of the fields to the XFA data, or null without XFA
	 */
	public FieldBinder getAnnotationHost() {
		return fieldBinder;
	}

	public boolean hasXFA() {
		return xfaForm != null;
	}

	/**
	 * A plain AcroForm is one without an XFA form.
	 */
	public boolean isPlain() {
		return !hasXFA();
	}

	/**
	 * @return the context the fields read their fonts, colour spaces and layers with
	 */
	public FormFieldContext getDocumentContext() {
		return fieldContext;
	}

	/**
	 * @return the form's default resources (/DR), or null
	 */
	public PageResources getAnnotationContext() {
		return defaultResources;
	}

	/**
	 * @return the options that resolve the destinations of the fields' actions
	 */
	public FormOptions getPageContext() {
		return formOptions;
	}

	/**
	 * @return the field with this full name, or null
	 */
	public AbstractFormField findField(String fullName) {
		return (AbstractFormField) getField(fullName);
	}

	/**
	 * Adds a field and its kids to the form's names (not to /Fields).
	 */
	public void registerField(AbstractFormField field) {
		fieldMap.putAll(field.getFieldMap());
	}

	/**
	 * Adds a field to the form. Without a parent it becomes a top-level field of /Fields, by its
	 * reference when it has one.
	 * 
	 * @param ref the field dictionary's reference, or null to use the dictionary's own
	 * @param parentRef the parent field's reference, or null for a top-level field
	 */
	public void insertField(PDFReference ref, PDFReference parentRef, AbstractFormField field) throws PDFException {
		if (parentRef == null) {
			if (!fieldList.contains(field)) {
				fieldList.add(field);
			}
			if (acroFormDict != null) {
				PdfArray arr = (PdfArray) acroFormDict.get(FIELDS_KEY);
				if (arr == null) {
					arr = new PdfArray();
					acroFormDict.put(FIELDS_KEY, arr);
				}
				PDFReference fieldRef = ref != null ? ref : field.getDict().getReference();
				arr.add(fieldRef != null ? fieldRef : field.getDict());
			}
		}
		registerField(field);
	}

	/**
	 * A field was renamed: it and its kids are found under their new full names.
	 */
	public void fieldRenamed(String oldName) {
		AbstractFormField field = (AbstractFormField) fieldMap.get(oldName);
		if (field == null) {
			return;
		}
		String prefix = oldName + "."; //$NON-NLS-1$
		Vector stale = new Vector();
		Enumeration keys = fieldMap.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (key.equals(oldName) || key.startsWith(prefix)) {
				stale.add(key);
			}
		}
		for (int i = 0; i < stale.size(); ++i) {
			fieldMap.remove(stale.get(i));
		}
		registerField(field);
	}

	/**
	 * A globally bound value changed: every field bound globally takes it again.
	 */
	public void updateGlobalBindings() {
		if (fieldBinder == null) {
			return;
		}
		Enumeration fields = fieldMap.elements();
		while (fields.hasMoreElements()) {
			AbstractFormField f = (AbstractFormField) fields.nextElement();
			XmlElement elem = f.getFieldElement();
			XmlElement bind = elem != null ? elem.getChild("bind") : null; //$NON-NLS-1$
			if (bind != null && "global".equalsIgnoreCase(bind.getAttribute("match"))) { //$NON-NLS-1$ //$NON-NLS-2$
				try {
					f.applyBindings(fieldBinder);
				} catch (PDFException e) {
					LicenseValidator.printStackTraceIfDebug(e);
				}
			}
		}
	}

	/**
	 * A field changed the XFA data.
	 */
	public void dataChanged() {
		dataModified = true;
	}

	/**
	 * @return whether a field changed the XFA data since the form was read
	 */
	public boolean isDataModified() {
		return dataModified;
	}

	/**
	 * A field changed other than by the user's editing: the form finds it (and its kids) under
	 * their names again, and with notify set its widgets are redrawn.
	 */
	public void updateField(AbstractFormField field, boolean notify) throws PDFException {
		registerField(field);
		if (notify) {
			Vector widgets = field.getWidgets();
			for (int i = 0; i < widgets.size(); ++i) {
				((com.solvalio.pdf.annotations.Widget) widgets.get(i)).fieldValueChanged();
			}
		}
	}

	/**
	 * @return the fields whose calculate scripts run, in /CO order (read once; the list may be
	 *         changed). An unreadable /CO entry is left out.
	 */
	public Vector<AbstractFormField> getCalculationOrder() {
		if (calculationOrder == null) {
			calculationOrder = new Vector<AbstractFormField>();
			try {
				PdfArray co = acroFormDict != null ? (PdfArray) acroFormDict.get("CO") : null; //$NON-NLS-1$
				for (int i = 0; co != null && i < co.size(); ++i) {
					PdfObject entry = co.get(i);
					Enumeration fields = fieldMap.elements();
					while (fields.hasMoreElements()) {
						AbstractFormField f = (AbstractFormField) fields.nextElement();
						if (f.getDict() == entry) {
							calculationOrder.add(f);
							break;
						}
					}
				}
			} catch (PDFException e) {
				LicenseValidator.printStackTraceIfDebug(e);
			}
		}
		return calculationOrder;
	}

	/**
	 * Takes a field out of the calculation order (/CO) or puts it back in, as removing its last
	 * widget and undoing that do.
	 * 
	 * @param remove true to take the field out, false to put it in
	 * @param index where to put the field back; -1 or past the end puts it last
	 * @return the place the field had (when removed) or now has (when put in); -1 when a removed
	 *         field was not in the order
	 */
	public int updateCalculationOrder(AbstractFormField field, boolean remove, int index) throws PDFException {
		Vector<AbstractFormField> order = getCalculationOrder();
		PdfArray co = acroFormDict != null ? (PdfArray) acroFormDict.get("CO") : null; //$NON-NLS-1$
		if (remove) {
			int at = order.indexOf(field);
			if (at == -1) {
				return -1;
			}
			order.remove(at);
			if (co != null) {
				for (int i = 0; i < co.size(); ++i) {
					if (co.get(i) == field.getDict()) {
						co.remove(i);
						break;
					}
				}
			}
			return at;
		}

		if (order.contains(field)) {
			return order.indexOf(field);
		}
		int at = index < 0 || index > order.size() ? order.size() : index;
		order.add(at, field);
		if (acroFormDict != null) {
			if (co == null) {
				co = new PdfArray();
				acroFormDict.put("CO", co); //$NON-NLS-1$
			}
			PDFReference fieldRef = field.getDict().getReference();
			PdfObject entry = fieldRef != null ? fieldRef : field.getDict();
			// /CO may list fields the order could not match; its place is then kept at most at
			// its end.
			co.add(Math.min(at, co.size()), entry);
		}
		return at;
	}

	/**
	 * Runs the calculate scripts of the calculation order.
	 */
	public void recalculate() throws PDFException {
		Vector<AbstractFormField> order = getCalculationOrder();
		for (int i = 0; i < order.size(); ++i) {
			order.get(i).runCalculate(null);
		}
	}

	/**
	 * @return the fonts of the default resources (/DR /Font), or null
	 */
	public PdfDictionary getFonts() throws PDFException {
		PdfDictionary dr = getDefaultResources();
		PdfObject fonts = dr != null ? dr.get("Font") : null; //$NON-NLS-1$
		return fonts instanceof PdfDictionary ? (PdfDictionary) fonts : null;
	}

	/**
	 * @return the font of the default resources with this name; with create set, a missing one
	 *         is added (with /DR and its /Font when needed) as a standard Type1 font of that name
	 */
	public PdfDictionary getFontDictionary(String name, boolean create) throws PDFException {
		PdfDictionary fonts = getFonts();
		PdfObject font = fonts != null ? fonts.get(name) : null;
		if (font instanceof PdfDictionary) {
			return (PdfDictionary) font;
		}
		if (!create || acroFormDict == null) {
			return null;
		}
		PdfDictionary dr = getDefaultResources();
		if (dr == null) {
			dr = new PdfDictionary();
			acroFormDict.put("DR", dr); //$NON-NLS-1$
		}
		if (fonts == null) {
			fonts = new PdfDictionary();
			dr.put("Font", fonts); //$NON-NLS-1$
		}
		PdfDictionary newFont = new PdfDictionary();
		newFont.put("Type", new PdfName("Font")); //$NON-NLS-1$ //$NON-NLS-2$
		newFont.put("Subtype", new PdfName("Type1")); //$NON-NLS-1$ //$NON-NLS-2$
		newFont.put("BaseFont", new PdfName(name)); //$NON-NLS-1$
		newFont.put("Encoding", new PdfName("WinAnsiEncoding")); //$NON-NLS-1$ //$NON-NLS-2$
		fonts.put(name, newFont);
		return newFont;
	}

	/**
	 * The number of long text values seen since the evaluation notice last replaced one.
	 */
	public int getDemoCount() {
		return demoCounter;
	}

	public void setDemoCount(int count) {
		demoCounter = count;
	}

	/**
	 * Method getSourceName.
	 * 
	 * @return String
	 */
	public String getSourceName() {
		if (document != null) {
			return document.getPDFSource().getName();
		} else {
			return null;
		}
	}

	public void exportAsXFDF(String filename, boolean flatten) throws PDFException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filename);
			// The XFDF f element holds a path relative to the PDF source, not the path given here.
			exportAsXFDF(fos, FileSourceUtil.getRelativePath(new java.io.File(filename), document.getPDFSource()),
					flatten);
		} catch (IOException e) {
			throw new PDFException(
					new StringBuffer("Error writing to file ").append(filename).append(" (").append(e.getMessage())
							.append(")").toString());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * Method exportAsFDF.
	 * 
	 * @param filename
	 * @param flatten
	 * @throws PDFException
	 * @throws IOException
	 */
	public void exportAsFDF(String filename, boolean flatten) throws PDFException, IOException {


		FileOutputStream fos = new FileOutputStream(filename);
		try {
			exportAsFDF(fos, FileSourceUtil.getRelativePath(new java.io.File(filename), document.getPDFSource()),
					flatten);
		} finally {
			fos.close();
		}
	}

	/**
	 * Method exportAsXDP.
	 * 
	 * @param filename
	 * @param flatten
	 * @throws PDFException
	 * @throws IOException
	 */
	public void exportAsXDP(String filename, boolean flatten) throws PDFException, IOException {


		FileOutputStream fos = new FileOutputStream(filename);
		exportAsXDP(fos, FileSourceUtil.getRelativePath(new java.io.File(filename), document.getPDFSource()), flatten);
		fos.close();
	}

	/**
	 * Method exportAsXDP.
	 * 
	 * @param os
	 * @param filename
	 * @param flatten
	 * @throws PDFException
	 * @throws IOException
	 */
	public void exportAsXDP(OutputStream os, String filename, boolean flatten) throws PDFException, IOException {
		if (xfaForm != null) {
			// XDP export needs an XFA form. The pdf href element is added only when a filename is
			// given.
			XmlElement xdp = new XmlElement("xdp:xdp");
			xdp.setAttribute("xmlns:xdp", "http://ns.adobe.com/xdp/"); //$NON-NLS-1$

			XmlElement form = xfaForm.getXdpElement();
			xdp.addChild(form);

			if (filename != null) {
				XmlElement pdf = new XmlElement("pdf");
				pdf.setAttribute("href", filename); //$NON-NLS-1$
				pdf.setAttribute("xmlns", "http://ns.adobe.com/xdp/pdf/");//$NON-NLS-1$
				xdp.addChild(pdf);
			}
			xdp.write(os);
		} else {
			throw new PDFException("No XFA form present.");
		}
	}

	/**
	 * 
	 * 
	 * @param filename
	 * @param flatten
	 * @throws IOException
	 */
	public void exportAsXML(String filename, boolean flatten, boolean raw) throws IOException, PDFException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filename);
			exportAsXML(fos, flatten, raw);
		} finally {
			if (fos != null)
				fos.close();
		}

	}

	/**
	 * Method exportAsXML.
	 * 
	 * @param os
	 * @param flatten
	 * @throws IOException
	 */
	public void exportAsXML(OutputStream os, boolean flatten, boolean raw) throws IOException, PDFException {

		XmlElement parent = new XmlElement("Root"); //$NON-NLS-1$

		if (fieldList != null && fieldList.size() > 0) {
			AbstractFormField f;
			for (int i = 0; i < fieldList.size(); ++i) {
				f = (AbstractFormField) fieldList.get(i);
				f.exportElement(parent);
			}
		} else if (xfaForm != null) {
			XmlElement xfaData = xfaForm.getXdpElement();
			xfaData = xfaData.findElement("xfa:data"); //$NON-NLS-1$
			if (xfaData != null) {
				parent = xfaData.getChildren().get(0);
			}


		}
		// When there is exactly one child, the wrapping Root element is left out, so one field or
		// one XFA data element becomes the document root.
		if (parent.getChildren().size() == 1) {
			XmlElement xe = parent.getChildren().get(0);
			xe.write(os);
		} else {
			parent.write(os);
		}

	}

	/**
	 * Method exportAsXFDF.
	 * 
	 * @param filename
	 * @param flatten
	 */
	public void exportAsXFDF(OutputStream os, String filename, boolean flatten) throws PDFException {
		exportAsXFDF(os, filename, flatten, fieldList);
	}

	/**
	 * Writes the given fields of this form as XFDF, as exportAsXFDF(os, filename, flatten) writes
	 * all of them.
	 */
	public void exportAsXFDF(OutputStream os, String filename, boolean flatten, Vector fields) throws PDFException {
		try {
			XmlElement xfdf = new XmlElement("xfdf"); //$NON-NLS-1$
			xfdf.setAttribute("xmlns", "http://ns.adobe.com/xfdf/");
			xfdf.setAttribute("xml:space", "preserve");
			// The f element is written only for a non-empty filename. The ids element is written
			// only when at least one file ID is known.
			if (!PdfUtil.isEmpty((Object) filename)) {
				XmlElement f = new XmlElement("f"); //$NON-NLS-1$
				f.setAttribute("href", filename); //$NON-NLS-1$
				xfdf.addChild(f);
			}
			if (document != null) {
				XmlElement ids = new XmlElement("ids"); //$NON-NLS-1$
				String originalId = document.getFileOriginalID();
				if (originalId != null) {
					ids.setAttribute("original", new String(PDFString.encode(originalId.getBytes(), false, true))); //$NON-NLS-1$
				}
				String modifiedId = document.getFileModifiedID();
				if (modifiedId != null) {
					ids.setAttribute("modified", new String(PDFString.encode(modifiedId.getBytes(), false, true))); //$NON-NLS-1$
				}
				if (originalId != null || modifiedId != null) {
					xfdf.addChild(ids);
				}
			}

			XmlElement fieldsElement = new XmlElement(XML_FIELDS_KEY);
			xfdf.addChild(fieldsElement);

			AbstractFormField f;
			for (int i = 0; i < fields.size(); ++i) {
				f = (AbstractFormField) fields.get(i);
				if (f.shouldExport(flatten)) {
					f.exportXml(fieldsElement);
				}
			}
			xfdf.write(os);
		} catch (IOException e) {
			throw new PDFException(
					new StringBuffer("Error writing to outputstream (").append(e.getMessage()).append(")")
							.toString());
		}
	}

	/**
	 * Method exportAsFDF.
	 * 
	 * @param filename
	 * @param flatten
	 * @throws IOException
	 */
	public void exportAsFDF(OutputStream os, String filename, boolean flatten) throws PDFException, IOException {
		exportAsFDF(os, filename, flatten, fieldList);
	}

	/**
	 * Writes the given fields of this form as FDF, as exportAsFDF(os, filename, flatten) writes all
	 * of them.
	 */
	public void exportAsFDF(OutputStream os, String filename, boolean flatten, Vector fields) throws PDFException, IOException {
		PdfOutputWriter pdfout = new PdfOutputWriter(os);
		pdfout.writeString("%FDF-1.2\n"); //$NON-NLS-1$
		pdfout.writeString("1 0 obj\n"); //$NON-NLS-1$
		pdfout.writeString("<< /FDF 2 0 R >>\n"); //$NON-NLS-1$
		pdfout.writeString("endobj\n"); //$NON-NLS-1$
		pdfout.writeString("2 0 obj\n"); //$NON-NLS-1$
		pdfout.writeString("<< /Fields ["); //$NON-NLS-1$
		// FDF object numbers 1 and 2 are taken by the catalog and the FDF dictionary, so field
		// objects start at 3. This loop writes only the references, and the loop below must hand
		// out the same numbers. For example, with three exportable fields it writes "3 0 R 4 0 R 5
		// 0 R", then objects 3, 4 and 5. Both loops must use the same isExportable(flatten) test,
		// or the references will point at the wrong objects.
		int objc = 3;
		AbstractFormField f;
		for (int i = 0; i < fields.size(); ++i) {
			f = (AbstractFormField) fields.get(i);
			if (f.shouldExport(flatten)) {
				pdfout.writeString(new StringBuffer(String.valueOf(objc)).append(" 0 R ").toString());//$NON-NLS-1$
				++objc;
			}
		}
		pdfout.writeString("]\n"); //$NON-NLS-1$
		if (!PdfUtil.isEmpty((Object) filename)) {
			pdfout.writeString(new StringBuffer("/F (").append(filename).append(")\n").toString());//$NON-NLS-1$
		}
		if (document != null) {
			String fid, mid;
			fid = document.getFileOriginalID();
			mid = document.getFileModifiedID();
			// The ID array is written only when both IDs exist, because it needs two entries.
			// XFDF, by contrast, writes whichever ID is present.
			if (fid != null && mid != null) {
				pdfout.writeString("/ID ["); //$NON-NLS-1$
				pdfout.write(PDFString.encode(fid.getBytes(), true, true));
				pdfout.writeString(" "); //$NON-NLS-1$
				pdfout.write(PDFString.encode(mid.getBytes(), true, true));
				pdfout.writeString("]\n");//$NON-NLS-1$
			}
		}
		pdfout.writeString(">>\n"); //$NON-NLS-1$
		pdfout.writeString("endobj\n"); //$NON-NLS-1$

		// This counter must stay in step with objc above. It restarts at 3 so each field object
		// matches its reference in /Fields.
		int objectNum = 3;
		for (int idx = 0; idx < fields.size(); ++idx) {
			f = (AbstractFormField) fields.get(idx);
			if (f.shouldExport(flatten)) {
				pdfout.writeString(new StringBuffer(String.valueOf(objectNum)).append(" 0 obj\n").toString());//$NON-NLS-1$
				pdfout.writeString("<<\n");//$NON-NLS-1$
				f.writePdfObject(pdfout);
				pdfout.writeString(">>\n");//$NON-NLS-1$
				pdfout.writeString("endobj\n");//$NON-NLS-1$
				++objectNum;
			}
		}

		pdfout.writeString("trailer\n");//$NON-NLS-1$
		pdfout.writeString("<< /Root 1 0 R >>\n");//$NON-NLS-1$
		pdfout.writeString("%%EOF\n");//$NON-NLS-1$
		pdfout.flush();

	}

	/**
	 * Returns the top-level fields of this form.
	 * 
	 * @return Vector
	 */
	public Vector getTopLevelFields() {
		return fieldList;
	}

	/**
	 * Method getFieldList.
	 * 
	 * @return Vector
	 */
	public Vector getFieldList() {
		// Container fields are expanded recursively, so the result holds only leaf fields and
		// never a ParentField.
		if (fieldList == null) {
			return null;
		}
		Vector allTerms = new Vector();
		AbstractFormField f;
		for (int i = 0; i < fieldList.size(); ++i) {
			f = (AbstractFormField) fieldList.get(i);
			if (f instanceof ParentField) {
				collectLeafFields((ParentField) f, allTerms);
			} else {
				allTerms.add(f);
			}
		}
		return allTerms;
	}

	/**
	 * Nested containers are walked depth first, which keeps leaves in document order.
	 */
	private void collectLeafFields(ParentField field, Vector allTerms) {
		Vector areyoufk = field.getKids();
		if (areyoufk == null) {
			// shouldnt be null - may be empty
			return;
		}
		for (int k = 0; k < areyoufk.size(); ++k) {
			AbstractFormField kid = (AbstractFormField) areyoufk.get(k);
			if (kid instanceof ParentField) {
				collectLeafFields((ParentField) kid, allTerms);
			} else {
				allTerms.add(kid);
			}
		}
	}

	@Override
	public FormField getField(String fullName) {
		// Lookup uses full field names, the keys that fields put into fieldMap.
		if (fullName == null || fieldMap == null) {
			return null;
		}
		return (AbstractFormField) fieldMap.get(fullName);
	}

	/**
	 * Method importFDF.
	 * 
	 * @param filename
	 * @throws PDFException
	 */
	public void importFDF(String filename) throws PDFException {
		try {
			InputStream is = new BufferedInputStream(new FileInputStream(filename));
			importFDF(is);
			is.close();
		} catch (FileNotFoundException e) {
			throw new PDFException(new StringBuffer("File not found: ").append(filename).toString());
		} catch (IOException e) {
			throw new PDFException(new StringBuffer("Error reading FDF file: ").append(filename).toString());
		}

	}

	/**
	 * Method importFDF.
	 * 
	 * @param is
	 * @throws PDFException
	 */
	public void importFDF(InputStream is) throws PDFException {
		try {
			XRefDocumentLoader fdfp = new XRefDocumentLoader(is, null);

			PdfDictionary tDict = fdfp.getTrailer();

			if (tDict == null) {
				throw new PDFException("Unable to parse document");
			}
			PdfDictionary rootDict = (PdfDictionary) tDict.get("Root"); //$NON-NLS-1$
			PdfDictionary fdfDict = (PdfDictionary) rootDict.get("FDF"); //$NON-NLS-1$
			if (fdfDict == null) {
				throw new PDFException("Invalid FDF File");
			}

			PdfArray nfa = (PdfArray) fdfDict.get(FIELDS_KEY);

			if (nfa == null || nfa.size() <= 0) {
				// no fields here
				return;
			}

			PdfDictionary fd;
			AbstractFormField ffb;
			PDFString fn;
			int fCount = 0;
			String val;

			// A field without a T name is logged and skipped. A name not found in fieldMap is
			// logged and skipped as well.
			for (int i = 0; i < nfa.size(); ++i) {
				fd = (PdfDictionary) nfa.get(i);
				fn = (PDFString) fd.get("T"); //$NON-NLS-1$
				if (fn != null && fn.getText() != null) {
					ffb = (AbstractFormField) getField(fn.getText());
					if (ffb != null) {
						ffb.loadFromDictionary(fd);
						// This applies the same replacement rule as when fields are loaded. Here
						// the count is local to this import and counts imported text fields
						// whether or not their value is empty.
						if (LicenseValidator.isLicensedForCpu() && ffb instanceof TextField2) {
							if (fCount >= DEMO_FIELD_LIMIT) {
								TextField2 fs = (TextField2) ffb;
								val = fs.getValue();
								if (val != null) {
									if (val.length() >= 12) {
										val = "Demo Version";
										fs.setValue(val);
										fCount = 0;
									} else if (val.length() >= 4) {
										val = "Demo";
										fs.setValue(val);
										fCount = 0;
									}
								}
							} else {
								++fCount;
							}
						}
					} else {
						LicenseValidator.debugLog(new StringBuffer("Field not found: ").append(fn.getText()).toString());
					}
				} else {
					LicenseValidator.debugLog(new StringBuffer("Empty Name for Field ").append(i + 1).toString());
				}
			}
		} catch (IOException ex) {
			if (LicenseValidator.isDebugMode()) {
				ex.printStackTrace();
			}
			throw new PDFException("Error reading FDF document.");
		}

	}

	/**
	 * Method importXDP.
	 * 
	 * @param filename
	 * @throws PDFException
	 * @throws IOException
	 */
	public void importXDP(String filename) throws PDFException, IOException {


		FileInputStream fis = new FileInputStream(filename);
		importXDP(fis);
		fis.close();
	}

	/**
	 * Method importXDP.
	 * 
	 * @param is
	 * @throws PDFException
	 * @throws IOException
	 */
	public void importXDP(InputStream is) throws PDFException, IOException {
		if (xfaForm != null) {
			XmlElement xpd = new XmlElement();
			xpd.parse(is);
			XmlElement xml = xpd.findElement("xfa:datasets"); //$NON-NLS-1$
			if (xml == null) {
				throw new PDFException("Invalid XDP data.");
			}
			xfaForm.importDatasets(xml);

			// After the XFA datasets are replaced, every mapped field, at any depth, reads its
			// value back from the XFA form.
			fieldBinder = createBinder(xfaForm);
			Enumeration fields = fieldMap.elements();
			while (fields.hasMoreElements()) {
				AbstractFormField field = (AbstractFormField) fields.nextElement();
				field.applyBindings(fieldBinder);
			}
		} else {
			throw new PDFException("No XFA Form Present.");
		}
	}

	/**
	 * Method importXFDF.
	 * 
	 * @param filename
	 * @throws PDFException
	 */
	public void importXFDF(String filename) throws PDFException {
		try {
			XmlElement xfdf = new XmlElement();
			xfdf.parseFile(new File(filename));
			importXFDF(xfdf);
		} catch (IOException e) {
			throw new PDFException(
					new StringBuffer("Error reading ").append(filename).append("(").append(e.getMessage()).append(")")
							.toString());
		} catch (XmlParseException e) {
			throw new PDFException(e.getMessage());
		}
	}

	/**
	 * Method importXFDF.
	 * 
	 * @param is
	 * @throws PDFException
	 */
	public void importXFDF(InputStream is) throws PDFException {
		try {
			XmlElement xfdf = new XmlElement();
			xfdf.parse(is);
			importXFDF(xfdf);
		} catch (XmlParseException e) {
			throw new PDFException(e.getMessage());
		} catch (IOException e) {
			throw new PDFException(
					new StringBuffer("Error reading from InputStream (").append(e.getMessage()).append(")")
							.toString());
		}
	}

	/**
	 * Method importXFDF.
	 * 
	 * @param xfdf
	 * @throws PDFException
	 */
	public void importXFDF(XmlElement xfdf) throws PDFException {
		// A null document, or one without a fields element, imports nothing.
		if (xfdf == null) {
			return;
		}
		String val, name;

		XmlElement fields = xfdf.findElement(XML_FIELDS_KEY);
		if (fields != null) {
			Vector fyouldz = fields.getElementsByName(XML_FIELD_KEY);
			if (fyouldz != null) {
				int fCount = 0;
				for (int i = 0; i < fyouldz.size(); ++i) {
					XmlElement field = (XmlElement) fyouldz.get(i);
					name = PdfUtil.nullIfEmpty(field.getAttribute(XML_NAME_KEY));
					if (name != null) {
						AbstractFormField ffe = (AbstractFormField) getField(name);
						if (ffe != null) {
							ffe.importElement(field);
							// This applies the same replacement rule as FDF import, with a counter
							// that is local to this XFDF import.
							if (LicenseValidator.isLicensedForCpu() && ffe instanceof TextField2) {
								if (fCount >= DEMO_FIELD_LIMIT) {
									TextField2 fs = (TextField2) ffe;
									val = fs.getValue();
									if (val != null) {
										if (val.length() >= 12) {
											val = "Demo Version";
											fs.setValue(val);
											fCount = 0;
										} else if (val.length() >= 4) {
											val = "Demo";
											fs.setValue(val);
											fCount = 0;
										}
									}
								} else {
									++fCount;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the document associated with this form
	 * 
	 * @return document associated with this form
	 */
	public IPDFDocument getDocument() {
		return document;
	}

	/**
	 * Returns the root AcroForm dictionary
	 * 
	 * @return root AcroForm dictionary
	 */
	public PdfDictionary getAcroFormDict() {
		return acroFormDict;
	}

	/**
	 * Method getDefaultAppearance.
	 * 
	 * @return String
	 */
	public String getDefaultAppearance() {
		return defaultAppearance;
	}

	/**
	 * Method setDefaultAppearance.
	 * 
	 * @param da
	 */
	public void setDefaultAppearance(String da) {
		defaultAppearance = da;

		// The DA entry is kept in step only when a dictionary exists. A null value removes it.
		if (acroFormDict != null) {
			if (da != null) {
				acroFormDict.put("DA", new PDFString(da));
			} else {
				acroFormDict.remove("DA");
			}
		}
	}

	/**
	 * Method getDefaultResources.
	 * 
	 * @return PdfDictionary
	 */
	public PdfDictionary getDefaultResources() throws PDFException {
		if (acroFormDict == null) {
			return null;
		}
		PdfObject o = acroFormDict.get("DR");
		if (o == null || !(o instanceof PdfDictionary)) {
			return null;
		}
		return (PdfDictionary) o;
	}

	/**
	 * Method setDefaultResources.
	 * 
	 * @param dr
	 */
	public void setDefaultResources(PdfObject dr) throws PDFException {
		if (acroFormDict != null) {
			if (dr != null) {
				acroFormDict.set("DR", dr);
			} else {
				acroFormDict.remove("DR");
			}
		}
	}

	public int getDefaultAlignment() {
		return defaultAlignment;
	}

	public void setDefaultAlignment(int i) {
		defaultAlignment = i;
	}

	/**
	 * Resets all form field values to their default values.
	 * 
	 * @throws PDFException
	 *             if any error occurs
	 */
	public void resetFields() throws PDFException {
		for (int i = 0; i < fieldList.size(); ++i) {
			((AbstractFormField) fieldList.get(i)).reset();
		}
	}

	/**
	 * Resets the named fields to their default values (a ResetForm action with a field list), or,
	 * with except, every field but the named ones.
	 * 
	 * @param names full field names; a named parent field stands for all its kids
	 */
	public void resetFields(List<String> names, boolean except) throws PDFException {
		Vector fields = selectFields(names, except);
		for (int i = 0; i < fields.size(); ++i) {
			((AbstractFormField) fields.get(i)).reset();
		}
	}

	/**
	 * The fields that a reset or submit action with a field list works on: the named fields, or,
	 * with exclude, all the fields outside the named ones. Names of unknown fields are skipped.
	 * 
	 * @param names full field names; a named parent field stands for all its kids
	 */
	public Vector selectFields(List<String> names, boolean exclude) {
		Vector selected = new Vector();
		if (!exclude) {
			for (int i = 0; i < names.size(); ++i) {
				AbstractFormField field = findField(names.get(i));
				if (field != null && !selected.contains(field)) {
					selected.add(field);
				}
			}
		} else if (fieldList != null) {
			collectFieldsExcept(fieldList, names, selected);
		}
		return selected;
	}

	/**
	 * A parent field that is not excluded itself is opened up, so that an excluded kid does not
	 * take its sisters with it.
	 */
	private void collectFieldsExcept(Vector fields, List<String> names, Vector selected) {
		for (int i = 0; i < fields.size(); ++i) {
			AbstractFormField field = (AbstractFormField) fields.get(i);
			if (names.contains(field.getFullFieldName())) {
				continue;
			}
			if (field instanceof ParentField && ((ParentField) field).getKids() != null) {
				collectFieldsExcept(((ParentField) field).getKids(), names, selected);
			} else {
				selected.add(field);
			}
		}
	}

	/**
	 * Remove reference to given form field
	 * 
	 * @param field
	 *            form field to be removed
	 * @throws PDFException
	 *             throws exception if any error occurs
	 */
	public void removeField(AbstractFormField field) throws PDFException {
		// The field is removed from the list, the name map and /Fields. In /Fields it is matched
		// by dictionary identity, and only the first match is removed.
		if (fieldList.contains(field)) {
			fieldList.remove(field);
		}
		if (fieldMap.containsKey(field.getFullFieldName())) {
			fieldMap.remove(field.getFullFieldName());
		}

		if (acroFormDict == null) {
			return;
		}

		PdfArray fieldArr = (PdfArray) acroFormDict.get(FIELDS_KEY);
		if (fieldArr == null) {
			return;
		}

		for (int i = 0; i < fieldArr.size(); ++i) {
			if (field.getDict() == fieldArr.get(i)) {
				fieldArr.remove(i);
				return;
			}
		}
	}

	public int getSigFlags() {
		return sigFlags;
	}

	public void setSigFlags(int newFlag) {
		sigFlags = newFlag;

		if (acroFormDict != null) {
			// A flag value of zero or less removes SigFlags from the dictionary instead of writing
			// 0.
			if (sigFlags > 0) {
				acroFormDict.put("SigFlags", new PdfInteger(sigFlags));
			} else {
				acroFormDict.remove("SigFlags");
			}
		}
	}

	public XfaForm getXfaForm() {
		return xfaForm;
	}

	public void resetXfaForm() throws PDFException {
		if (xfaForm != null) {
			xfaForm.reset();
		}
	}

	/**
	 * @param field
	 */
	public boolean containsField(AbstractFormField field) throws PDFException {

		if (acroFormDict == null) {
			return false;
		}

		PdfArray fieldArr = (PdfArray) acroFormDict.get(FIELDS_KEY);
		if (fieldArr == null || fieldArr.size() <= 0) {
			return false;
		}

		for (int i = 0; i < fieldArr.size(); ++i) {
			// Entries are compared by identity with the field dictionary, not by content.
			if (field.getDict() == (PdfDictionary) fieldArr.get(i)) {
				return true;
			}
		}

		return false;
	}

	public void registerField(XRefDocumentLoader docr, PDFReference ref, AbstractFormField field) throws PDFException {

		// if a field with the same name exists, append _1, _2, ... to the name
		int idCount = 1;
		String name = field.getFieldName();

		// The base name is kept, and a suffix is tried until it is unused. For example, "Name"
		// becomes "Name_1", then "Name_2", and so on. The check uses fieldMap keys, so names are
		// unique only among the fields already mapped.
		while (fieldMap.containsKey(field.getFieldName())) {
			field.setFieldName(new StringBuffer(String.valueOf(name)).append("_").append(idCount++).toString());
		}

		fieldList.add(field);
		fieldMap.putAll(field.getFieldMap());
		field.setAcroForm(this);


		if (acroFormDict == null) {
			return;
		}
		PdfArray arr = (PdfArray) acroFormDict.get(FIELDS_KEY);
		if (arr == null) {
			arr = new PdfArray();
			acroFormDict.put(FIELDS_KEY, arr);
		}

		addFieldDict(ref, arr, field.getDict());

		// Registering a signature field sets the "signatures exist" bit and keeps any other bits
		// already in SigFlags.
		if (field instanceof SignatureField2) {
			setSigFlags(getSigFlags() | SIG_FLAG_SIGNATURES_EXIST);
		}

	}

	private void addFieldDict(PDFReference arrRef, PdfArray arr, PdfDictionary dict) throws PDFException {

		// Parent is rewritten only when the dictionary already has one. A top-level field
		// therefore never gains a Parent entry.
		if (dict.getRaw("Parent") != null) {
			dict.put("Parent", arrRef);
		}

		// Kids is detached before the dictionary is added as an indirect object, then rebuilt with
		// the reference returned by addIndirect. This lets each child's Parent entry point at the
		// newly added parent.
		PdfArray karr = (PdfArray) dict.get("Kids");
		dict.remove("Kids");

		arrRef = arr.addIndirect(dict);

		if (karr == null) {
			return;
		}
		PdfArray narr = new PdfArray();
		dict.put("Kids", narr);

		for (int j = 0; j < karr.size(); ++j) {
			addFieldDict(arrRef, narr, (PdfDictionary) karr.get(j));
		}
	}

	/**
	 * This searches leaf fields, so signature fields nested in containers are found.
	 */
	public boolean hasSignedSignature() {
		Vector v = getFieldList();

		for (int idx = 0; idx < v.size(); ++idx) {
			if (v.get(idx) instanceof SignatureField2) {
				if (((SignatureField2) v.get(idx)).hasBeenSigned()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Puts the widgets of one page in tab order. A form bound to XFA data follows the traversal
	 * of its fields (collectTabOrder); otherwise "R" orders the widgets by rows as the page is
	 * shown, "C" by columns, and any other tab order keeps the order of the page's annotations.
	 */
	@Override
	public Vector<Annotation> arrangeWidgets(Vector<? extends Widget> widgets, String tabOrder, int rotation) {
		Vector<Annotation> arranged = new Vector<Annotation>();
		if (fieldBinder != null && fieldList != null) {
			Vector<FormField> order = new Vector<FormField>();
			for (int i = 0; i < fieldList.size(); i++) {
				AbstractFormField field = (AbstractFormField) fieldList.get(i);
				order.add(field);
				field.collectTabOrder(order);
			}
			for (int i = 0; i < order.size(); i++) {
				for (int w = 0; w < widgets.size(); w++) {
					if (widgets.get(w).getField() == order.get(i) && !arranged.contains(widgets.get(w))) {
						arranged.add(widgets.get(w));
					}
				}
			}
			// Widgets whose field is not in the traversal keep their page order, after the others.
			for (int w = 0; w < widgets.size(); w++) {
				if (!arranged.contains(widgets.get(w))) {
					arranged.add(widgets.get(w));
				}
			}
			return arranged;
		}

		Vector<Widget> sorted = new Vector<Widget>(widgets);
		if ("R".equals(tabOrder) || "C".equals(tabOrder)) { //$NON-NLS-1$ //$NON-NLS-2$
			Collections.sort(sorted, new ScreenOrder("C".equals(tabOrder), rotation)); //$NON-NLS-1$
		}
		arranged.addAll(sorted);
		return arranged;
	}

	/**
	 * Orders widgets by their place on the shown page: by rows (top to bottom, then left to
	 * right) or by columns (left to right, then top to bottom). The widget rectangles are in page
	 * space, y going up; the rotation says which page edge is shown at the top.
	 */
	private static class ScreenOrder implements Comparator<Widget> {
		private final boolean byColumns;
		private final int rotation;

		ScreenOrder(boolean byColumns, int rotation) {
			this.byColumns = byColumns;
			this.rotation = ((rotation % 360) + 360) % 360;
		}

		/**
		 * How far down the shown page the rectangle starts (smaller is higher).
		 */
		private double top(Rectangle2D r) {
			switch (rotation) {
			case 90:
				return r.getMinX();
			case 180:
				return r.getMinY();
			case 270:
				return -r.getMaxX();
			default:
				return -r.getMaxY();
			}
		}

		/**
		 * How far right on the shown page the rectangle starts (smaller is further left).
		 */
		private double left(Rectangle2D r) {
			switch (rotation) {
			case 90:
				return r.getMinY();
			case 180:
				return -r.getMaxX();
			case 270:
				return -r.getMaxY();
			default:
				return r.getMinX();
			}
		}

		@Override
		public int compare(Widget w1, Widget w2) {
			Rectangle2D r1 = w1.getRectangle();
			Rectangle2D r2 = w2.getRectangle();
			int first = byColumns ? Double.compare(left(r1), left(r2)) : Double.compare(top(r1), top(r2));
			if (first != 0) {
				return first;
			}
			return byColumns ? Double.compare(top(r1), top(r2)) : Double.compare(left(r1), left(r2));
		}
	}

	public Vector getSignatureFields() {
		Vector v = getFieldList();

		Vector sigAlgos = new Vector();

		for (int idx = 0; idx < v.size(); ++idx) {
			if (v.get(idx) instanceof SignatureField2) {
				sigAlgos.add(v.get(idx));
			}
		}

		// An empty result is returned as null, not as an empty Vector.
		if (sigAlgos.size() > 0) {
			return sigAlgos;
		}

		return null;
	}

	public void writeSignedData(InputStream is) throws IOException {

		// Init SignatureAlgorithms
		Vector v = getFieldList();

		Vector sigAlgos = new Vector();

		for (int idx = 0; idx < v.size(); ++idx) {
			if (v.get(idx) instanceof SignatureField2) {
				SignatureField2 sff = (SignatureField2) v.get(idx);
				if (sff.hasBeenSigned()) {
					SignatureDigest sd = sff.getVerifier();
					// Each digest is initialized before any bytes arrive. Digests whose
					// verification already holds an exception are left out, so they never receive
					// update or finish calls.
					sd.initialize();
					if (sd.getVerification().getException() == null) {
						sigAlgos.add(sd);
					}
				}
			}
		}

		// With no usable digests, the stream is returned without being read.
		if (sigAlgos.size() == 0) {
			return;
		}

		// Add contents to signatures
		int len;
		int rc = 0;
		byte buff[] = new byte[1024];

		// Every signed signature digest gets each block in the same pass, so the stream is read
		// only once however many signatures are checked. The loop ends when read returns -1, and
		// rc holds the running byte total.
		for (len = is.read(buff); len >= 0; len = is.read(buff)) {

			for (int algoIdx = 0; algoIdx < sigAlgos.size(); ++algoIdx) {
				((SignatureDigest) sigAlgos.get(algoIdx)).update(buff, rc, len);
			}

			rc += len;
		}

		for (int algoIdx = 0; algoIdx < sigAlgos.size(); ++algoIdx) {
			((SignatureDigest) sigAlgos.get(algoIdx)).finish();
		}
	}

	/**
	 * Widgets are gathered from every top-level field and all of its descendants, in that order.
	 */
	public Vector getWidgets() {
		AbstractFormField f;
		Vector allFields = new Vector();
		for (int i = 0; i < fieldList.size(); ++i) {
			f = (AbstractFormField) fieldList.get(i);
			allFields.addAll(f.getFieldMap().values());
		}

		Vector widgets = new Vector();

		for (int i = 0; i < allFields.size(); ++i) {
			AbstractFormField field = (AbstractFormField) allFields.get(i);
			if (field.hasWidgets()) {
				widgets.addAll(field.getWidgets());
			}
		}

		return widgets;
	}

	/**
	 * @return the needAppearances
	 */
	public boolean getNeedAppearances() {
		return needAppearances;
	}

	public void printAllFields() {
		AbstractFormField f;
		for (int i = 0; i < fieldList.size(); ++i) {
			f = (AbstractFormField) fieldList.get(i);
			printField(f);
		}
	}

	public void printField(AbstractFormField field) {
		System.out.println(field.getFullFieldName());

		// This expects getKids to return a non-null Vector for every field.
		Vector kids = field.getKids();
		for (int i = 0; i < kids.size(); ++i) {
			printField((AbstractFormField) kids.get(i));
		}
	}

	/**
	 * Merge from the AcroForm of a new PDF document
	 * 
	 * @param otherAcroForm
	 * @throws PDFException
	 */
	public void mergeFrom(AcroFormImpl otherAcroForm, XRefDocumentLoader docr, FormFieldContext context,
			FormOptions options, Hashtable pagesMap) throws PDFException {
		PdfArray fdArr = (PdfArray) otherAcroForm.acroFormDict.get(FIELDS_KEY);

		if (fdArr == null || fdArr.size() == 0) {
			return;
		}

		PdfArray am = (PdfArray) acroFormDict.get(FIELDS_KEY);

		PdfObject fd;
		// When this form has no fields, the imported array replaces /Fields directly. In that case
		// no AbstractFormField objects are created for the merged fields.
		if (am == null || am.size() == 0) {
			// no fields here - the imported field array is used as is
			fd = docr.addReference(null, fdArr, pagesMap);
			acroFormDict.put(FIELDS_KEY, fd);
		} else {
			// Names are made unique before import. Clashing T and TM values in the other form's
			// dictionaries are rewritten in place.
			collectExistingNames(fdArr);

			for (int i = 0; i < fdArr.size(); ++i) {
				fd = fdArr.get(i);
				if (fd instanceof PdfDictionary) {
					PDFReference fdR = ((PdfDictionary) fd).getReference();

					// Only entries that carry their own reference are imported. Each is added to
					// /Fields and also turned into a field object.
					if (fdR != null) {
						fdR = docr.addReference(fdR, fd, pagesMap);
						am.add(fdR);

						addFieldFromRef(fdR, context, options);
					}
				}
			}
		}

		PdfDictionary dr1 = getDefaultResources();
		PdfDictionary dr2 = otherAcroForm.getDefaultResources();

		// Default resources are taken whole when this form has none, and merged into the existing
		// ones otherwise. The default appearance is copied only when this form has none.
		if (dr2 == null) {
			// nothing to merge
		} else if (dr1 == null) {
			acroFormDict.set("DR", dr2);
		} else {
			// merge into the existing default resources
			dr1.merge(dr2, pagesMap);
		}

		if (getDefaultAppearance() == null) {
			if (otherAcroForm.getDefaultAppearance() != null) {
				acroFormDict.put("DA", new PDFString(otherAcroForm.getDefaultAppearance()));
			}
		}

	}

	/**
	 * ns collects partial names from T, and mfns collects mapping names from TM. Both are gathered
	 * over the whole subtree.
	 */
	private void collectFieldNames(AbstractFormField fc, HashSet ns, HashSet mfns) {
		String tr = fc.getFieldName();
		if (tr != null) {
			ns.add(tr);
		}

		tr = fc.getMapFieldName();
		if (tr != null) {
			mfns.add(tr);
		}

		if (fc.hasKids()) {
			Vector v = fc.getKids();

			for (int i = 0; i < v.size(); ++i) {
				collectFieldNames((AbstractFormField) v.get(i), ns, mfns);
			}
		}
	}

	/**
	 * Names from existing fields and from the incoming dictionaries go into the same sets. Because
	 * of this, incoming fields are also checked against names seen earlier in the same array.
	 */
	private void collectExistingNames(PdfArray merge1Field) throws PDFException {
		HashSet ns = new HashSet();
		HashSet mfns = new HashSet();
		AbstractFormField fc;

		for (int i = 0; i < fieldList.size(); ++i) {
			fc = (AbstractFormField) fieldList.get(i);
			collectFieldNames(fc, ns, mfns);
		}

		for (int i = 0; i < merge1Field.size(); ++i) {
			PdfDictionary d = (PdfDictionary) merge1Field.get(i);
			collectDictNames(d, ns, mfns);
		}
	}

	private void collectDictNames(PdfDictionary khDict, HashSet ns, HashSet mfns) throws PDFException {
		renameDuplicateValue(khDict, "T", ns);
		renameDuplicateValue(khDict, "TM", mfns);

		PdfObject k = khDict.get("Kids");

		if (!(k instanceof PdfArray)) {
			return;
		}

		PdfArray kids = (PdfArray) k;

		for (int i = 0; i < kids.size(); ++i) {
			collectDictNames((PdfDictionary) kids.get(i), ns, mfns);
		}
	}

	private void renameDuplicateValue(PdfDictionary khDict, String value, HashSet ns) throws PDFException {
		if (ns == null) {
			return;
		}

		PdfObject key = khDict.get(value);
		if (key != null) {
			String fs = key.getStringValue();
			if (fs != null && ns.contains(fs)) {
				String orig = fs;
				int i = 1;
				do {
					// A clashing name gets the prefix "n" plus a counter until the result is
					// unused. For example, "Amount" becomes "n1Amount", then "n2Amount". The new
					// name is not added to ns, so two merged fields that share a name can both end
					// up with the same new name.
					fs = new StringBuffer("n").append(i).append(orig).toString();
					++i;
				} while (ns.contains(fs));

				khDict.put(value, new PDFString(fs));
			}
		}
	}
}
