/*
 * Tests SignatureKeys against a PKCS#12 file made on the spot. p12File generates an RSA key and
 * certificate and stores them as a key entry, next to a certificate-only entry, under one
 * password. The tests then load the file and list its signing entries, or expect a wrong password
 * to be refused.
 */
package com.solvalio.security.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reads the digital IDs of a PKCS#12 file as the signing dialog lists them.
 */
public class SignatureKeysTest {
	/**
	 * JUnit creates a fresh directory for each test and deletes it afterwards.
	 */
	@TempDir
	Path dir;

	private File p12File(String password) throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// The certificate is valid from now for one day (86400000 ms).
		Date notAfter = new Date(System.currentTimeMillis() + 86400000L);
		// The issuer and subject names differ even though the certificate is signed with its own
		// key, so the listed issuer comes from the issuer field. The serial number is 10.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=Issuing CA, O=Example"), BigInteger.TEN, new Date(), notAfter,
				new X500Name("CN=Jane Signer, O=Example"), keys.getPublic());
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));

		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The key is protected with the same password as the store, since load is given a single
		// password.
		ks.setKeyEntry("jane", keys.getPrivate(), password.toCharArray(), new Certificate[] { cert });
		// A certificate-only entry, which listEntries must leave out.
		ks.setCertificateEntry("trusted", cert);
		File f = dir.resolve("id.p12").toFile();
		OutputStream out = new FileOutputStream(f);
		// The store is sealed with the password, so loading with any other one must fail.
		ks.store(out, password.toCharArray());
		out.close();
		return f;
	}

	/**
	 * Only entries holding a private key can sign, so a bare certificate entry is not listed.
	 */
	@Test
	public void listsTheKeyEntriesWithTheirNames() throws Exception {
		Vector entries = SignatureKeys.listEntries(SignatureKeys.load(p12File("pw"), "pw"));
		// The store holds two entries, but only the key entry is listed.
		assertEquals(1, entries.size());
		CertificateEntry ce = (CertificateEntry) entries.get(0);
		assertEquals("jane", ce.alias);
		// name and issuer are the CN values alone, not the full distinguished names.
		assertEquals("Jane Signer", ce.name);
		assertEquals("Issuing CA", ce.issuer);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		File f = p12File("pw");
		assertThrows(IOException.class, () -> SignatureKeys.load(f, "other"));
	}
}
