package com.solvalio.pdf;

/**
 * A font of the machine (a font file of its font folders) as the lists of local fonts give it.
 */
public interface LocalFont {
	/**
	 * One of two name getters for an installed font: the family name and the full name.
	 */
	String getFamilyName();

	String getFullName();
}
