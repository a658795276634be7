/*
 * Registers the Bouncy Castle provider, which the signature classes request by name through
 * PROVIDER.
 */
package com.solvalio.pdf.signatures;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Makes the Bouncy Castle provider, which the verifiers ask for by name, available.
 */
public class SignatureSupport {
	public static final String PROVIDER = BouncyCastleProvider.PROVIDER_NAME;

	/**
	 * Registers the provider once; later calls find it registered.
	 */
	public static synchronized void initialize() {
		if (Security.getProvider(PROVIDER) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}
}
