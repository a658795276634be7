/*
 * Holds a process-wide flag that makes the tools' dialogs show whatever their saved settings say.
 */
package com.solvalio.pdf.util;

/**
 * Flags a host sets while the program runs that override the tools' stored settings.
 */
public class RuntimeFlags {

	/**
	 * Static, so one setting covers every viewer in the JVM.
	 */
	private static boolean dialogForced = false;

	/**
	 * Whether the tools' dialogs (such as the dimension dialog after a measurement) show even
	 * where their settings say not to.
	 */
	public static boolean isDialogForced() {
		return dialogForced;
	}

	public static void setDialogForced(boolean forced) {
		RuntimeFlags.dialogForced = forced;
	}
}
