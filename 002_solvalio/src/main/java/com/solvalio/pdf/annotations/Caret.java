package com.solvalio.pdf.annotations;

/**
 * A caret annotation (subtype /Caret), marking an insertion in the text.
 */
public interface Caret extends Annotation {

	/** The intent (/IT), or null. */
	public String getIntent();
}
