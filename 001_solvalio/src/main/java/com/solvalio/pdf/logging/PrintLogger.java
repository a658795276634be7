/*
 * Keeps a per-thread list so that pages printed on different threads collect their errors apart.
 */
package com.solvalio.pdf.logging;

import java.util.ArrayList;
import java.util.List;

import com.solvalio.util.DebugLog;

/**
 * Collects the errors that happen while one page is printed. {@link #start()} opens a record for
 * the current thread, {@link #log(Throwable, String)} adds to it (errors are caught and printing
 * goes on), and {@link #log(String)} closes it, writing the closing message and each collected
 * error to the debug log when there was any.
 */
public class PrintLogger {
	/**
	 * Null for a thread until start is called, and null again after log(String).
	 */
	private static final ThreadLocal<List<String>> pageErrors = new ThreadLocal<List<String>>();

	public static void start() {
		pageErrors.set(new ArrayList<String>());
	}

	public static void log(Throwable th, String message) {
		List<String> errors = pageErrors.get();
		// Without start, the error still goes to the debug log but is not collected.
		if (errors != null)
			errors.add(message + th);
		DebugLog.log(th);
	}

	public static void log(String message) {
		List<String> errors = pageErrors.get();
		// The record is removed whether or not it held errors, so each page needs its own start.
		pageErrors.remove();
		if (errors == null || errors.isEmpty())
			return;

		DebugLog.log(message);
		for (String error : errors)
			DebugLog.log("  " + error); //$NON-NLS-1$
	}
}
