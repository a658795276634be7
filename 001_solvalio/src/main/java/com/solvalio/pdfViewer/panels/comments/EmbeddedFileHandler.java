/*
 * Declares saving of an embedded file, per-file checks for opening and saving, and whether any
 * files exist.
 */
package com.solvalio.pdfViewer.panels.comments;

import com.solvalio.pdf.IEmbeddedFile;

public interface EmbeddedFileHandler {

	void saveFile(IEmbeddedFile file);

	boolean isOpenable(IEmbeddedFile file);

	boolean isSaveable(IEmbeddedFile file);

	boolean hasFiles();
	
}
