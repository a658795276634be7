/*
 * Holds the reading order a document asks for, never null.
 */
package com.solvalio.pdf.dom;

/**
 * The viewer preferences a document asks for (the /ViewerPreferences dictionary of its catalog).
 */
public class DocumentViewPrefs {
	private final String direction;

	/**
	 * @param direction the reading order of the document's text, /Direction: "L2R" (the default)
	 *            or "R2L"
	 */
	public DocumentViewPrefs(String direction) {
		// A null direction becomes "L2R". Any other string, even one that is neither value, is
		// kept as given.
		this.direction = direction == null ? "L2R" : direction; //$NON-NLS-1$
	}

	/**
	 * The reading order, "L2R" or "R2L": pages side by side are laid out from the right with
	 * "R2L".
	 */
	public String getDirection() {
		return direction;
	}
}
