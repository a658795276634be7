/*
 * Plain display record of one signing identity, with public mutable fields, filled by
 * SignatureKeys.listEntries from a key store alias and its X.509 certificate.
 */
package com.solvalio.security.signature;

import java.util.Date;

/**
 * A digital ID of a key store as the signing dialog lists it: its alias, the names of its
 * certificate's subject and issuer, and when the certificate expires.
 */
public class CertificateEntry {
	public String alias;
	public String name;
	public String issuer;
	public Date expires;

	public CertificateEntry(String alias, String name, String issuer, Date expires) {
		this.alias = alias;
		this.name = name;
		this.issuer = issuer;
		this.expires = expires;
	}
}
