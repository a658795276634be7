package com.solvalio.pdfViewer.panels.impl;

import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdfViewer.panels.attachments.AttachmentRow;

import java.io.File;
import java.util.List;

/**
 * What the host of an attachment list does with the files the user acts on in it: the list
 * shows the rows, the handler opens, saves, adds, converts and deletes.
 */
public interface AttachmentActionHandler {
	/**
	 * Opens the file, as the Open button and a double click ask.
	 */
	public void openFile(IEmbeddedFile file);

	/**
	 * Converts the one selected file into a PDF, as the Convert button asks; called only when
	 * canHandle said yes for it.
	 */
	public void fileSelected(IEmbeddedFile file);

	/**
	 * Whether fileSelected can convert the file; the Convert button is enabled only then.
	 */
	public boolean canHandle(IEmbeddedFile file);

	/**
	 * Saves the files where the user chooses.
	 * 
	 * @return whether they were saved
	 */
	public boolean saveFiles(List<IEmbeddedFile> files);

	/**
	 * Deletes the attachment of the row, as the Delete button and key ask.
	 * 
	 * @return whether it was deleted
	 */
	public boolean handleItem(AttachmentRow item);

	/**
	 * Adds an attachment the user chooses, as the Add button asks.
	 * 
	 * @return whether one was added
	 */
	public boolean canAdd();

	/**
	 * Attaches a file from disk to the document.
	 * 
	 * @return whether it was attached
	 */
	public boolean addFile(File file);
}
