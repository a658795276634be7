/*
 * Contract for a collection of embedded-file attachments: add, remove and query them singly or as
 * a list, add rows, or add a java.io.File.
 */
package com.solvalio.pdfViewer.panels.attachments;

import com.solvalio.pdf.IEmbeddedFile;

import java.io.File;
import java.util.List;

public interface AttachmentHandler {
	public void addAttachment(IEmbeddedFile file);
	public void removeAttachment(IEmbeddedFile file);
	public boolean containsAttachment(IEmbeddedFile file);
	public boolean addItem(AttachmentRow file);
	public boolean addAttachments(List<IEmbeddedFile> file);
	public boolean isEmpty();
	public boolean addFile(File f);
}
