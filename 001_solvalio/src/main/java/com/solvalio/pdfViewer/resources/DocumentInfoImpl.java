/*
 * Answers document-information queries from the Info and root dictionaries given at construction.
 * Each text field is one lookup by key through getEntry, and each date is that text passed to
 * RectUtil.parseDate. The XMP metadata is the decoded Metadata stream of the root, turned into a
 * string in the caller's encoding. A missing dictionary or entry gives null rather than an error.
 */
package com.solvalio.pdfViewer.resources;

import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;

import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * Document information read from the Info dictionary of the trailer and the Metadata stream of
 * the catalog.
 */
public class DocumentInfoImpl implements DocumentInfo {
	private int pageCount;
	private PdfDictionary info;
	private PdfDictionary root;

	public DocumentInfoImpl(int pageCount, PdfDictionary info, PdfDictionary root) {
		this.pageCount = pageCount;
		this.info = info;
		this.root = root;
	}

	public int getPageCount() {
		return pageCount;
	}

	public String getTitle() {
		return getEntry("Title");
	}

	public String getAuthor() {
		return getEntry("Author");
	}

	public String getSubject() {
		return getEntry("Subject");
	}

	public String getKeywords() {
		return getEntry("Keywords");
	}

	public String getCreator() {
		return getEntry("Creator");
	}

	public String getProducer() {
		return getEntry("Producer");
	}

	public Date getCreationDate() {
		return RectUtil.parseDate(getEntry("CreationDate"));
	}

	public Date getModDate() {
		return RectUtil.parseDate(getEntry("ModDate"));
	}

	public String getTrapped() {
		return getEntry("Trapped");
	}

	public String getXMPMetadata(String encoding) throws PDFException {
		// No root, or a Metadata entry that is not a stream, means no XMP and gives null.
		if (root == null)
			return null;
		PdfObject metadata = root.get("Metadata");
		if (!(metadata instanceof PDFStream))
			return null;
		byte[] data = ((PDFStream) metadata).getDecodedData();
		try {
			return new String(data, encoding);
		} catch (UnsupportedEncodingException e) {
			// An unknown encoding name becomes a PDFException, so callers handle one exception
			// type.
			throw new PDFException("Unsupported encoding " + encoding);
		}
	}

	/**
	 * The text of an entry of the Info dictionary (a string's text, a name's name), or null.
	 */
	private String getEntry(String key) {
		if (info == null)
			return null;
		try {
			PdfObject value = info.get(key);
			return value == null ? null : value.getStringValue();
		} catch (PDFException e) {
			// An entry that cannot be read as text is treated as absent.
			return null;
		}
	}
}
