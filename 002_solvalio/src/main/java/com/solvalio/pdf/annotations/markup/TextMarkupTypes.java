/*
 * Holds the subtype names of the four text markup annotations as string constants.
 */
package com.solvalio.pdf.annotations.markup;

/**
 * The kinds of text markup annotation, by their PDF subtype names (which are also the markup
 * events of the text selection tool).
 */
public class TextMarkupTypes {
	/**
	 * The NON-NLS markers flag these names as not for translation.
	 */
	public static final String HIGHLIGHT = "Highlight"; //$NON-NLS-1$
	public static final String UNDERLINE = "Underline"; //$NON-NLS-1$
	public static final String STRIKEOUT = "StrikeOut"; //$NON-NLS-1$
	public static final String SQUIGGLY = "Squiggly"; //$NON-NLS-1$
}
