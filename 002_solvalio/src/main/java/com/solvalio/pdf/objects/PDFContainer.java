/*
 * Lets code read or set the reference of a dictionary, array, stream or wrapped indirect object
 * alike.
 */
package com.solvalio.pdf.objects;

/**
 * An object that holds other objects (a dictionary, an array or a stream) and knows the
 * indirect reference it is stored under, if any.
 */
public interface PDFContainer {
	public void setReference(PDFReference reference);

	public PDFReference getReference();
}
