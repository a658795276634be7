/*
 * Holds the unit the rulers measure in, inches unless a constructor or the setter gives another;
 * the int is stored as given, without any check.
 */
package com.solvalio.pdfNotes;

/**
 * The settings of the rulers along the notes bean's view: the unit they measure in.
 */
public class RulerSettings {
	/**
	 * Inches.
	 */
	public static final int INCHES = 1;
	/**
	 * Centimetres.
	 */
	public static final int CENTIMETERS = 2;

	private int units = INCHES;

	public RulerSettings() {
	}

	public RulerSettings(int units) {
		this.units = units;
	}

	/**
	 * The unit: 1 inches, 2 centimetres; the rulers draw no ticks for another value.
	 */
	public int getUnits() {
		return units;
	}

	public void setUnits(int units) {
		this.units = units;
	}
}
