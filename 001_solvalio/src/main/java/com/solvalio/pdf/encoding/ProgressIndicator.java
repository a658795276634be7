/*
 * Callback for reporting a long task, either as a 0 to 100 value or as indeterminate with a
 * message.
 */
package com.solvalio.pdf.encoding;

/**
 * Shows the progress of a long task: a value from 0 to 100 and a message.
 */
public interface ProgressIndicator {
	public void updateProgressMessage(int value, String message);

	public void setProgressValue(int value);

	public void setIndeterminateMessage(boolean indeterminate, String message);
}
