/*
 * Reads the number formats of a measure array into MeasureValue objects and writes them back.
 * fromArray builds one object per dictionary entry, and the private constructor copies each entry
 * into a field once, defaulting F and D. toArray refills an array from the kept dictionaries, so
 * what goes back is the dictionaries themselves, not the copied fields.
 */
package com.solvalio.pdf.dialogs;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;

import java.util.Vector;

/**
 * One number format of a measure (an entry of the X, Y, D, A or T arrays of a /Measure
 * dictionary): a unit label (U), the factor that converts the value of the unit before it into
 * this unit (C), how the value is shown (F: D decimal, F fraction, R round, T truncate) with its
 * precision or denominator (D), and the text put before and after the label (PS, SS). The number
 * format dictionary it was read from is kept, so writing it back keeps every entry.
 */
public class MeasureValue {
	private PdfDictionary dictionary;
	private double value;
	private String unit;
	private String format;
	private int precision;
	private String prefix;
	private String suffix;

	/**
	 * Reads every field at once, so the getters do not see later changes to the dictionary.
	 */
	private MeasureValue(PdfDictionary numberFormat) throws PDFException {
		dictionary = numberFormat;
		value = PdfUtil.toDouble(numberFormat.get("C"));
		unit = numberFormat.getString("U");
		// F defaults to decimal and D to 100 (two decimal places).
		format = numberFormat.get("F") != null ? numberFormat.getString("F") : "D";
		// toInt cuts off the fraction, so a D of 8.9 comes back as 8.
		precision = numberFormat.get("D") != null ? PdfUtil.toInt(numberFormat.get("D")) : 100;
		prefix = numberFormat.getString("PS");
		suffix = numberFormat.getString("SS");
	}

	/**
	 * The conversion factor (C).
	 */
	public double getValue() {
		return value;
	}

	/**
	 * The unit label (U), or null.
	 */
	public String getUnit() {
		return unit;
	}

	/**
	 * How the value is shown (F): "D", "F", "R" or "T".
	 */
	public String getFormat() {
		return format;
	}

	/**
	 * The precision of a decimal value (D: 100 means two decimal places) or the denominator of a
	 * fraction.
	 */
	public int getPrecision() {
		return precision;
	}

	/**
	 * The text before the unit label (PS), or null.
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * The text after the unit label (SS), or null.
	 */
	public String getSuffix() {
		return suffix;
	}

	/**
	 * The number formats of a measure array, in its order. Entries that are not dictionaries are
	 * skipped.
	 */
	public static Vector<MeasureValue> fromArray(PdfArray array) throws PDFException {
		Vector<MeasureValue> values = new Vector<MeasureValue>();
		for (int i = 0; i < array.size(); i++) {
			PdfObject entry = array.get(i);
			// Because entries that are not dictionaries are skipped, a value's index in the result
			// can be lower than its index in the array.
			if (entry instanceof PdfDictionary) {
				values.add(new MeasureValue((PdfDictionary) entry));
			}
		}
		return values;
	}

	/**
	 * Replaces the contents of the array with the number formats of the values.
	 */
	public static void toArray(Vector<MeasureValue> values, PdfArray array) {
		// Emptying the array first means it ends up holding exactly the given values, in their
		// order, whatever it held before; an empty vector leaves it empty.
		while (array.size() > 0) {
			array.remove(array.size() - 1);
		}
		for (int i = 0; i < values.size(); i++) {
			array.add(values.get(i).dictionary);
		}
	}
}
