/*
 * makeKeys creates the CA, the signer and their PKCS#12 key store once for all tests. Each test
 * builds an unsigned PDF as text, with a zero-filled Contents and a ByteRange placeholder. It
 * signs the PDF through sign, which fills in the ByteRange, signs the bytes around Contents and
 * writes the signature there in hex. verify then parses the result and feeds it to a verifier in
 * blocks. The tests vary the sub filter and the signature format, tamper with, append to or cut
 * the signed bytes, and check the SignatureValidity flags. One test adds the CA to the static
 * trusted certificates and removes it in a finally block.
 */
package com.solvalio.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.SignatureSettings;
import com.solvalio.pdf.SignatureValidity;
import com.solvalio.pdf.SigningInformation;
import com.solvalio.pdf.content.ByteArraySource;
import com.solvalio.pdf.content.XRefDocumentLoader;
import com.solvalio.pdf.form.field.SignatureField2;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.signatures.ByteRange;
import com.solvalio.pdf.signatures.CadesVerifier;
import com.solvalio.pdf.signatures.Pkcs7Verifier;
import com.solvalio.pdf.signatures.SignatureVerifier;
import com.solvalio.pdf.signatures.X509Verifier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Signs a small PDF with a key from a PKCS#12 file, through SignatureCalculator over the
 * ByteRangeSource of its byte range, then reads the file back with the loader and checks the
 * signature with the verifiers, as the form does when a signed document is opened.
 */
public class SigningTest {
	/**
	 * Protects both the PKCS#12 file and the key entry inside it.
	 */
	private static final String PASSWORD = "secret";
	/**
	 * Bytes reserved for the signature; Contents holds two hex digits for each, 16384 zeros.
	 */
	private static final int RESERVED = 8192;

	private static X509Certificate caCert;
	private static KeyStore keyStore;

	/**
	 * A CA and a signer certificate it issued, the signer's key and chain saved in a PKCS#12
	 * file and loaded back from it.
	 */
	@BeforeAll
	public static void makeKeys() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair caKeys = kpg.generateKeyPair();
		KeyPair signerKeys = kpg.generateKeyPair();
		// Self-signed: subject and issuer are the same name, and the CA's own key signs it.
		caCert = certificate("CN=Test CA", caKeys.getPublic(), "CN=Test CA", caKeys.getPrivate(), true);
		X509Certificate signerCert = certificate("CN=Test Signer, O=Example, C=US", signerKeys.getPublic(), "CN=Test CA", caKeys.getPrivate(), false);

		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(null, null);
		// The chain is stored with the signer's certificate first, then the CA.
		p12.setKeyEntry("signer", signerKeys.getPrivate(), PASSWORD.toCharArray(), new Certificate[] { signerCert, caCert });
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		p12.store(file, PASSWORD.toCharArray());

