package com.solvalio.pdfNotes.settings;

import com.solvalio.pdf.annotations.Line;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;

/**
 * Process-wide defaults for new line annotations, kept in static fields shared across the JVM with
 * no synchronization.
 */
public class LineTool {
    
    private static int defaultTransparency = 0;
    private static String defaultLineStartStyle = "None";
    private static String defaultLineEndStyle = "None";
    private static Color defaultBorderColor = Color.black;
    private static Color defaultFillColor = null;
    private static double defaultBorderWidth2D = 1d;

    private static BasicStroke defaultBasicStroke = new BasicStroke(1f);
    private static boolean toolSticky = true;
    private static boolean showPropDialog = false;
	/**
	 * The minimum starts at 50 by 3, far flatter than the 50 by 50 used by the shape tools.
	 */
	private static Dimension minimumAnnotSize = new Dimension(50, 3);
	
	/**
	 * Copies the defaults onto the given line in a single pass.
	 */
	public static void setDefaultProperties(Line line) {
		// Transparency 0 gives opacity 1.0 and 40 gives 0.6. Values outside 0 to 100 are not
		// clamped.
		line.setOpacity((100f - getDefaultTransparency())/100f);
		line.setStroke(getDefaultBasicStroke());
		line.setBorderWidth(getDefaultBorderWidth2D());
		// The line's color comes from the border color default. Its interior color comes from the
		// fill default, which starts as null.
		line.setColor(getDefaultBorderColor());
		line.setInternalColor(getDefaultFillColor());
		line.setLineStartStyle(getDefaultLineStartStyle());
		line.setLineEndStyle(getDefaultLineEndStyle());
	}
    
    /**
     * @return Returns the defaultTransparency.
     */
    public static int getDefaultTransparency() {
        return defaultTransparency;
    }
    /**
     * @param defaultTransparency The defaultTransparency to set.
     */
    public static void setDefaultTransparency(int defaultTransparency) {
        LineTool.defaultTransparency = defaultTransparency;
    }
    /**
     * @return Returns the defaultLineStartStyle.
     */
    public static String getDefaultLineStartStyle() {
        return defaultLineStartStyle;
    }
    /**
     * @param defaultLineStartStyle The defaultLineStartStyle to set.
     */
    public static void setDefaultLineStartStyle(String defaultLineStartStyle) {
        LineTool.defaultLineStartStyle = defaultLineStartStyle;
    }
    /**
     * @return Returns the defaultLineEndStyle.
     */
    public static String getDefaultLineEndStyle() {
        return defaultLineEndStyle;
    }
    /**
     * @param defaultLineEndStyle The defaultLineEndStyle to set.
     */
    public static void setDefaultLineEndStyle(String defaultLineEndStyle) {
        LineTool.defaultLineEndStyle = defaultLineEndStyle;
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
        LineTool.defaultBorderColor = defaultBorderColor;
    }
    /**
     * @return Returns the defaultFillColor.
     */
    public static Color getDefaultFillColor() {
        return defaultFillColor;
    }
    /**
     * @param defaultFillColor The defaultFillColor to set.
     */
    public static void setDefaultFillColor(Color defaultFillColor) {
        LineTool.defaultFillColor = defaultFillColor;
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
		// Truncates toward zero, so 2.5 gives 2.
		return (int)defaultBorderWidth2D;
	}

	/**
	 * sets default border width
	 */
	public static void setDefaultBorderWidth(int borderWidth2D) {
		// Overwrites any fractional width set through setDefaultBorderWidth2D.
		defaultBorderWidth2D = borderWidth2D;
	}
    /**
     * @return Returns the defaultBasicStroke.
     */
    public static BasicStroke getDefaultBasicStroke() {
        return defaultBasicStroke;
    }
    /**
     * @param defaultBasicStroke The defaultBasicStroke to set.
     */
    public static void setDefaultBasicStroke(BasicStroke defaultBasicStroke) {
        LineTool.defaultBasicStroke = defaultBasicStroke;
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
        LineTool.toolSticky = toolSticky;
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
        LineTool.showPropDialog = showPropDialog;
    }
    public static Dimension getMinimumAnnotSize() {
        // Returns the stored Dimension itself, so mutating it changes the default for all later
        // callers.
        return minimumAnnotSize;
    }
    
    public static void setMinimumAnnotSize(Dimension minimumAnnotSize) {
        LineTool.minimumAnnotSize = minimumAnnotSize;
    }
}
