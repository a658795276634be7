/*
 * Reads typed values back from Swing attribute sets under their CSS property names, and works out
 * the largest font size a field may use. Each getter accepts any Number stored under its key and
 * converts it. A missing key or a value of another type gives null, so callers can tell an unset
 * effect from a zero one. The font size is written through StyleHelper.
 */
package com.solvalio.pdf.annotations.appearance;

import java.awt.Color;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;

import com.solvalio.pdf.dialogs.FontInfo;

/**
 * The font size of rich text, and the text effects beyond Swing's StyleConstants that the rich
 * text of annotations carries in its CSS style (TextFormatter.writeXfa writes them, the
 * XfaContentHandler reads them back): the highlight behind the text, the lean (slant) and extrude
 * of the font, the baseline shift and the kind of underline. Each is kept in the attributes under
 * its CSS property name.
 */
public class FontSizeUtil {
	/** The colour of the highlight behind the text (#RRGGBB) */
	public static final String highlightColorAttr = "highlight-color"; //$NON-NLS-1$
	/** How far the highlight reaches beside the text, in points */
	public static final String highlightWidthAttr = "highlight-width"; //$NON-NLS-1$
	/** How far the highlight reaches above and below the text, in points */
	public static final String highlightHeightAttr = "highlight-height"; //$NON-NLS-1$
	/** The slant of the glyphs, as the tangent of the angle */
	public static final String fontLeanAttr = "font-lean"; //$NON-NLS-1$
	/** The depth of the glyphs' extrusion, in points */
	public static final String fontExtrudeAttr = "font-extrude"; //$NON-NLS-1$
	/** The shift of the text above (positive) or below its baseline, in points */
	public static final String baselineShiftAttr = "baseline-shift"; //$NON-NLS-1$
	/** The kind of underline (solid, dotted, dashed ...) as a number */
	public static final String underlineTypeAttr = "underline-type"; //$NON-NLS-1$

	/**
	 * Sets the font size of the text, with its fraction (see StyleHelper.setFontSize).
	 */
	public static void setFontSize(MutableAttributeSet attrs, float size) {
		StyleHelper.setFontSize(attrs, size);
	}

	/**
	 * The largest font size the text of a field may take: the size of the field's font, kept
	 * within the given lower and upper bounds where they are given; 0 without a font (no limit).
	 */
	public static float getMaxTextSize(FontInfo font, Float minSize, Float maxSize) {
		// A missing font gives 0, which callers read as no limit.
		if (font == null)
			return 0;
		float size = font.getSize();
		// The lower bound is applied first and the upper one last, so the upper bound wins when
		// they cross. Size 8 with bounds 10 and 24 gives 10; size 30 gives 24; size 8 with bounds
		// 12 and 10 gives 10.
		if (minSize != null && size < minSize.floatValue())
			size = minSize.floatValue();
		if (maxSize != null && size > maxSize.floatValue())
			size = maxSize.floatValue();
		return size;
	}

	/** @return the highlight colour of the text, or null for none */
	public static Color getHighlightColor(AttributeSet attrs) {
		Object value = attrs.getAttribute(highlightColorAttr);
		// The value must already be a Color object; anything else, such as a "#RRGGBB" string,
		// gives null.
		return value instanceof Color ? (Color) value : null;
	}

	/** @return the width of the highlight beside the text, or null for none */
	public static Double getHighlightWidth(AttributeSet attrs) {
		return getDouble(attrs, highlightWidthAttr);
	}

	/** @return the height of the highlight above and below the text, or null for none */
	public static Double getHighlightHeight(AttributeSet attrs) {
		return getDouble(attrs, highlightHeightAttr);
	}

	/** @return the lean of the font, or null for none */
	public static Double getFontLean(AttributeSet attrs) {
		return getDouble(attrs, fontLeanAttr);
	}

	/** @return the extrude depth of the font, or null for none */
	public static Double getFontExtrude(AttributeSet attrs) {
		return getDouble(attrs, fontExtrudeAttr);
	}

	/** @return the baseline shift of the text, or null for none */
	public static Float getBaselineShift(AttributeSet attrs) {
		return getFloat(attrs, baselineShiftAttr);
	}

	/** @return the kind of underline, or null for the plain one */
	public static Integer getUnderlineType(AttributeSet attrs) {
		Object value = attrs.getAttribute(underlineTypeAttr);
		// intValue truncates, so a stored 2.7 gives 2.
		return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : null;
	}

	private static Double getDouble(AttributeSet attrs, String key) {
		Object value = attrs.getAttribute(key);
		// Any numeric type is widened or converted, so a stored Integer 3 gives 3.0.
		return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : null;
	}

	private static Float getFloat(AttributeSet attrs, String key) {
		Object value = attrs.getAttribute(key);
		// A stored double is narrowed to float precision.
		return value instanceof Number ? Float.valueOf(((Number) value).floatValue()) : null;
	}
}
