/*
 * Plain mutable holder of two page-preparation flags. Both start false on a new instance, and
 * setting them has no side effects.
 */
package com.solvalio.ocr;

/**
 * How a page is prepared before it is rendered for OCR.
 */
public class OCROptions {
	private boolean deskew;
	private boolean discardInvisibleText;

	/**
	 * Whether the page is turned to counter the skew of its text lines.
	 */
	public boolean isDeskew() {
		return deskew;
	}

	public void setDeskew(boolean deskew) {
		this.deskew = deskew;
	}

	/**
	 * Whether invisible text (as left by an earlier OCR) is removed from the page first.
	 */
	public boolean isDiscardInvisibleText() {
		return discardInvisibleText;
	}

	public void setDiscardInvisibleText(boolean discardInvisibleText) {
		this.discardInvisibleText = discardInvisibleText;
	}
}
