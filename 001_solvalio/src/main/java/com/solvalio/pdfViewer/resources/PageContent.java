/*
 * Interface for a page's content, read into drawn objects in drawing order, and for its
 * annotations. Both come back as raw Vectors, and either call may throw PDFException when reading
 * fails.
 */
package com.solvalio.pdfViewer.resources;

import com.solvalio.pdf.PDFException;

import java.util.Vector;

/**
 * A page whose content has been read into objects (text runs, images, paths), in the order the
 * content draws them, for extracting its text; and its annotations, for searching theirs.
 */
public interface PageContent {
	public Vector getObjects() throws PDFException;

	/**
	 * The annotations of the page, in the order of its /Annots.
	 */
	public Vector getAnnotations() throws PDFException;
}
