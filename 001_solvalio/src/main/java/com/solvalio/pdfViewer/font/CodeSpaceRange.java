/*
 * A codespace range whose offset equals its first code, so map gives back each code unchanged,
 * together with the byte length of its codes.
 */
package com.solvalio.pdfViewer.font;

/**
 * A codespace range of a CMap: the codes from first to last, each of length bytes.
 */
public class CodeSpaceRange extends CMapRange {
	private int length;

	public CodeSpaceRange(long first, long last, int length) {
		super(first, last, first);
		this.length = length;
	}

	public int getLength() {
		return length;
	}
}
