/*
 * Checked exception with message-only and message-with-cause constructors, so an underlying read
 * or parse failure can be chained.
 */
package com.solvalio.pdf;

/**
 * Thrown when licence data cannot be read or is not valid.
 */
public class LicenseException extends Exception {
	/**
	 * A fixed serial version keeps serialized instances compatible.
	 */
	private static final long serialVersionUID = 1L;

	public LicenseException(String message) {
		super(message);
	}

	public LicenseException(String message, Throwable cause) {
		super(message, cause);
	}
}
