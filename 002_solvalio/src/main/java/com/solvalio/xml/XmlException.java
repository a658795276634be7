/*
 * Unchecked error for XML that cannot be read or an attribute value of the wrong form.
 */
package com.solvalio.xml;

/**
 * An error while reading XML or a value of it.
 */
public class XmlException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public XmlException(String message) {
		super(message);
	}

	public XmlException(String message, Throwable cause) {
		super(message, cause);
	}
}
