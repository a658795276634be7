package com.solvalio.pdf.form.field;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.XRefDocumentLoader;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.font.AnnotationContext;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.form.FormField;
import com.solvalio.pdf.form.acroform.XfaForm;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.document.PageContext;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;
import com.solvalio.util.DebugLog;
import com.solvalio.xml.XmlElement;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The interactive form of a document as the viewer works with it: the fields read from the
 * AcroForm dictionary (/Fields), found by full name, their calculation order (/CO), the form's
 * default appearance and resources, and the XFA data the fields are bound to.
 */
public class AcroForm implements com.solvalio.pdf.form.AcroForm {
	private final IPDFDocument document;
	private final PdfDictionary dictionary;
	private final DocumentContext documentContext;
	private final AnnotationContext annotationContext;
	private final PageContext pageContext;

	/** The top-level fields, in /Fields order */
	private final Vector<AbstractFormField> topFields = new Vector<AbstractFormField>();
	/** Every registered field, in the order it was registered */
	private final Vector<FormField> allFields = new Vector<FormField>();
	/** Full name to field */
	private final Hashtable<String, AbstractFormField> fieldMap = new Hashtable<String, AbstractFormField>();
	private final Vector<AbstractFormField> calculationOrder = new Vector<AbstractFormField>();

	private final XfaForm xfaForm;
	private final FieldBinder binder;
	private boolean dataModified;
	private int demoCount;

	/**
	 * Reads the form: the XFA data first (the fields bind to it as they are made), then every
	 * field of /Fields with its kids, then the calculation order.
	 */
	public AcroForm(IPDFDocument document, PdfDictionary dictionary, DocumentContext documentContext,
			AnnotationContext annotationContext, PageContext pageContext) throws PDFException {
		this.document = document;
		this.dictionary = dictionary;
		this.documentContext = documentContext;
		this.annotationContext = annotationContext;
		this.pageContext = pageContext;

		xfaForm = XfaForm.fromDictionary(dictionary);
		FieldBinder b = null;
		if (xfaForm != null) {
			XmlElement template = xfaForm.getXdp().findElement("template"); //$NON-NLS-1$
			XmlElement data = xfaForm.getXdp().findElement("xfa:data"); //$NON-NLS-1$
			if (template != null && template.getChildCount() > 0 && data != null && data.getChildCount() > 0) {
				b = new FieldBinder(template, new DataNode(data.getChild(0), null));
				b.bind();
			}
		}
		binder = b;

		PdfArray fields = (PdfArray) dictionary.get("Fields"); //$NON-NLS-1$
		if (fields != null) {
			for (int i = 0; i < fields.size(); i++) {
				PdfObject entry = fields.getRaw(i);
				PdfObject obj = fields.get(i);
				if (!(obj instanceof PdfDictionary)) {
					continue;
				}
				int objNum = entry instanceof PDFReference ? ((PDFReference) entry).getObjectNumber() : 0;
				int objGen = entry instanceof PDFReference ? ((PDFReference) entry).getGeneration() : 0;
				AbstractFormField field = AbstractFormField.create(this, null, (PdfDictionary) obj, annotationContext, objNum,
						objGen, pageContext);
				if (field != null && !topFields.contains(field)) {
					topFields.add(field);
					registerField(field);
				}
			}
		}

		PdfArray co = (PdfArray) dictionary.get("CO"); //$NON-NLS-1$
		for (int i = 0; co != null && i < co.size(); i++) {
			PdfObject obj = co.get(i);
			for (int j = 0; j < allFields.size(); j++) {
				AbstractFormField f = (AbstractFormField) allFields.get(j);
				if (f.getDict() == obj) {
					calculationOrder.add(f);
					break;
				}
			}
		}
	}

	@Override
	public FormField getField(String fullName) {
		return findField(fullName);
	}

	/**
	 * @return the field with this full name, or null
	 */
	public AbstractFormField findField(String fullName) {
		if (fullName == null) {
			return null;
		}
		return fieldMap.get(fullName);
	}

	/**
	 * @return every field of the form, parents before their kids
	 */
	@Override
	public Vector<FormField> getFieldList() {
		return allFields;
	}

	/**
	 * @return the fields of /Fields
	 */
	public Vector<AbstractFormField> getTopLevelFields() {
		return topFields;
	}

	/**
	 * Adds the field and its kids to the form's lookups.
	 */
	public void registerField(AbstractFormField field) {
		collect(field);
	}

