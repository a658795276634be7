/*
 * Checks an RSA signature stored as a bare value rather than as a CMS structure. The constructor
 * reads the certificates from the Cert entry and the signature value from Contents. After the base
 * class has digested the byte ranges with SHA-1, verifyDigest checks the RSA signature over that
 * digest, then the chain built from the carried certificates.
 */
package com.solvalio.pdf.signatures;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdf.encryption.CertificateChainValidator;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;

import java.io.ByteArrayInputStream;
import java.security.Signature;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * Checks an adbe.x509.rsa_sha1 signature: Contents holds an RSA signature (a DER octet string)
 * over the SHA-1 digest of the byte ranges, and Cert the signer's certificate first, then its
 * issuers.
 */
public class X509Verifier extends SignatureVerifier {
	private byte[] signatureValue;
	private X509Certificate signerCert;
	private List<X509Certificate> certList = new ArrayList<X509Certificate>();
	private Date signDate;

	public X509Verifier(PdfObject cert, PdfObject signDate, byte[] contents, Vector<ByteRange> byteRanges) throws Exception {
		SignatureSupport.initialize();
		this.byteRanges = byteRanges;
		// Set before initialize runs, so the base class digests the byte ranges with SHA-1.
		digestAlgorithm = "SHA-1";
		if (signDate instanceof PDFString) {
			this.signDate = RectUtil.parseDate(((PDFString) signDate).getText());
		}

		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// Cert may be one string or an array of them; array entries that are not strings are
		// skipped, and the first certificate read is taken as the signer's.
		if (cert instanceof PDFString) {
			certList.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(((PDFString) cert).getBytes())));
		} else if (cert instanceof PdfArray) {
			PdfArray arr = (PdfArray) cert;
			for (int i = 0; i < arr.size(); i++) {
				if (arr.get(i) instanceof PDFString) {
					certList.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(((PDFString) arr.get(i)).getBytes())));
				}
			}
		}
		// Thrown before Contents is read, so a signature without certificates never has its value
		// parsed.
		if (certList.isEmpty()) {
			throw new PDFException("The signature has no certificate.");
		}
		signerCert = certList.get(0);
		certificates = certList.toArray(new X509Certificate[certList.size()]);

		// Reading one object leaves the zero padding after it unread.
		ASN1InputStream in = new ASN1InputStream(new ByteArrayInputStream(contents));
		try {
			// A Contents whose first object is not an octet string makes getInstance throw, which
			// fails construction.
			signatureValue = ASN1OctetString.getInstance(in.readObject()).getOctets();
		} finally {
			in.close();
		}
	}

	@Override
	protected void verifyDigest(byte[] hash) {
		try {
			// The RSA signature is over the DER DigestInfo of the SHA-1 digest.
			Signature sig = Signature.getInstance("NONEwithRSA", SignatureSupport.PROVIDER);
			sig.initVerify(signerCert.getPublicKey());
			sig.update(new DigestInfo(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE), hash).getEncoded("DER"));
			boolean verified = sig.verify(signatureValue);
			// The signature is over the digest itself, so a changed file and a broken signature
			// cannot be told apart.
			validity.setValidSignatureObject(verified);
			validity.setValidSignatureHash(verified);
		} catch (Exception e) {
			validity.setValidSignatureObject(false);
			validity.setException(e, "Error verifying the signature.");
			// A signature that merely fails to verify still has its chain checked; only an
			// exception skips that check.
			return;
		}

		try {
			// The store holds only the certificates from Cert, the signer's included, and no CRLs.
			CertStore store = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList));
			Vector chain = CertificateChainValidator.buildChain(signerCert, store);
			CertificateChainValidator.validateChain(chain, store, null, validity);
			if (signDate != null && (signDate.before(signerCert.getNotBefore()) || signDate.after(signerCert.getNotAfter()))) {
				validity.addValidationMessage("The signing time is outside the validity period of the signer's certificate.");
			}
			if (!validity.isTrustedChain()) {
				validity.addValidationMessage("The signer's identity is unknown: no certificate of the chain is trusted.");
			}
		} catch (Exception e) {
			validity.setValidCertificateChain(false);
			validity.setException(e, "Error validating the certificate chain.");
		}
	}
}
