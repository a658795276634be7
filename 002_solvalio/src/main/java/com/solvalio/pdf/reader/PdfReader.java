/*
 * Extends the cross-reference loader with what a writer needs. The constructor loads the source
 * through the inherited load, then copies the loader's handler and offset and picks the
 * cross-reference form from the trailer's type. As an ObjectWriter it returns itself as the
 * document and adds objects to the loader's table. The protected no-argument constructor leaves
 * content, handler and offset unset.
 */
package com.solvalio.pdf.reader;

import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.XRefDocumentLoader;
import com.solvalio.pdf.encryption.StandardSecurityHandler;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.source.PDFContent;
import com.solvalio.pdf.source.PDFSource;
import com.solvalio.pdf.writer.ObjectWriter;

import java.io.IOException;
import java.util.Vector;

/**
 * A loaded document as the writer sees it: the loader's object table and trailer, and what a
 * save needs to know about the file the document was read from.
 */
public class PdfReader extends XRefDocumentLoader implements ObjectWriter {
	/**
	 * The start of the file header; the version number follows it.
	 */
	protected static final byte[] header = { '%', 'P', 'D', 'F', '-' };

	/**
	 * The bytes of the file as it was loaded: an unchanged document is saved by copying them, and
	 * an incremental save appends to them. Null for a document built in memory.
	 */
	protected PDFContent content;

	/**
	 * The handler that the objects of content are encrypted with, null when the file is not
	 * encrypted.
	 */
	protected StandardSecurityHandler readerSecurityHandler;

	/**
	 * How the cross-reference of a save is written: 0 as a table, 1 as a cross-reference stream.
	 * A file read through a cross-reference stream is saved with one again.
	 */
	protected int writeMode = 0;

	/**
	 * The offset of the last cross-reference section of content, which an incremental save
	 * links to with Prev.
	 */
	protected long lastXRefOffset;

	/**
	 * References whose objects are left out of a full save.
	 */
	protected Vector<PDFReference> removedRefs;

	private boolean linearizing;

	protected PdfReader() {
	}

	public PdfReader(PDFSource source, IPassword pwdH) throws PDFException, IOException {
		content = source.getContent();
		load(content, pwdH);
		// Read right after load, so they hold the loader's values for this file, and they keep
		// them if the loader's own fields change later.
		readerSecurityHandler = securityHandler;
		lastXRefOffset = xrefOffset;
		if (trailer instanceof PDFStream)
			writeMode = 1;
	}

	/**
	 * Objects are saved in object streams when the file kept them in object streams.
	 */
	public boolean useObjectStreams() {
		// False when no object streams were recorded, including when the collection is null.
		return objectStreams != null && objectStreams.size() > 0;
	}

	public boolean isLinearizing() {
		return linearizing;
	}

	public void setLinearizing(boolean linearizing) {
		this.linearizing = linearizing;
	}

	/**
	 * Adds an object under the next free object number.
	 */
	public PDFReference addObject(PdfObject obj) {
		return addIndirectObject(obj);
	}

	public XRefDocumentLoader getDocument() {
		return this;
	}
}
