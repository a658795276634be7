package com.solvalio.pdfNotes.edit2;

/**
 * A stream could not be encrypted or decrypted with a password: the salt at its start is
 * missing, or the cipher could not be set up.
 */
public class StreamCipherException extends Exception {

	public StreamCipherException(String message) {
		super(message);
	}

	public StreamCipherException(Throwable cause) {
		super(cause);
	}
}
