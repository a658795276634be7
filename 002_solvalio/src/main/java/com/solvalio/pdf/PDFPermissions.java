/*
 * Wraps the permission integer and whether the owner password was entered; the fields are
 * protected and have no setters. Each check tests one mask against permFlag through isSet, and the
 * fill check also accepts the annotate bit.
 */
package com.solvalio.pdf;

/**
 * The permissions flag (P entry) of an encrypted document, with whether the owner password was
 * given. Bits are numbered from 1 as in the PDF specification: bit 3 print, 5 extract text and
 * graphics, 6 annotate, 9 fill form fields.
 */
public class PDFPermissions {
	/**
	 * Specification bit n is 1 << (n - 1), so bit 3 gives 1 << 2 = 4 and bit 9 gives 256.
	 */
	public static final int PRINT = 1 << 2;
	public static final int EXTRACT_TEXT_GRAPHICS = 1 << 4;
	public static final int MODIFY_ANNOTATIONS = 1 << 5;
	public static final int FILL_FORM_FIELDS = 1 << 8;

	protected int permFlag;
	protected boolean ownerPasswordEntered;

	/**
	 * Every permission granted, as for a document that is not encrypted.
	 */
	public PDFPermissions() {
		// Every bit except the two lowest is set, so all four checks return true.
		this(0xFFFFFFFC, false);
	}

	public PDFPermissions(int permFlag, boolean ownerPasswordEntered) {
		this.permFlag = permFlag;
		this.ownerPasswordEntered = ownerPasswordEntered;
	}

	public int getPermFlag() {
		return permFlag;
	}

	public boolean ownerPasswordEntered() {
		return ownerPasswordEntered;
	}

	protected boolean isSet(int bit) {
		// Any non-zero overlap counts, so a mask with several bits would pass if just one of them
		// were set.
		return (permFlag & bit) != 0;
	}

	public boolean isPrintAllowed() {
		return isSet(PRINT);
	}

	public boolean isExtractTextGraphicsAllowed() {
		return isSet(EXTRACT_TEXT_GRAPHICS);
	}

	/**
	 * Filling in fields is allowed by bit 9, or by bit 6 which also allows filling.
	 */
	public boolean isFillFormFieldsAllowed() {
		// Example: a flag of 32, the annotate bit alone, allows filling, while a flag of 0 does
		// not.
		return isSet(FILL_FORM_FIELDS) || isSet(MODIFY_ANNOTATIONS);
	}

	/**
	 * @param ownerOverrides when true, an entered owner password allows it whatever the flag says.
	 */
	public boolean isFillFormFieldsAllowed(boolean ownerOverrides) {
		// Example: with ownerPasswordEntered true, passing true returns true even for a flag of 0.
		// Passing false always falls back to the flag bits.
		return (ownerOverrides && ownerPasswordEntered) || isFillFormFieldsAllowed();
	}

}
