/*
 * Declares a signature field: whether it is signed and how validly, the signer's details, and
 * changes to its value. applySignature puts a signature in and clearSignature takes it out. The
 * custom property getters read two places: getCustomProperty reads the field dictionary, while
 * getSignCustomProperty reads the signature dictionary that is the field's value.
 */
package com.solvalio.pdf.form;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.SignatureValidity;
import com.solvalio.pdf.objects.PDFReference;

import java.util.Date;

/**
 * A signature field (/FT /Sig).
 */
public interface SignatureField extends FormField {

	public boolean hasBeenSigned();

	/**
	 * Reports how the signature checked out; isSignatureUntrusted picks out the case of a signed
	 * field whose certificate chain is not trusted.
	 */
	public SignatureValidity getSignatureValidity();

	/**
	 * Removes the signature value from the field.
	 * 
	 * @return true when a signature was removed
	 */
	public boolean clearSignature();

	/**
	 * Puts a signature into the field: the signature dictionary as its value and the signed
	 * appearance stream as its normal appearance.
	 */
	public void applySignature(PDFReference signatureDict, PDFReference appearanceStream) throws PDFException;

	/**
	 * @return true when the field is signed but the signer's certificate chain is not trusted
	 */
	public boolean isSignatureUntrusted();

	/**
	 * @return when the field was signed (/M), or null
	 */
	public Date getSignDateTime();

	public String getSignLocation();

	public String getSignContactInfo();

	public String getSignName();

	public String getSignReason();

	/**
	 * @return true when this is the document's author signature
	 */
	public boolean isSignAuthor();

	/**
	 * Stores a property of the host's own under key in the field dictionary.
	 */
	public void setCustomProperty(String key, String value) throws PDFException;

	/**
	 * @return a property of the host's own from the field dictionary, or null
	 */
	public String getCustomProperty(String key) throws PDFException;

	/**
	 * @return an entry of the signature dictionary (the field's value) as text, or null
	 */
	public String getSignCustomProperty(String key) throws PDFException;
}
