/*
 * Builds detached CMS signatures over the bytes a signature covers, with SHA-256, optionally in
 * PAdES form and with a timestamp from a server, and estimates their encoded size. signPkcs7 and
 * signPades read the covered bytes fully into memory, sign them through SignatureSupport.PROVIDER
 * and return the DER encoding. The timestamp is requested over the finished signature value and
 * attached as an unsigned attribute, so it does not change what was signed.
 */
package com.solvalio.signature;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.SigningInformation;
import com.solvalio.pdf.signatures.SignatureSupport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.Arrays;
import java.util.Map;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Makes the detached CMS signatures that go into a signature dictionary's Contents, with
 * SHA-256, and estimates how much room they need.
 */
public class SignatureCalculator {
	/**
	 * Room for the signed attributes and the CMS structure around the certificates and the
	 * signature value.
	 */
	private static final int STRUCTURE_SIZE = 1024;

	/**
	 * Room for a timestamp token, which carries the timestamp server's own certificates.
	 */
	private static final int TIMESTAMP_SIZE = 8192;

	/**
	 * The bytes a PKCS#7 signature of si takes at most: its certificates, the signature value and
	 * the structure around them, and a timestamp token when a server is set.
	 */
	public static int pkcs7Size(SigningInformation si) {
		// Example: a 2048-bit RSA key gives a 256-byte value. With certificates of 1200 and 1100
		// bytes and a timestamp server, the estimate is 1024+256+1200+1100+8192 = 11772.
		int size = STRUCTURE_SIZE + signatureValueSize(si.getPrivateKey());
		Certificate[] chain = si.getCertificateChain();
		for (int i = 0; i < chain.length; i++) {
			try {
				size += chain[i].getEncoded().length;
			} catch (Exception e) {
				size += 2048;
			}
		}
		if (si.getTimestampServer() != null) {
			size += TIMESTAMP_SIZE;
		}
		return size;
	}

	/**
	 * A PAdES signature adds the signing-certificate-v2 attribute to what a PKCS#7 one holds.
	 */
	public static int padesSize(SigningInformation si) {
		return pkcs7Size(si) + 128;
	}

	public static byte[] signPkcs7(SigningInformation si, InputStream data) throws IOException, PDFException {
		return sign(si, data, false);
	}

	public static byte[] signPades(SigningInformation si, InputStream data) throws IOException, PDFException {
		return sign(si, data, true);
	}

	private static int signatureValueSize(PrivateKey key) {
		if (key instanceof RSAKey) {
			// Bytes in the modulus, rounded up: a 2048-bit key gives (2048+7)/8 = 256.
			return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
		}
		// ECDSA and DSA values are two integers in a sequence.
		return 160;
	}

	private static String signatureAlgorithm(PrivateKey key) {
		String alg = key.getAlgorithm();
		// EC keys report their algorithm as EC or ECDSA, while the signature name is
		// SHA256withECDSA, so both spellings are mapped. Other keys use their own name, such as
		// SHA256withRSA or SHA256withDSA.
		if ("EC".equalsIgnoreCase(alg) || "ECDSA".equalsIgnoreCase(alg)) {
			return "SHA256withECDSA";
		}
		return "SHA256with" + alg;
	}

	private static byte[] sign(SigningInformation si, InputStream data, boolean pades) throws IOException, PDFException {
		// Called before the builders below ask SignatureSupport.PROVIDER for signers and digests.
		SignatureSupport.initialize();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		byte[] buff = new byte[8192];
		// Reads until read returns -1. The stream is not closed here, so it stays the caller's to
		// close.
		for (int len = data.read(buff); len >= 0; len = data.read(buff)) {
			content.write(buff, 0, len);
		}

		try {
			// The cast fails for a certificate that is not X.509, and the last catch turns that
			// failure into a PDFException.
			X509Certificate cert = (X509Certificate) si.getSignerCertificate();
			ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm(si.getPrivateKey())).setProvider(SignatureSupport.PROVIDER).build(si.getPrivateKey());
			JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(SignatureSupport.PROVIDER).build());

