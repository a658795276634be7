package com.solvalio.pdfViewer.encoding;

public class EncodedRun {
	
	/**
	 * A run of characters mapped through the encoding
	 */
	public final static int KIND_NORMAL = 0x0;
	/**
	 * A run of characters the encoding cannot map, stored as raw bytes.
	 */
	public final static int KIND_SPECIAL = 0x1;
	
	public byte[] bytes;
	public int kind;
	
	public EncodedRun(byte[] b, int t){
		bytes = b;
		kind = t; 
	}

	public int getKind() {
		return kind;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
