/*
 * Builds one program-wide table of trusted certificates lazily: the first getTrustedCertificates
 * call creates it and fills it from the runtime trust store, and later calls return that same live
 * table. Entries are keyed by subject name, so callers look certificates up by name and may add
 * their own to the shared table.
 */
package com.solvalio.pdf;

import com.solvalio.util.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.security.auth.x500.X500Principal;

/**
 * The certificates that signatures are trusted through. They are read once, on first use, from
 * the Java runtime's trust store (the javax.net.ssl.trustStore file when that property is set,
 * else lib/security/cacerts), keyed by getUniqueIdentifier; certificates put into the table
 * later are trusted too.
 */
public class SignatureSettings {
	private static Hashtable trustedCertificates;

	public static synchronized Hashtable getTrustedCertificates() {
		// Synchronized, so two threads on first use cannot both load; the field is set before
		// loading, so a failed or empty load is never retried.
		if (trustedCertificates == null) {
			trustedCertificates = new Hashtable();
			loadTrustStore(trustedCertificates);
		}
		return trustedCertificates;
	}

	/**
	 * The key a certificate is looked up by: its subject name. Two certificates of one subject
	 * share it, so callers compare serial number and signature too.
	 */
	public static Object getUniqueIdentifier(X509Certificate cert) {
		return cert.getSubjectX500Principal().getName(X500Principal.RFC2253);
	}

	private static void loadTrustStore(Hashtable table) {
		String path = System.getProperty("javax.net.ssl.trustStore");
		String password = System.getProperty("javax.net.ssl.trustStorePassword");
		File file = path != null ? new File(path) : new File(System.getProperty("java.home"), "lib" + File.separator + "security" + File.separator + "cacerts");
		// A missing trust store file leaves the table empty rather than failing.
		if (!file.isFile()) {
			return;
		}
		try (InputStream in = new FileInputStream(file)) {
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(in, password != null ? password.toCharArray() : null);
			Enumeration aliases = ks.aliases();
			while (aliases.hasMoreElements()) {
				Certificate cert = ks.getCertificate((String) aliases.nextElement());
				if (cert instanceof X509Certificate) {
					// Aliases with the same subject overwrite one another, so the last one read
					// wins.
					table.put(getUniqueIdentifier((X509Certificate) cert), cert);
				}
			}
		} catch (Exception e) {
			// Entries read before the failure stay in the table.
			DebugLog.log(e);
		}
	}
}
