/*
 * Base of the signature verifiers: it takes the file in blocks, digests only the bytes inside the
 * byte ranges, and hands the digest to verifyDigest, which subclasses override. Calls go in order:
 * initialize, update for each block, then finish. finish drops the digest, so later updates and a
 * second finish do nothing until initialize runs again. A verifier that already holds an exception
 * or has no byte ranges never creates a digest.
 */
package com.solvalio.pdf.signatures;

import com.solvalio.pdf.SignatureValidity;
import com.solvalio.pdf.encryption.SignatureDigest;

import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Vector;

/**
 * Checks one signature: digests the signed byte ranges of the file as it is handed over and,
 * at the end, checks the signature against that digest. What the signature is (PKCS#7, CAdES,
 * a bare X.509 one) is up to the subclass; a verifier built without byte ranges only reports
 * what stopped it.
 */
public abstract class SignatureVerifier implements SignatureDigest {
	protected SignatureValidity validity = new SignatureValidity();
	protected Vector<ByteRange> byteRanges;
	protected Certificate[] certificates;

	/**
	 * The digest algorithm of the signature (a name or an OID that the provider knows).
	 */
	protected String digestAlgorithm = "SHA-256";

	private MessageDigest digest;
	/**
	 * End offset of the furthest block handed over; it tells whether bytes follow the signed
	 * ranges.
	 */
	private long bytesSeen;
	/**
	 * Bytes actually digested, compared in finish with the total length of the ranges.
	 */
	private long bytesDigested;

	public SignatureValidity getValidity() {
		return validity;
	}

	@Override
	public SignatureValidity getVerification() {
		return validity;
	}

	/**
	 * The certificates the signature carries, the signer's first; null when it carries none.
	 */
	public Certificate[] getCertificates() {
		return certificates;
	}

	@Override
	public void initialize() {
		digest = null;
		// A verifier that already failed, or that has nothing to digest, takes no bytes and keeps
		// what it found.
		if (validity.getException() != null || byteRanges == null) {
			return;
		}
		validity.reset();
		bytesSeen = 0;
		bytesDigested = 0;
		try {
			SignatureSupport.initialize();
			// If this fails, digest stays null, so update and finish skip the verifier and the
			// recorded exception remains.
			digest = MessageDigest.getInstance(digestAlgorithm, SignatureSupport.PROVIDER);
		} catch (Exception e) {
			validity.setException(e, "Unknown digest algorithm " + digestAlgorithm + ".");
		}
	}

	/**
	 * Digests the parts of the block that fall inside the byte ranges. The ranges are in file
	 * order, so handing the file over in order digests them in order.
	 */
	@Override
	public void update(byte[] buff, int fileOffset, int len) {
		bytesSeen = Math.max(bytesSeen, (long) fileOffset + len);
		if (digest == null) {
			return;
		}
		// Each range is clipped to the block in long arithmetic, so offset plus length cannot
		// overflow. Example: ranges 0+100 and 200+50 with a block of 256 bytes at 64 give
		// buff[0,36) and buff[136,186), 86 bytes.
		long blockEnd = (long) fileOffset + len;
		for (int i = 0; i < byteRanges.size(); i++) {
			ByteRange range = byteRanges.get(i);
			long start = Math.max(range.getOffset(), fileOffset);
			long end = Math.min((long) range.getOffset() + range.getLength(), blockEnd);
			if (start < end) {
				digest.update(buff, (int) (start - fileOffset), (int) (end - start));
				bytesDigested += end - start;
			}
		}
	}

	@Override
	public void finish() {
		if (digest == null) {
			return;
		}
		long covered = 0;
		long rangesEnd = 0;
		for (int i = 0; i < byteRanges.size(); i++) {
			ByteRange range = byteRanges.get(i);
			covered += range.getLength();
			// With ranges 0+100 and 200+50, covered is 150 and rangesEnd is 250.
			rangesEnd = Math.max(rangesEnd, (long) range.getOffset() + range.getLength());
		}
		byte[] hash = digest.digest();
		digest = null;
		validity.setTested(true);
		// Ranges that run past the end of the file leave bytes undigested: the file was cut.
		if (bytesDigested != covered) {
			validity.setValidSignatureObject(false);
			validity.setException(new IllegalStateException("The byte ranges run past the end of the file."), "Invalid ByteRange.");
			return;
		}
		// Any byte seen past the end of the ranges means data follows the signed part, e.g. a
		// 400-byte file with ranges ending at 250.
		validity.setContentAppended(bytesSeen > rangesEnd);
		verifyDigest(hash);
	}

	/**
	 * Checks the signature against the digest of the signed bytes and records the outcome in
	 * validity. This base knows no signature format, so it can check nothing: the signature
	 * object counts as invalid.
	 */
	protected void verifyDigest(byte[] hash) {
		validity.setValidSignatureObject(false);
		validity.setValidSignatureHash(false);
	}
}
