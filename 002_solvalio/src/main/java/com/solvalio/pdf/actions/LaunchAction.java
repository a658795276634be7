/*
 * Holds the file to launch and whether it opens in a new window. The file name is fixed at
 * construction, while newWindow stays false until setNewWindow is called.
 */
package com.solvalio.pdf.actions;

import com.solvalio.pdf.dialogs.Messages;

/**
 * A launch action (/S /Launch): a file to open, a PDF file in this or a new window, any other file
 * with the program the system gives it.
 */
public class LaunchAction extends Action {
	public static final String ACTION_TYPE = "Launch";
	public static final String ACTION_TYPE_DESCRIPTION = Messages.getString("LaunchAction");

	private String fileName;
	private boolean newWindow;

	public LaunchAction(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public boolean isNewWindow() {
		return newWindow;
	}

	public void setNewWindow(boolean newWindow) {
		this.newWindow = newWindow;
	}

	@Override
	public String getActionType() {
		return ACTION_TYPE;
	}

	@Override
	public String getActionTypeDesc() {
		return ACTION_TYPE_DESCRIPTION;
	}

	@Override
	public String toString() {
		// The label is the description, a colon and the file name, such as the description
		// followed by ": report.pdf"; a null name prints as "null".
		return ACTION_TYPE_DESCRIPTION + ": " + fileName;
	}
}