		keyStore = KeyStore.getInstance("PKCS12");
		// Stored and loaded back, so the key is read as it would be from a PKCS#12 file.
		keyStore.load(new ByteArrayInputStream(file.toByteArray()), PASSWORD.toCharArray());
	}

	static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey issuerKey, boolean ca) throws Exception {
		Date now = new Date();
		// The serial comes from System.nanoTime; validity runs from one day (86400000 ms) before
		// now to 365 days after.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(System.nanoTime()),
				new Date(now.getTime() - 86400000L), new Date(now.getTime() + 365 * 86400000L), new X500Name(subject), key);
		// Basic constraints are marked critical, with the CA flag set only for the CA.
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	/**
	 * A one-page PDF whose signature dictionary holds a zero-filled Contents and a ByteRange
	 * placeholder, with a correct xref table.
	 */
	private static byte[] unsignedPdf(String subFilter) {
		return unsignedPdf(subFilter, "");
	}

	private static byte[] unsignedPdf(String subFilter, String moreEntries) {
		StringBuilder zeros = new StringBuilder();
		// 8192 bytes need 16384 hex zeros between the angle brackets.
		for (int i = 0; i < RESERVED; i++) {
			zeros.append("00");
		}
		String[] objects = {
				"<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [5 0 R] /SigFlags 3 >> >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Contents 4 0 R /Annots [5 0 R] >>",
				"<< /Length 35 >>\nstream\nBT /F1 12 Tf 20 100 Td (Signed) Tj ET\nendstream",
				"<< /FT /Sig /Type /Annot /Subtype /Widget /T (Signature1) /Rect [0 0 0 0] /P 3 0 R /V 6 0 R >>",
				"<< /Type /Sig /Filter /Adobe.PPKLite /SubFilter /" + subFilter + moreEntries + " /M (D:20260101120000Z) /Contents <" + zeros
						+ ">\n/ByteRange [0 00000000 00000000 00000000] >>" };
		StringBuilder pdf = new StringBuilder("%PDF-1.7\n");
		int[] offsets = new int[objects.length];
		for (int i = 0; i < objects.length; i++) {
			// Each offset is taken before "n 0 obj" is written, which is where the xref entry must
			// point.
			offsets[i] = pdf.length();
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = pdf.length();
		// One subsection from object 0, with objects.length + 1 entries, the first being the free
		// entry.
		pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			// Each entry is 20 bytes: a 10-digit offset, a space, generation 00000, a space, n, a
			// space and a newline.
			pdf.append(String.format("%010d 00000 n \n", offsets[i]));
		}
		pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		// With one byte per char, the StringBuilder positions used above are the byte offsets in
		// the file.
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Signs pdf the way a signature dictionary fills itself in once the file is written: the byte
	 * range around the Contents hex string first, then the signature over that range.
	 */
	private static byte[] sign(byte[] pdf, final SigningInformation si) throws Exception {
		return sign(pdf, new Signer() {
			public byte[] sign(ByteRangeSource brs) throws Exception {
				// PAdES format signs with signPades, any other format with signPkcs7; the result
				// must fit the size the calculator gives for that format.
				byte[] sig = si.getSignatureFormat() == SigningInformation.FORMAT_PADES ? SignatureCalculator.signPades(si, brs) : SignatureCalculator.signPkcs7(si, brs);
				assertTrue(sig.length <= (si.getSignatureFormat() == SigningInformation.FORMAT_PADES ? SignatureCalculator.padesSize(si) : SignatureCalculator.pkcs7Size(si)));
				return sig;
			}
		});
	}

	/**
	 * Lets the SHA-1 and x509 tests sign the byte range their own way, while still going through
	 * the same placeholder filling.
	 */
	interface Signer {
		byte[] sign(ByteRangeSource brs) throws Exception;
	}

	private static byte[] sign(byte[] pdf, Signer signer) throws Exception {
		String text = new String(pdf, StandardCharsets.ISO_8859_1);
		// sigStart is the position of '<', and sigEnd is just past the matching '>'. The range
		// therefore leaves out the whole hex string with its delimiters, as "abc<00>def" read with
		// 3 and 7 gives "abcdef".
		long sigStart = text.indexOf("/Contents <") + "/Contents ".length();
		// The hex string is all zeros, so the first '>' after sigStart closes it.
		long sigEnd = text.indexOf('>', (int) sigStart) + 1;
		int rangePos = text.indexOf("[0 00000000 00000000 00000000]");
		ByteArraySource content = new ByteArraySource(pdf);

		// The second range starts at sigEnd and runs to the end of the file, pdf.length - sigEnd
		// bytes.
		StringBuilder range = new StringBuilder("[0 " + sigStart + " " + sigEnd + " " + (pdf.length - sigEnd) + "]");
		// Blanks pad the range to the placeholder's length, so no byte moves and the xref offsets,
		// sigStart and sigEnd stay valid.
		while (range.length() < "[0 00000000 00000000 00000000]".length()) {
			range.append(' ');
		}
		// Written before signing, because the ByteRange array lies inside the signed bytes.
		content.writeAt(range.toString().getBytes(StandardCharsets.ISO_8859_1), rangePos);

		ByteRangeSource brs = new ByteRangeSource(content, sigStart, sigEnd);
		byte[] sig = signer.sign(brs);
		// Two hex digits a byte fit at most RESERVED bytes; a shorter signature leaves trailing
		// zeros.
		assertTrue(sig.length <= RESERVED);
		StringBuilder hex = new StringBuilder();
		for (byte b : sig) {
			hex.append(String.format("%02x", b & 0xff));
		}
		// sigStart + 1 skips the '<'.
		content.writeAt(hex.toString().getBytes(StandardCharsets.ISO_8859_1), sigStart + 1);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		content.writeTo(out);
		return out.toByteArray();
	}

	/**
	 * Reads the file back, builds the verifier its sub filter asks for from the signature
	 * dictionary, and hands it the whole file in blocks.
	 */
	private static SignatureVerifier verify(byte[] pdf) throws Exception {
		XRefDocumentLoader doc = new XRefDocumentLoader(pdf, null);
		// Object 6 is the signature dictionary.
		PdfDictionary sigDict = (PdfDictionary) doc.getObject(new PDFReference(doc, 6, 0));
		PdfArray rangeArr = (PdfArray) sigDict.get("ByteRange");
		Vector<ByteRange> ranges = new Vector<ByteRange>();
		// Pairs of offset and length: [0 a b c] gives the ranges (0, a) and (b, c).
		for (int i = 0; i < rangeArr.size(); i += 2) {
			ranges.add(new ByteRange(rangeArr.get(i).intValue(), rangeArr.get(i + 1).intValue()));
		}
		byte[] contents = ((PDFString) sigDict.get("Contents")).getBytes();
		String subFilter = sigDict.getString("SubFilter");
		// ETSI.CAdES.detached takes CadesVerifier, and adbe.x509.rsa_sha1 takes X509Verifier with
		// /Cert. Every other sub filter, including adbe.pkcs7.detached and adbe.pkcs7.sha1, takes
		// Pkcs7Verifier.
		SignatureVerifier v = "ETSI.CAdES.detached".equals(subFilter) ? new CadesVerifier(contents, ranges, sigDict.get("M"))
				: "adbe.x509.rsa_sha1".equals(subFilter) ? new X509Verifier(sigDict.get("Cert"), sigDict.get("M"), contents, ranges)
				: new Pkcs7Verifier(contents, ranges, sigDict.get("M"));

		v.initialize();
		byte[] buff = new byte[1024];
		// Blocks of 1024 bytes, the last one shorter; pos is the block's offset in the file, so
		// the verifier can keep only the bytes inside its ranges.
		for (int pos = 0; pos < pdf.length; pos += buff.length) {
			int len = Math.min(buff.length, pdf.length - pos);
			System.arraycopy(pdf, pos, buff, 0, len);
			v.update(buff, pos, len);
		}
		v.finish();
		return v;
	}

	private static SigningInformation signingInfo(int format) throws Exception {
		// Alias "signer" and the password of its key entry.
		SigningInformation si = new SigningInformation(keyStore, "signer", PASSWORD);
		si.setSignatureFormat(format);
		return si;
	}

	@Test
	public void pkcs7SignatureValidatesWithItsChain() throws Exception {
		SignatureVerifier v = verify(sign(unsignedPdf("adbe.pkcs7.detached"), signingInfo(SigningInformation.FORMAT_PKCS7)));
		SignatureValidity sv = v.getValidity();

		// The second argument is the message shown if a failure left an exception behind.
		assertNull(sv.getException(), sv.getExceptionMessage());
		assertTrue(sv.isTested());
		assertTrue(sv.isValidSignatureObject());
		assertTrue(sv.isValidSignatureHash());
		assertFalse(sv.isContentAppended());
		assertTrue(sv.isValidCertificateChain());
		assertTrue(sv.isValidExpiration());
		assertTrue(sv.isValidRevocationList());
		// The test CA is in no trust store: sound, but of unknown identity.
		assertFalse(sv.isTrustedChain());
		// Neither all valid nor invalid: the chain is sound but untrusted.
		assertFalse(sv.isAllValid());
		assertFalse(sv.isNotValid());

		X509Certificate[] certs = (X509Certificate[]) v.getCertificates();
		assertEquals(2, certs.length);
		// The signer's certificate first, then its issuer.
		assertEquals(caCert.getSubjectX500Principal(), certs[0].getIssuerX500Principal());
		assertEquals(caCert, certs[1]);
	}

	@Test
	public void trustedCaMakesTheSignatureValid() throws Exception {
		// The trust store is static and shared, so the CA is removed again even if an assertion
		// fails.
		Object id = SignatureSettings.getUniqueIdentifier(caCert);
		SignatureSettings.getTrustedCertificates().put(id, caCert);
		try {
			SignatureValidity sv = verify(sign(unsignedPdf("adbe.pkcs7.detached"), signingInfo(SigningInformation.FORMAT_PKCS7))).getValidity();
			assertTrue(sv.isTrustedChain());
			assertTrue(sv.isAllValid());
		} finally {
			SignatureSettings.getTrustedCertificates().remove(id);
		}
	}

	@Test
	public void tamperedFileFailsTheDigest() throws Exception {
		byte[] signed = sign(unsignedPdf("adbe.pkcs7.detached"), signingInfo(SigningInformation.FORMAT_PKCS7));
		String text = new String(signed, StandardCharsets.ISO_8859_1);
		// Changes the 'S' of "(Signed)" in the page content, inside the first signed range.
		signed[text.indexOf("(Signed)") + 1] = 'Z';

		SignatureValidity sv = verify(signed).getValidity();
		assertTrue(sv.isTested());
		// The signature over the signed attributes still holds; the file no longer matches them.
		assertTrue(sv.isValidSignatureObject());
		assertFalse(sv.isValidSignatureHash());
		assertTrue(sv.isNotValid());
	}

	@Test
	public void contentAfterTheSignedRangesIsReportedAsAppended() throws Exception {
		byte[] signed = sign(unsignedPdf("adbe.pkcs7.detached"), signingInfo(SigningInformation.FORMAT_PKCS7));
		byte[] appended = new byte[signed.length + 8];
		System.arraycopy(signed, 0, appended, 0, signed.length);
		// The eight bytes "% later\n" come after the end of the second range.
		System.arraycopy("% later\n".getBytes(StandardCharsets.ISO_8859_1), 0, appended, signed.length, 8);

		SignatureValidity sv = verify(appended).getValidity();
		// The ranges still cover the same bytes, so the digest holds.
		assertTrue(sv.isValidSignatureHash());
		assertTrue(sv.isContentAppended());
	}

	@Test
	public void padesSignatureNamesItsCertificate() throws Exception {
		SignatureVerifier v = verify(sign(unsignedPdf("ETSI.CAdES.detached"), signingInfo(SigningInformation.FORMAT_PADES)));
		SignatureValidity sv = v.getValidity();
		assertNull(sv.getException(), sv.getExceptionMessage());
		assertTrue(sv.isValidSignatureObject());
		assertTrue(sv.isValidSignatureHash());
		// The cast succeeds because the CAdES verifier is a Pkcs7Verifier; the signature carries
		// no timestamp.
		assertNull(((Pkcs7Verifier) v).getTimestampToken());
	}

	/**
	 * A CAdES signature must name the signer's certificate in its signed attributes; a plain
	 * PKCS#7 one filed under the CAdES sub filter does not.
	 */
	@Test
	public void cadesSubFilterRejectsASignatureWithoutSigningCertificate() throws Exception {
		byte[] pdf = unsignedPdf("ETSI.CAdES.detached");
		// PKCS#7 format under the CAdES sub filter lacks the signing-certificate attribute.
		SignatureValidity sv = verify(sign(pdf, signingInfo(SigningInformation.FORMAT_PKCS7))).getValidity();
		assertFalse(sv.isValidSignatureObject());
		assertTrue(sv.isNotValid());
	}

	private static byte[] readAll(ByteRangeSource brs) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buff = new byte[4096];
		// read returns a negative count at the end; every byte of the ranges is collected.
		for (int n = brs.read(buff, 0, buff.length); n >= 0; n = brs.read(buff, 0, buff.length)) {
			out.write(buff, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * adbe.pkcs7.sha1: the SignedData carries the SHA-1 digest of the byte ranges and signs it.
	 */
	@Test
	public void pkcs7Sha1SignatureChecksTheDigestItCarries() throws Exception {
		final SigningInformation si = signingInfo(SigningInformation.FORMAT_PKCS7);
		Signer sha1 = new Signer() {
			public byte[] sign(ByteRangeSource brs) throws Exception {
				// The SHA-1 digest of the two ranges, joined in order.
				byte[] digest = MessageDigest.getInstance("SHA-1").digest(readAll(brs));
				CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
				gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
						.build(new JcaContentSignerBuilder("SHA1withRSA").build(si.getPrivateKey()), (X509Certificate) si.getSignerCertificate()));
				gen.addCertificates(new JcaCertStore(Arrays.asList(si.getCertificateChain())));
				// true embeds the digest as the signed content, as adbe.pkcs7.sha1 requires.
				return gen.generate(new CMSProcessableByteArray(digest), true).getEncoded();
			}
		};
		byte[] signed = sign(unsignedPdf("adbe.pkcs7.sha1"), sha1);
		SignatureValidity sv = verify(signed).getValidity();
		assertNull(sv.getException(), sv.getExceptionMessage());
		assertTrue(sv.isValidSignatureObject());
		assertTrue(sv.isValidSignatureHash());

		signed[new String(signed, StandardCharsets.ISO_8859_1).indexOf("(Signed)") + 1] = 'Z';
		sv = verify(signed).getValidity();
		assertTrue(sv.isValidSignatureObject());
		assertFalse(sv.isValidSignatureHash());
	}

	/**
	 * adbe.x509.rsa_sha1: Contents is an octet string holding an RSA signature over the SHA-1
	 * digest of the byte ranges, Cert the signer's certificate.
	 */
	@Test
	public void x509RsaSha1SignatureValidatesAndFailsWhenTampered() throws Exception {
		final SigningInformation si = signingInfo(SigningInformation.FORMAT_PKCS7);
		StringBuilder cert = new StringBuilder(" /Cert <");
		// The signer's DER-encoded certificate goes into /Cert as a hex string.
		for (byte b : si.getSignerCertificate().getEncoded()) {
			cert.append(String.format("%02x", b & 0xff));
		}
		cert.append('>');
		Signer rsa = new Signer() {
			public byte[] sign(ByteRangeSource brs) throws Exception {
				Signature sig = Signature.getInstance("SHA1withRSA");
				sig.initSign(si.getPrivateKey());
				sig.update(readAll(brs));
				// The raw RSA signature is wrapped in a DER OCTET STRING.
				return new DEROctetString(sig.sign()).getEncoded();
			}
		};
		byte[] signed = sign(unsignedPdf("adbe.x509.rsa_sha1", cert.toString()), rsa);
		SignatureVerifier v = verify(signed);
		assertNull(v.getValidity().getException(), v.getValidity().getExceptionMessage());
		assertTrue(v.getValidity().isValidSignatureObject());
		assertTrue(v.getValidity().isValidSignatureHash());
		// The certificate comes from /Cert.
		assertEquals(si.getSignerCertificate(), v.getCertificates()[0]);

		signed[new String(signed, StandardCharsets.ISO_8859_1).indexOf("(Signed)") + 1] = 'Z';
		assertFalse(verify(signed).getValidity().isValidSignatureHash());
	}

	/**
	 * A file cut short leaves part of the byte ranges undigested: the check fails with the
	 * reason, and a later pass (as the form makes on each save) keeps that result.
	 */
	@Test
	public void truncatedFileFailsTheByteRange() throws Exception {
		byte[] signed = sign(unsignedPdf("adbe.pkcs7.detached"), signingInfo(SigningInformation.FORMAT_PKCS7));
		SignatureVerifier v = verify(signed);
		// Drops the last 10 bytes, part of the second range.
		byte[] cut = Arrays.copyOf(signed, signed.length - 10);
		// The verifier is run again on the cut bytes, given at file position 0.
		v.initialize();
		v.update(cut, 0, cut.length);
		v.finish();
		assertNotNull(v.getValidity().getException());
		assertTrue(v.getValidity().isNotValid());

		v.initialize();
		assertTrue(v.getValidity().isTested());
		assertNotNull(v.getVerification().getException());
	}

	/**
	 * A signature field loaded without a value is given a signed signature dictionary: the field
	 * checks it with the verifier for its sub filter, over its byte ranges.
	 */
	@Test
	public void aSignatureAppliedToAnEmptyFieldIsCheckedByItsOwnSubFilterAndRanges(@TempDir Path dir) throws Exception {
		// The field does not point at the signature dictionary (object 6); the blanks keep the offsets.
		String unsigned = new String(unsignedPdf("adbe.pkcs7.detached"), StandardCharsets.ISO_8859_1).replace("/P 3 0 R /V 6 0 R", "/P 3 0 R         ");
		Path file = dir.resolve("signed.pdf");
		Files.write(file, sign(unsigned.getBytes(StandardCharsets.ISO_8859_1), signingInfo(SigningInformation.FORMAT_PKCS7)));
		SignatureField2 field = (SignatureField2) new PdfResources(file.toString(), null).getAcroForm().getField("Signature1");
		assertFalse(field.hasBeenSigned());

		// A reference to object 6, the signature dictionary, in the field's own document.
		field.applySignature(new PDFReference(field.getDict().getReference().getDocument(), 6, 0), null);

		// The verifier's text is the message if it is of another kind.
		assertTrue(field.getVerifier() instanceof Pkcs7Verifier, String.valueOf(field.getVerifier()));
		byte[] bytes = Files.readAllBytes(file);
		SignatureVerifier v = field.getVerifier();
		v.initialize();
		v.update(bytes, 0, bytes.length);
		v.finish();
		assertNull(v.getValidity().getException(), v.getValidity().getExceptionMessage());
		assertTrue(v.getValidity().isValidSignatureHash());
	}

	@Test
	public void byteRangeSourceSkipsTheSignature() throws Exception {
		// Bytes 3 to 6 are "<00>", the hole; reading two bytes at a time makes reads cross its
		// edges.
		ByteRangeSource brs = new ByteRangeSource(new ByteArraySource("abc<00>def".getBytes(StandardCharsets.ISO_8859_1)), 3, 7);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buff = new byte[2];
		for (int n = brs.read(buff, 0, 2); n >= 0; n = brs.read(buff, 0, 2)) {
			out.write(buff, 0, n);
		}
		assertEquals("abcdef", out.toString("ISO-8859-1"));
	}

	@Test
	public void aliasWithoutKeyIsRefused() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setCertificateEntry("ca", caCert);
		// The alias holds only a certificate, with no private key.
		assertThrows(PDFException.class, () -> new SigningInformation(ks, "ca", PASSWORD));
	}
}
