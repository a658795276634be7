package com.solvalio.pdf.form.field;

import com.solvalio.pdf.form.acroform.AcroFormImpl;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.JSAction;
import com.solvalio.pdf.actions.TriggerActions;
import com.solvalio.pdf.annotations.Widget;
import com.solvalio.pdf.annotations.actions.ActionConverter;
import com.solvalio.pdf.annotations.actions.FormFieldEditor;
import com.solvalio.pdf.annotations.actions.WidgetComponent;
import com.solvalio.pdf.annotations.appearance.CommentExporter;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.form.FieldListener;
import com.solvalio.pdf.form.FormField;
import com.solvalio.pdf.javascript.Event;
import com.solvalio.pdf.javascript.Field;
import com.solvalio.pdf.javascript.QJavaScriptHandler;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;
import com.solvalio.util.DebugLog;
import com.solvalio.xml.XmlElement;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Base class for AcroForm fields. A field may represent an
 * individual button, a set of radio buttons, an input field, etc.
 * A field instance is passed to the focusGained and focusLost
 * methods of the FieldListener interface.
 */
public abstract class AbstractFormField implements FormField {
	protected AcroFormImpl acroForm;
	private FieldAppearance resources;

	protected PdfDictionary dict;
	private AbstractFormField parent;
	protected Vector<FormField> kids;
	protected Vector<Widget> widgets;

	/**
	 * The alternative field name for this field
	 */
	private String altName;
	private String userName;
	private String mapName;

	private int horzAlign = -1;
	/**
	 * The default value for the field
	 */
	protected String defaultValue = null;

	/**
	 * bitmask of flags describing the field state
	 */
	private int flags;
	private int tabIndex;
	private int pageIndex;

	private boolean scripted = false;
	private TriggerActions triggerActions;

	/**
	 * Partial name of the field
	 */
	private String fieldName;

	protected XmlElement fieldElement;
	protected XmlElement calcElement;
	protected String matchName = null;

	/**
	 * Field flag mask. The field is read-only.
	 */
	public final static int READ_ONLY = 1;

	/**
	 * Field flag mask. The field is required for form submission.
	 */
	public final static int REQUIRED = 2;

	/**
	 * Field flag mask. The field is excluded from form submission.
	 */
	public final static int NO_EXPORT = 4;

	private Vector<FieldListener> fieldListeners;

	protected abstract void populateElement(XmlElement xmlFieldElement);

	protected abstract void writeContent(PdfOutputWriter pdfDoc) throws PDFException, IOException;

	@SuppressWarnings("unused")
	protected final void writeXml(PrintWriter outFile) throws PDFException {
	}

	protected abstract void writeElement(XmlElement xmlFormData) throws PDFException;

	protected abstract void loadValue(XmlElement valueElement, boolean isUnique) throws PDFException;

	protected abstract void appendValue(StringBuffer fdfData, boolean incParent) throws UnsupportedEncodingException;

	public abstract String getTypeName();

	public abstract String getFieldTypeDesc();

	public abstract boolean isEmpty();

	protected abstract boolean hasValue();

	public boolean shouldExport(boolean forXML) {
		if (!isNoExport() && (!hasValue() || forXML)) {
			return true;
		}
		return false;
	}

	protected abstract void applyDefault() throws PDFException;

	protected abstract void applyFormat(XmlElement xmlFormData, String key);
	protected abstract void applyBinding(XmlElement xmlFormData, XmlElement matchElem) throws PDFException;	
	protected abstract void applyBindingMatch(XmlElement xmlFormData, XmlElement calcElem, String matchName) throws PDFException;

	protected boolean isGlobalBinding() {
		XmlElement bindElem = fieldElement.getChild("bind");
		if (bindElem != null && "global".equalsIgnoreCase(bindElem.getAttribute("match"))) {
			return true;
		}
		return false;
	}
	/**
	 * The internal constructor
	 * 
	 * @param qForm
	 * @param parentField
	 * @param dict
	 * @param resources
	 * @param objID
	 * @param objGen
	 * @param pageContext
	 * @throws PDFException 
	 */
	protected AbstractFormField(AcroFormImpl qForm, AbstractFormField parentField, PdfDictionary dict, PageResources resources, 
			int objID, int objGen, FormOptions pageContext) throws PDFException {
		this.acroForm = qForm;
		this.parent = parentField;
		this.kids = new Vector<FormField>();
		this.widgets = new Vector<Widget>();

		this.flags = 0;

		FormFieldContext docContext = qForm.getDocumentContext();

		// Properties are loaded before this.dict is assigned, so overrides of loadProperties or
		// loadSubclassData must use the dictionary argument and not the field.
		loadProperties(parentField, dict, pageContext, docContext);

		this.dict = dict;

		PageResources drRes = resources;

		// A non-dictionary /DR is removed so that later writes never carry an unusable resource
		// entry; a dictionary /DR is layered over the inherited resources.
		PdfObject drObj = this.dict.get("DR");
		//check for /DR
		if (drObj != null){
			if (drObj instanceof PdfDictionary){
				PageResources fieldResources = new PageResources(null, (PdfDictionary) drObj);
				if (resources != null){
					drRes = new PageResources(resources, (PdfDictionary) drObj);
				}else{
					drRes = fieldResources;
				}
			}else{
				// Remove invalid /DR
				this.dict.remove("DR");
			}
		}

		this.resources = new FieldAppearance(this.dict, drRes, docContext, qForm.getDefaultAppearance());

		this.handleBinding(qForm.getAnnotationHost());

		// A widget annotation merged into the field dictionary is only created here
		// when there are fewer than 2 kids.
		PdfArray kids = (PdfArray)this.dict.get("Kids");
		// A merged widget is created from the field dictionary only when /Kids is absent or holds
		// fewer than 2 entries; with 2 or more kids the widgets come from the kid dictionaries
		// instead.
		if (PdfUtil.isEqual(this.dict.get("Subtype"), "Widget") && (kids == null || kids.size() < 2)) {
			// If this field represents a widget annotation that 
			// is merged into the field dictionary, create it and 
			// add it to this field.
			FormWidget fw = FormWidget.createWidget(this, this.dict, (DocumentContext) docContext, pageContext, drRes, objID, objGen);	
			addWidget(fw);
		}
		
		if (kids != null) {
			for (int x = 0; x < kids.size(); x++) {
				// Only indirect kids are processed, because the object and generation numbers of
				// the reference identify the widget later (see findWidget); direct kid
				// dictionaries are skipped.
				if (kids.getRaw(x) instanceof PDFReference) {
					PDFReference kidRef = (PDFReference)kids.getRaw(x);
					PdfDictionary childDict = (PdfDictionary)kids.get(x);
					// Check to see if this kid dictionary has a T value.
					// If not, it's a widget kid, so add it to the parent
					if (childDict != null && (childDict.get("T") != null || childDict.get("Kids") != null)) {
						AbstractFormField kid = create(qForm, this, childDict, drRes, kidRef.getObjectNumber(), kidRef.getGeneration(), pageContext);
						if (kid != null) {								
							this.kids.add(kid);
						} else {
                            if(DebugLog.isDebug()) {
                                System.out.println("Null Kid Field");
                            }
						}
					} else {
						/*
						 * Kid doesn't have a T value. Attach it to the first ancestor with a non null T value
						 */
						AbstractFormField ancestor = this.findNamedAncestor();
						if (ancestor != null) {
							FormWidget fw = FormWidget.createWidget(ancestor, childDict, 
									(DocumentContext) docContext,	pageContext, drRes, 
									kidRef.getObjectNumber(), kidRef.getGeneration());								
							if (fw != null) {
								ancestor.addWidget(fw);
							}
						}
					}
				}
			}
		}

		// Bindings are applied only when the document permissions allow filling form fields, so a
		// protected document keeps its field values as loaded.
		if (getAcroForm().getDocument().getPDFPermissions().isFillFormFieldsAllowed(true)) {
			this.applyBindings(qForm.getAnnotationHost());
		}
	}

