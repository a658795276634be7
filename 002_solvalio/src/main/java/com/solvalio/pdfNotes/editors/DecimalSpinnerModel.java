/*
 * A spinner number model that steps floating-point values onto multiples of the step size,
 * rounding them at a power-of-ten precision, and steps whole-number types by plain addition. A
 * step past the minimum or maximum yields null, which Swing spinners treat as no further value.
 */
package com.solvalio.pdfNotes.editors;

import com.solvalio.pdf.dialogs.PdfUtil;

import javax.swing.SpinnerNumberModel;

public class DecimalSpinnerModel extends SpinnerNumberModel {

	/**
	 * Scale factor, 10^3 by default, which keeps three decimal digits when rounding.
	 */
	private double precision = Math.pow(10, 3);

	public DecimalSpinnerModel() {

	}

	public DecimalSpinnerModel(Number value, Comparable minimum, Comparable maximum, Number stepSize) {
		super(value, minimum, maximum, stepSize);
	}

	public DecimalSpinnerModel(int value, int minimum, int maximum, int stepSize) {
		super(value, minimum, maximum, stepSize);
	}

	public DecimalSpinnerModel(double value, double minimum, double maximum, double stepSize) {
		super(value, minimum, maximum, stepSize);
	}

	@Override
	public Object getNextValue() {
		return stepValue(1);
	}

	@Override
	public Object getPreviousValue() {
		return stepValue(-1);
	}

	/**
	 * With step 0.5 and precision 1000, the value 1.25 gives val 1250, inc 500, remainder 250 and
	 * step 2. Up yields 3*0.5 = 1.5; down keeps step 2 and yields 1.0. The value 1.0 has no
	 * remainder and moves to 1.5 or 0.5.
	 */
	private Number stepValue(int dir) {
		Object value = getValue();
		Number result;
		if (value instanceof Float || value instanceof Double) {
			// normalize the value to the precision we want
			double val = Math.round(PdfUtil.toDouble(value) * precision);
			double inc = Math.round(getStepSize().doubleValue() * precision);
			double step = Math.round((val - (val % inc)) / inc);

			// the value lies between two steps and the direction is negative:
			// truncating it to a whole step already moved it down
			if ((val % inc) > 0 && dir < 0) {

			}
			// otherwise move one step in the given direction
			else {
				step += dir;
			}

			// The step count is multiplied by the unscaled step size, and the result keeps the
			// value's own boxed type.
			val = step * getStepSize().doubleValue();
			if (value instanceof Double) {
				result = new Double(val);
			} else {
				result = new Float(val);
			}
		} else if (value instanceof Number) {
			// Whole numbers are stepped in long and then narrowed back to their own type.
			long val = ((Number) value).longValue();
			val += getStepSize().longValue() * dir;
			if (value instanceof Long) {
				result = new Long(val);
			} else if (value instanceof Integer) {
				result = new Integer((int) val);
			} else if (value instanceof Short) {
				result = new Short((short) val);
			} else {
				result = new Byte((byte) val);
			}
		} else {
			return null;
		}
		// reject numbers outside min/max
		if (getMaximum() != null && ((Comparable) getMaximum()).compareTo(result) < 0) {
			return null;
		}

		if (getMinimum() != null && ((Comparable) getMinimum()).compareTo(result) > 0) {
			return null;
		}

		return result;
	}

	/**
	 * Takes a number of decimal digits, not the factor: 2 sets the scale to 100.
	 */
	public void setPrecision(int precision) {
		this.precision = Math.pow(10, precision);
	}

}
