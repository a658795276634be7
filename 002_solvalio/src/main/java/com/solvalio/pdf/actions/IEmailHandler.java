package com.solvalio.pdf.actions;

/**
 * Sends an email on behalf of a document (the mailDoc call of a document script); the host program
 * sets one on the viewer.
 */
public interface IEmailHandler {
	/**
	 * @param to
	 *            the addresses, separated by semicolons
	 * @param cc
	 *            the copy addresses, may be null
	 * @param bcc
	 *            the blind copy addresses, may be null
	 * @param subject
	 *            the subject, may be null
	 * @param message
	 *            the text of the mail, may be null
	 */
	public void handleEmail(String to, String cc, String bcc, String subject, String message);
}
