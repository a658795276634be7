/*
 * Adds one check to PKCS#7 verification: the signer's certificate must match the hash that a
 * signed ESS signing-certificate attribute gives for it. The extra check runs only when the
 * inherited check found the signature object valid. A mismatch or a read error marks the object
 * invalid.
 */
package com.solvalio.pdf.signatures;

import com.solvalio.pdf.objects.PdfObject;

import java.security.MessageDigest;
import java.util.Vector;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Checks a CAdES detached signature (sub filter ETSI.CAdES.detached): a CMS SignedData checked as
 * a PKCS#7 one, whose signed attributes must also name the signer's certificate (ESS
 * signing-certificate or signing-certificate-v2) by its hash.
 */
public class CadesVerifier extends Pkcs7Verifier {
	public CadesVerifier(byte[] contents, Vector<ByteRange> byteRanges, PdfObject signDate) throws Exception {
		super(contents, byteRanges, signDate);
	}

	@Override
	protected void verifyDigest(byte[] hash) {
		super.verifyDigest(hash);
		if (!validity.isValidSignatureObject()) {
			return;
		}
		try {
			if (!signingCertificateMatches()) {
				validity.setValidSignatureObject(false);
				validity.addValidationMessage("The signed attributes do not name the signer's certificate.");
			}
		} catch (Exception e) {
			validity.setValidSignatureObject(false);
			validity.setException(e, "Error reading the signing certificate attribute.");
		}
	}

	/**
	 * Prefers the v2 attribute and falls back to v1, and compares only the first certificate id by
	 * hashing the DER encoding of the signer's certificate. No signed attributes, neither
	 * attribute, or an empty id list all give false.
	 */
	private boolean signingCertificateMatches() throws Exception {
		AttributeTable attrs = signer.getSignedAttributes();
		if (attrs == null) {
			return false;
		}
		byte[] encoded = signerCert.getEncoded();
		Attribute v2 = attrs.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
		if (v2 != null) {
			ESSCertIDv2[] ids = SigningCertificateV2.getInstance(v2.getAttrValues().getObjectAt(0)).getCerts();
			if (ids.length == 0) {
				return false;
			}
			// The hash algorithm defaults to SHA-256 when the certificate id leaves it out.
			String alg = ids[0].getHashAlgorithm() != null ? ids[0].getHashAlgorithm().getAlgorithm().getId() : NISTObjectIdentifiers.id_sha256.getId();
			byte[] certHash = MessageDigest.getInstance(alg, SignatureSupport.PROVIDER).digest(encoded);
			return MessageDigest.isEqual(certHash, ids[0].getCertHash());
		}
		Attribute v1 = attrs.get(PKCSObjectIdentifiers.id_aa_signingCertificate);
		if (v1 != null) {
			ESSCertID[] ids = SigningCertificate.getInstance(v1.getAttrValues().getObjectAt(0)).getCerts();
			if (ids.length == 0) {
				return false;
			}
			// Version 1 ids hold a SHA-1 hash, taken here with the platform's default provider
			// rather than PROVIDER.
			byte[] certHash = MessageDigest.getInstance("SHA-1").digest(encoded);
			return MessageDigest.isEqual(certHash, ids[0].getCertHash());
		}
		return false;
	}
}
