/*
 * Models a form field that carries no value of its own: it is built through the shared field
 * constructor, reports fixed type and description strings, and leaves every load, write, value,
 * format and binding hook empty, so nothing specific to this type is read, written or changed.
 */
package com.solvalio.pdf.form.field;

import com.solvalio.pdf.form.acroform.AcroFormImpl;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.xml.XmlElement;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class UnknownField extends AbstractFormField {
	private static final String TYPE_NAME = "Unknown"; //$NON-NLS-1$
	private static final String TYPE_DESC = "Unkown"; //$NON-NLS-1$

	/**
	 * All setup is left to the parent constructor, which receives every argument unchanged.
	 */
	public UnknownField(AcroFormImpl acroForm, AbstractFormField parent, PdfDictionary dict, PageResources annotationFactory,
			int index, int tabIndex, FormOptions pc) throws PDFException {
		super(acroForm, parent, dict, annotationFactory, index, tabIndex, pc);
	}

	@Override
	public String getFieldTypeDesc() {
		return TYPE_DESC;
	}

	/**
	 * Always answers not empty, regardless of the dictionary's contents, while hasValue also
	 * always answers false.
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	protected boolean hasValue() {
		return false;
	}

	@Override
	protected void applyValue(Object value) throws PDFException {

	}

	@Override
	protected void applyDefault() throws PDFException {

	}

	@Override
	protected void populateElement(XmlElement fieldElement) {

	}

	@Override
	protected void applyFormat(XmlElement fieldElement, String formatXML) {

	}

	@Override
	protected void applyBinding(XmlElement xml, XmlElement bindElement) throws PDFException {

	}

	@Override
	protected void applyBindingMatch(XmlElement bindingItem, XmlElement bindingItemMatch, String associatedXFAItem)
			throws PDFException {

	}

	/**
	 * Nothing is read from the root dictionary, so there is no subclass state to reset or clear.
	 */
	@Override
	protected void loadSubclassData(AbstractFormField rootField, PdfDictionary rootDic) throws PDFException {
 
	}

	/**
	 * Adds no type-specific content when the field is written out.
	 */
	@Override
	protected void writeContent(PdfOutputWriter os) throws PDFException, IOException {

	}

	@Override
	protected void writeElement(XmlElement nextElement) throws PDFException {

	}

	@Override
	protected void loadValue(XmlElement valueElement, boolean reJustify) {

	}

	@Override
	protected void appendValue(StringBuffer fullXML, boolean omitNS) throws UnsupportedEncodingException {

	}

	@Override
	public String getTypeName() {
		return TYPE_NAME;
	}
}
