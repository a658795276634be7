/*
 * Reads a CMS SignedData from the signature Contents and checks it once the base class has
 * digested the byte ranges. The constructor parses the structure, takes the first signer, puts the
 * signer's certificate first, and collects CRLs and any signature timestamp. verifyDigest checks
 * the signature and compares digests, then validateCertificates builds and checks the chain and
 * the timestamp. signer and signerCert stay set for subclasses to read in their own verifyDigest.
 */
package com.solvalio.pdf.signatures;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdf.encryption.CertificateChainValidator;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.SignatureValidity;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;

/**
 * Checks a PKCS#7 (CMS SignedData) signature: detached (adbe.pkcs7.detached), the digest of the
 * byte ranges against the signed message digest; or carrying the SHA-1 digest of the byte ranges
 * (adbe.pkcs7.sha1), that digest against the byte ranges. Then the signature with the signer's
 * certificate, and the certificate chain the signature carries.
 */
public class Pkcs7Verifier extends SignatureVerifier {
	protected ContentInfo contentInfo;
	protected SignerInformation signer;
	protected X509Certificate signerCert;
	private List<X509Certificate> certList = new ArrayList<X509Certificate>();
	private List<X509CRL> crlList = new ArrayList<X509CRL>();
	private Date signDate;
	private TimeStampToken timestampToken;
	/**
	 * Non-null only when the SignedData encapsulates content; that content is taken as the SHA-1
	 * digest of the byte ranges.
	 */
	private byte[] encapsulatedDigest;

	/**
	 * @param contents the Contents of the signature dictionary: the DER SignedData, padded with
	 *            zero bytes up to the room reserved for it
	 * @param byteRanges the signed ranges
	 * @param signDate the M entry, null when the dictionary has none
	 */
	public Pkcs7Verifier(byte[] contents, Vector<ByteRange> byteRanges, PdfObject signDate) throws Exception {
		SignatureSupport.initialize();
		this.byteRanges = byteRanges;
		// Any other value, null included, leaves signDate null, and the signing-time check is then
		// skipped.
		if (signDate instanceof PDFString) {
			this.signDate = RectUtil.parseDate(((PDFString) signDate).getText());
		}

		// Reading one object leaves the zero padding after it unread.
		ASN1InputStream in = new ASN1InputStream(new ByteArrayInputStream(contents));
		try {
			// readObject gives null at the end of the stream, so an empty Contents ends in the
			// null check below.
			contentInfo = ContentInfo.getInstance(in.readObject());
		} finally {
			in.close();
		}
		if (contentInfo == null) {
			throw new PDFException("Empty signature contents.");
		}
		CMSSignedData signedData = new CMSSignedData(contentInfo);

		Collection signers = signedData.getSignerInfos().getSigners();
		if (signers.isEmpty()) {
			throw new PDFException("The signature has no signer.");
		}
		// Only the first signer is checked.
		signer = (SignerInformation) signers.iterator().next();
		// adbe.pkcs7.sha1 signs the SHA-1 digest of the byte ranges, carried inside the
		// SignedData; a detached signature signs the byte ranges themselves.
		if (signedData.getSignedContent() != null) {
			encapsulatedDigest = (byte[]) signedData.getSignedContent().getContent();
			digestAlgorithm = "SHA-1";
		} else {
			// For a detached signature the algorithm is the signer's OID string, which the
			// provider accepts as a name and verifyDigest turns back into an identifier.
			digestAlgorithm = signer.getDigestAlgOID();
		}

		JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(SignatureSupport.PROVIDER);
		Store certStore = signedData.getCertificates();
		// These are the holders that match the signer's identifier; the loop takes the first of
		// them, in store order, as the signer's certificate.
		Collection signerHolders = certStore.getMatches(signer.getSID());
		for (Iterator it = certStore.getMatches(null).iterator(); it.hasNext();) {
			X509CertificateHolder holder = (X509CertificateHolder) it.next();
			X509Certificate cert = converter.getCertificate(holder);
			// Only the first match becomes the signer's certificate; later matches and all other
			// certificates go to certList, so the signer's is never in it twice.
			if (signerCert == null && signerHolders.contains(holder)) {
				signerCert = cert;
			} else {
				certList.add(cert);
			}
		}
		if (signerCert == null) {
			throw new PDFException("The signer's certificate is not in the signature.");
		}
		// Putting the signer's certificate first gives getCertificates its order and places it in
		// the store the chain is built from.
		certList.add(0, signerCert);
		certificates = certList.toArray(new X509Certificate[certList.size()]);

		JcaX509CRLConverter crlConverter = new JcaX509CRLConverter().setProvider(SignatureSupport.PROVIDER);
		for (Iterator it = signedData.getCRLs().getMatches(null).iterator(); it.hasNext();) {
			crlList.add(crlConverter.getCRL((X509CRLHolder) it.next()));
		}

		// Only the first value of a signature timestamp attribute is read; a token that fails to
		// parse aborts construction.
		AttributeTable unsigned = signer.getUnsignedAttributes();
		if (unsigned != null) {
			Attribute tsAttr = unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
			if (tsAttr != null && tsAttr.getAttrValues().size() > 0) {
				timestampToken = new TimeStampToken(ContentInfo.getInstance(tsAttr.getAttrValues().getObjectAt(0)));
			}
		}
	}

	/**
	 * The RFC 3161 timestamp token in the signer's unsigned attributes, null when there is none.
	 */
	public TimeStampToken getTimestampToken() {
		return timestampToken;
	}