			if (pades) {
				// PAdES names the signer's certificate by its hash in the signed attributes and
				// takes the signing time from the dictionary's M entry, not from the CMS.
				byte[] certHash = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
				ESSCertIDv2 certId = new ESSCertIDv2(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), certHash);
				Attribute signingCert = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(new SigningCertificateV2(certId)));
				// The default generator adds its standard attributes around the
				// signing-certificate attribute, and the wrapper below then strips the signing
				// time.
				final DefaultSignedAttributeTableGenerator defaults = new DefaultSignedAttributeTableGenerator(new AttributeTable(signingCert));
				builder.setSignedAttributeGenerator(new CMSAttributeTableGenerator() {
					@Override
					public AttributeTable getAttributes(Map parameters) {
						return defaults.getAttributes(parameters).remove(CMSAttributes.signingTime);
					}
				});
			}

			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addSignerInfoGenerator(builder.build(signer, cert));
			gen.addCertificates(new JcaCertStore(Arrays.asList(si.getCertificateChain())));
			// false makes the signature detached: the content is digested but not embedded,
			// because the signed bytes stay in the file.
			CMSSignedData signed = gen.generate(new CMSProcessableByteArray(content.toByteArray()), false);

			if (si.getTimestampServer() != null) {
				// Stamping replaces the signer info, so it has to run after the signature is
				// generated.
				signed = addTimestamp(signed, si.getTimestampServer());
			}
			return signed.getEncoded("DER");
		} catch (IOException e) {
			throw e;
		} catch (PDFException e) {
			throw e;
		} catch (Exception e) {
			throw new PDFException("Error signing: " + e.getMessage());
		}
	}

	/**
	 * Asks the timestamp server for a token over the signature value and adds it to the signer
	 * as an unsigned attribute.
	 */
	private static CMSSignedData addTimestamp(CMSSignedData signed, String server) throws Exception {
		// Only the first signer is stamped; sign always builds exactly one.
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		// The imprint is the digest of the signature value, not of the document, so the token
		// proves when the signature existed.
		byte[] imprint = MessageDigest.getInstance("SHA-256").digest(signer.getSignature());

		TimeStampRequestGenerator reqGen = new TimeStampRequestGenerator();
		// Asks the server to put its certificate into the token.
		reqGen.setCertReq(true);
		// The current time in milliseconds serves as the nonce, which validate later checks
		// against the response.
		TimeStampRequest request = reqGen.generate(TSPAlgorithms.SHA256, imprint, BigInteger.valueOf(System.currentTimeMillis()));
		byte[] requestBytes = request.getEncoded();

		HttpURLConnection conn = (HttpURLConnection) new URL(server).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/timestamp-query");
		conn.setRequestProperty("Content-Length", String.valueOf(requestBytes.length));
		OutputStream out = conn.getOutputStream();
		try {
			out.write(requestBytes);
		} finally {
			out.close();
		}
		// Any status other than 200 fails signing with a PDFException naming the server and the
		// code.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new PDFException("Timestamp server " + server + " answered " + conn.getResponseCode() + ".");
		}
		TimeStampResponse response;
		InputStream in = conn.getInputStream();
		try {
			response = new TimeStampResponse(in);
		} finally {
			in.close();
		}
		// Throws when the response does not match the request, for example a different imprint or
		// nonce.
		response.validate(request);
		TimeStampToken token = response.getTimeStampToken();
		// A response with no token carries the server's status text, which is passed on in the
		// exception.
		if (token == null) {
			throw new PDFException("Timestamp server " + server + " gave no token: " + response.getStatusString());
		}

		Attribute tsAttr = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(token.toCMSSignedData().toASN1Structure()));
		// The new attribute table becomes the signer's whole set of unsigned attributes; sign adds
		// none before this.
		SignerInformation stamped = SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(tsAttr));
		return CMSSignedData.replaceSigners(signed, new SignerInformationStore(stamped));
	}
}
