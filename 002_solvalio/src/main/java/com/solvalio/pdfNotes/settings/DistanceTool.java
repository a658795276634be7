/*
 * Keeps shared defaults for distance-measuring line annotations and copies the styling ones onto a
 * Line. Own values sit in static fields: transparency, line styles, colors, border width, stroke,
 * and the calibrate-message, sticky and dialog flags, plus the minimum size. The scale values have
 * no fields here. Their getters and setters forward to the same-named static methods of
 * DimensionTool, so this class and DimensionTool work on one scale setting. setDefaultProperties
 * styles the line first, then turns on the caption only when the line is a LineAnnotation.
 */
package com.solvalio.pdfNotes.settings;

import com.solvalio.pdf.annotations.Line;
import com.solvalio.pdf.annotations.appearance.LineAnnotation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;

public class DistanceTool {
	private static int defaultTransparency = 0;
	/**
	 * Both ends default to "ClosedArrow", and the strings are passed unchecked to the Line's style
	 * setters.
	 */
	private static String defaultLineStartStyle = "ClosedArrow";
	private static String defaultLineEndStyle = "ClosedArrow";
	private static Color defaultBorderColor = Color.red;
	private static Color defaultFillColor = Color.red;
	private static double defaultBorderWidth2D = 1;
	private static BasicStroke defaultBasicStroke = new BasicStroke(1);
	/**
	 * Starts true and is only stored and returned here. Any code that shows the message must read
	 * it through isShowCalibrateMessage.
	 */
	private static boolean showCalibrateMessage = true;
	/**
	 * Starts true, as in ArrowTool.
	 */
	private static boolean toolSticky = true;
	private static boolean showPropDialog = false;
	/**
	 * Width 50 and height 3. getMinimumAnnotSize hands out this object itself, so changing its
	 * fields changes the default everywhere.
	 */
	private static Dimension minimumAnnotSize = new Dimension(50, 3);
	
	public static void setDefaultProperties(Line line) {
		// Integer percent to float opacity: the default 0 gives 1.0, and 10 gives (100f - 10) /
		// 100f = 0.9.
		line.setOpacity((100f - getDefaultTransparency()) / 100f);
		line.setStroke(getDefaultBasicStroke());
		line.setBorderWidth(getDefaultBorderWidth2D());
		line.setColor(getDefaultBorderColor());
		line.setInternalColor(getDefaultFillColor()); 
		line.setLineStartStyle(getDefaultLineStartStyle());
		line.setLineEndStyle(getDefaultLineEndStyle());
		// Only a LineAnnotation gets a caption (the measured distance). Any other Line receives just the
		// properties set above.
		if (line instanceof LineAnnotation) {
			((LineAnnotation) line).setCaption(true);
		}
	}
			
	public static int getDefaultTransparency() {
		return defaultTransparency;
	}
	
	public static void setDefaultTransparency(int defaultTransparency) {
		DistanceTool.defaultTransparency = defaultTransparency;
	}
	
	public static String getDefaultLineStartStyle() {
		return defaultLineStartStyle;
	}
	
	public static void setDefaultLineStartStyle(String defaultLineStartStyle) {
		DistanceTool.defaultLineStartStyle = defaultLineStartStyle;
	}
	
	public static String getDefaultLineEndStyle() {
		return defaultLineEndStyle;
	}
	
	public static void setDefaultLineEndStyle(String defaultLineEndStyle) {
		DistanceTool.defaultLineEndStyle = defaultLineEndStyle;
	}
	
	public static Color getDefaultBorderColor() {
		return defaultBorderColor;
	}

	public static void setDefaultBorderColor(Color defaultBorderColor) {
		DistanceTool.defaultBorderColor = defaultBorderColor;
	}

	public static Color getDefaultFillColor() {
		return defaultFillColor;
	}

	public static void setDefaultFillColor(Color defaultFillColor) {
		DistanceTool.defaultFillColor = defaultFillColor;
	}
	
	public static double getDefaultBorderWidth2D() {
		return defaultBorderWidth2D;
	}
	
	public static void setDefaultBorderWidth2D(double defaultBorderWidth) {
		DistanceTool.defaultBorderWidth2D = defaultBorderWidth;
	}
	
	/**
	 * Truncating cast of the shared double, so 2.9 reads as 2. The int setter writes the same
	 * field.
	 */
	public static int getDefaultBorderWidth() {
		return (int)defaultBorderWidth2D;
	}
	
	public static void setDefaultBorderWidth(int defaultBorderWidth) {
		DistanceTool.defaultBorderWidth2D = defaultBorderWidth;
	}
	
	/**
	 * Delegates entirely to DimensionTool and returns whatever that class yields, so a value set
	 * through DimensionTool is also seen here.
	 */
	public static String getDefaultScalePageValue() {
		return DimensionTool.getDefaultScalePageValue();
	}
	
	/**
	 * Forwards the value to DimensionTool without storing it locally. The other scale setters
	 * below follow the same pattern for units, display value, display units and precision.
	 */
	public static void setDefaultScalePageValue(String defaultScalePageValue) {
		DimensionTool.setDefaultScalePageValue(defaultScalePageValue);
	}

	public static String getDefaultScalePageUnits() {
		return DimensionTool.getDefaultScalePageUnits();
	}

	public static void setDefaultScalePageUnits(String defaultScalePageUnits) {
		DimensionTool.setDefaultScalePageUnits(defaultScalePageUnits);
	}
	
	public static String getDefaultScaleDisplayValue() {
		return DimensionTool.getDefaultScaleDisplayValue();
	}

	public static void setDefaultScaleDisplayValue(String defaultScaleDisplayValue) {
		DimensionTool.setDefaultScaleDisplayValue(defaultScaleDisplayValue);
	}

	public static String getDefaultScaleDisplayUnits() {
		return DimensionTool.getDefaultScaleDisplayUnits();
	}

	public static void setDefaultScaleDisplayUnits(String defaultScaleDisplayUnits) {
		DimensionTool.setDefaultScaleDisplayUnits(defaultScaleDisplayUnits);
	}

	/**
	 * Precision is kept as a String like the other scale values, and no conversion happens in this
	 * class.
	 */
	public static String getDefaultScalePrecision() {
		return DimensionTool.getDefaultScalePrecision();
	}

	public static void setDefaultScalePrecision(String defaultScalePrecision) {
		DimensionTool.setDefaultScalePrecision(defaultScalePrecision);
	}
	
	public static BasicStroke getDefaultBasicStroke() {
		return defaultBasicStroke;
	}
	
	public static void setDefaultBasicStroke(BasicStroke defaultBasicStroke) {
		DistanceTool.defaultBasicStroke = defaultBasicStroke;
	}
	
	public static boolean isToolSticky() {
		return toolSticky;
	}
	
	public static void setToolSticky(boolean toolSticky) {
		DistanceTool.toolSticky = toolSticky;
	}
	
	public static boolean isShowPropDialog() {
		return showPropDialog;
	}
	
	public static void setShowPropDialog(boolean showPropDialog) {
		DistanceTool.showPropDialog = showPropDialog;
	}
	
	public static Dimension getMinimumAnnotSize() {
		return minimumAnnotSize;
	}
	
	public static void setMinimumAnnotSize(Dimension minimumSize) {
		DistanceTool.minimumAnnotSize = minimumSize;
	}
	
	/**
	 * Setting this to false is remembered for all later callers, because the flag is a single
	 * static field.
	 */
	public static void setShowCalibrateMessage(boolean b) {
		showCalibrateMessage = b;
	}
	
	public static boolean isShowCalibrateMessage() {
		return showCalibrateMessage;
	}		
}
