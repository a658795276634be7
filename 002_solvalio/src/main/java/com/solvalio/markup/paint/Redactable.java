package com.solvalio.markup.paint;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Redaction;

import java.awt.Shape;
import java.util.List;

/**
 * An element whose content can be redacted: the parts under redaction annotations are painted
 * over in its own data.
 */
public interface Redactable {

	/**
	 * The element's outline in the page's space, which the redactions are matched against.
	 */
	public Shape getArea();

	/**
	 * Redacts the parts under the redactions; l is told the index of each page whose content was
	 * changed with it. False when nothing could be done.
	 */
	public boolean redact(List<? extends Redaction> redactions, PageIndexListener l) throws PDFException;
}
