package com.solvalio.pdf;

import java.io.File;
import java.io.IOException;

/**
 * A file embedded in a document: attached to the document itself or to a file attachment
 * annotation.
 */
public interface IEmbeddedFile {
	/**
	 * The name the file was attached under.
	 */
	public String getFileName();

	/**
	 * The description the document gives the file, or null.
	 */
	public String getDescription();

	/**
	 * Writes the file's content to a file on disk.
	 */
	public void saveFile(File file) throws IOException, PDFException;
}
