package com.solvalio.pdf.encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.SignatureValidity;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Builds and checks certificate chains of a test CA and the certificates it issues.
 */
public class CertificateChainValidatorTest {
	private static final long DAY = 86400000L;
	private static KeyPair caKeys;
	private static KeyPair signerKeys;
	private static X509Certificate caCert;

	@BeforeAll
	public static void makeCa() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		caKeys = kpg.generateKeyPair();
		signerKeys = kpg.generateKeyPair();
		caCert = certificate("CN=Chain CA", caKeys.getPublic(), caKeys.getPrivate(), new Date(System.currentTimeMillis() + 365 * DAY));
	}

	private static X509Certificate certificate(String subject, PublicKey key, PrivateKey issuerKey, Date notAfter) throws Exception {
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=Chain CA"), BigInteger.valueOf(System.nanoTime()),
				new Date(System.currentTimeMillis() - 2 * DAY), notAfter, new X500Name(subject), key);
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	private static X509Certificate signer(PrivateKey issuerKey, Date notAfter) throws Exception {
		return certificate("CN=Chain Signer", signerKeys.getPublic(), issuerKey, notAfter);
	}

	private static CertStore store(Object... items) throws Exception {
		return CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(items)));
	}

	private static SignatureValidity validate(X509Certificate cert, CertStore store) throws Exception {
		SignatureValidity sv = new SignatureValidity();
		CertificateChainValidator.validateChain(CertificateChainValidator.buildChain(cert, store), store, null, sv);
		return sv;
	}

	@Test
	public void chainRunsFromTheSignerToTheSelfSignedRoot() throws Exception {
		X509Certificate signer = signer(caKeys.getPrivate(), new Date(System.currentTimeMillis() + DAY));
		CertStore store = store(signer, caCert);
		Vector chain = CertificateChainValidator.buildChain(signer, store);
		assertEquals(Arrays.asList(signer, caCert), chain);

		SignatureValidity sv = validate(signer, store);
		assertTrue(sv.isValidCertificateChain());
		assertTrue(sv.isValidExpiration());
		assertTrue(sv.isValidRevocationList());
		assertFalse(sv.isTrustedChain());
	}

	@Test
	public void missingIssuerEndsTheChainAtTheSigner() throws Exception {
		X509Certificate signer = signer(caKeys.getPrivate(), new Date(System.currentTimeMillis() + DAY));
		assertEquals(1, CertificateChainValidator.buildChain(signer, store(signer)).size());
	}

	/**
	 * A certificate that names the CA as issuer but was signed with another key does not
	 * verify against the CA's key.
	 */
	@Test
	public void forgedIssuerSignatureBreaksTheChain() throws Exception {
		KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X509Certificate forged = signer(other.getPrivate(), new Date(System.currentTimeMillis() + DAY));
		SignatureValidity sv = validate(forged, store(forged, caCert));
		assertFalse(sv.isValidCertificateChain());
		assertNotNull(sv.getException());
	}

	@Test
	public void expiredAndRevokedCertificatesAreFlagged() throws Exception {
		X509Certificate expired = signer(caKeys.getPrivate(), new Date(System.currentTimeMillis() - DAY));
		SignatureValidity sv = validate(expired, store(expired, caCert));
		assertFalse(sv.isValidExpiration());
		assertTrue(sv.isValidCertificateChain());

		X509Certificate revoked = signer(caKeys.getPrivate(), new Date(System.currentTimeMillis() + DAY));
		X509v2CRLBuilder crlBuilder = new X509v2CRLBuilder(new X500Name("CN=Chain CA"), new Date());
		crlBuilder.addCRLEntry(revoked.getSerialNumber(), new Date(), 0);
		X509CRL crl = new JcaX509CRLConverter().getCRL(crlBuilder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
		sv = validate(revoked, store(revoked, caCert, crl));
		assertFalse(sv.isValidRevocationList());
		assertTrue(sv.isValidExpiration());
	}
}
