/*
 * Holds every number as a double plus a flag telling whether it was made from an integral type.
 * That flag alone decides how toString and write render the value. The accessors cast the double,
 * and equality ignores the flag, so an integer 2 equals a real 2.0.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.encryption.EncryptionHandler;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A PDF number. A number made from an integral type is written as an integer, one made from a
 * floating point type as a real without exponent.
 */
public class PdfNumber extends PdfObject {
	protected double value;
	protected boolean integral;

	public PdfNumber(int value) {
		this.value = value;
		this.integral = true;
	}

	public PdfNumber(long value) {
		this.value = value;
		this.integral = true;
	}

	public PdfNumber(double value) {
		this.value = value;
		this.integral = false;
	}

	@Override
	public int intValue() {
		// The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
		return (int) value;
	}

	public long longValue() {
		return (long) value;
	}

	public float floatValue() {
		return (float) value;
	}

	@Override
	public double doubleValue() {
		return value;
	}

	@Override
	public void write(PdfOutputWriter writer, EncryptionHandler securityHandler, int objNum, int genNum) throws IOException {
		writer.writeString(toString());
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PdfNumber && ((PdfNumber) obj).value == value;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(value);
	}

	/**
	 * Reals are written with at most 5 decimals and no exponent, e.g. 1.0E-7 gives "0" and 2.5
	 * gives "2.5".
	 */
	@Override
	public String toString() {
		if (integral) {
			return Long.toString((long) value);
		}
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return "0";
		}
		// new BigDecimal(double) takes the exact binary value, which rounding to 5 places then
		// trims: 0.1 gives 0.1, 1.234567 gives 1.23457 and 3.0 gives 3.
		BigDecimal dec = new BigDecimal(value).setScale(5, RoundingMode.HALF_UP).stripTrailingZeros();
		// A value that rounds to zero, such as -0.000001, is returned as 0 directly.
		if (dec.signum() == 0) {
			return "0";
		}
		return dec.toPlainString();
	}
}
