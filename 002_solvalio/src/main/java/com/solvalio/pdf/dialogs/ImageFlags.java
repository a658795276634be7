package com.solvalio.pdf.dialogs;

/**
 * Process-wide switch held in a static field; the setter gives no synchronization.
 */
public class ImageFlags {
	private static boolean enabled = false;

	/**
	 * @param enabled The enabled to set.
	 */
	public static void setEnabled(boolean enabled) {
		ImageFlags.enabled = enabled;
	}

	/**
	 * @return Returns the enabled.
	 */
	public static boolean isEnabled() {
		return enabled;
	}
}
