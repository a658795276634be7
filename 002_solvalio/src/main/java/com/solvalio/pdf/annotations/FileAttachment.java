/*
 * Holds an embedded file. Its contents can be set from bytes, a stream or a file, and read back as
 * raw or deflated bytes, as a stream or as a checksum, or written to a stream or a file. The name,
 * size and checksum describe the stored data, next to the icon and pop-up text shown on the page.
 */
package com.solvalio.pdf.annotations;

import com.solvalio.pdf.PDFException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file attachment annotation (subtype /FileAttachment).
 */
public interface FileAttachment extends Annotation {

	/** The text shown in the pop-up of the attachment. */
	public String getPopupText();

	/**
	 * The name of the icon drawn on the page, such as PushPin or Paperclip.
	 */
	public String getIconName();

	public void setPopupText(String inPopupText);

	public void setIconName(String inIconName);

	public void setFileContents(byte[] inData) throws PDFException, IOException;

	public void setFileContents(InputStream inSourceStream) throws PDFException, IOException;

	public void setFileContents(File inSourceFile) throws PDFException, IOException;

	public String getFileName();

	public void setFileName(String inFileName);

	public int getFileSize() throws IOException, PDFException;

	public byte[] getDeflatedContents() throws IOException, PDFException;

	public InputStream getInputStream() throws IOException, PDFException;

	public byte[] getCheckSum() throws PDFException, IOException;

	public void writeContents(OutputStream inOutputStream) throws IOException;

	public void saveFile(File inFile) throws PDFException, IOException;
}
