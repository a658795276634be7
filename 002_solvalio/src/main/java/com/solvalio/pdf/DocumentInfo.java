/*
 * Read-only view of a document's descriptive data: the page count, the standard
 * information-dictionary entries as strings and dates, and the catalog's XMP metadata on request.
 * Of the getters, only getXMPMetadata declares PDFException, and it takes the encoding used to
 * turn the stream into text.
 */
package com.solvalio.pdf;

import java.util.Date;

/**
 * The information a document gives about itself: its page count, the entries of its document
 * information dictionary and its XMP metadata. Entries the document lacks are null.
 */
public interface DocumentInfo {
	public int getPageCount();

	public String getTitle();

	public String getAuthor();

	public String getSubject();

	public String getKeywords();

	public String getCreator();

	public String getProducer();

	public Date getCreationDate();

	public Date getModDate();

	/**
	 * True, False or Unknown: whether the document has been trapped for printing.
	 */
	public String getTrapped();

	/**
	 * The XMP metadata stream of the catalog as text in the given encoding.
	 */
	public String getXMPMetadata(String encoding) throws PDFException;
}
