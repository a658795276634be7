/*
 * Stands for a signature that could not be read: it records the error and never digests, because
 * initialize skips a verifier that has an exception and no byte ranges.
 */
package com.solvalio.pdf.signatures;

/**
 * The verifier of a signature whose data could not be read: it reports what went wrong.
 */
public class ErrorVerifier extends SignatureVerifier {
	public ErrorVerifier(Throwable error) {
		validity.setException(error, "Error reading the signature.");
		// Looked at and found unusable: the signature shows as not valid, with the reason.
		validity.setTested(true);
	}
}
