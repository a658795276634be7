/*
 * Shared colour state for annotation icons. Subclasses paint with foregroundColor and cachedColor
 * in drawIcon, setAnnotationColor switches the annotation colour, and getIconKey lets images drawn
 * in different colours be told apart.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;

/**
 * Base of the icons that stand for an annotation (in the comment list, the menus and the tools):
 * drawn on the 1024-unit grid, the outline in foregroundColor and the annotation's own colour in
 * cachedColor.
 */
public abstract class AnnotationIcon extends ScalableIcon {
	/**
	 * The colour of the outlines and of the text in the icons.
	 */
	protected Color foregroundColor = new Color(0x404040);

	/**
	 * The colour of an annotation that gives none.
	 */
	protected Color defaultColor = new Color(0x4D82B8);

	/**
	 * The colour of the annotation the icon is drawn in.
	 */
	protected Color cachedColor = defaultColor;

	@Override
	protected int getSize() {
		return 1024;
	}

	/**
	 * Sets the colour of the annotation drawn; null keeps the default.
	 */
	protected void setAnnotationColor(Color color) {
		cachedColor = color != null ? color : defaultColor;
		// cachedImage is cleared on every colour change, so nothing held from the previous colour
		// is kept.
		cachedImage = null;
	}

	/**
	 * A key that tells this icon's image from the images of other icons: its kind, size and
	 * colour.
	 */
	public String getIconKey() {
		// For example, a CaretIcon of size 16 gives "CaretIcon16" followed by its colour's RGB in
		// hex. A different colour therefore gives a different key.
		return getClass().getSimpleName() + size + (cachedColor == null ? "" : Integer.toHexString(cachedColor.getRGB())); //$NON-NLS-1$
	}
}
