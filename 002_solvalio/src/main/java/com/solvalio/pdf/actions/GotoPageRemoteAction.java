/*
 * Describes a jump into another file by page number or by destination name. Each of the two
 * constructors sets one target and leaves the other at -1 or null, and newWindow and zoomMode
 * start false and 0.
 */
package com.solvalio.pdf.actions;

import com.solvalio.pdf.dialogs.Messages;

/**
 * A remote go-to action (/S /GoToR): a page, or a named destination, in another PDF file.
 */
public class GotoPageRemoteAction extends Action {
	public static final String ACTION_TYPE = "GoToR";
	public static final String ACTION_TYPE_DESCRIPTION = Messages.getString("GoToRemoteAction");

	private String fileName;
	/**
	 * The 1-based page number, -1 when the action names a destination.
	 */
	private int pageNumber = -1;
	private String destinationName;
	private boolean newWindow;
	private int zoomMode;

	public GotoPageRemoteAction(String fileName, int pageNumber) {
		this.fileName = fileName;
		this.pageNumber = pageNumber;
	}

	/**
	 * pageNumber stays -1 here, marking the action as name-based.
	 */
	public GotoPageRemoteAction(String fileName, String destinationName) {
		this.fileName = fileName;
		this.destinationName = destinationName;
	}

	public String getFileName() {
		return fileName;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public String getDestinationName() {
		return destinationName;
	}

	/**
	 * The view of the target page: 0 keeps the zoom, 2 fits the width, 3 fits the height, any
	 * other value fits the page.
	 */
	public int getZoomMode() {
		return zoomMode;
	}

	public void setZoomMode(int zoomMode) {
		this.zoomMode = zoomMode;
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
		// Shows only the file name, not the page or destination.
		return ACTION_TYPE_DESCRIPTION + ": " + fileName;
	}
}
