/*
 * A File that reports itself as a directory whether or not its path exists or names a plain file.
 */
package com.solvalio.pdf.dialogs;

import java.io.File;

public class DirectoryFile extends File {

	public DirectoryFile(File parent) {
		super(parent, "");
	}

	public DirectoryFile(String pathname) {
		super(pathname);
	}

	public DirectoryFile(String parent, String child) {
		super(parent, child);
	}
	
	@Override
	public boolean isDirectory() {
		return true;
	}
}
