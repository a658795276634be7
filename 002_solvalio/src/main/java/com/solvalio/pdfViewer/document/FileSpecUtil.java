/*
 * Turns a local file name into the slash-separated form that a file specification string uses.
 */
package com.solvalio.pdfViewer.document;

/**
 * File specification strings (the /F entry of a file specification dictionary).
 */
public class FileSpecUtil {
	/**
	 * The name in the form of a file specification string: its path components separated by
	 * slashes, as PDF writes them whatever the platform, so a Windows name "dir\a.txt" becomes
	 * "dir/a.txt". Null stays null.
	 */
	public static String toFileSpecName(String name) {
		if (name == null) {
			return null;
		}
		// Every backslash is replaced, including one that is part of a name.
		return name.replace('\\', '/');
	}
}
