/*
 * Presents one embedded file as a row in the attachments list: its name and description come from
 * the file, details are always empty, and the row always reports itself attached and valid.
 * Renames and description changes reach the file only when it is an EmbeddedFile and are otherwise
 * ignored. Rows are matched and sorted by file name.
 */
package com.solvalio.pdfViewer.panels.attachments;

import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdfViewer.document.EmbeddedFile;

public class FileAttachmentRow implements AttachmentRow, Comparable<FileAttachmentRow> {
	private IEmbeddedFile file;
	
	public FileAttachmentRow(IEmbeddedFile file) {
		this.file = file;
	}

	@Override
	public IEmbeddedFile getEmbeddedFile() {
		return file;
	}

	@Override
	public String getName() {
		return file.getFileName();
	}

	@Override
	public String getDetails() {
		return "";
	}

	@Override
	public boolean matches(Object target) {
		// Only another FileAttachmentRow can match, and only with exactly the same file name, case
		// included.
		if (target instanceof FileAttachmentRow) {
			return file.getFileName().equals(((FileAttachmentRow)target).getName()); 
			
		}
		return false;
	}

	@Override
	public boolean isAttached() {
		return true;
	}

	@Override
	public String getDescription() {
		return file.getDescription();
	}

	@Override
	public void setName(String name) {
		if (file instanceof EmbeddedFile) {
			((EmbeddedFile)file).setFileName(name);
		}
	}

	@Override
	public void setDescription(String description) {
		// As with the name, only an EmbeddedFile keeps a new description.
		if (file instanceof EmbeddedFile) {
			((EmbeddedFile)file).setDescription(description);
		}
	}

	/**
	 * A file attached to the document stays valid until the list is loaded again.
	 */
	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public int compareTo(FileAttachmentRow o) {
		// Uses String ordering, which is case-sensitive, so "B.pdf" sorts before "a.pdf".
		return getName().compareTo(o.getName());
	}

}
