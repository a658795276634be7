/*
 * Holds one embedded file's name, description, dates and contents, either read from a file
 * specification dictionary by fromDictionary or built new through the constructor. The contents
 * live in a CompressedStream, and size, checksum, deflated bytes, streams and saving all go to it.
 * Each of these gives an empty answer (0, null, an empty stream, nothing written) when there are
 * no contents, except saveFile, which throws. The dictionary the file came from is kept so that
 * EmbeddedFileUpdater can write changes back into it.
 */
package com.solvalio.pdfViewer.document;

import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.CompressedStream;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * A file embedded in a document (the target of a file specification with an /EF stream, of the
 * document's /EmbeddedFiles or of a file attachment annotation): its name, description, dates,
 * and its contents, kept deflated by their source.
 */
public class EmbeddedFile implements IEmbeddedFile {
	private String fileName;
	private String description;
	/**
	 * Null means the file has no contents; every accessor below checks for it.
	 */
	private CompressedStream source;
	private Date modDate;
	private Date creationDate;

	/**
	 * The file specification dictionary it was read from, or null for a new file.
	 */
	private PdfDictionary fileSpec;

	/**
	 * @param fileName
	 *            the name of the file, or null
	 * @param source
	 *            its contents, or null while it has none
	 * @param modDate
	 *            when it was last changed, or null
	 * @param creationDate
	 *            when it was made, or null
	 */
	public EmbeddedFile(String fileName, CompressedStream source, Date modDate, Date creationDate) {
		this.fileName = fileName;
		this.source = source;
		this.modDate = modDate;
		this.creationDate = creationDate;
	}

	/**
	 * The file of a file specification dictionary: its name (/UF, else /F), description (/Desc)
	 * and, when it embeds one (/EF /F), its stream with the dates of its /Params.
	 */
	public static EmbeddedFile fromDictionary(PdfDictionary fileSpec) throws PDFException {
		// /UF is tried first and /F second; a value that is not a PDF string counts as missing, so
		// the name can end up null.
		String name = textOf(fileSpec.get("UF")); //$NON-NLS-1$
		if (name == null)
			name = textOf(fileSpec.get("F")); //$NON-NLS-1$

		CompressedStream source = null;
		Date modDate = null;
		Date creationDate = null;
		PdfObject ef = fileSpec.get("EF"); //$NON-NLS-1$
		// When /EF or its /F is missing or is not a stream, the file is still made, with no
		// contents and no dates.
		if (ef instanceof PdfDictionary) {
			PdfObject stream = ((PdfDictionary) ef).get("F"); //$NON-NLS-1$
			if (stream instanceof PDFStream) {
				try {
					// The fully qualified class is a different CompressedStream from the imported
					// one; the assignment shows it is a subtype of it. The stream is decoded fully
					// here, so a decode failure stops the whole read.
					source = new com.solvalio.pdf.annotations.actions.CompressedStream(((PDFStream) stream).getDecodedData());
				} catch (IOException e) {
					throw new PDFException("Error reading embedded file: " + e.getMessage()); //$NON-NLS-1$
				}
				// The dates come from the stream's own /Params, so they are read only when there
				// is a stream.
				PdfObject params = ((PdfDictionary) stream).get("Params"); //$NON-NLS-1$
				if (params instanceof PdfDictionary) {
					modDate = dateOf(((PdfDictionary) params).get("ModDate")); //$NON-NLS-1$
					creationDate = dateOf(((PdfDictionary) params).get("CreationDate")); //$NON-NLS-1$
				}
			}
		}

		EmbeddedFile file = new EmbeddedFile(name, source, modDate, creationDate);
		// The description and dictionary are set after construction, because the constructor takes
		// neither.
		file.description = textOf(fileSpec.get("Desc")); //$NON-NLS-1$
		file.fileSpec = fileSpec;
		return file;
	}

	private static String textOf(PdfObject obj) {
		// Anything that is not a PDF string, null included, gives null.
		return obj instanceof PDFString ? ((PDFString) obj).getTextValue() : null;
	}

	private static Date dateOf(PdfObject obj) {
		// Parsed from the raw string value; anything that is not a string gives null.
		return obj instanceof PDFString ? RectUtil.parsePdfDate(obj.getStringValue()) : null;
	}

	/**
	 * The file specification dictionary the file was read from, null for a new file.
	 */
	public PdfDictionary getFileSpec() {
		return fileSpec;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public CompressedStream getSource() {
		return source;
	}

	public void setSource(CompressedStream source) {
		this.source = source;
	}

	public Date getModDate() {
		return modDate;
	}

	public void setModDate(Date modDate) {
		this.modDate = modDate;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	/**
	 * The size of the contents in bytes; 0 when there are none.
	 */
	public int getSize() throws IOException, PDFException {
		return source != null ? source.getLength() : 0;
	}

	/**
	 * The contents deflated (as a FlateDecode stream holds them); null when there are none.
	 */
	public byte[] getDeflatedContents() throws IOException, PDFException {
		return source != null ? source.getEncodedBytes() : null;
	}

	/**
	 * The contents; an empty stream when there are none.
	 */
	public InputStream getInputStream() throws IOException, PDFException {
		// A new empty stream is made on each call when there are no contents.
		return source != null ? source.openInflatedStream() : new ByteArrayInputStream(new byte[0]);
	}

	/**
	 * The MD5 digest of the contents; null when there are none.
	 */
	public byte[] getCheckSum() throws PDFException, IOException {
		return source != null ? source.md5Checksum() : null;
	}

	/**
	 * Writes the contents to the stream; nothing when there are none.
	 */
	public void write(OutputStream out) throws IOException {
		if (source != null)
			source.writeTo(out);
	}

	/**
	 * Saves the contents as the file.
	 */
	public void saveFile(File file) throws IOException, PDFException {
		// Unlike write, which does nothing when there are no contents, saving throws before any
		// file is touched.
		if (source == null)
			throw new PDFException("The embedded file has no contents."); //$NON-NLS-1$
		source.saveToFile(file);
	}
}
