package com.solvalio.pdfViewer.icons;

/**
 * Base of the toolbar glyph icons whose requested size goes through FontSizeUtil when they are
 * made. FontSizeUtil.applyButtonSizeOptions gives a button that carries one of these a width of
 * getIconOffset plus INSET instead of a square.
 */
public abstract class ResourceIcon extends AbstractIcon {
}
