/*
 * Records the filter and sub filter it cannot check and marks itself tested; with no byte ranges
 * it never digests, so that exception is all it reports.
 */
package com.solvalio.pdf.signatures;

/**
 * The verifier of a signature whose filter and sub filter name a format that is not supported.
 */
public class UnsupportedVerifier extends SignatureVerifier {
	public UnsupportedVerifier(String filter, String subFilter) {
		validity.setException(new IllegalArgumentException("Filter " + filter + ", SubFilter " + subFilter), "Unsupported signature format.");
		// Looked at and found unusable: the signature shows as not valid, with the reason.
		validity.setTested(true);
	}
}
