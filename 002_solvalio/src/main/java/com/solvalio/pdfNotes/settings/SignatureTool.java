/*
 * One static flag, true at class load, read and written directly by its getter and setter with no
 * other effect; every caller in the same class loader sees the latest value.
 */
package com.solvalio.pdfNotes.settings;

/**
 * Static signature field defaults: whether the user may sign (and clear signatures in) the
 * document's signature fields from the editor.
 */
public class SignatureTool {

	private static boolean allowSign = true;

	/**
	 * @return whether signature fields may be signed and cleared
	 */
	public static boolean isAllowSign() {
		return allowSign;
	}

	/**
	 * @param allowSign whether signature fields may be signed and cleared
	 */
	public static void setAllowSign(boolean allowSign) {
		SignatureTool.allowSign = allowSign;
	}
}
