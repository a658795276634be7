/*
 * Holds static settings for the dimension tool that every caller in the process shares. They cover
 * whether drawing snaps to content, whether the scale dialog is shown and the current shift key
 * state. The default scale is kept as text, with a second set of page and display values and units
 * for Y and a flag choosing whether to use it. Nothing here validates the strings; values are
 * stored and returned exactly as given.
 */
package com.solvalio.pdfNotes.settings;

import com.solvalio.pdf.util.PdfStrings;
import com.solvalio.pdf.util.RuntimeFlags;

public class DimensionTool {

	private static boolean snapToContent = true;
	private static boolean showDimensionDialog = true;
	
	/**
	 * Written by callers through setShiftKeyPressed and seen by every reader, since the field is
	 * static.
	 */
	private static boolean shiftKeyPressed = false;
	
	// Default scale settings
	private static String defaultScalePageValue = "1";
	/**
	 * The unit labels are looked up in the PdfStrings message bundle once, when the class loads,
	 * so all four defaults keep that localized abbreviation until a setter replaces them.
	 */
	private static String defaultScalePageUnits = PdfStrings.messages.getString("InchesAbbrev");
	private static String defaultScaleDisplayValue = "1";
	private static String defaultScaleDisplayUnits = PdfStrings.messages.getString("InchesAbbrev");
	private static String defaultScalePrecision = "0.01";
	
	private static String defaultScalePageValueY = "1";
	private static String defaultScalePageUnitsY = PdfStrings.messages.getString("InchesAbbrev");
	private static String defaultScaleDisplayValueY = "1";
	private static String defaultScaleDisplayUnitsY = PdfStrings.messages.getString("InchesAbbrev");
	
	/**
	 * Boxed, but only ever assigned false or a primitive through the setter, so the unboxing in
	 * useSeparateVerticalScale cannot meet null.
	 */
	private static Boolean useSeparateVerticalScale = false;
	
	/**
	 * snapToContent is read back only through isSnapEnabled.
	 */
	public static void setSnapToContent(boolean snap){
		snapToContent = snap;
	}
	
	public static boolean isSnapEnabled(){
		return snapToContent;
	}
	
	// Sets whether the scale dialog is shown each time a dimension is created
	public static void showDimensionDialog(boolean show){
		showDimensionDialog = show;
	}
	
	public static boolean isShowDimensionDialog(){	
		// A forced dialog flag from RuntimeFlags overrides the stored choice: after
		// showDimensionDialog(false) this still returns true while that flag is set.
		return RuntimeFlags.isDialogForced() ? true : showDimensionDialog;
	}
	
	public static boolean isShiftKeyPressed() {
		return shiftKeyPressed;
	}

	public static void setShiftKeyPressed(boolean shiftKeyPressed) {
		DimensionTool.shiftKeyPressed = shiftKeyPressed;
	}

	public static String getDefaultScalePageValue() {
		return defaultScalePageValue;
	}

	public static void setDefaultScalePageValue(String sDefaultValue) {
		defaultScalePageValue = sDefaultValue;
	}

	public static String getDefaultScalePageUnits() {
		return defaultScalePageUnits;
	}

	public static void setDefaultScalePageUnits(String sDefaultUnits) {
		defaultScalePageUnits = sDefaultUnits;
	}

	public static String getDefaultScaleDisplayValue() {
		return defaultScaleDisplayValue;
	}

	public static void setDefaultScaleDisplayValue(String sDefaultDisplayValue) {
		defaultScaleDisplayValue = sDefaultDisplayValue;
	}

	public static String getDefaultScaleDisplayUnits() {
		return defaultScaleDisplayUnits;
	}

	public static void setDefaultScaleDisplayUnits(String sDefaultDisplayUnits) {
		defaultScaleDisplayUnits = sDefaultDisplayUnits;
	}

	public static String getDefaultScalePrecision() {
		return defaultScalePrecision;
	}

	public static void setDefaultScalePrecision(String sDefaultPrecision) {
		defaultScalePrecision = sDefaultPrecision;
	}

	public static String getDefaultScalePageValueY() {
		return defaultScalePageValueY;
	}

	public static void setDefaultScalePageValueY(String sDefaultScalePageValueY) {
		defaultScalePageValueY = sDefaultScalePageValueY;
	}

	public static String getDefaultScalePageUnitsY() {
		return defaultScalePageUnitsY;
	}

	public static void setDefaultScalePageUnitsY(String sDefaultScalePageUnitsY) {
		defaultScalePageUnitsY = sDefaultScalePageUnitsY;
	}

	public static String getDefaultScaleDisplayValueY() {
		return defaultScaleDisplayValueY;
	}

	public static void setDefaultScaleDisplayValueY(String sDefaultScaleDisplayValueY) {
		defaultScaleDisplayValueY = sDefaultScaleDisplayValueY;
	}

	public static String getDefaultScaleDisplayUnitsY() {
		return defaultScaleDisplayUnitsY;
	}

	public static void setDefaultScaleDisplayUnitsY(String sDefaultScaleDisplayUnitsY) {
		defaultScaleDisplayUnitsY = sDefaultScaleDisplayUnitsY;
	}

	public static boolean useSeparateVerticalScale() {
		return useSeparateVerticalScale;
	}

	public static void setUseSeparateVerticalScale(boolean bUseSeparateVerticalScale) {
		useSeparateVerticalScale = bUseSeparateVerticalScale;
	}

	
}
