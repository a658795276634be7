/*
 * Contract for verifying a signature as the file's bytes are streamed through it in blocks, each
 * tagged with its file offset; the result is meaningful only after finish.
 */
package com.solvalio.pdf.encryption;

import com.solvalio.pdf.SignatureValidity;

/**
 * A signature being checked against the bytes of its file. The file is handed over in one pass:
 * initialize, then update with each block and the block's position in the file, then finish,
 * after which getVerification holds the result.
 */
public interface SignatureDigest {
	public void initialize();

	/**
	 * len bytes of buff, which start at fileOffset in the file.
	 */
	public void update(byte[] buff, int fileOffset, int len);

	public void finish();

	public SignatureValidity getVerification();
}
