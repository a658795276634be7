package com.solvalio.pdf.javascript;

/**
 * Told by a document when its JavaScript is switched on or off after it was opened, so that the
 * viewer can run the document's scripts then.
 */
public interface IJavaScriptListener {

	/**
	 * @param enable true when scripts may now run
	 */
	public void javaScriptEnabled(boolean enable);
}
