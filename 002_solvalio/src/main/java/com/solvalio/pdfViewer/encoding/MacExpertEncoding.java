/*
 * Registered as MacExpertEncoding with a zero-length code table.
 */
package com.solvalio.pdfViewer.encoding;

public class MacExpertEncoding extends FontEncoding {
	static final char[] EMPTY_TABLE = {};

	public MacExpertEncoding () {
		super (EMPTY_TABLE, null, "MacExpertEncoding");
	}
}
