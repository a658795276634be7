package com.solvalio.content.errors;

/**
 * Receives the errors met while a page's content is interpreted, so that one bad operator, image
 * or form is reported and the rest of the page still renders.
 */
public interface ErrorHandler {

	/**
	 * @param title short kind of the error, for example "PDF Error"
	 * @param message what went wrong
	 * @param pageNumber the page being interpreted
	 */
	void reportError(String title, String message, int pageNumber);
}
