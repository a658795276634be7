package com.solvalio.pdfViewer.resources;

import com.solvalio.pdf.PDFException;

import java.util.Vector;

/**
 * A page whose content has been read into objects (text runs, images, paths), in the order the
 * content draws them, for extracting its text.
 */
public interface PageContent {
	public Vector getObjects() throws PDFException;
}
