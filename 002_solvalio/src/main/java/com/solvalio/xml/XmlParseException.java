/*
 * Thrown by the parse methods, wrapping SAX and parser setup failures with their message and
 * cause.
 */
package com.solvalio.xml;

/**
 * Text that is not well-formed XML.
 */
public class XmlParseException extends XmlException {
	private static final long serialVersionUID = 1L;

	public XmlParseException(String message) {
		super(message);
	}

	public XmlParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
