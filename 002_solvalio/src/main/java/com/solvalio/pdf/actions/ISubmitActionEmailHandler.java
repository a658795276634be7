package com.solvalio.pdf.actions;

/**
 * Sends the data of a submit-form action whose target is a mailto: URL; the host program sets one
 * on the viewer.
 */
public interface ISubmitActionEmailHandler {
	/**
	 * @param action
	 *            the submit action, whose URL is the mailto: address
	 * @param data
	 *            the form data as the action's flags ask for it
	 * @param fileName
	 *            a name for the data as an attachment, such as form.fdf
	 */
	public void handleSubmitEmail(SubmitFormAction action, byte[] data, String fileName);
}
