/*
 * A field with no type of its own that groups kid fields. Every value, binding, load and export
 * operation is passed on to each kid in turn, in the order getKids gives. Each kid is an
 * AbstractFormField, found through fieldKids. The parent reads only /DV for itself. When writing,
 * it wraps the kids' output: a /Kids array in FDF, an element of its own name in XML, and
 * '&'-joined pairs in an HTML query.
 */
package com.solvalio.pdf.form.field;

import com.solvalio.pdf.form.acroform.AcroFormImpl;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.form.FormField;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.xml.XmlElement;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * A field without a type of its own that groups other fields ("address" over "address.city").
 * It holds no value: its data, exports and script values are those of its kids.
 */
public class ParentField extends AbstractFormField {
	private static final String TYPE_DESC = "Parent"; //$NON-NLS-1$

	public ParentField(AcroFormImpl acroForm, AbstractFormField parent, PdfDictionary dict, PageResources context,
			int objID, int objGen, FormOptions pageContext) throws PDFException {
		super(acroForm, parent, dict, context, objID, objGen, pageContext);
	}

	/**
	 * Always returns a vector, empty when there are no kids, so callers loop without null checks.
	 * Each kid is cast to AbstractFormField.
	 */
	private Vector<AbstractFormField> fieldKids() {
		Vector<AbstractFormField> v = new Vector<AbstractFormField>();
		Vector<FormField> k = getKids();
		if (k != null) {
			for (int i = 0; i < k.size(); i++) {
				v.add((AbstractFormField) k.get(i));
			}
		}
		return v;
	}

	/**
	 * @return null: a parent gives its kids no type to inherit
	 */
	@Override
	public String getTypeName() {
		return null;
	}

	@Override
	public String getFieldTypeDesc() {
		return TYPE_DESC;
	}

