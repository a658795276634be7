/*
 * Immutable pair of the render resolution and the description text, fixed by the constructor and
 * read back through getters.
 */
package com.solvalio.pdf;

/**
 * How a page is saved as a TIFF image: the resolution it is rendered at, and a text the file
 * carries as its image description (TIFF tag 270), or null for none.
 */
public class TIFFOptions {
	private int dpi;
	private String tag;

	public TIFFOptions(int dpi, String tag) {
		this.dpi = dpi;
		this.tag = tag;
	}

	public int getDPI() {
		return dpi;
	}

	public String getTag() {
		return tag;
	}
}
