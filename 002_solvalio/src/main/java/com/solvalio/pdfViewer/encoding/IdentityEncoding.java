/*
 * Every code maps to the char with the same value, through one static table shared by all
 * instances.
 */
package com.solvalio.pdfViewer.encoding;

public class IdentityEncoding extends FontEncoding {

	static char[] table = null;
	
	static {
		table = new char[256];
		for (int ix = table.length; ix-- > 0; ) {
			table[ix] = (char)ix;
		}
	}
	
	public IdentityEncoding () {
		super (table, null, "identity");
	}
}
