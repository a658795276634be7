package com.solvalio.pdf.form;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.SignatureValidity;
import com.solvalio.pdf.objects.PDFReference;

/**
 * A signature field (/FT /Sig).
 */
public interface SignatureField extends FormField {

	public boolean hasBeenSigned();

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
}
