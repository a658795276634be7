/*
 * Converts between unit display names, internal unit names and abbreviations, and gives the number
 * of PDF points in one unit. UNIT_NAMES, LOCALIZED_UNIT_NAMES and UNIT_ABBREVIATIONS run in the
 * same order, so one index links a unit's internal name, localized name and abbreviation.
 */
package com.solvalio.pdf.dialogs;

import java.util.Arrays;
import java.util.Vector;

public class UnitUtil {
	public static final String UNIT_POINTS = "Points"; //$NON-NLS-1$
	public static final String UNIT_INCHES = "Inches"; //$NON-NLS-1$
	public static final String UNIT_CENTIMETERS = "Centimeters"; //$NON-NLS-1$
	public static final String UNIT_MILLIMETERS = "Millimeters"; //$NON-NLS-1$
	
	public static final Vector<String> UNIT_NAMES = new Vector<String>(Arrays.asList(new String[] {
			UNIT_POINTS, UNIT_INCHES, UNIT_CENTIMETERS, UNIT_MILLIMETERS }));

	public static final Vector<String> LOCALIZED_UNIT_NAMES = new Vector<String>(Arrays.asList(new String[] {
			Messages.LocalizedStrings.getString(UNIT_POINTS),
			Messages.LocalizedStrings.getString(UNIT_INCHES),
			Messages.LocalizedStrings.getString(UNIT_CENTIMETERS),
			Messages.LocalizedStrings.getString(UNIT_MILLIMETERS) }));

	public static final Vector<String> INCH_CM_NAMES = new Vector<String>(Arrays.asList(new String[] {
			Messages.LocalizedStrings.getString(UNIT_INCHES),
			Messages.LocalizedStrings.getString(UNIT_CENTIMETERS) }));

	public static final Vector<String> UNIT_ABBREVIATIONS = new Vector<String>(Arrays.asList(new String[] {
			Messages.LocalizedStrings.getString("PointsAbbrev"), //$NON-NLS-1$
			Messages.LocalizedStrings.getString("InchesAbbrev"), //$NON-NLS-1$
			Messages.LocalizedStrings.getString("CentimetersAbbrev"), //$NON-NLS-1$
			Messages.LocalizedStrings.getString("MillimetersAbbrev") })); //$NON-NLS-1$
	
	/**
	 * A localized name gives the internal name at the same index; any other string is returned
	 * unchanged.
	 */
	public static String toUnitName(String aUnitDisplayName) {
		if (LOCALIZED_UNIT_NAMES.indexOf(aUnitDisplayName) != -1) {
			return UNIT_NAMES.get(LOCALIZED_UNIT_NAMES.indexOf(aUnitDisplayName));
		}
		return aUnitDisplayName;
	}
	
	/**
	 * Accepts an internal name or a localized abbreviation, but not a localized full name, which
	 * needs toUnitName first. Points and anything unknown give 1.0. An inch is 72 points, so 2 cm
	 * is 2 × 72 / 2.54 ≈ 56.69 points.
	 */
	public static double getPointsPerUnit(String aUnitName) {
		if (PdfUtil.stringsEqual(aUnitName, UNIT_INCHES) || PdfUtil.stringsEqual(aUnitName, Messages.LocalizedStrings.getString("InchesAbbrev"))) { //$NON-NLS-1$
			return 72.0;
		}
		if (PdfUtil.stringsEqual(aUnitName, UNIT_CENTIMETERS) || PdfUtil.stringsEqual(aUnitName, Messages.LocalizedStrings.getString("CentimetersAbbrev"))) { //$NON-NLS-1$
			return 72.0 / 2.54;
		}
		if (PdfUtil.stringsEqual(aUnitName, UNIT_MILLIMETERS) || PdfUtil.stringsEqual(aUnitName, Messages.LocalizedStrings.getString("MillimetersAbbrev"))) { //$NON-NLS-1$
			return 72.0 / 25.4;
		}
		return 1.0;
	}
	
	public static String getAbbreviation(String aUnitName) {
		// Only internal names are matched; anything else, including a localized name, gets the
		// points abbreviation.
		if (UNIT_NAMES.indexOf(aUnitName) != -1) {
			return UNIT_ABBREVIATIONS.get(UNIT_NAMES.indexOf(aUnitName));
		}
		return Messages.LocalizedStrings.getString("PointsAbbrev"); //$NON-NLS-1$
	}

	public static double getUnitScale(String aUnitName) {
		return getPointsPerUnit(aUnitName);
	}

	public static String getUnitAbbreviation(String aUnitName) {
		return getAbbreviation(aUnitName);
	}
}
