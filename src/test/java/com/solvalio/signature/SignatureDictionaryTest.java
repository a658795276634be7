/*
 * Builds a one-page PDF whose sixth object is written by a SignatureDictionary, signs it, reads it
 * back and checks it with a PKCS#7 verifier. signedPdf writes the header, objects and xref through
 * one PdfOutputWriter, taking each offset from its byte count. It then hands the finished bytes,
 * as a ByteArraySource, to fillSignature, which changes them in place. verify loads object 6,
 * checks its entries and range, and digests the whole file. The test verifies once, flips one byte
 * of page content and verifies again.
 */
package com.solvalio.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.SignatureValidity;
import com.solvalio.pdf.SigningInformation;
import com.solvalio.pdf.content.ByteArraySource;
import com.solvalio.pdf.content.XRefDocumentLoader;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.signatures.ByteRange;
import com.solvalio.pdf.signatures.Pkcs7Verifier;
import com.solvalio.pdf.signatures.SignatureVerifier;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * A file signed the way a save signs it: the signature dictionary writes itself with room for the
 * signature, then, with the whole file in place, fills in its byte range and the signature over
 * it. Read back, the signature holds; one byte changed inside the signed range breaks it.
 */
public class SignatureDictionaryTest {

	/**
	 * Makes a self-signed RSA certificate and stores it with its key under alias "me" in an
	 * in-memory PKCS12 store. The reason set here and the subject's common name, Panel Signer, are
	 * what verify later expects in /Reason and /Name.
	 */
	private static SigningInformation signingInfo() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair keys = kpg.generateKeyPair();
		// Subject and issuer are the same name and the certificate is signed with its own private
		// key, so it is self-signed; false leaves it without the CA flag.
		X509Certificate cert = SigningTest.certificate("CN=Panel Signer, O=Example", keys.getPublic(), "CN=Panel Signer, O=Example", keys.getPrivate(), false);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// load(null, null) initialises an empty key store; setKeyEntry throws KeyStoreException on
		// a store that was never loaded.
		ks.load(null, null);
		ks.setKeyEntry("me", keys.getPrivate(), "pw".toCharArray(), new Certificate[] { cert });
		SigningInformation si = new SigningInformation(ks, "me", "pw");
		si.setReason("Approved");
		return si;
	}

	/** A one-page PDF whose object 6 is the signature dictionary, written by the dictionary itself. */
	private static byte[] signedPdf(SignatureDictionary sig) throws Exception {
		// Objects 1 to 5 in file order; the widget, object 5, points its /V at object 6, which the
		// loop below has the dictionary write.
		String[] objects = {
				"<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [5 0 R] /SigFlags 3 >> >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Contents 4 0 R /Annots [5 0 R] >>",
				"<< /Length 35 >>\nstream\nBT /F1 12 Tf 20 100 Td (Signed) Tj ET\nendstream",
				"<< /FT /Sig /Type /Annot /Subtype /Widget /T (Signature1) /Rect [0 0 0 0] /P 3 0 R /V 6 0 R >>" };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PdfOutputWriter out = new PdfOutputWriter(bytes);
		// One offset per object 1 to 6, each taken before the "n 0 obj" header, because an xref
		// entry must point at that header.
		long[] offsets = new long[6];
		out.writeString("%PDF-1.7\n");
		for (int i = 0; i < 6; i++) {
			// The header went through the same writer, so its byte count is the object's offset in
			// the file.
			offsets[i] = out.getBytesWritten();
			out.writeString((i + 1) + " 0 obj\n");
			// For i = 5 (object 6) the dictionary writes itself as object 6, generation 0, where
			// the others are literal text.
			if (i < 5)
				out.writeString(objects[i]);
			else
				sig.write(out, null, 6, 0);
			out.writeString("\nendobj\n");
		}
		long xref = out.getBytesWritten();
		// Subsection 0 7 holds the free entry 0 and six objects; each entry is exactly 20 bytes
		// (10 + 1 + 5 + 1 + 1 + space + newline), as the format string below also keeps.
		out.writeString("xref\n0 7\n0000000000 65535 f \n");
		for (long offset : offsets)
			out.writeString(String.format("%010d 00000 n \n", offset));
		// startxref gives the offset of the "xref" keyword taken just before it was written.
		out.writeString("trailer\n<< /Size 7 /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
		// Flushes so every buffered byte is in the stream before toByteArray copies it.
		out.flush();

		ByteArraySource content = new ByteArraySource(bytes.toByteArray());
		// Runs only once the trailer is written: verify requires the last byte range to end
		// exactly at the file's length.
		sig.fillSignature(0, content, SigningInformation.FORMAT_PKCS7);
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		// Copies the content, now holding the filled-in range and signature, into the array the
		// test returns.
		content.writeTo(signed);
		return signed.toByteArray();
	}

	private static SignatureVerifier verify(byte[] pdf) throws Exception {
		XRefDocumentLoader doc = new XRefDocumentLoader(pdf, null);
		PdfDictionary sigDict = (PdfDictionary) doc.getObject(new PDFReference(doc, 6, 0));
		assertEquals("adbe.pkcs7.detached", sigDict.getString("SubFilter"));
		assertEquals("Panel Signer", sigDict.getString("Name"));
		assertEquals("Approved", sigDict.getString("Reason"));
		// ByteRange holds offset and length pairs, so the loop steps by two; [0 a b c] gives
		// ranges (0, a) and (b, c).
		PdfArray rangeArr = (PdfArray) sigDict.get("ByteRange");
		Vector<ByteRange> ranges = new Vector<ByteRange>();
		for (int i = 0; i < rangeArr.size(); i += 2)
			ranges.add(new ByteRange(rangeArr.get(i).intValue(), rangeArr.get(i + 1).intValue()));
		// The ranges cover the whole file but the Contents hex string.
		assertEquals(pdf.length, rangeArr.get(2).intValue() + rangeArr.get(3).intValue());

		// Contents comes back as the decoded bytes of the hex string, and M, the signing time, is
		// passed as the dictionary holds it.
		SignatureVerifier v = new Pkcs7Verifier(((PDFString) sigDict.get("Contents")).getBytes(), ranges, sigDict.get("M"));
		v.initialize();
		// The verifier gets the whole file from position 0 and takes from it only the bytes its
		// ranges cover.
		v.update(pdf, 0, pdf.length);
		v.finish();
		return v;
	}

	@Test
	public void signatureHoldsThenBreaksWhenOneSignedByteChanges() throws Exception {
		// A fresh dictionary per run, since filling it in changes the file it belongs to.
		byte[] pdf = signedPdf(new SignatureDictionary(signingInfo()));

		SignatureValidity sv = verify(pdf).getValidity();
		// The exception message is the failure text, so a failed check shows why.
		assertNull(sv.getException(), sv.getExceptionMessage());
		assertTrue(sv.isValidSignatureObject());
		assertTrue(sv.isValidSignatureHash());
		// Nothing lies past the second range, which ends at the file's end.
		assertFalse(sv.isContentAppended());

		// Replaces the S after "(" in the page stream with Z; that byte lies in the first range,
		// before Contents, so the digest no longer matches.
		pdf[new String(pdf, StandardCharsets.ISO_8859_1).indexOf("(Signed)") + 1] = 'Z';
		sv = verify(pdf).getValidity();
		assertFalse(sv.isValidSignatureHash());
		assertTrue(sv.isNotValid());
	}
}
