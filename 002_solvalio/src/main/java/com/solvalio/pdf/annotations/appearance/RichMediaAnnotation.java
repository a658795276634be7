/*
 * Generic annotation fixed to the RichMedia subtype; it passes the page height and document
 * context on unchanged.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.font.DocumentContext;

/**
 * A rich media annotation (subtype /RichMedia), shown by its appearance stream.
 */
public class RichMediaAnnotation extends GenericAnnotation {

	public RichMediaAnnotation(double pageHeight, DocumentContext documentContext) {
		super(pageHeight, documentContext, "RichMedia");
	}
}
