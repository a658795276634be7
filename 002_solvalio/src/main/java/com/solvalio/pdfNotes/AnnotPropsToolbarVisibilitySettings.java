/*
 * Holds a fixed true flag for each property control, each read through a static getter. The fields
 * are final constants, so every control of both tool bars is always shown and nothing can change
 * that at run time.
 */
package com.solvalio.pdfNotes;

/**
 * Which controls of the annotation property tool bars (AnnotPropertiesToolBar and
 * TextAnnotPropertiesToolBar) are shown: every control is. The format controller reads these
 * settings each time the selection changes.
 */
public class AnnotPropsToolbarVisibilitySettings {
	/**
	 * The first four flags cover the shape controls: line colour, fill colour, line width and
	 * transparency.
	 */
	private static final boolean colorVisible = true;
	private static final boolean fillColorVisible = true;
	private static final boolean lineWidthVisible = true;
	private static final boolean transparencyVisible = true;
	/**
	 * The remaining flags cover text properties: text colour, font, font size, the four styles and
	 * horizontal alignment.
	 */
	private static final boolean textColorVisible = true;
	private static final boolean fontVisible = true;
	private static final boolean fontSizeVisible = true;
	private static final boolean boldStyleVisible = true;
	private static final boolean italicStyleVisible = true;
	private static final boolean underlineStyleVisible = true;
	private static final boolean strikethroughStyleVisible = true;
	private static final boolean horizontalAlignmentVisible = true;

	/**
	 * Each getter returns its constant, so callers always get true and need no instance.
	 */
	public static boolean isColorVisible() {
		return colorVisible;
	}

	public static boolean isFillColorVisible() {
		return fillColorVisible;
	}

	public static boolean isLineWidthVisible() {
		return lineWidthVisible;
	}

	public static boolean isTransparencyVisible() {
		return transparencyVisible;
	}

	public static boolean isTextColorVisible() {
		return textColorVisible;
	}

	public static boolean isFontVisible() {
		return fontVisible;
	}

	public static boolean isFontSizeVisible() {
		return fontSizeVisible;
	}

	public static boolean isBoldStyleVisible() {
		return boldStyleVisible;
	}

	public static boolean isItalicStyleVisible() {
		return italicStyleVisible;
	}

	public static boolean isUnderlineStyleVisible() {
		return underlineStyleVisible;
	}

	public static boolean isStrikethroughStyleVisible() {
		return strikethroughStyleVisible;
	}

	public static boolean isHorizontalAlignmentVisible() {
		return horizontalAlignmentVisible;
	}

}