	protected void handleBinding(FieldBinder host) {}
	public void addKid(AbstractFormField kid) throws PDFException {
		kids.add(kid);
				
		PdfArray kids = (PdfArray)getDict().get("Kids");
		if (kids == null) {
			kids = new PdfArray();
			getDict().put("Kids", kids);
		}
		
		if (kid.getDict().getReference() == null) {
			kids.add(kid.getDict());
		} else {
			kids.add(kid.getDict().getReference());
		}
		
		if (getAcroForm().getField(kid.getFullFieldName()) == null) {
			getAcroForm().registerField(kid);
		}
	}

	private AbstractFormField findNamedAncestor() {
		AbstractFormField aff = this;
		// The walk stops as soon as the field type changes, so a widget never attaches to an
		// ancestor of a different kind. Null types compare equal here because == compares
		// references.
		while (aff != null && aff.getTypeName() == this.getTypeName()) {
			if (aff.getFieldName() != null) {
				// Found an ancestor with a non null name.
				return aff;
			}
			aff = aff.getParent();
		}
		if(DebugLog.isDebug()) {
		    System.out.println("Trying to add a widget to an 'empty field' and parent 'real field' could not be found");
		}
		return null;
	}

	/**
	 * Create a field from the dictionary
	 * 
	 * @param qForm
	 * @param parentField
	 * @param dict
	 * @param resources
	 * @param pageObjID
	 * @param pageObjGen
	 * @param pageContext
	 * @throws PDFException 
	 */
	public static AbstractFormField create(AcroFormImpl qForm, AbstractFormField parentField,
	        PdfDictionary dict, PageResources resources, int pageObjID, int pageObjGen, FormOptions pageContext) throws PDFException {
		// /FT and /Ff are inherited: a kid with no /FT takes both the type and the flags of its
		// parent. A typeless dictionary with no typed parent becomes a ParentField when it has
		// /Kids, and null otherwise.
		PdfName fieldType = (PdfName)dict.get("FT");
		int fieldFlags = PdfUtil.toInt(dict.get("Ff"));

		if (fieldType == null) {
			if (parentField != null && parentField.getTypeName() != null) {
				fieldType = new PdfName(parentField.getTypeName());
				fieldFlags = parentField.getFlags();
			} else {
				// See if it's a Parent field
				if (dict.get("Kids") != null) {
					return new ParentField(qForm, parentField, dict, resources, pageObjID, pageObjGen, pageContext);
				} else {
				    if(DebugLog.isDebug()) {
    					System.out.println("Invalid AcroForm field - field type missing");
				    }
					return null;
				}
			}
		}

		if (fieldType.nameEquals("Btn")) {
			// The button and choice flags are tested in this order: pushbutton (bit 17, 0x10000)
			// wins over radio (bit 16, 0x8000); everything else is a checkbox. The choice flag is
			// bit 18 (0x20000), which selects a combo box.
			if ((fieldFlags & 0x10000) > 0) {
				return new PushButton(qForm, parentField, dict, resources, pageObjID, pageObjGen, pageContext);
			} else if ((fieldFlags & 0x8000) > 0) {
				return new RadioButtonGroup(qForm, parentField, dict, resources, pageObjID, pageObjGen, pageContext);
			} else {
				return new CheckBoxField2(qForm, parentField, dict, resources, pageObjID, pageObjGen, pageContext);
			}
		} else if (fieldType.nameEquals("Tx")) {
			return new TextField2(qForm, parentField, dict, resources, pageObjID, pageObjGen, pageContext);
		} else if (fieldType.nameEquals("Ch")) {
			if ((fieldFlags & 0x20000) > 0) {
				return new ComboBoxField(qForm, parentField, dict, resources, pageObjID, pageObjGen, pageContext);
			} else {
				return new ListBoxField(qForm, parentField, dict, resources, pageObjID, pageObjGen, pageContext);
			}
		} else if (fieldType.nameEquals("Sig")) {
			return new SignatureField2(qForm, parentField, dict, resources, pageObjID, pageObjGen, pageContext);
		} 

        // An unrecognised /FT still yields a field, so that the dictionary is kept and written
        // back instead of being dropped.
        DebugLog.log("Creating unknown field type: " + fieldType.getName());
        return new UnknownField(qForm, parentField, dict, resources, pageObjID, pageObjGen, pageContext);

	}

	/**
	 * Get the parent form field
	 * 
	 * @return
	 */
	public AbstractFormField getParent() {
		return parent;
	}

	/**
	 * Returns a Vector containing the child fields
	 * 
	 * @return
	 */
	@Override
	public Vector<FormField> getKids() {
		return kids;
	}

	/**
	 * Get the user name of the field
	 * 
	 * @return
	 */
	@Override
	public String getUserName() {
		return userName;
	}

	/**
	 * 0-based value of the page containing the field
	 * 
	 * @return
	 */
	public int getPageIndex() {
		return pageIndex;
	}

	/**
	 * Tab index of field on page
	 * 
	 * @return
	 */
	public int getTabIndex() {
		return tabIndex;
	}

	/**
	 * Get the field's form widgets
	 * 
	 * @return
	 */
	@Override
	public Vector<Widget> getWidgets() {
		return widgets;
	}

	/**
	 * Returns a reference to the document's AcroForm
	 * 
	 * @return
	 */
	public AcroFormImpl getAcroForm() {
		return acroForm;
	}