	@Override
	protected void verifyDigest(byte[] hash) {
		try {
			if (encapsulatedDigest != null) {
				// The signature covers the digest it carries, which must be the digest of the
				// byte ranges.
				boolean verified = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(SignatureSupport.PROVIDER).build(signerCert));
				// verified covers the signature over the carried digest; the hash flag also needs
				// that digest to equal the one over the byte ranges, so a signed file changed
				// afterwards reads object valid, hash invalid.
				validity.setValidSignatureObject(verified);
				validity.setValidSignatureHash(verified && MessageDigest.isEqual(encapsulatedDigest, hash));
				// Returns here so that validateCertificates does not run a second time after the
				// try.
				validateCertificates();
				return;
			}

			AttributeTable signedAttrs = signer.getSignedAttributes();
			byte[] signedHash = hash;
			// With signed attributes the digest of the file is compared with their message
			// digest, and the signature covers the attributes, so it is checked on its own: a
			// sound signature over a changed file is told apart from a broken signature.
			if (signedAttrs != null) {
				Attribute mdAttr = signedAttrs.get(CMSAttributes.messageDigest);
				if (mdAttr == null) {
					throw new PDFException("The signed attributes hold no message digest.");
				}
				signedHash = ASN1OctetString.getInstance(mdAttr.getAttrValues().getObjectAt(0)).getOctets();
			}

			// Passing the signed message digest instead of the file's makes the library's own
			// digest comparison pass, so verify reflects only the signature over the attributes.
			// Without signed attributes signedHash is the file's digest, verify covers the file
			// itself, and the object and hash flags agree.
			CMSSignedData withHash = new CMSSignedData(Collections.singletonMap(new ASN1ObjectIdentifier(digestAlgorithm), signedHash), contentInfo);
			SignerInformation hashedSigner = withHash.getSignerInfos().get(signer.getSID());
			boolean verified = hashedSigner.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(SignatureSupport.PROVIDER).build(signerCert));
			validity.setValidSignatureObject(verified);
			validity.setValidSignatureHash(verified && MessageDigest.isEqual(signedHash, hash));
		} catch (Exception e) {
			validity.setValidSignatureObject(false);
			validity.setException(e, "Error verifying the signature.");
			// When the signature could not be verified, the certificates are not checked.
			return;
		}

		validateCertificates();
	}

	/**
	 * Builds the chain from the signer's certificate using only the certificates and CRLs carried
	 * in the signature, lets CertificateChainValidator record its findings in validity, and adds
	 * one message for each failed flag. Any exception marks the chain invalid.
	 */
	private void validateCertificates() {
		try {
			List all = new ArrayList();
			all.addAll(certList);
			all.addAll(crlList);
			CertStore store = CertStore.getInstance("Collection", new CollectionCertStoreParameters(all));
			Vector chain = CertificateChainValidator.buildChain(signerCert, store);
			CertificateChainValidator.validateChain(chain, store, null, validity);

			if (signDate != null && (signDate.before(signerCert.getNotBefore()) || signDate.after(signerCert.getNotAfter()))) {
				validity.addValidationMessage("The signing time is outside the validity period of the signer's certificate.");
			}
			if (!validity.isValidCertificateChain()) {
				validity.addValidationMessage("The certificate chain could not be verified.");
			}
			if (!validity.isValidExpiration()) {
				validity.addValidationMessage("A certificate in the chain has expired or is not yet valid.");
			}
			if (!validity.isValidRevocationList()) {
				validity.addValidationMessage("A certificate in the chain has been revoked.");
			}
			if (!validity.isTrustedChain()) {
				validity.addValidationMessage("The signer's identity is unknown: no certificate of the chain is trusted.");
			}

			if (timestampToken != null) {
				// The TSA certificate is the first one the token carries for its own signer id; if
				// the token carries none, the timestamp flag is left untouched.
				Collection tsaHolders = timestampToken.getCertificates().getMatches(timestampToken.getSID());
				if (!tsaHolders.isEmpty()) {
					JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(SignatureSupport.PROVIDER);
					X509Certificate tsaCert = converter.getCertificate((X509CertificateHolder) tsaHolders.iterator().next());
					boolean tsValid;
					try {
						timestampToken.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(SignatureSupport.PROVIDER).build(tsaCert));
						// The imprint must be the digest, under the algorithm the token names, of
						// the signer's signature value: a signature timestamp stamps the signature
						// bytes, not the document.
						MessageDigest imprintDigest = MessageDigest.getInstance(timestampToken.getTimeStampInfo().getMessageImprintAlgOID().getId(), SignatureSupport.PROVIDER);
						tsValid = MessageDigest.isEqual(imprintDigest.digest(signer.getSignature()), timestampToken.getTimeStampInfo().getMessageImprintDigest());
					} catch (Exception e) {
						// A failing token signature, an unknown algorithm or an unreadable imprint
						// each count as an invalid timestamp instead of failing the whole chain
						// check.
						tsValid = false;
					}
					List tsaCerts = new ArrayList();
					for (Iterator it = timestampToken.getCertificates().getMatches(null).iterator(); it.hasNext();) {
						tsaCerts.add(converter.getCertificate((X509CertificateHolder) it.next()));
					}
					CertStore tsaStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(tsaCerts));
					// A separate validity keeps the TSA chain's findings out of the signature's
					// own results; only its trust flag is read.
					SignatureValidity tsValidity = new SignatureValidity();
					CertificateChainValidator.validateChain(CertificateChainValidator.buildChain(tsaCert, tsaStore), tsaStore, null, tsValidity);
					// The timestamp counts as trusted only when its signature and imprint hold and
					// its chain is trusted.
					validity.setTSTrustedChain(tsValid && tsValidity.isTrustedChain());
				}
			}
		} catch (Exception e) {
			validity.setValidCertificateChain(false);
			validity.setException(e, "Error validating the certificate chain.");
		}
	}
}
