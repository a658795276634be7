/*
 * Carries out a SubmitForm action. It chooses the fields from the action's field list and exclude
 * flag, or takes all top-level fields. It writes them into memory in the one format the flags
 * select. Only after that is the URL checked and the bytes passed either to the e-mail handler
 * (mailto) or to the controller. Export and send failures come back as PDFException, with the
 * cause attached when there is one.
 */
package com.solvalio.pdf.form.field;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.ISubmitActionEmailHandler;
import com.solvalio.pdf.actions.SubmitFormAction;
import com.solvalio.pdf.form.AcroForm;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.form.acroform.AcroFormImpl;
import com.solvalio.pdf.util.SubmitController;
import com.solvalio.pdf.writer.ObjectWriter;
import com.solvalio.pdf.writer.PdfWriter;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Vector;

/**
 * Runs a SubmitForm action: writes the form data in the format the action's flags ask for and
 * sends it to the action's URL, or, for a mailto URL, hands it to the e-mail handler.
 */
public class SubmitHandler {
	/**
	 * The action's field list names the fields to leave out rather than the ones to send.
	 */
	public static final int FLAG_EXCLUDE = 0x1;
	/**
	 * Fields without a value are sent too (HTML format).
	 */
	public static final int FLAG_INCLUDE_NO_VALUE_FIELDS = 0x2;
	/**
	 * The data is sent as an HTML form (application/x-www-form-urlencoded) instead of FDF.
	 */
	public static final int FLAG_EXPORT_FORMAT = 0x4;
	/**
	 * The data is sent as XFDF.
	 */
	public static final int FLAG_XFDF = 0x20;
	/**
	 * The whole document is sent as PDF.
	 */
	public static final int FLAG_SUBMIT_PDF = 0x100;

	private static final String MAILTO = "mailto"; //$NON-NLS-1$

	/**
	 * Submits the form.
	 * 
	 * @param action the SubmitForm action
	 * @param form the document's form
	 * @param controller sends the data to the URL and shows the server's answer
	 * @param emailHandler takes the data of a mailto URL; without one a mailto submit fails
	 * @param version the version of the viewer, named in the error when the action asks for the
	 *            whole document
	 */
	public static void submit(SubmitFormAction action, AcroForm form, SubmitController controller,
			ISubmitActionEmailHandler emailHandler, String version) throws PDFException {
		// Without a form nothing is written or sent and no error is raised.
		if (form == null) {
			return;
		}
		int flags = action.getFlags();

		AcroFormImpl formImpl = (AcroFormImpl) form;
		// A field list selects, or with the exclude flag leaves out, the listed fields. Without a
		// list, all top-level fields are used whatever the flags say.
		Vector fields = action.getFields() != null ? formImpl.selectFields(action.getFields(), (flags & FLAG_EXCLUDE) != 0)
				: formImpl.getTopLevelFields();

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		String contentType;
		String fileName;
		try {
			// The flags are checked in a fixed order (PDF, XFDF, HTML, then the action's XML
			// setting, then FDF), so with several set the first wins. For example, flags 0x24 give
			// XFDF.
			if ((flags & FLAG_SUBMIT_PDF) != 0) {
				writeDocument(formImpl.getDocument(), data, version);
				contentType = "application/pdf"; //$NON-NLS-1$
				fileName = "document.pdf"; //$NON-NLS-1$
			} else if ((flags & FLAG_XFDF) != 0) {
				formImpl.exportAsXFDF(data, formImpl.getSourceName(), false, fields);
				contentType = "application/vnd.adobe.xfdf"; //$NON-NLS-1$
				fileName = "data.xfdf"; //$NON-NLS-1$
			} else if ((flags & FLAG_EXPORT_FORMAT) != 0) {
				// The query text is sent as UTF-8 bytes.
				data.write(toHtmlFormData(fields, (flags & FLAG_INCLUDE_NO_VALUE_FIELDS) != 0).getBytes("UTF-8")); //$NON-NLS-1$
				contentType = "application/x-www-form-urlencoded"; //$NON-NLS-1$
				fileName = "data.txt"; //$NON-NLS-1$
			} else if (action.isAsXML()) {
				// XML export is given no field list, unlike XFDF and FDF.
				formImpl.exportAsXML(data, false, false);
				contentType = "application/xml"; //$NON-NLS-1$
				fileName = "data.xml"; //$NON-NLS-1$
			} else {
				formImpl.exportAsFDF(data, formImpl.getSourceName(), false, fields);
				contentType = "application/vnd.fdf"; //$NON-NLS-1$
				fileName = "data.fdf"; //$NON-NLS-1$
			}
		} catch (IOException e) {
			throw new PDFException("Error writing the form data (" + e.getMessage() + ")", e); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// The URL is checked only after the data has been written, so a bad URL fails after the
		// export has run.
		URL url = action.getSubmitURL();
		if (url == null) {
			throw new PDFException("Invalid submit URL: " + action.getSubmitURLString()); //$NON-NLS-1$
		}
		// The protocol is compared without regard to case, so "MAILTO" is handled as mailto.
		if (MAILTO.equalsIgnoreCase(url.getProtocol())) {
			if (emailHandler == null) {
				throw new PDFException("No e-mail handler is set to send the form data to " + url.getPath()); //$NON-NLS-1$
			}
			// The handler gets the action, the bytes and the file name chosen above, but not the
			// content type.
			emailHandler.handleSubmitEmail(action, data.toByteArray(), fileName);
		} else {
			try {
				// The controller gets the content type instead of the file name.
				controller.submit(url, data.toByteArray(), contentType);
			} catch (IOException e) {
				throw new PDFException("Error submitting the form to " + url + " (" + e.getMessage() + ")", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
	}

	/**
	 * Writes the whole document, with the fields as they are filled in, through the writer the
	 * document was read with. A document read without a writer cannot be written.
	 */
	static void writeDocument(IPDFDocument document, OutputStream os, String version) throws IOException, PDFException {
		// A document that is not a PDFDocumentImpl gives a null writer and fails the check below,
		// just as one whose writer is not a PdfWriter does.
		ObjectWriter writer = document instanceof PDFDocumentImpl ? ((PDFDocumentImpl) document).getResourceManager().getObjectWriter() : null;
		if (!(writer instanceof PdfWriter)) {
			throw new PDFException("The viewer " + version + " cannot submit the whole document as PDF."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The field values were changed in their dictionaries, so the whole document is written.
		((PDFDocumentImpl) document).markChanged();
		((PdfWriter) writer).write(os);
	}

	/**
	 * The fields as an HTML form query: name=value pairs joined by '&', each field (or the kids of
	 * a parent field) writing its own pairs.
	 */
	static String toHtmlFormData(Vector fields, boolean includeNoValueFields) throws IOException {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fields.size(); i++) {
			int before = sb.length();
			if (before > 0) {
				sb.append('&');
			}
			int mark = sb.length();
			((AbstractFormField) fields.get(i)).appendValue(sb, includeNoValueFields);
			// A field that wrote nothing has the buffer cut back to before, dropping its '&'. For
			// example, with three fields where the second is empty: "a=1", then "a=1&" is cut back
			// to "a=1", then "a=1&c=3".
			if (sb.length() == mark) {
				sb.setLength(before);
			}
		}
		return sb.toString();
	}
}
