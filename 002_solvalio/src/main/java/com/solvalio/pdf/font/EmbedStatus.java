/*
 * Records what the font factory settled on while embedding: the encoding, whether a CMap name made
 * the font a Type0 font, vertical writing, compacting, subsetting, and an invalid flag with its
 * message. Every field starts unset, so a new status has no encoding and reports no error.
 */
package com.solvalio.pdf.font;

/**
 * What the font factory settled on while embedding a font: the encoding it writes, whether the
 * font becomes a composite (CID) font and writes vertically, whether the program is cut down to
 * a subset, or why the font cannot be embedded.
 */
class EmbedStatus {
	private String encoding;
	private boolean cid;
	private boolean vertical;
	private boolean compact;
	private boolean subset;
	private boolean invalid;
	private String error;

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Whether the encoding is a CMap name, so the font is written as a Type0 font.
	 */
	public boolean isCid() {
		return cid;
	}

	public void setCid(boolean cid) {
		this.cid = cid;
	}

	public boolean isVertical() {
		return vertical;
	}

	public void setVertical(boolean vertical) {
		this.vertical = vertical;
	}

	public void setCompact(boolean compact) {
		this.compact = compact;
	}

	/**
	 * Whether the program is to be cut down to the characters used.
	 */
	public boolean isSubset() {
		return subset;
	}

	/**
	 * Sets the flag that isSubset returns; the setter's different name does not change what is
	 * stored.
	 */
	public void setSubsetTarget(boolean subset) {
		this.subset = subset;
	}

	/**
	 * hasError reads this flag and not the message, so a status given only an error string still
	 * reports no error.
	 */
	public void setInvalid(boolean invalid) {
		this.invalid = invalid;
	}

	/**
	 * Whether the font cannot be embedded; getError() tells why.
	 */
	public boolean hasError() {
		return invalid;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
