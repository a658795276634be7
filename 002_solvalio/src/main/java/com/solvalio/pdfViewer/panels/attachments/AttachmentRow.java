package com.solvalio.pdfViewer.panels.attachments;

import com.solvalio.pdf.IEmbeddedFile;

/**
 * An item shown in an attachment list.
 */
public interface AttachmentRow {
	/**
	 * The name may be null or empty; renderers then show "<untitled>".
	 */
	public IEmbeddedFile getEmbeddedFile();
	public String getName();
	public String getDetails();
	public boolean matches(Object object);
	public boolean isAttached();
	public String getDescription();
	public void setName(String fileName);

	/**
	 * Changes the description the list shows and the document keeps for the file.
	 */
	public void setDescription(String description);

	/**
	 * Whether the file is still in the document; rows that are not are dropped from the list.
	 */
	public boolean isValid();
}
