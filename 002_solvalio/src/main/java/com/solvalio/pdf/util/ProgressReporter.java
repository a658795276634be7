package com.solvalio.pdf.util;

/**
 * Shows the progress of a long task to the user, as a percentage from 0 to 100.
 */
public interface ProgressReporter {
	/**
	 * Sets the percentage done and the message describing the current step.
	 */
	public void update(int percent, String message);

	/**
	 * Sets the percentage done, keeping the message.
	 */
	public void setProgress(int percent);
}