	/**
	 * Empty when every kid is empty.
	 */
	@Override
	public boolean isEmpty() {
		// With no kids the loop does not run, so a parent without kids is empty.
		Vector<AbstractFormField> k = fieldKids();
		for (int i = 0; i < k.size(); i++) {
			if (!k.get(i).isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when empty, the way hasValue reports it for every field.
	 */
	@Override
	protected boolean hasValue() {
		return isEmpty();
	}

	/**
	 * A value set from script goes to every kid.
	 */
	@Override
	protected void applyValue(Object value) throws PDFException {
		Vector<AbstractFormField> k = fieldKids();
		for (int i = 0; i < k.size(); i++) {
			// Every kid gets the same value object, unchanged.
			k.get(i).applyValue(value);
		}
	}

	/**
	 * Without data, each kid takes its template default.
	 */
	@Override
	protected void applyDefault() throws PDFException {
		Vector<AbstractFormField> k = fieldKids();
		for (int i = 0; i < k.size(); i++) {
			k.get(i).applyDefault();
		}
	}

	/**
	 * The kids' field elements go into the parent's.
	 */
	@Override
	protected void populateElement(XmlElement fieldElement) {
		Vector<AbstractFormField> k = fieldKids();
		for (int i = 0; i < k.size(); i++) {
			// Each kid exports into the element the parent was given, so the kids' elements become
			// siblings under it.
			k.get(i).exportXml(fieldElement);
		}
	}

	/**
	 * Each kid writes its value into its own data element.
	 */
	@Override
	protected void applyFormat(XmlElement fieldElement, String formatXML) {
		Vector<AbstractFormField> k = fieldKids();
		for (int i = 0; i < k.size(); i++) {
			AbstractFormField kid = k.get(i);
			// Each kid is formatted with its own calcElement and matchName; the element and format
			// text passed to the parent are not used.
			kid.applyFormat(kid.calcElement, kid.matchName);
		}
	}

	/**
	 * Bound to a data element, the parent lets each kid take the child element of its name.
	 */
	@Override
	protected void applyBinding(XmlElement xml, XmlElement bindElement) throws PDFException {
		if (xml == null) {
			return;
		}
		Vector<AbstractFormField> k = fieldKids();
		for (int i = 0; i < k.size(); i++) {
			AbstractFormField kid = k.get(i);
			// Kids without a name, and kids that already have a calcElement, are skipped.
			if (kid.getFieldName() != null && kid.calcElement == null) {
				XmlElement child = xml.getChild(kid.getFieldName());
				if (child != null) {
					// A kid whose name has no child element under xml is left unbound.
					kid.applyBinding(child, kid.fieldElement);
				}
			}
		}
	}

	/**
	 * Bound through a reference, the kids read the attributes of their names.
	 */
	@Override
	protected void applyBindingMatch(XmlElement bindingItem, XmlElement bindingItemMatch, String associatedXFAItem)
			throws PDFException {
		if (bindingItem == null) {
			return;
		}
		Vector<AbstractFormField> k = fieldKids();
		for (int i = 0; i < k.size(); i++) {
			AbstractFormField kid = k.get(i);
			// Only kids whose name is an attribute of bindingItem are bound, and the name is
			// passed as the associated item.
			if (kid.getFieldName() != null && bindingItem.getAttribute(kid.getFieldName()) != null) {
				kid.applyBindingMatch(bindingItem, kid.fieldElement, kid.getFieldName());
			}
		}
	}

	/**
	 * A parent keeps only its default value (/DV) for the kids that have none.
	 */
	@Override
	protected void loadSubclassData(AbstractFormField rootField, PdfDictionary rootDic) throws PDFException {
		// Without /DV, defaultValue keeps whatever it held before.
		PdfObject dv = rootDic.get("DV"); //$NON-NLS-1$
		if (dv != null) {
			defaultValue = dv.getStringValue();
		}
	}

	/**
	 * The kids go out as the /Kids of the FDF field dictionary.
	 */
	@Override
	protected void writeContent(PdfOutputWriter os) throws PDFException, IOException {
		Vector<AbstractFormField> k = fieldKids();
		// For two kids this writes "/Kids [<<...>><<...>>]", with each kid's dictionary written by
		// the kid inside its own brackets.
		os.writeString("/Kids ["); //$NON-NLS-1$
		for (int i = 0; i < k.size(); i++) {
			os.writeString("<<"); //$NON-NLS-1$
			k.get(i).writePdfObject(os);
			os.writeString(">>"); //$NON-NLS-1$
		}
		os.writeString("]"); //$NON-NLS-1$
	}

	/**
	 * The kids' data elements go into one element of the parent's name.
	 */
	@Override
	protected void writeElement(XmlElement nextElement) throws PDFException {
		// The element is named by getSafeName and added to nextElement only after all kids have
		// written into it.
		XmlElement elem = new XmlElement(getSafeName());
		Vector<AbstractFormField> k = fieldKids();
		for (int i = 0; i < k.size(); i++) {
			k.get(i).writeElement(elem);
		}
		nextElement.addChild(elem);
	}

	/**
	 * Each kid reads the field element of its name.
	 */
	@Override
	protected void loadValue(XmlElement valueElement, boolean reJustify) throws PDFException {
		Vector<XmlElement> fields = valueElement.getChildren("field"); //$NON-NLS-1$
		Vector<AbstractFormField> k = fieldKids();
		for (int i = 0; i < k.size(); i++) {
			AbstractFormField kid = k.get(i);
			for (int j = 0; j < fields.size(); j++) {
				// Every field element whose name attribute matches is loaded, in order, so for
				// duplicate names the last one read is the one that stays.
				if (kid.getFieldName() != null && kid.getFieldName().equals(fields.get(j).getAttribute("name"))) { //$NON-NLS-1$
					kid.loadValue(fields.get(j), reJustify);
				}
			}
		}
	}

	/**
	 * The kids' query pairs, joined with '&'.
	 */
	@Override
	protected void appendValue(StringBuffer sb, boolean force) throws UnsupportedEncodingException {
		Vector<AbstractFormField> k = fieldKids();
		for (int i = 0; i < k.size(); i++) {
			int before = sb.length();
			// A separator is added only when the buffer has text that does not already end in '&'.
			if (before > 0 && sb.charAt(before - 1) != '&') {
				sb.append('&');
			}
			int mark = sb.length();
			k.get(i).appendValue(sb, force);
			// A kid that wrote nothing has the buffer cut back to before, which removes the '&'
			// just added. For example, "a=1" with a second kid writing "b=2" and a third writing
			// nothing ends as "a=1&b=2".
			if (sb.length() == mark) {
				sb.setLength(before);
			}
		}
	}
}
