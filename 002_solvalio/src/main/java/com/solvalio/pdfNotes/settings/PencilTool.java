/*
 * Keeps static pencil defaults shared by every caller and applies opacity, border width and color
 * to an Ink in setDefaultProperties. Timer delay, stickiness, the dialog flag and curve fitting
 * are stored here only for callers to query; setDefaultProperties does not read them.
 */
package com.solvalio.pdfNotes.settings;

import com.solvalio.pdf.annotations.Ink;

import java.awt.Color;

public class PencilTool {
	private static int timerDelay = 1000;
    private static int defaultTransparency = 0;
	/**
	 * Backs both width accessor pairs; setDefaultBorderWidth(int) widens into this double and
	 * getDefaultBorderWidth truncates, so 2.8 reads back as 2.
	 */
	private static double defaultBorderWidth2D = 1d;
	private static Color defaultBorderColor = Color.red;

	private static boolean toolSticky = true;
    private static boolean showPropDialog = false;
    private static boolean enableCurveFit = true;
	
    public static void setDefaultProperties(Ink ink) {
    	// Transparency is a percentage turned into opacity: 0 gives (100-0)/100 = 1.0 and 30 gives
    	// 0.7; values are not clamped, so 120 would yield -0.2.
    	ink.setOpacity((100f - getDefaultTransparency())/100f);
    	ink.setBorderWidth(getDefaultBorderWidth2D());
    	ink.setColor(getDefaultBorderColor());
    }
    
	public static int getTimerDelay() {
		return timerDelay;
	}
	
	public static void setTimerDelay(int timerDelay) {
		PencilTool.timerDelay = timerDelay;
	}
	
	public static int getDefaultTransparency() {
        return defaultTransparency;
    }
    public static void setDefaultTransparency(int defaultTransparency) {
        PencilTool.defaultTransparency = defaultTransparency;
    }
    public static double getDefaultBorderWidth2D() {
		return defaultBorderWidth2D;
	}
	public static void setDefaultBorderWidth2D(double borderWidth2D) {
		defaultBorderWidth2D = borderWidth2D;
	}
	
	/**
	 * The default border width.
	 */
	public static int getDefaultBorderWidth() {
		return (int)defaultBorderWidth2D;
	}
	public static void setDefaultBorderWidth(int borderWidth2D) {
		defaultBorderWidth2D = borderWidth2D;
	}
	
	public static Color getDefaultBorderColor() {
		return defaultBorderColor;
	}
	/**
	 * Stores the given reference with no null check, so a null color is handed to setColor on the
	 * next Ink configured.
	 */
	public static void setDefaultBorderColor(Color borderColor) {
		defaultBorderColor = borderColor;
	}
    /**
     * @return Returns the toolSticky.
     */
    public static boolean isToolSticky() {
        return toolSticky;
    }
    /**
     * @param toolSticky The toolSticky to set.
     */
    public static void setToolSticky(boolean toolSticky) {
        PencilTool.toolSticky = toolSticky;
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
        PencilTool.showPropDialog = showPropDialog;
    }
    
    
	public static void setEnableCurveFit(boolean enableCurveFit) {
		PencilTool.enableCurveFit = enableCurveFit;
	}
	
	public static boolean isEnableCurveFit() {
		return enableCurveFit;
	}
}
