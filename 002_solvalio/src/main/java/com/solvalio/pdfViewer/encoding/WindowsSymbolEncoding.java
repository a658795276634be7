package com.solvalio.pdfViewer.encoding;

/**
 * Maps every code to the 0xF000 private use range.
 */
public class WindowsSymbolEncoding extends FontEncoding {
	private static char[] table = null;
	
	static {
		table = new char[256];
		
		for (int ix = 0; ix <256; ++ix) {
			table[ix] = (char)(0xf000 + ix);
		}
	}
	
	public WindowsSymbolEncoding () {
		super (table, null, "WindowsSymbol");
	}
}