	/**
	 * Get the default value of the field as a String
	 * 
	 * @return
	 */
	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Sets the default value of the field
	 * 
	 * @param defaultValue
	 */
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
		if (dict != null) {
			if (defaultValue != null) {	
				dict.put("DV", new PDFString(defaultValue));
			} else {
				dict.remove("DV");
			}
		}
	}

	/**
	 * Get the field's partial name
	 * 
	 * @return
	 */
	@Override
	public String getFieldName() {
		return fieldName;
	}

	protected final String getSafeName() {
		String name;
		
		// A null partial name gives a fixed placeholder ID instead of an exception.
		if(fieldName == null) {
			return "NullName";
		}

		String tempName = fieldName;
		int start = tempName.indexOf('[');
		int end = tempName.indexOf(']');

		// if tempName (fieldName) contains an index in the array,
		// remove that index from the ID. i.e. dbl[1] becomes dbl
		if(start != -1 && end != -1 && start < end) 				
			tempName = tempName.substring(0, start);

		char[] temp = new char[tempName.length()];
		int currentIndex = 0;

		// Characters other than letters, digits, '_', '-' and '.' are dropped, for example "1st
		// name!" becomes "1stname", which the next step turns into "_1stname".
		for(int i = 0; i < tempName.length(); i++) {
			char c = tempName.charAt(i);
			if(Character.isDigit(c) || Character.isLetter(c) || c == '_' || c == '-' || c == '.') {
				temp[currentIndex++] = c;
			}
		}

		name = new String(temp, 0, currentIndex);

		//Ids must start with a letter or an underscore
		if(name.length() > 0) {
			char c = name.charAt(0);
			if(!Character.isLetter(c) && c != '_') {			
				name = "_" + name;
			}
		}

		// If every character was stripped, a fixed placeholder is returned, so the ID is never
		// empty.
		if(name.length() == 0) {
			name = "InvalidName";
		}

		return name;
	}

	/**
	 * Get the qualified name of the field with the partial
	 * names of its ancestors prepended with a '.'
	 * 
	 * @return
	 */
	@Override
	public String getFullFieldName() {
		// A root field's full name is just its partial name; each level adds "." and its own name.
		// A null partial name shows up as the text "null".
		if (parent == null) {
			return getFieldName();
		}
		return parent.getFullFieldName() + "." + getFieldName();
	}

	/**
	 * Gets the child field with the specified name
	 * 
	 * @param kidName
	 * @return
	 */
	public FormField getKidByName(String kidName) {
		return findKidByName(kidName, kids);
	}
	
	private AbstractFormField findKidByName(String kidName, Vector<FormField> compareKids) {
		// Only the first '.' is used to split: a kid whose name is a prefix of kidName is searched
		// with the rest of the name. Exact matches ignore case but the prefix test does not, and
		// the first prefix match ends the search even when it finds nothing.
		int ndx = kidName.indexOf('.');
		for (int i = 0; i < compareKids.size(); i++) {
			AbstractFormField kid = (AbstractFormField)compareKids.get(i);
			if (kidName.equalsIgnoreCase(kid.getFieldName())) {
				return kid;
			} else if (ndx != -1 && kidName.startsWith(kid.getFieldName()) && 
					kid.getKids() != null) {
				return findKidByName(kidName.substring(ndx + 1), kid.getKids());
			}
		}
		return null;
	}

	/**
	 * Gets a hashtable of the fields, and their full names, with a chain
	 * starting with this field
	 * 
	 * @return
	 */
	public Hashtable<String, AbstractFormField> getFieldMap() {
		Hashtable<String, AbstractFormField> mapping = new Hashtable<String, AbstractFormField>();

		// Each full name maps to one field, so two fields with the same full name leave only the
		// one put last.
		if (getFullFieldName() != null) {
			mapping.put(getFullFieldName(), this);
		}
		for (int i = 0; i < kids.size(); i++) {
			mapping.putAll(((AbstractFormField)kids.get(i)).getFieldMap());
		}
		return mapping;
	}

	/**
	 * Alternative field name for this field that may be used if the regular 
	 * name cannot be displayed.
	 */
	@Override
	public String getAltFieldName() {
		return altName;
	}

	/**
	 * Sets the alternative name of the field
	 * 
	 * @param altName
	 */
	@Override
	public void setAltFieldName(String altName) {
		this.altName = altName;
		if (dict != null) {
			// /TU is shared with setUserName, so the alternative name and the user name overwrite
			// each other in the dictionary.
			dict.put("TU", new PDFString(altName));
		}
		for (int i = 0; i < getWidgets().size(); i++) {
			FormWidget fw = (FormWidget)getWidgets().get(i);
			if (fw.getComponent() != null) {
				if (fw.getComponent() instanceof WidgetComponent) {
					((WidgetComponent)fw.getComponent()).updateTooltip();
				} else {
					// An empty or null alternative name clears the tooltip with "" instead of
					// leaving the old text.
					if (!PdfUtil.isEmpty((Object) altName)) {
						fw.getComponent().setToolTipText(altName);
					} else {
						fw.getComponent().setToolTipText("");
					}
				}
			}
		}
	}

	/**
	 * Sets the field's partial name
	 * 
	 * @param name
	 */
	@Override
	public void setFieldName(String name) {
		fieldName = name;
		if (dict != null) {
			dict.put("T", new PDFString(name));
		}
	}

	/**
	 * Renames the field and notifies the form of the old full name.
	 * 
	 * @param baseName
	 */
	public void rename(String baseName) {
		// The old full name must be captured before renaming, because the form looks the field up
		// by that name in fieldRenamed.
		String oldName = getFullFieldName();

		setFieldName(baseName);

		acroForm.fieldRenamed(oldName);
	}

	protected void refreshWidgets() throws PDFException {
		for (int i = 0; i < widgets.size(); i++) {
			Widget fw = widgets.get(i);
			fw.fieldValueChanged();
			if (fw.getComponent() != null) {
                fw.getComponent().repaint();
			}
		}
	}

	/**
	 * The mapping name associated with the field
	 */
	@Override
	public String getMapFieldName() {
		return mapName;
	}

	/**
	 * True if the field should be excluded from being submitted. Returns
	 * true if the NO_EXPORT property is set on this field.
	 */
	@Override
	public boolean isNoExport() {
		if ((getFlags() & NO_EXPORT) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the NO_EXPORT property of the field
	 * 
	 * @param noExport
	 */
	@Override
	public void setNoExport(boolean noExport) {
		if (noExport) {
			setFieldFlags(getFlags() | NO_EXPORT);
		} else {
			setFieldFlags(getFlags() & ~NO_EXPORT);
		}
	}

	/**
	 * True if the field is read only. Returns
	 * true if the READ_ONLY property is set on this field.
	 */
	@Override
	public boolean isReadOnly() {
		if ((getFlags() & READ_ONLY) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the READ_ONLY property of the field
	 * 
	 * @param readOnly
	 */
	@Override
	public void setReadOnly(boolean readOnly) {
		if (readOnly) {
			setFieldFlags(getFlags() | READ_ONLY);
		} else {
			setFieldFlags(getFlags() & ~READ_ONLY);
		}
		// Widgets are redrawn before the kids are updated; the new flag is then pushed to every
		// descendant.
		try {
			refreshWidgets();
		} catch (PDFException e) {
			e.printStackTrace();
		}
		
		// Apply the read only to children
		if (kids != null) {
			Iterator<FormField> i = kids.iterator();
			while (i.hasNext()) {
				FormField formField = i.next();
				formField.setReadOnly(readOnly);
			}
		}
	}

	/**
	 * True if the field is required. Returns
	 * true if the REQUIRED property is set on this field.
	 */
	@Override
	public boolean isRequired() {
		if ((getFlags() & REQUIRED) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the REQUIRED property of the field
	 * 
	 * @param required
	 */
	@Override
	public void setRequired(boolean required) {
		if (required) {
			setFieldFlags(getFlags() | REQUIRED);
		} else {
			setFieldFlags(getFlags() & ~REQUIRED);
		}
	}

	/**
	 * Returns the field flags bitmask
	 * 
	 * @return
	 */
	public int getFlags() {
		return flags;
	}

	/**
	 * Sets the field flags bitmask
	 * 
	 * @param flags
	 */
	@Override
	public void setFieldFlags(int flags) {
		this.flags = flags;
		if (dict != null) {
			dict.put("Ff", new PdfNumber(flags));
		}
	}

	public void exportXml(XmlElement parent) {
		XmlElement fieldElem = new XmlElement("field");
		parent.addChild(fieldElem);
		if (getFieldName() != null) {
			fieldElem.setAttribute("name", getFieldName());
		}
		populateElement(fieldElem);
	}

	/**
	 * Writes the entries common to all field types, followed by
	 * the subclass content.
	 * @param fout
	 * @throws PDFException 
	 * @throws IOException 
	 */
	public final void writePdfObject(PdfOutputWriter fout) throws PDFException, IOException {
		if (getFieldName() != null) {
			fout.writeString("/T(");
			fout.write(PDFString.encode(getFieldName().getBytes(), false, false));
			fout.writeString(")");
		}

		writeContent(fout);

	}	

	/**
	 * Load field dictionary into form field
	 * 
	 * @param dict
	 * @throws PDFException
	 */	
	public void loadFromDictionary(PdfDictionary dict) throws PDFException {
		// Load the dictionary values into our dictionary
		// overriding all of the values in our dictionary.
		if (dict != null) {

			if (this.dict != null) {
				// Every incoming entry except /Kids overwrites this dictionary. Kids are merged by
				// name below, so the existing kid structure is never replaced.
				Enumeration<?> e = dict.keys();
				String key;
				while (e.hasMoreElements()) {
					key = (String)e.nextElement();
					if (!PdfUtil.objectsEqual((Object) key, (Object) "Kids")) {
						this.dict.put(key, dict.get(key));
					}
				}
			}

			FormFieldContext docContext = acroForm.getDocumentContext();

			if (this.dict != null) {
				loadProperties(getParent(), this.dict, null, docContext);
			} else {
				loadProperties(getParent(), dict, null, docContext);
			}
			// Load the kid dictionaries into the kid fields with matching names
			PdfArray kids = (PdfArray)dict.get("Kids");
			if (kids != null && kids.size() > 0) {
				for (int i = 0; i < kids.size(); i++) {
					PdfDictionary kidDict = (PdfDictionary)kids.get(i);
					if (kidDict != null) {
						PDFString pStr = (PDFString)kidDict.get("T");
						if (pStr != null && pStr.getText() != null) {
							// Kid dictionaries without /T, or whose name matches no kid, are
							// ignored.
							AbstractFormField aff = (AbstractFormField)getKidByName(pStr.getText());
							if (aff != null) {
								aff.loadFromDictionary(kidDict);									
							}										
						}	
					}					
				}				
			}

			applyFormat(this.calcElement, matchName);
			refreshWidgets();
		}		
	}

	public void exportElement(XmlElement xmlFormData) throws PDFException {
		this.writeElement(xmlFormData);
	}

	/**
	 * Takes the value of an XFDF field element (its value child).
	 */
	public void importElement(XmlElement fieldElem) throws PDFException {
		loadValue(fieldElem, true);
	}
	
	public void mapWidgets(Hashtable<String, FormField> mapping) {
		for (int i = 0; i < widgets.size(); i++) {
		    CommentExporter.linkHideShowActions(widgets.get(i), mapping);
		}

		for (int i = 0; i < kids.size(); i++) {
			((AbstractFormField)kids.get(i)).mapWidgets(mapping);
		}
	}
	
	protected void printAttribute(PrintWriter outFile, String name, String value) {
		if (!PdfUtil.isEmpty((Object) value)) {
			outFile.println(" " + name  + "=\"" + PdfUtil.escapeXml(value, null) + "\"");
		}
	}
	
	/**
	 * Reset the field to its default value.
	 */
	@Override
	public void reset() throws PDFException {
		for (int i = 0; i < kids.size(); i++) {
			((AbstractFormField)kids.get(i)).reset();
		}
	}
	
	@Override
	public String toString() {
		return "[Field FullName=" + getFullFieldName() + " Type=" + getTypeName() + "]";
	}
	
	/**
	 * Controls whether the visual components of the field are visible
	 * on the screen.
	 * 
	 * @param visible
	 */
	@Override
	public void setComponentVisible(boolean visible) {
		for (int i = 0; i < widgets.size(); i++) {
			widgets.get(i).setComponentVisible(visible);
		}
	}
	
	@Override
	public void setPrintable(boolean print) {
		for (int i = 0; i < widgets.size(); i++) {
			widgets.get(i).setPrintable(print);
		}
	}
	
	@Override
	public void setHidden(boolean hidden) {
		for (int i = 0; i < widgets.size(); i++) {
			widgets.get(i).setHidden(hidden);
		}
	}
	
	/**
	 * Set the field name for the field for submission portability.
	 * 
	 * @param name
	 */
	@Override
	public void setMapFieldName(String name) {
		mapName = name;
		if (dict != null) {
			dict.put("TM", new PDFString(name));
		}
	}
	
	/**
	 * Set the user name for the field.
	 * @param name
	 */
	@Override
	public void setUserName(String name) {
		userName = name;
		if (dict != null) {
			dict.put("TU", new PDFString(name));
		}
	}
	
	public void setTabIndex(int index) {
		this.tabIndex = index;
	}
	
	public static FormWidget findWidget(FormField field, int objID, int objGen) {
		if (field != null) {
			Vector<Widget> childWidgets = field.getWidgets();
			for (int j = 0; j < childWidgets.size(); j++) {
			    FormWidget fw = (FormWidget)childWidgets.get(j);
				if (fw.getObjectNumber() == objID && fw.getGeneration() == objGen) {
					return fw;
				}
			}
			
			Vector<FormField> childKids = field.getKids();
			for (int j = 0; j < childKids.size(); j++) {
			    FormWidget fw = findWidget(childKids.get(j), objID, objGen);
				if (fw != null) {
					return fw;
				}
			}
		}
		return null;
	}

	/**
	 * Load subclass properties
	 * 
	 * @param dict
	 * @throws PDFException
	 */
	protected abstract void loadSubclassData(AbstractFormField field, PdfDictionary dict) throws PDFException;

	/**
	 * Load common properties
	 * 
	 * @param dict
	 * @throws PDFException
	 */
	protected void loadProperties(AbstractFormField fField, PdfDictionary fieldDict, FormOptions pageContext, FormFieldContext docContext) throws PDFException {
		// Name (T)
		if (fieldDict.get("T") != null) {
			// /TM is used as the partial name only when /T is missing.
			fieldName = fieldDict.get("T").getStringValue();
		} else if (fieldDict.get("TM") != null) {
			fieldName = fieldDict.get("TM").getStringValue();
		}

		if (fieldDict.get("Ff") != null) {
			flags = PdfUtil.toInt(fieldDict.get("Ff"));
		} else if (flags == 0 && parent != null) { // inherit the parent's flags when none are set
			flags = parent.getFlags();
		}

		PdfObject o = fieldDict.get("TU");
		if (o != null) {
			userName = o.getStringValue();
		}

		o = fieldDict.get("TM");
		if (o != null) {
			mapName = o.getStringValue();
		}

		o = fieldDict.get("TU");
		if (o != null) {
			altName = o.getStringValue();
		}

		horzAlign = parseAlignment(fieldDict);

		PdfDictionary actions = (PdfDictionary)fieldDict.getResolved("AA");
		if (actions != null) {
			TriggerActions newActions = new TriggerActions();
			Enumeration<?> e = actions.keys();
			while (e.hasMoreElements()) {
				String key = (String)e.nextElement();
				// Only the format, calculate, validate and keystroke triggers are read from /AA;
				// any other trigger is left in the dictionary but never loaded.
				if (PdfUtil.isEqual(key, TriggerActions.FORMAT) || PdfUtil.isEqual(key, TriggerActions.CALCULATE) || PdfUtil.isEqual(key, TriggerActions.VALIDATE)
						|| PdfUtil.isEqual(key, TriggerActions.KEYSTROKE)) {
					PdfDictionary action = (PdfDictionary)actions.get(key);
					Vector<Action> actionList = new Vector<Action>();

					if (action != null) {
						// Any trigger that yields script marks both the field and the document as
						// using JavaScript.
						if (ActionConverter.collectActions(action, actionList, pageContext, docContext.getOptionalContentConfig())) {
							scripted = true;
							((PDFDocumentImpl)getAcroForm().getDocument()).setHasJavaScript(true);
						}
					}
					newActions.put(key, actionList);
				}
			}
			triggerActions = newActions;
			// The freshly loaded actions are marked unmodified so that loading alone does not
			// count as an edit.
			triggerActions.setModified(false);
		}

		loadSubclassData(fField, fieldDict);
	}

	public boolean isScripted() {
		return scripted;
	}

	/**
	 * The flag is recomputed from scratch: it is true only if some format, validate, calculate or
	 * keystroke action is a JSAction.
	 */
	public void updateScriptFlag() {
		scripted = false;
		if (triggerActions == null || triggerActions.isEmpty()) {
			return;
		}
		if (triggerActions.getFormatActions() != null && triggerActions.getFormatActions().size() > 0) {
			Vector<Action> actions = triggerActions.getFormatActions();
			for (int i = 0; i < actions.size(); i++) {
				if (actions.get(i) instanceof JSAction) {
					scripted = true;
					return;
				}
			}
		}
		if (triggerActions.getValidateActions() != null && triggerActions.getValidateActions().size() > 0) {
			Vector<Action> actions = triggerActions.getValidateActions();
			for (int i = 0; i < actions.size(); i++) {
				if (actions.get(i) instanceof JSAction) {
					scripted = true;
					return;
				}
			}
		}
		if (triggerActions.getCalculateActions() != null && triggerActions.getCalculateActions().size() > 0) {
			Vector<Action> actions = triggerActions.getCalculateActions();
			for (int i = 0; i < actions.size(); i++) {
				if (actions.get(i) instanceof JSAction) {
					scripted = true;
					return;
				}
			}
		}		
		if (triggerActions.getKeystrokeActions() != null && triggerActions.getKeystrokeActions().size() > 0) {
			Vector<Action> actions = triggerActions.getKeystrokeActions();
			for (int i = 0; i < actions.size(); i++) {
				if (actions.get(i) instanceof JSAction) {
					scripted = true;
					return;
				}
			}
		}

	}

	/**
	 * /Q values 0, 1 and 2 map to LEFT, CENTER and RIGHT; a missing or other value gives -1,
	 * meaning "inherit".
	 */
	public static int parseAlignment(PdfDictionary fieldDict) throws PDFException {
		if (fieldDict.get("Q") != null) {
			int q = PdfUtil.toInt(fieldDict.get("Q"));
			if (q == 0) {
				return SwingConstants.LEFT;
			}
			if (q == 1) {
				return SwingConstants.CENTER;
			}
			if (q == 2) {
				return SwingConstants.RIGHT;
			}
		}
		return -1;
	}
	
	/**
	 * The name is built by walking /Parent upward, for example /T "b" under a parent with /T "a"
	 * gives "a.b". A nameless parent adds no dot, and a nameless field gives only the parent name.
	 */
	public static String buildFullName(PdfDictionary fieldDict) throws PDFException {
		String name = null;
		String parentName = null;
		if (fieldDict.get("T") != null) {
			name = ((PDFString)fieldDict.get("T")).getStringValue();
		}
		
		if (fieldDict.get("Parent") != null) {
			parentName = buildFullName((PdfDictionary)fieldDict.get("Parent"));
		}
		
		StringBuffer fullName = new StringBuffer();
		boolean hasParent = false;
		if (!PdfUtil.isEmpty((Object) parentName)) {
			fullName.append(parentName);
			hasParent = true;
		}
		
		if (name != null) {
			if (hasParent) {
				fullName.append(".");
			}
			fullName.append(name);
		}
		
		return fullName.toString();
	}
	
	/**
	 * Return the FieldAppearance of the field.
	 * 
	 * @return
	 */
	public FieldAppearance getResources() {
		return resources;
	}
	
	/**
	 * Sets the page of the field.
	 * 
	 * @param pageIndex
	 */
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}
	
	/**
	 * Alignment is resolved from this field, then its parent chain, and finally the form default.
	 */
	public int getHorzTextAlign() {
		if (horzAlign != -1) {
			return horzAlign;
		}
		if (parent != null && parent.getHorzTextAlign() != -1) {
			return parent.getHorzTextAlign();
		}
		return acroForm.getDefaultAlignment();
	}

	public void setHorzTextAlign(int hta) throws PDFException
	{
		if (horzAlign == hta) { return; }
		
		horzAlign = hta;
		if (dict != null) {
			// Any alignment other than CENTER or RIGHT is written as /Q 0 (left), though horzAlign
			// keeps the value given.
			int q = 0;
			if (hta == SwingConstants.CENTER) {
				q = 1;
			} else if (hta == SwingConstants.RIGHT) {
				q = 2;
			}
			dict.put("Q", new PdfNumber(q));
		}

		refreshWidgets();
	}

	public void applyBindings(FieldBinder host) throws PDFException {
		if (host != null) {
			BindingResult br2 = findBinding(this, host);
			if (br2 != null) {
				fieldElement = br2.getFieldElement();
				calcElement = br2.getCalcElement();
				matchName = br2.getMatchName();
				if (calcElement == null) {
					applyDefault();
				} else if (matchName != null) {
					applyBindingMatch(calcElement, fieldElement, matchName);
				} else {
					applyBinding(calcElement, fieldElement);
				}
			}
		}
	}
	/**
	 * Bindings are looked up by field first, then by partial name, then by the mapping name; the
	 * first hit wins.
	 */
	protected static BindingResult findBinding(AbstractFormField field, FieldBinder db) {
		BindingResult br = null;
		if (field.fieldName != null) {
			br = db.resolveNode(field);
		}
		if (br == null && field.fieldName != null) {
			br = db.findNode(field.fieldName);
		}
		if (br == null && field.mapName != null) {
			br = db.findNode(field.mapName);
		}
		return br;
	}
	
	public boolean hasTraversal() {
		if (fieldElement != null) {
			XmlElement travElem = fieldElement.getChild("traversal");
			if (travElem != null) {
				XmlElement travItem = travElem.getChild("traverse");
				if (travItem != null) {
					return true;
				}
			}
		}
		
		if (kids != null) {
			for (int i = 0; i < kids.size(); i++) {
				if (((AbstractFormField)kids.get(i)).hasTraversal()) {
					return true;
				}
			}
		} else {
			return false;
		}
		
		return false;
	}
	
	private static String findTraversalRef(XmlElement e, String act, boolean isNextDef) {
		if (e == null) {
			return null;
		}
		XmlElement travElem = e.getChild("traversal");
		if (travElem != null) {
			Vector<XmlElement> v = travElem.getChildren("traverse");
			
			for (int i = 0; i < v.size(); i++) {
				XmlElement e2 = v.get(i);
				String a = e2.getAttribute("operation");
				if (act.equalsIgnoreCase(a) || (a == null && isNextDef)) {
					return e2.getAttribute("ref");
				}
			}
		} else {
			return null;
		}
		return null;
	}
	
	public void collectTabOrder(Vector<FormField> us) {
		if (!hasKids()) {
			return;
		}
		if (fieldElement != null) {
			Vector<FormField> kids2 = new Vector<FormField>();
			kids2.addAll(kids);
			// Kids are sorted by bound y and then x, so the default order runs top to bottom and
			// left to right. Kids without a binding element compare as equal.
			Collections.sort(kids2, new PositionComparator());
			int curNdx = 0;
			// Check for a traversal def on this field. Use custom traversal order if exists.
			// if not, use default order
			XmlElement travElem = fieldElement.getChild("traversal");
			if (travElem != null) {
				String ref = findTraversalRef(fieldElement, "first", false);
				if (ref != null) {
					curNdx = indexOfKid(ref, kids2);
					if (curNdx == -1) {
						// The reference was not found. Start at 0.
						curNdx = 0;
					}
				}
			}	
			// Each visited kid is removed, so the loop ends after every kid is visited once. When
			// the removed index was the last one, the walk wraps to 0.
			while (kids2.size() > 0) {
				AbstractFormField ffi = (AbstractFormField)kids2.remove(curNdx);
				us.add(ffi);
				ffi.collectTabOrder(us);
				int newNdx = curNdx;
				if (newNdx == kids2.size()) {
					// Go to the first item to circle around
					newNdx = 0;
				}
				// A traversal entry with no operation attribute counts as "next".
				String ref = findTraversalRef(ffi.fieldElement, "next", true);
				if (ref != null) {
					int ndx = indexOfKid(ref, kids2);
					if (ndx != -1) {
						newNdx = ndx;
					} else {
						// check default binding to see if there's a custom 'next' one
						BindingResult br = findBinding(this, acroForm.getAnnotationHost());
						if (br != null) {
							String ref2 = findTraversalRef(br.getFieldElement(), "next", true);
							if (ref2 != null) {
								int ndx2 = indexOfKid(ref2, kids2);
								if (ndx2 != -1) {
									newNdx = ndx2;
								}
							}
						}
					}					
				}
				curNdx = newNdx;
			}
		} else {
			for (int j = 0; j < kids.size(); j++) {
				AbstractFormField f = (AbstractFormField)kids.get(j);
				us.add(f);
				f.collectTabOrder(us);
			}
		}
	}
	
	/**
	 * @return true when the field is bound to an element of the XFA data
	 */
	protected boolean isDataBound() {
		return calcElement != null;
	}

	public boolean hasKids() {
		if  (kids != null && kids.size() > 0) {
			return true;
		}
		return false;
	}
	
	public boolean hasWidgets() {
		if (widgets != null && widgets.size() > 0) {
			return true;
		}
		return false;
	}

	private int indexOfKid(String ref, Vector<FormField> kids2) {
		for (int i = 0; i < kids2.size(); i++) {
			AbstractFormField kid = (AbstractFormField)kids2.get(i);
			if (ref.equalsIgnoreCase(kid.getFieldName())) {
				return i;
			}
		}
		return -1;
	}
	
	public PdfDictionary getDict() {
		return dict;		
	}

	public void setAcroForm(AcroFormImpl qForm) {
		this.acroForm = qForm;
	}
	
	@Override
	public void addFieldListener(FieldListener l) {
		if (fieldListeners == null) {
			fieldListeners = new Vector<FieldListener>();
		}
		fieldListeners.add(l);
	}
	
	@Override
	public void addMouseListener(MouseListener ml) {
		if (widgets != null) {
			MouseListenerWrapper mlw = new MouseListenerWrapper(ml);
			for (int i = 0; i < widgets.size(); i++) {
				JComponent jc = widgets.get(i).getComponent();
				if (jc != null) {
					jc.addMouseListener(mlw);
				}
			}
		}
	}
	
	@Override
	public void addKeyListener(KeyListener kl) {
		if (widgets != null) {
			KeyListenerWrapper klw = new KeyListenerWrapper(kl);
			for (int i = 0; i < widgets.size(); i++) {
				if (widgets.get(i).getComponent() != null) {
					widgets.get(i).getComponent().addKeyListener(klw);
				}
			}
		}
	}
	
	private class MouseListenerWrapper implements MouseListener {
		private MouseListener proxiedListener = null;
		public MouseListenerWrapper(MouseListener ml) {
			proxiedListener = ml;
		}
		@Override
		public void mouseClicked(MouseEvent e) {
			// The source of the event is replaced with this field, so listeners see the field and
			// not the Swing component. The event object itself is changed for any later listener.
			e.setSource(AbstractFormField.this);
			proxiedListener.mouseClicked(e);
		}
		@Override
		public void mouseEntered(MouseEvent e) {
			e.setSource(AbstractFormField.this);
			proxiedListener.mouseEntered(e);			
		}
		@Override
		public void mouseExited(MouseEvent e) {
			e.setSource(AbstractFormField.this);
			proxiedListener.mouseExited(e);		
		}
		@Override
		public void mousePressed(MouseEvent e) {
			e.setSource(AbstractFormField.this);
			proxiedListener.mousePressed(e);		
		}
		@Override
		public void mouseReleased(MouseEvent e) {
			e.setSource(AbstractFormField.this);
			proxiedListener.mouseReleased(e);			
		}
	}
	
	private class KeyListenerWrapper implements KeyListener {
		private KeyListener proxiedListener = null;
		public KeyListenerWrapper(KeyListener kl) {
			proxiedListener = kl;
		}
		@Override
		public void keyPressed(KeyEvent e) {
			e.setSource(AbstractFormField.this);
			proxiedListener.keyPressed(e);						
		}
		@Override
		public void keyReleased(KeyEvent e) {
			e.setSource(AbstractFormField.this);
			proxiedListener.keyReleased(e);						
		}
		@Override
		public void keyTyped(KeyEvent e) {
			e.setSource(AbstractFormField.this);
			proxiedListener.keyTyped(e);
		}
	}
	
	@Override
	public void removeFieldListener(FieldListener fl) {
		if (fieldListeners != null && fieldListeners.contains(fl)) {
			fieldListeners.remove(fl);
		}
	}


	/**
	 * Fire a focus gained or lost event to registered field listeners
	 * 
	 * @param eventType 0 for focus gained, 1 for focus lost
	 */
	public void fireFocus(int eventType) {
		if (fieldListeners != null) {
			for (int i = 0; i < fieldListeners.size(); i++) {
				// Event types other than 0 and 1 notify no one.
				if (eventType == 0) {
					fieldListeners.get(i).focusGained(this);
				} else if (eventType == 1) {
					fieldListeners.get(i).focusLost(this);
				}
			}
		}
	}

	/**
	 * Fire a value changed event to registered field listeners
	 * 
	 * @param oldValue
	 * @param newValue
	 */
	public void fireValueChanged(Object oldValue, Object newValue) {
		if (fieldListeners != null) {
			for (int i = 0; i < fieldListeners.size(); i++) {
				fieldListeners.get(i).valueChanged(this, oldValue, newValue);
			}
		}
	}

	@Override
	public void flattenField() throws PDFException {
		for (int i = 0; i < widgets.size(); i++) {
			((FormWidget)widgets.get(i)).flatten();
		}
		for (int i = 0; i < kids.size(); i++) {
			((AbstractFormField)kids.get(i)).flattenField();
		}
		acroForm.removeField(this);
	}

    public boolean removeKid(FormField ff) throws PDFException {
	if(!hasKids()) { return false; }
	
	if(kids.contains(ff)) {
	    kids.remove(ff);
	    
	    // A parent left with no kids is unregistered from the form.
	    if(kids.size() == 0) {
		acroForm.removeField(this);
	    }
	    
	    return true;
	}
	
	boolean b = false;
	
	// When the field is not a direct kid, the search recurses into the kids and stops at the first
	// subtree that removes it.
	for(int i = 0; i < kids.size() && b == false; i++) {
	    b = ((AbstractFormField)kids.get(i)).removeKid(ff);
	}
	
	return b;
    }
    
    public static boolean removeFromKids(PdfArray kids, PdfDictionary fieldDict) throws PDFException {
	boolean b = false;
	
	for(int i = 0; i < kids.size() && !b; i++) {	    
	    // Matching uses identity of the resolved dictionaries, not equality of their contents.
	    if(kids.get(i) == fieldDict) {
		kids.remove(i);
		b = true;
	    } else if(((PdfDictionary)kids.get(i)).get("Kids") != null) {
		b = removeFromKids((PdfArray)((PdfDictionary)kids.get(i)).get("Kids"), fieldDict);
	    }
	}
		
	return b;
    }
    
    @Override
    public TriggerActions getTriggerActions() {
    	return triggerActions;
    }
    
    @Override
    public void setTriggerActions(TriggerActions ta) {
    	this.triggerActions = ta;
    }
    
    protected QJavaScriptHandler getScriptHost() {
    	return ((PDFDocumentImpl)getAcroForm().getDocument()).getJavaScriptHandler();
    }
    
    public void runCalculate(FormField skip) throws PDFException {
    	QJavaScriptHandler scriptHost = getScriptHost();
    	if (scriptHost == null) {
    		return;
    	}
		// If the calculate action is not null, execute.
    	if (getTriggerActions() != null) {
    		Vector<Action> calcActions = getTriggerActions().getCalculateActions();
    		if (calcActions != null) {
    			for (int i = 0; i < calcActions.size(); i++) {
    				Action a = calcActions.get(i);
    				if (a instanceof JSAction) {
    					Field skipField = null;
    					if (skip != null) skipField = scriptHost.createField(skip);
    					Event e = scriptHost.calculateFieldEvent((JSAction)a, 
    							scriptHost.createField(this),
    							skipField,
    							getFullFieldName()
    					);
    					// The value is applied only when the script ran and accepted it; an accepted
    					// null value just redraws the widgets.
    					if (e != null && e.jsGet_rc()) {
    						if (e.jsGet_value() != null) {
        						applyValue(e.jsGet_value());
    						} else {
    							refreshWidgets();
    						}
    					}
    				}
    			}
    		}
    	}
    	
    }
    
    protected abstract void applyValue(Object o) throws PDFException;
    
    public Event runKeystroke(String nv) throws PDFException {
    	if (nv == null) {
    		return null;
    	}
    	String newValue = nv;
    	QJavaScriptHandler scriptHost = getScriptHost();
		
		Event e = null;
		JSAction keystrokeAction = getKeystrokeAction();
		if (scriptHost != null && keystrokeAction != null) {
			// The keystroke runs once for the whole value, as a final commit: selection 0 to
			// length, with no modifiers.
			e = scriptHost.keystrokeFieldEvent(keystrokeAction, 
					scriptHost.createField(this),
					new Integer(0),
					"",
					"", 
					Boolean.FALSE, 
					Boolean.FALSE, 
					Boolean.FALSE, 
					new Integer(0),
					new Integer(newValue.length()),
					getFullFieldName(),
					newValue,
					Boolean.TRUE
			);
			if (e != null && !e.jsGet_rc()) {
				return e;
			}			
		}
        return e;
    }
    
	protected Event runValidate(String nv) throws PDFException {
		if (nv == null) {
			return null;
		}
		String newValue = nv;
		
        QJavaScriptHandler scriptHost = getScriptHost();
        if (scriptHost == null || getTriggerActions() == null 
        		|| getTriggerActions().getValidateActions() == null) {
        	return null;
        }
		Vector<Action> validateActions = getTriggerActions().getValidateActions();
		Event e = null;
		for (int i = 0; i < validateActions.size(); i++) {
			if (validateActions.get(i) instanceof JSAction) {
				Field field = scriptHost.createField(this);
				e = scriptHost.validateFieldEvent((JSAction)validateActions.get(i),
						field,
						newValue,
						newValue,
						Boolean.FALSE,
						Boolean.FALSE,
						Boolean.FALSE,
						getFullFieldName(),
						newValue
				);
				// The first rejecting validate script stops the chain. Each accepted result
				// becomes the value passed to the next script.
				if (e == null || !e.jsGet_rc()) {
					return e;
				}					
				newValue = e.jsGet_value().toString();
			}
		}
		return e;
	}
    
    protected void requestFocus(String requestFocus) throws PDFException {
		// Run through our widgets until one whose editor value matches.
		for (int i = 0; i < widgets.size(); i++) {
		    final FormFieldEditor ffe;
		    if (widgets.get(i).getComponent() != null) {
				ffe = (FormFieldEditor)widgets.get(i).getComponent();
				// Every widget component here is assumed to be a FormFieldEditor. beginEdit is
				// deferred to the event queue so it runs after activateEditor has taken effect.
				if (ffe.getValue().equals(requestFocus)) {
					// Start editing at this one.
					ffe.activateEditor();
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run(){
							ffe.beginEdit(true);
						}							
					});
					return;
				}
			}
		}
    }

    public void attachWidget(FormWidget widget) throws PDFException {
	// Re-attaching a widget already owned only makes sure the field is listed in the form again.
	if(getWidgets().contains(widget)) {
	    // See if the acro form has this as the root		
	    if (!getAcroForm().getFieldList().contains(this)) {
		getAcroForm().insertField(null, (PDFReference)getDict().getRaw("Parent"), this);
	    }
	    return;
	}
	
	// A field with no widgets is re-registered. Its parent is looked up again by name in case it
	// was replaced, and the widget dictionary becomes the field dictionary.
	if(getWidgets().size() == 0) {
	    //reattach Parent
	    if(getParent() != null) {
		AbstractFormField parent = getAcroForm().findField(getParent().getFullFieldName());

		if(parent != getParent()) {
		    //Parent was changed, reattach this to parent.
		    this.parent = parent;
		    getDict().put("Parent", parent.getDict().getReference());
		}		
	    }

	    //Then add field to acroform
	    getAcroForm().insertField(null, (PDFReference)getDict().getRaw("Parent"), this);

	    //Replace this widget with the new widget in the fields dict
	    reattachWidget(widget);
	} else {
	    //if this had more than one widget to begin with
	    //then this dict will have a /Kids array
	    PdfArray kids = (PdfArray)getDict().get("Kids");

	    // With a single merged widget, the field dictionary and the widget dictionary are split
	    // first. The existing widget then becomes the first entry of a new /Kids array before the
	    // new one is added.
	    if(kids == null) {
		//The first widget is merged into this field's dict: give the field
		//a dict of its own and add the first widget to a new /Kids array
		replaceDict(((FormWidget)getWidgets().get(0)).extractFieldDictionary(new PdfDictionary()));
		((FormWidget)getWidgets().get(0)).getDictionary().put("Parent", getDict().getReference());

		kids = new PdfArray();
		getDict().put("Kids", kids);
		kids.add(((FormWidget)getWidgets().get(0)).getDictionary().getReference());
	    }
	    
	    //then add the widget to the list of Kids
	    widget.getDictionary().put("Parent", getDict().getReference());
	    if (widget.getDictionary().getReference() == null) {
		kids.add(widget.getDictionary());
	    } else {
		kids.add(widget.getDictionary().getReference());
	    }	   
	}	
	//register the widget
	addWidget(widget);
    }

    protected void addWidget(FormWidget widget) {
	widgets.add(widget);
    }

    public void detachWidget(FormWidget widget) throws PDFException {	
	PdfArray kids = (PdfArray)getDict().get("Kids");

	if(kids != null && kids.size() > 0) {
	    for(int i = 0; i < kids.size(); i++) {
		if(kids.get(i) == widget.getDictionary()) {
		    kids.remove(i);
		    break;
		}
	    }

	    // With one or no kids left, /Kids is removed, because the remaining widget gets merged
	    // back into the field dictionary below.
	    if(kids.size() == 0 || kids.size() == 1) {
		getDict().removeEntry("Kids");
	    }	   	   
	} 

	//remove the widget from the list
	getWidgets().remove(widget);

	if(getWidgets().size() == 1) {
	    //set the one widget that is left to be the dict of this field
	    reattachWidget((FormWidget)getWidgets().get(0));	    
	} else if(getWidgets().size() == 0) {
	    //we don't need this anymore...
	    getAcroForm().removeField(this);
	}
    }

    public void reattachWidget(FormWidget widget) throws PDFException {
	if(widget.getDictionary() == null) { return; }

	// The widget dictionary absorbs the field entries and then replaces the old field dictionary
	// in /Fields and in the parent's /Kids, so both lists point to the merged object.
	if(widget.getDictionary() == dict) { return; }

	//Remove the widget's parent pointer and copy this field's entries into the widget dict
	widget.getDictionary().remove("Parent");
	widget.getDictionary().copyFrom(getDict(), new Hashtable<PdfObject, PDFReference>());

	//we need to replace field dict in /Fields
	PdfArray f = (PdfArray)getAcroForm().getAcroFormDict().get("Fields");

	if(f != null) {
	    for(int i = 0; i < f.size(); i++) {
		if(f.get(i) == dict) {
		    f.set(i, widget.getDictionary().getReference());
		    break;
		}
	    }
	}

	//we need to replace field dict in parent
	if(getParent() != null)	{
	    PdfArray pk = (PdfArray)getParent().getDict().get("Kids");

	    if(pk != null) {
		for(int i = 0; i < pk.size(); i++) {
		    if(pk.get(i) == dict) {
			pk.set(i, widget.getDictionary().getReference());
			break;
		    }
		}

	    }
	}
	
	// The old dictionary's /Parent is kept, and it must be read before dict is reassigned.
	if(dict.getRaw("Parent") != null) {
	    //Keep the existing parent pointer 
	    widget.getDictionary().put("Parent", dict.getRaw("Parent"));
	}

	//set new field dict for this field.
	dict = widget.getDictionary();
    }

    public void replaceDict(PdfDictionary newDict) throws PDFException {

	//we need to replace field dict in old dict parent
	if(dict.getReference() != null) {
	    // The indirect object that owned the old dictionary is pointed at the new one, so existing
	    // references resolve to it.
	    dict.getReference().getDocument().setObject(dict.getReference(), newDict);
	}

	//we need to replace field dict in /Fields
	PdfArray f = (PdfArray)getAcroForm().getAcroFormDict().get("Fields");

	if(f != null) {
	    for(int i = 0; i < f.size(); i++) {
		if(f.get(i) == dict) {
		    f.set(i, newDict.getReference());
		    break;
		}
	    }
	}

	//we need to replace field dict in parent
	if(getParent() != null)	{
	    getParent().replaceKidDict(dict, newDict);
	}

	//set new field dict for this field.
	dict = newDict;
    }

    public void setParentByName(String name) throws PDFException {
	// The old parent link is cut on both sides before the field is placed again, so it never sits
	// under two parents.
	if(parent != null) {	    
	    parent.removeKidDict(this);
	    
	    parent = null;
	    getDict().remove("Parent");
	}


	if(name == null) {
	    //we don't have a parent, make this field a root
	    getAcroForm().insertField(null, null, this);
	} else {
	    //it has a parent, set the parent
	    AbstractFormField newParent = getAcroForm().findField(name);

	    //remove itself from the field list
	    getAcroForm().removeField(this);

	    parent = newParent;
	    parent.addKid(this);
	    
	    getDict().put("Parent", parent.getDict().getReference());
	}
    }

    public void replaceKidDict(PdfDictionary oldDict, PdfDictionary newDict) throws PDFException {
	PdfArray kids = (PdfArray)getDict().get("Kids");

	if(kids != null && kids.size() > 0) {	    
	    for(int i = 0; i < kids.size(); i++) {
		if(kids.get(i) == oldDict) {
		    kids.set(i, newDict.getReference());
		    break;
		}
	    }
	}
    }

    public PdfObject removeKidDict(AbstractFormField oldKid) throws PDFException {
	PdfObject ret = null;

	PdfArray kids = (PdfArray)getDict().get("Kids");

	if(kids != null && kids.size() > 0) {	    
	    for(int i = 0; i < kids.size(); i++) {
		if(kids.get(i) == oldKid.getDict()) {
		    ret = kids.remove(i);
		    break;
		}
	    }

	    if(kids.size() == 0) {
		getDict().removeEntry("Kids");
	    }
	}
	
	// A parent whose only kid is being removed is unregistered from the form as well.
	if(getKids().size() == 1 && getKids().contains(oldKid)) {
	    getAcroForm().removeField(this);
	}
	
	getKids().remove(oldKid);
	
	return ret;
    }

    public void updateActions(String actionType) {
    	try {
    		// With no actions left, the whole /AA entry is dropped instead of being left empty.
    		if (triggerActions == null || triggerActions.isEmpty()) {
    			if (dict.getRaw("AA") != null) {
    				dict.remove("AA");
    			}
    			return;
    		}
    		PdfDictionary t = (PdfDictionary)dict.get("AA");
    		if (t == null) {
    			t = new PdfDictionary();
    			dict.put("AA", t);
    		}
    		if (triggerActions.get(actionType) != null) {
    			if (triggerActions.get(actionType).size() > 0) {
    				// Several actions for one trigger are written as a chain: the first goes under
    				// the trigger key and each later one under /Next of the previous one.
    				PdfDictionary prevDict = null; // last written action dictionary, used to chain the following actions with /Next
    				for (int i = 0; i < triggerActions.get(actionType).size(); i++) {
    					PdfDictionary actionDict = ActionConverter.createActionDict(triggerActions.get(actionType).get(i), null);
    					if (prevDict == null) {
    						t.put(actionType, actionDict);
    					} else {
    						prevDict.put("Next", actionDict);
    					}

    					prevDict = actionDict;
    				}
    				return;
    			}
    		}
    		// An empty action list for this trigger removes its key from /AA.
    		if (t.getRaw(actionType) != null) {
    			t.remove(actionType);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public static void initWidgetDict(PdfDictionary dict, String name, String ftType, Rectangle2D rcBnd, double borderSize, PdfDictionary mkDict,  int pageRotation, String da) {
    	// /T and /FT are written only for a named field; an unnamed dictionary stays a pure widget
    	// that inherits them from its parent.
    	if (name != null) {
    		dict.put("T", new PDFString(name));
    		dict.put("FT", new PdfName(ftType));
    	}

    	dict.put("Subtype", new PdfName("Widget"));
    	dict.put("Type", new PdfName("Annot"));

    	// Set the field's rectangle
    	dict.put("Rect", RectUtil.toPdfPageRect(rcBnd, borderSize));
    	
    	// Propagate any rotation down to the widget.
    	if (pageRotation % 360 != 0) {
    		mkDict.put("R", new PdfNumber(pageRotation));
    	}
    	// Store the dictionary that contains the rotation, background, border and such
    	dict.put("MK", mkDict);

    	// Store the default appearance
    	dict.put("DA", new PDFString(da));

    	// Print flag
    	dict.put("F", new PdfNumber(4));
    }
    
    public JSAction getFormatAction() {
    	if (getTriggerActions() == null || getTriggerActions().getFormatActions() == null) {
    		return null;
    	}
    	Vector<Action> actions = getTriggerActions().getFormatActions();
		for (int i = 0; i < actions.size(); i++) {
			if (actions.get(i) instanceof JSAction) {
				return (JSAction)actions.get(i);
			}
		}
		return null;
    }

    public JSAction getKeystrokeAction() {
    	if (getTriggerActions() == null || getTriggerActions().getKeystrokeActions() == null) {
    		return null;
    	}
    	Vector<Action> actions = getTriggerActions().getKeystrokeActions();
		for (int i = 0; i < actions.size(); i++) {
			if (actions.get(i) instanceof JSAction) {
				return (JSAction)actions.get(i);
			}
		}
		return null;
    }

    public XmlElement getFieldElement() {
    	return this.fieldElement;
    }
    public XmlElement toElement() throws PDFException{
    	XmlElement ele = new XmlElement("field");
    	if (getFieldName() != null) {
    		ele.setAttribute("name", getFieldName());
    	}
    	for(Widget w : widgets) {
    		ele.addChild(((FormWidget)w).toXml());
    	}
    	
    	return ele;
    }
    private static class PositionComparator implements Comparator<FormField> {

		@Override
		public int compare(FormField f1, FormField f2) {
			XmlElement e1 = ((AbstractFormField)f1).fieldElement;
			XmlElement e2 = ((AbstractFormField)f2).fieldElement;
			if (e1 == null || e2 == null) {
				return 0;
			}
			
			// Coordinates come from the bound XML element's "y" and "x" attributes, compared in
			// ascending order.
			double y1 = NumberParser.parseDouble(e1.getAttribute("y"));
			double y2 = NumberParser.parseDouble(e2.getAttribute("y"));
			
			if (y1 < y2) {
				return -1;
			} else if (y1 > y2) {
				return 1;
			}
			
			// y values are equal. sort based on the X
			double x1 = NumberParser.parseDouble(e1.getAttribute("x"));
			double x2 = NumberParser.parseDouble(e2.getAttribute("x"));
			
			if (x1 < x2) {
				return -1;
			} else if (x1 > x2) {
				return 1;
			}
			
			return 0;
		}
    	
    }
}
