/*
 * Opens a PKCS#12 key store from a file and lists its signing entries for display. load comes
 * first. listEntries then walks the aliases and keeps only key entries whose certificate is X.509.
 * Subject and issuer names are shortened for display by commonName.
 */
package com.solvalio.security.signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Reads the digital IDs of a PKCS#12 file (.p12, .pfx).
 */
public class SignatureKeys {
	/**
	 * The key store of a PKCS#12 file opened with password.
	 *
	 * @throws IOException when the file cannot be read or the password is wrong
	 */
	public static KeyStore load(File file, String password) throws IOException, GeneralSecurityException {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// The stream is closed in finally, even when the password is rejected and load throws.
		InputStream in = new FileInputStream(file);
		try {
			ks.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		return ks;
	}

	/**
	 * The entries of the key store that can sign (a private key with an X.509 certificate), in
	 * the order of their aliases.
	 */
	public static Vector listEntries(KeyStore keyStore) throws GeneralSecurityException {
		Vector entries = new Vector();
		// Entries follow the order in which the key store's enumeration yields its aliases.
		Enumeration aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = (String) aliases.nextElement();
			// Entries that hold only a certificate are skipped, since they have no private key to
			// sign with.
			if (!keyStore.isKeyEntry(alias)) {
				continue;
			}
			Certificate cert = keyStore.getCertificate(alias);
			if (cert instanceof X509Certificate) {
				X509Certificate x509 = (X509Certificate) cert;
				// getNotAfter gives the expiry date shown in the list.
				entries.add(new CertificateEntry(alias, commonName(x509.getSubjectX500Principal()), commonName(x509.getIssuerX500Principal()), x509.getNotAfter()));
			}
		}
		return entries;
	}

	/**
	 * The CN of a name, or the whole name when it has none.
	 */
	private static String commonName(X500Principal principal) {
		// The RFC 2253 form is what LdapName parses. Example: CN=Test Signer,O=Example Org gives
		// Test Signer. getRdns lists names from the rightmost, so with several CNs the rightmost
		// one wins.
		String dn = principal.getName(X500Principal.RFC2253);
		try {
			for (Rdn rdn : new LdapName(dn).getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType())) {
					return rdn.getValue().toString();
				}
			}
		} catch (Exception e) {
			// A name that LdapName cannot parse is shown whole rather than failing the listing.
			return dn;
		}
		return dn;
	}
}