	private void collect(AbstractFormField field) {
		if (!allFields.contains(field)) {
			allFields.add(field);
		}
		String name = field.getFullFieldName();
		if (name != null) {
			fieldMap.put(name, field);
		}
		Vector<FormField> kids = field.getKids();
		for (int i = 0; kids != null && i < kids.size(); i++) {
			collect((AbstractFormField) kids.get(i));
		}
	}

	/**
	 * Takes the field and its kids out of the form, and the field out of /Fields.
	 */
	public void unregisterField(AbstractFormField field) throws PDFException {
		Vector<FormField> kids = field.getKids();
		for (int i = 0; kids != null && i < kids.size(); i++) {
			unregisterField((AbstractFormField) kids.get(i));
		}
		allFields.remove(field);
		topFields.remove(field);
		calculationOrder.remove(field);
		String name = field.getFullFieldName();
		if (name != null && fieldMap.get(name) == field) {
			fieldMap.remove(name);
		}
		PdfArray fields = (PdfArray) dictionary.get("Fields"); //$NON-NLS-1$
		if (fields != null) {
			AbstractFormField.removeFromKids(fields, field.getDict());
		}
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
			PdfArray fields = (PdfArray) dictionary.get("Fields"); //$NON-NLS-1$
			if (fields == null) {
				fields = new PdfArray();
				dictionary.put("Fields", fields); //$NON-NLS-1$
			}
			PDFReference fieldRef = ref != null ? ref : field.getDict().getReference();
			fields.add(fieldRef != null ? fieldRef : field.getDict());
			if (!topFields.contains(field)) {
				topFields.add(field);
			}
		}
		registerField(field);
	}

	/**
	 * A field was renamed: it is found under its new full name, with its kids.
	 */
	public void fieldRenamed(String oldName) {
		AbstractFormField field = fieldMap.get(oldName);
		if (field == null) {
			return;
		}
		String prefix = oldName + ".";
		Vector<String> stale = new Vector<String>();
		for (String key : fieldMap.keySet()) {
			if (key.equals(oldName) || key.startsWith(prefix)) {
				stale.add(key);
			}
		}
		for (int i = 0; i < stale.size(); i++) {
			fieldMap.remove(stale.get(i));
		}
		collect(field);
	}

	/**
	 * The value of a field changed outside the user's editing: its XFA data follows, and with
	 * notify set the document is told.
	 */
	public void updateField(AbstractFormField field, boolean notify) throws PDFException {
		field.applyFormat(field.calcElement, field.matchName);
		if (notify && document instanceof PDFDocumentImpl) {
			((PDFDocumentImpl) document).notifyFieldChanged(field);
		}
	}

	/**
	 * A globally bound value changed: every globally bound field takes it again.
	 */
	public void updateGlobalBindings() {
		if (binder == null) {
			return;
		}
		for (int i = 0; i < allFields.size(); i++) {
			AbstractFormField f = (AbstractFormField) allFields.get(i);
			if (f.getFieldElement() != null && f.isGlobalBinding()) {
				try {
					f.applyBindings(binder);
				} catch (PDFException e) {
					DebugLog.log("Global binding of " + f.getFullFieldName() + " failed: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
	}

	/**
	 * The XFA data was changed by a field.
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
	 * @return the fields whose calculate scripts run, in /CO order; the list may be changed
	 */
	public Vector<AbstractFormField> getCalculationOrder() {
		return calculationOrder;
	}

	/**
	 * Runs the calculate scripts of the calculation order.
	 */
	public void recalculate() throws PDFException {
		Vector<AbstractFormField> order = getCalculationOrder();
		for (int i = 0; i < order.size(); i++) {
			order.get(i).runCalculate(null);
		}
	}

	@Override
	public void resetFields() throws PDFException {
		for (int i = 0; i < topFields.size(); i++) {
			topFields.get(i).reset();
		}
	}

	/**
	 * Takes the values of an FDF file: each field of its /FDF /Fields, found by /T, takes the
	 * entries of its FDF dictionary.
	 */
	public void importFDF(String path) throws PDFException {
		try {
			XRefDocumentLoader fdf = new XRefDocumentLoader(new File(path), null);
			PdfDictionary root = (PdfDictionary) fdf.getTrailer().get("Root"); //$NON-NLS-1$
			PdfDictionary fdfDict = root != null ? (PdfDictionary) root.get("FDF") : null; //$NON-NLS-1$
			if (fdfDict == null) {
				throw new PDFException("Invalid FDF File"); //$NON-NLS-1$
			}
			PdfArray fields = (PdfArray) fdfDict.get("Fields"); //$NON-NLS-1$
			for (int i = 0; fields != null && i < fields.size(); i++) {
				importFDFField((PdfDictionary) fields.get(i), null);
			}
		} catch (IOException e) {
			throw new PDFException("Error reading FDF document: " + e.getMessage()); //$NON-NLS-1$
		}
	}

	private void importFDFField(PdfDictionary fdfField, String parentName) throws PDFException {
		PdfObject t = fdfField.get("T"); //$NON-NLS-1$
		String name = t instanceof PDFString ? ((PDFString) t).getText() : null;
		String fullName = parentName == null ? name : name == null ? parentName : parentName + "." + name; //$NON-NLS-1$
		PdfArray kids = (PdfArray) fdfField.get("Kids"); //$NON-NLS-1$
		if (kids != null) {
			for (int i = 0; i < kids.size(); i++) {
				importFDFField((PdfDictionary) kids.get(i), fullName);
			}
			return;
		}
		AbstractFormField field = findField(fullName);
		if (field != null) {
			PdfDictionary values = new PdfDictionary();
			if (fdfField.get("V") != null) { //$NON-NLS-1$
				values.put("V", fdfField.get("V")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			field.loadFromDictionary(values);
		} else {
			DebugLog.log("Field not found: " + fullName); //$NON-NLS-1$
		}
	}

	/**
	 * @return the signature fields of the form
	 */
	public Vector<SignatureField2> getSignatureFields() {
		Vector<SignatureField2> sigs = new Vector<SignatureField2>();
		for (int i = 0; i < allFields.size(); i++) {
			if (allFields.get(i) instanceof SignatureField2) {
				sigs.add((SignatureField2) allFields.get(i));
			}
		}
		return sigs;
	}

	public boolean hasXFA() {
		return xfaForm != null;
	}

	/**
	 * @return the field binder of the XFA data, or null without XFA
	 */
	public FieldBinder getAnnotationHost() {
		return binder;
	}

	public IPDFDocument getDocument() {
		return document;
	}

	public PdfDictionary getDictionary() {
		return dictionary;
	}

	public DocumentContext getDocumentContext() {
		return documentContext;
	}

	/**
	 * @return the context of the form's default resources (/DR)
	 */
	public AnnotationContext getAnnotationContext() {
		return annotationContext;
	}

	public AnnotationContext getResources() {
		return annotationContext;
	}

	public PageContext getPageContext() {
		return pageContext;
	}

	/**
	 * @return the default appearance string (/DA), or null
	 */
	public String getDefaultAppearance() throws PDFException {
		PdfObject da = dictionary.get("DA"); //$NON-NLS-1$
		return da instanceof PDFString ? ((PDFString) da).getText() : null;
	}

	/**
	 * @return the alignment of /Q as AbstractFormField.parseAlignment gives it
	 */
	public int getDefaultHorzTextAlign() throws PDFException {
		return AbstractFormField.parseAlignment(dictionary);
	}

	/**
	 * @return the fonts of the default resources (/DR /Font), or null
	 */
	public PdfDictionary getFonts() throws PDFException {
		PdfDictionary dr = (PdfDictionary) dictionary.get("DR"); //$NON-NLS-1$
		return dr != null ? (PdfDictionary) dr.get("Font") : null; //$NON-NLS-1$
	}

	/**
	 * @return the font of the default resources with this name; with create set, a missing one
	 *         is added as a standard Type1 font of that name
	 */
	public PdfDictionary getFontDictionary(String name, boolean create) throws PDFException {
		PdfDictionary fonts = getFonts();
		PdfDictionary font = fonts != null ? (PdfDictionary) fonts.get(name) : null;
		if (font == null && create) {
			PdfDictionary dr = (PdfDictionary) dictionary.get("DR"); //$NON-NLS-1$
			if (dr == null) {
				dr = new PdfDictionary();
				dictionary.put("DR", dr); //$NON-NLS-1$
			}
			if (fonts == null) {
				fonts = new PdfDictionary();
				dr.put("Font", fonts); //$NON-NLS-1$
			}
			font = new PdfDictionary();
			font.put("Type", new PdfName("Font")); //$NON-NLS-1$ //$NON-NLS-2$
			font.put("Subtype", new PdfName("Type1")); //$NON-NLS-1$ //$NON-NLS-2$
			font.put("BaseFont", new PdfName(name)); //$NON-NLS-1$
			font.put("Encoding", new PdfName("WinAnsiEncoding")); //$NON-NLS-1$ //$NON-NLS-2$
			fonts.put(name, font);
		}
		return font;
	}

	/**
	 * The number of long text values seen since the evaluation notice last replaced one.
	 */
	public int getDemoCount() {
		return demoCount;
	}

	public void setDemoCount(int count) {
		this.demoCount = count;
	}
}
