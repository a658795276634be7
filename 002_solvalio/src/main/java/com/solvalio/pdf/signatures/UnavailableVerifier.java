/*
 * Records that verification cannot run; with no byte ranges it never digests, and it leaves tested
 * unset.
 */
package com.solvalio.pdf.signatures;

/**
 * The verifier used when the cryptographic classes needed to check a signature could not be
 * loaded.
 */
public class UnavailableVerifier extends SignatureVerifier {
	public UnavailableVerifier() {
		validity.setException(new IllegalStateException("Signature verification support is not available."), "Unable to verify the signature.");
	}
}
