package com.solvalio.pdf.dialogs;

/**
 * Function interface to be called with one String argument
 */
public interface StringConsumer {
	/**
	 * Having one abstract method makes it usable as a lambda or method reference target.
	 */
	void accept(String s);
}
