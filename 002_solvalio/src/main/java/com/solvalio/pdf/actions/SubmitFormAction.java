/*
 * Holds the target, flags, format and optional field list of a submit-form action. The URL
 * constructors keep both a URL and its text, while the String constructor keeps only the text and
 * leaves submitURL null. Because of this, getSubmitURL tells a valid target from an invalid one,
 * and toString always has text to show.
 */
package com.solvalio.pdf.actions;

import com.solvalio.pdf.dialogs.Messages;

import java.net.URL;
import java.util.List;

/**
 * A submit-form action (/S /SubmitForm): sends the values of the form, or of the fields it lists,
 * to a URL. The flags are those of the /Flags entry (1 exclude the listed fields, 2 include empty
 * fields, 4 as HTML form data, 32 as XFDF, 256 the whole document as PDF). A target that is not a
 * valid URL is kept as text.
 */
public class SubmitFormAction extends Action {
	public static final String ACTION_TYPE = "SubmitForm";
	public static final String ACTION_TYPE_DESCRIPTION = Messages.getString("SubmitFormAction");

	private URL submitURL;
	private String submitURLString;
	private int flags;
	/**
	 * Set only by the three-argument constructor; the other constructors leave it false.
	 */
	private boolean asXML;
	private List<String> fields;

	public SubmitFormAction(URL submitURL, int flags) {
		this(submitURL, flags, false);
	}

	/**
	 * @param asXML whether the data goes as XML rather than FDF
	 */
	public SubmitFormAction(URL submitURL, int flags, boolean asXML) {
		this.submitURL = submitURL;
		// The text form is kept next to the URL so that getSubmitURLString and toString work for
		// both kinds of target; a null URL gives null text.
		this.submitURLString = submitURL != null ? submitURL.toString() : null;
		this.flags = flags;
		this.asXML = asXML;
	}

	/**
	 * @param submitURLString a target that could not be read as a URL
	 */
	public SubmitFormAction(String submitURLString, int flags) {
		// Here submitURL stays null and asXML stays false.
		this.submitURLString = submitURLString;
		this.flags = flags;
	}

	/**
	 * @return the target URL, null when the target is not a valid URL
	 */
	public URL getSubmitURL() {
		return submitURL;
	}

	public String getSubmitURLString() {
		return submitURLString;
	}

	public int getFlags() {
		return flags;
	}

	public boolean isAsXML() {
		return asXML;
	}

	/**
	 * @return the full names of the listed fields, null for all fields
	 */
	public List<String> getFields() {
		return fields;
	}

	public void setFields(List<String> fields) {
		this.fields = fields;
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
		return ACTION_TYPE_DESCRIPTION + ": " + submitURLString;
	}
}
