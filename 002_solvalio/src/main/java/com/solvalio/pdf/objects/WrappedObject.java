/*
 * Implementations return, from unwrap, the PdfObject they stand in for.
 */
package com.solvalio.pdf.objects;

/**
 * An object that stands in for another one; copying a document stores the object it wraps.
 */
public interface WrappedObject {
	public PdfObject unwrap();
}
