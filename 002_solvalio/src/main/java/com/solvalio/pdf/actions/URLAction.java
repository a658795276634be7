/*
 * Holds the address of a URI action as plain text and labels itself with the description followed
 * by that address.
 */
package com.solvalio.pdf.actions;

import com.solvalio.pdf.dialogs.Messages;

/**
 * A URI action (/S /URI): a web address to open.
 */
public class URLAction extends Action {
	public static final String ACTION_TYPE = "URI";
	public static final String ACTION_TYPE_DESCRIPTION = Messages.getString("URLAction");

	/**
	 * Kept as a String rather than a java.net.URL, so a malformed address is stored without a
	 * check; it cannot change after construction.
	 */
	private String url;

	public URLAction(String url) {
		this.url = url;
	}

	public String getURL() {
		return url;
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
		return ACTION_TYPE_DESCRIPTION + ": " + url;
	}
}
