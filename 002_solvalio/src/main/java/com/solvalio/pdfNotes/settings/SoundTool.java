/*
 * Stores static defaults for sound annotations and, in setDefaultProperties, applies only the
 * default color to a Sound; the dialog flag and minimum size are kept for callers to query.
 */
package com.solvalio.pdfNotes.settings;

import com.solvalio.pdf.annotations.Sound;

import java.awt.Color;
import java.awt.Dimension;

public class SoundTool {
    
    private static Color defaultColor = Color.yellow;
    private static boolean showPropDialog = true;
	/**
	 * Starts with both sides at -1 and is returned by reference, so callers that edit the
	 * Dimension change the shared default.
	 */
	private static Dimension minimumAnnotSize = new Dimension(-1, -1);
	
	
	public static void setDefaultProperties(Sound sound) {
		sound.setColor(getDefaultColor());
	}

    /**
     * @return Returns the defaultColor.
     */
    public static Color getDefaultColor() {
        return defaultColor;
    }

    /**
     * @param defaultColor The defaultColor to set.
     */
    public static void setDefaultColor(Color defaultColor) {
        SoundTool.defaultColor = defaultColor;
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
        SoundTool.showPropDialog = showPropDialog;
    }
    public static Dimension getMinimumAnnotSize() {
        return minimumAnnotSize;
    }
    
    public static void setMinimumAnnotSize(Dimension minimumAnnotSize) {
        SoundTool.minimumAnnotSize = minimumAnnotSize;
    }
}
