package com.solvalio.pdfViewer;

import com.solvalio.pdf.PDFException;

import java.net.URL;

/**
 * Opens the other PDF documents that a viewer's document points to (GoToR actions, links to PDF
 * URLs, launch actions on PDF files), so that the host program can open them its own way, for
 * example in a new window. The host sets one with BookmarkTreePanel.setDocumentOpener; without
 * one the viewer loads such documents in place of its own.
 */
public interface IDocumentOpener {
	/**
	 * Opens a PDF file that a document points to.
	 * 
	 * @param viewer the viewer whose document holds the link
	 * @param fileName the file, resolved against the folder of the viewer's document
	 * @param destinationName the named destination to go to, or null
	 * @param pageNumber the 1-based page to go to when no destination is named, -1 for none
	 * @param newWindow whether the document asks for a new window
	 */
	public void openRemote(PDFViewerBean viewer, String fileName, String destinationName, int pageNumber, boolean newWindow)
			throws PDFException;

	/**
	 * Opens a PDF document from a URL that a link points to.
	 */
	public void openURL(PDFViewerBean viewer, URL url) throws PDFException;
}
