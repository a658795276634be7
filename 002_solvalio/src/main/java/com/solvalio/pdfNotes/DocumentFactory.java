/*
 * Every path ends in the PdfResources constructor, followed by DocumentUtil.setLicenseState on the
 * result. Byte arrays are wrapped in an in-memory PDFSource. A new document is the bytes of a
 * minimal PDF, built by emptyPdf and opened from memory like any other.
 */
package com.solvalio.pdfNotes;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.ByteArraySource;
import com.solvalio.pdf.source.PDFContent;
import com.solvalio.pdf.source.PDFSource;
import com.solvalio.pdfViewer.doc.DocumentUtil;

import java.nio.charset.StandardCharsets;

/**
 * Makes the documents the notes bean edits: PDFs opened as editable documents (PdfResources,
 * whose pages are PdfPage) and new empty ones, each registered with the bean's licence state as
 * the viewer registers the documents it opens.
 */
public class DocumentFactory {

	/**
	 * Opens the PDF file of the given name for editing; a null password handler takes the bean's.
	 */
	public static PdfResources openDocument(PDFNotesBean notesBean, String fileName, IPassword password) throws PDFException {
		// The licence state is set right after opening, before the document reaches any caller.
		PdfResources doc = new PdfResources(fileName, password != null ? password : notesBean.getPasswordHandler());
		DocumentUtil.setLicenseState(doc, PDFNotesBean.documentLicenseState());
		return doc;
	}

	/**
	 * Opens the PDF of the source for editing; a null password handler takes the bean's.
	 */
	public static PdfResources openDocument(PDFNotesBean notesBean, PDFSource source, IPassword password) throws PDFException {
		PdfResources doc = new PdfResources(source, password != null ? password : notesBean.getPasswordHandler());
		DocumentUtil.setLicenseState(doc, PDFNotesBean.documentLicenseState());
		return doc;
	}

	/**
	 * Opens the PDF of the given bytes for editing.
	 */
	public static PdfResources openDocument(PDFNotesBean notesBean, byte[] data, IPassword password) throws PDFException {
		// The bytes are only wrapped here; the source overload does the opening and the licence
		// registration.
		return openDocument(notesBean, new BytesSource(data), password);
	}

	/**
	 * A new document without pages, to which pages are appended (for example the pages extracted
	 * from another).
	 */
	public static PdfResources newDocument(PDFNotesBean notesBean) throws PDFException {
		// The null password makes the bean's password handler apply, as for any opened document.
		return openDocument(notesBean, emptyPdf(), null);
	}

	/**
	 * The bytes of a PDF whose catalog holds an empty page tree.
	 */
	private static byte[] emptyPdf() {
		// Object 1 is the catalog, which points at object 2, the page tree with no kids. Object
		// numbers follow the array order, so the reference 2 0 R holds only while the page tree
		// stays second.
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [] /Count 0 >>" }; //$NON-NLS-1$ //$NON-NLS-2$
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n"); //$NON-NLS-1$
		int[] offsets = new int[objects.length];
		for (int i = 0; i < objects.length; i++) {
			// Each object's offset is the builder's length before the object is written. Every
			// character here is one ISO-8859-1 byte, so character offsets equal byte offsets.
			offsets[i] = pdf.length();
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		int xref = pdf.length();
		// The table starts at object 0, the head of the free list, so it has objects.length + 1
		// entries, here 3.
		pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n"); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < objects.length; i++)
			pdf.append(String.format("%010d 00000 n \n", offsets[i])); //$NON-NLS-1$
		// The trailer's Size matches the table, Root names the catalog, and startxref gives the
		// table offset computed above.
		pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// ISO-8859-1 maps each of these ASCII characters to exactly one byte, keeping the computed
		// offsets valid.
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * The bytes of a document held in memory.
	 */
	private static class BytesSource implements PDFSource {
		private final ByteArraySource content;

		BytesSource(byte[] data) {
			content = new ByteArraySource(data);
		}

		public String getName() {
			// A byte source has a fixed name and no path, since no file stands behind it.
			return "stream"; //$NON-NLS-1$
		}

		public String getPath() {
			return null;
		}

		public PDFContent getContent() {
			return content;
		}

		/**
		 * Compares by identity: two byte sources are equal only when they are the same object,
		 * even if they hold the same bytes.
		 */
		public boolean equals(PDFSource source) {
			return source == this;
		}
	}
}
