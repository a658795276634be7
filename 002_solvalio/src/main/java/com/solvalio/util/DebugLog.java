/*
 * Static front for LicenseValidator's debug output: many alias names forward to just two calls,
 * log(String) for messages and log(Throwable) for stack traces. The Verbose and SimpleMode
 * switches come from system properties read once when the class loads, so setting them later has
 * no effect.
 */
package com.solvalio.util;

import com.solvalio.licensing.LicenseValidator;

/**
 * The library's debug log. Messages and stack traces are written only when debug mode is on (the
 * system property "Debug" set to "true", read once by {@link LicenseValidator}); otherwise every
 * call is silent. The logging calls take the names their callers use.
 */
public class DebugLog {
	/**
	 * Mode values returned by {@link #getMode()}.
	 */
	public static final int MODE_NORMAL = 0;
	public static final int MODE_SIMPLE = 1;

	/**
	 * The name under which messages of no particular part of the library are logged.
	 */
	public static final String DEFAULT_CONTEXT = "solvalio"; //$NON-NLS-1$

	private static final String VERBOSE_PROPERTY = "Verbose"; //$NON-NLS-1$
	private static final String SIMPLE_MODE_PROPERTY = "SimpleMode"; //$NON-NLS-1$

	/**
	 * Read once, in the static initializer.
	 */
	private static final boolean verbose = isPropertyTrue(VERBOSE_PROPERTY);
	private static final int mode = isPropertyTrue(SIMPLE_MODE_PROPERTY) ? MODE_SIMPLE : MODE_NORMAL;

	/**
	 * Returns false rather than throwing when reading the property is refused, for example with a
	 * SecurityException. Only the exact text "true" counts, so "TRUE" gives false.
	 */
	private static boolean isPropertyTrue(String prop) {
		try {
			return "true".equals(System.getProperty(prop)); //$NON-NLS-1$
		} catch (Throwable th) {
			return false;
		}
	}

	// ---- state checks

	public static boolean isDebugEnabled() {
		// All the is... aliases below come down to this one check.
		return LicenseValidator.isDebugMode();
	}

	public static boolean isEnabled() {
		return isDebugEnabled();
	}

	public static boolean isDebug() {
		return isDebugEnabled();
	}

	public static boolean isDebugMode() {
		return isDebugEnabled();
	}

	public static boolean isDebugging() {
		return isDebugEnabled();
	}

	/**
	 * Verbose output needs debug mode and the system property "Verbose" set to "true".
	 */
	public static boolean isVerbose() {
		// The cheap static flag is tested first; -DVerbose=true alone still gives false while
		// debug mode is off.
		return verbose && isDebugEnabled();
	}

	public static boolean isTraceEnabled() {
		return isVerbose();
	}

	/**
	 * MODE_SIMPLE when the system property "SimpleMode" is "true" (plain editors, no decorations),
	 * MODE_NORMAL otherwise.
	 */
	public static int getMode() {
		return mode;
	}

	public static boolean isSimpleMode() {
		return mode == MODE_SIMPLE;
	}

	/**
	 * The feature flags granted by a valid licence key; 0 while no key has been accepted, so every
	 * flag-gated evaluation mark stays on.
	 */
	public static int getFlags() {
		// The feature level counts only when the licence type is non-zero.
		return LicenseValidator.getLicenseType() != 0 ? LicenseValidator.getFeatureLevel() : 0;
	}

	// ---- messages

	public static void log(String message) {
		// Every message method below, warn included, ends here, so messages are not told apart by
		// level.
		LicenseValidator.debugLog(message);
	}

	public static void debug(String message) {
		log(message);
	}

	public static void info(String message) {
		log(message);
	}

	public static void warn(String message) {
		log(message);
	}

	public static void logWarning(String message) {
		log(message);
	}

	// ---- exceptions

	public static void log(Throwable th) {
		// Every exception method below ends here.
		LicenseValidator.printStackTraceIfDebug(th);
	}

	public static void logException(Throwable th) {
		log(th);
	}

	public static void logError(Throwable th) {
		log(th);
	}

	public static void logThrowable(Throwable th) {
		log(th);
	}

	public static void report(Throwable th) {
		log(th);
	}

	public static void error(Throwable th) {
		log(th);
	}
}
