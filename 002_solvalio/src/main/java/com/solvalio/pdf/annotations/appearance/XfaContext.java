package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.dialogs.FontInfo;

/**
 * The annotation whose rich text a RichFontDocument holds (a free text annotation or a text
 * field widget): how its text box is turned on the page and on the screen, and the zoom it is
 * shown at. The document's views lay the text out with it.
 */
public interface XfaContext {
	/** The rotation of the annotation's text, in degrees */
	public int getRotation();

	/** The rotation of the page the annotation is on, 0 without a page */
	public int getPageRotationAngle();

	/** The rotation of the text box on screen, from 0 to 359 */
	public int getDisplayRotation();

	/** The rotation of the component that shows the annotation */
	public int getComponentRotation();

	/** The scale factor the annotation's component is shown at */
	public double getComponentScale();

	/** The font of the annotation's text */
	public FontInfo getFontInfo();

	/** The name of the character set the annotation's text is kept in */
	public String getEncoding();
}
