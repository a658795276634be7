package com.solvalio.pdf;

/**
 * What a signature is made with and how it is encoded.
 */
public class SigningInformation {

	/**
	 * A detached PKCS#7 signature (SubFilter adbe.pkcs7.detached).
	 */
	public static final int FORMAT_PKCS7 = 0;

	/**
	 * A detached CAdES signature as PAdES asks for (SubFilter ETSI.CAdES.detached).
	 */
	public static final int FORMAT_PADES = 1;
}
