/*
 * Maps chars by running the given transform's encode with fallback false.
 */
package com.solvalio.pdfViewer.encoding;

public class TransformMapper implements CharMapper {
	private CharTransform transform;

	public TransformMapper (CharTransform transform) {
		this.transform = transform;
	}

	public char[] mapChars (char[] c) {
		return transform.encode (c, false);
	}
}
