package com.solvalio.pdf;

/**
 * Supplies the passwords to try when an encrypted document is opened.
 */
public interface IPassword {
	/**
	 * @return Password(s) to use for accessing encrypted PDFs; null entries are skipped.
	 */
	public String[] getPasswords();
}
