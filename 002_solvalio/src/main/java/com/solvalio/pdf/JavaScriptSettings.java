/*
 * Static, process-wide switches for document scripts; the private constructor prevents instances.
 * Each setting is a plain static field with a getter and a setter and no synchronisation, so a
 * change applies to every document handled afterwards.
 */
package com.solvalio.pdf;

import com.solvalio.pdf.dom.IPDFDocument;

import java.util.Properties;

/**
 * Process-wide settings of document JavaScript: who decides whether scripts run, whether
 * scripts may open dialogs, whether script errors are silenced, the identity that scripts see
 * and the warnings before a script mails or submits the document.
 */
public class JavaScriptSettings {
	/**
	 * Null by default, which makes shouldEnableJS return false for every document until an enabler
	 * is installed.
	 */
	private static IJavaScriptEnabler jsEnabler;
	/**
	 * Defaults: dialogs allowed, errors reported, and both the mail and the submit warnings on.
	 */
	private static boolean allowPopups = true;
	private static boolean silenceErrors = false;
	private static boolean mailDocWarn = true;
	private static boolean submitFormWarn = true;
	/**
	 * Null until setIdentityProperties is called; the object passed in is stored as given.
	 */
	private static Properties identityProperties;

	private JavaScriptSettings() {
	}

	public static IJavaScriptEnabler getJSEnabler() {
		return jsEnabler;
	}

	public static void setJSEnabler(IJavaScriptEnabler enabler) {
		jsEnabler = enabler;
	}

	/**
	 * Asks the installed enabler; without one, scripts do not run.
	 */
	public static boolean shouldEnableJS(IPDFDocument doc) {
		// Read into a local once, so a concurrent setJSEnabler(null) between the null check and
		// the call cannot cause a NullPointerException.
		IJavaScriptEnabler enabler = jsEnabler;
		return enabler != null && enabler.shouldEnableJS(doc);
	}

	public static boolean isAllowPopups() {
		return allowPopups;
	}

	public static void setAllowPopups(boolean allow) {
		allowPopups = allow;
	}

	public static boolean isSilenceErrors() {
		return silenceErrors;
	}

	public static void setSilenceErrors(boolean silence) {
		silenceErrors = silence;
	}

	public static boolean isMailDocWarn() {
		return mailDocWarn;
	}

	public static void setMailDocWarn(boolean warn) {
		mailDocWarn = warn;
	}

	public static boolean isSubmitFormWarn() {
		return submitFormWarn;
	}

	public static void setSubmitFormWarn(boolean warn) {
		submitFormWarn = warn;
	}

	/**
	 * @return the properties behind the script's identity object (name, loginName, email,
	 *         corporation), or null when none were set
	 */
	public static Properties getIdentityProperties() {
		return identityProperties;
	}

	public static void setIdentityProperties(Properties props) {
		identityProperties = props;
	}
}
