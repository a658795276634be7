/*
 * Base for ToUnicode mappings that cover the codes from start to end; each subclass decides how a
 * code turns into text.
 */
package com.solvalio.pdfViewer.font;

/**
 * The text that a ToUnicode CMap gives for one code or a range of codes.
 */
public abstract class CodeMapping {
	protected final long start;
	protected final long end;

	protected CodeMapping(long start, long end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * The text of a code of this mapping.
	 */
	public abstract String lookup(long code);
}
