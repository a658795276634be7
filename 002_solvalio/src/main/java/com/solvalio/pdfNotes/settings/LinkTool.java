/*
 * Holds shared static defaults for link annotations and copies border style, border width and
 * color onto a Link in setDefaultProperties. A setter call changes the result of every later
 * setDefaultProperties call but not links configured before it; the dialog flag and minimum size
 * are only stored here for callers to query.
 */
package com.solvalio.pdfNotes.settings;

import com.solvalio.pdf.annotations.Link;

import java.awt.Color;
import java.awt.Dimension;

public class LinkTool {
    
    /**
     * Shared by both width accessor pairs: the int setter widens into this double and the int
     * getter truncates on read.
     */
    private static double defaultBorderWidth2D = 1d;
    private static Color defaultBorderColor = Color.black;
    /**
     * Passed unchanged to setBorderStyle; nothing here limits which characters are accepted.
     */
    private static char defaultBorderStyle = 'S';
    private static boolean showPropDialog = true;
	private static Dimension minimumAnnotSize = new Dimension(50, 20);

	public static void setDefaultProperties(Link link) {
		link.setBorderStyle(getDefaultBorderStyle());
		link.setBorderWidth(getDefaultBorderWidth2D());
		link.setColor(getDefaultBorderColor());
	}
    /**
     * gets default border width
     */
    public static double getDefaultBorderWidth2D() {
        return defaultBorderWidth2D;
    }

    /**
     * sets default border width
     */
    public static void setDefaultBorderWidth2D(double borderWidth2D) {
        defaultBorderWidth2D = borderWidth2D;
    }
    
    /**
     * gets default border width
     */
    public static int getDefaultBorderWidth() {
        // The cast drops the fraction toward zero, so a stored 1.5 reads as 1 and 0.9 reads as 0.
        return (int)defaultBorderWidth2D;
    }

    /**
     * sets default border width
     */
    public static void setDefaultBorderWidth(int borderWidth2D) {
        defaultBorderWidth2D = borderWidth2D;
    }

    /**
     * @return Returns the defaultBorderColor.
     */
    public static Color getDefaultBorderColor() {
        return defaultBorderColor;
    }

    /**
     * @param defaultBorderColor The defaultBorderColor to set.
     */
    public static void setDefaultBorderColor(Color defaultBorderColor) {
        LinkTool.defaultBorderColor = defaultBorderColor;
    }
    /**
     * @return Returns the defaultBorderStyle.
     */
    public static char getDefaultBorderStyle() {
        return defaultBorderStyle;
    }
    /**
     * @param defaultBorderStyle The defaultBorderStyle to set.
     */
    public static void setDefaultBorderStyle(char defaultBorderStyle) {
        LinkTool.defaultBorderStyle = defaultBorderStyle;
    }
    /**
     * @return Returns the showPropDialog.
     */
    public static boolean isShowPropDialog() {
        return showPropDialog;
    }

    /**
     * @param showPropDialog The showPropDialog to set.
     */
    public static void setShowPropDialog(boolean showPropDialog) {
        LinkTool.showPropDialog = showPropDialog;
    }
    /**
     * Returns the stored Dimension itself, so changing its width or height in place changes the
     * default for every later caller.
     */
    public static Dimension getMinimumAnnotSize() {
        return minimumAnnotSize;
    }
    
    public static void setMinimumAnnotSize(Dimension minimumAnnotSize) {
        LinkTool.minimumAnnotSize = minimumAnnotSize;
    }
}
