/*
 * Holds one number-format entry and converts lists of entries to and from a PDF array of
 * dictionaries. parseAll builds entries from the dictionaries whose Type is absent or NumberFormat
 * and skips the rest. writeAll updates the dictionaries already in an array by position and
 * appends new ones beyond them. The key constants tie both directions together.
 */
package com.solvalio.pdf.encoding;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PDFString;

import java.util.Vector;

public class MeasureFactor {

	/**
	 * Every instance has this type; parseAll sets it again explicitly.
	 */
	private String type = NUMBER_FORMAT_TYPE;
	private String unit;
	private double conversion;
	private String format;
	/**
	 * Kept when a parsed dictionary has no integer D entry; the public constructor overwrites it.
	 */
	private int decimals = 100;
	private boolean fractionDisplay;
	private String prefix;
	private String suffix;

	private static final String NUMBER_FORMAT_TYPE = "NumberFormat";
	public static final String UNIT_KEY = "U";
	public static final String CONVERSION_KEY = "C";
	public static final String FORMAT_KEY = "F";
	public static final String DECIMALS_KEY = "D";
	public static final String FRACTION_DISPLAY_KEY = "FD";
	public static final String PREFIX_KEY = "PS";
	public static final String SUFFIX_KEY = "SS";

	/**
	 * Private, so only parseAll builds instances that are filled field by field.
	 */
	private MeasureFactor() {
	}

	/**
	 * Unlike parseAll, this constructor keeps a null prefix or suffix as null, and writeAll then
	 * leaves out those keys.
	 */
	public MeasureFactor(String unit, double conversion, String format, int decimals, String prefix, String suffix) {
		this.unit = unit;
		this.conversion = conversion;
		this.format = format;
		this.decimals = decimals;
		// Fraction display is on only when the unit is exactly a single double-quote character.
		this.fractionDisplay = PdfUtil.isEqual(unit, "\"");
		this.prefix = prefix;
		this.suffix = suffix;
	}

	/**
	 * Every array element is cast to a dictionary, so an element of another type fails the cast.
	 * The result can be shorter than the array, because entries with a different Type are skipped.
	 */
	public static Vector parseAll(PdfArray parray) throws PDFException {
		Vector measure = new Vector();

		for (int i = 0; i < parray.size(); ++i) {
			PdfDictionary pmeasure = (PdfDictionary) parray.get(i);

			MeasureFactor factor = new MeasureFactor();

			PdfObject typeObj = pmeasure.get("Type");
			if (typeObj == null || (typeObj != null && typeObj.isName(NUMBER_FORMAT_TYPE))) {

				factor.type = NUMBER_FORMAT_TYPE;

				PdfObject unitObj = pmeasure.get(UNIT_KEY);
				if (unitObj != null && unitObj instanceof PDFString) {
					factor.unit = ((PDFString) unitObj).getText();
				}

				// C is read with no type check, unlike the other keys; PdfUtil.getDouble decides
				// what a missing or odd value becomes.
				factor.conversion = PdfUtil.getDouble(pmeasure.get(CONVERSION_KEY));

				PdfObject formatObj = pmeasure.get(FORMAT_KEY);
				if (formatObj != null && formatObj instanceof PdfName) {
					factor.format = ((PdfName) formatObj).toString();
				}

				PdfObject decimalsObj = pmeasure.get(DECIMALS_KEY);
				if (decimalsObj != null && decimalsObj instanceof PdfInteger) {
					factor.decimals = PdfUtil.getInt(decimalsObj);
				}

				PdfObject fractionObj = pmeasure.get(FRACTION_DISPLAY_KEY);
				if (fractionObj != null && fractionObj instanceof PdfBoolean) {
					factor.fractionDisplay = PdfUtil.getBoolean(fractionObj, false);
				}

				PdfObject prefixObj = pmeasure.get(PREFIX_KEY);
				if (prefixObj != null && prefixObj instanceof PDFString) {
					factor.prefix = ((PDFString) prefixObj).getText();
				} else {
					// A missing or non-string PS or SS defaults to a single space, not null, so a
					// parsed entry always writes both keys back.
					factor.prefix = " ";
				}

				PdfObject suffixObj = pmeasure.get(SUFFIX_KEY);
				if (suffixObj != null && suffixObj instanceof PDFString) {
					factor.suffix = ((PDFString) suffixObj).getText();
				} else {
					factor.suffix = " ";
				}

				measure.add(factor);
			}
		}
		return measure;
	}

	/**
	 * Reuses pobj when it is an array, otherwise starts a new one. Entry i updates the dictionary
	 * at index i. If that slot holds something else, a fresh dictionary is appended at the end and
	 * the slot is left as it was. Dictionaries past measures.size() are kept: 3 dictionaries and 2
	 * measures update the first two and leave the third.
	 */
	public static PdfObject writeAll(Vector measures, PdfObject pobj) throws PDFException {
		PdfArray parray = null;

		if (pobj != null && pobj instanceof PdfArray) {
			parray = (PdfArray) pobj;
		} else {
			parray = new PdfArray();
		}

		for (int i = 0; i < measures.size(); ++i) {

			PdfObject dictObj = null;
			PdfDictionary pmeasure = null;
			if (parray.size() > i) {
				dictObj = parray.get(i);

				if (dictObj instanceof PdfDictionary) {
					pmeasure = (PdfDictionary) dictObj;
				} else {
					pmeasure = new PdfDictionary();
					// A null dictObj marks the dictionary for appending below.
					dictObj = null;
				}
			} else {
				pmeasure = new PdfDictionary();
			}

			MeasureFactor factor = (MeasureFactor) measures.get(i);

			pmeasure.put("Type", new PdfName(NUMBER_FORMAT_TYPE));

			if (factor.getUnit() != null) {
				pmeasure.put(UNIT_KEY, new PDFString(factor.getUnit()));
			}

			pmeasure.put(CONVERSION_KEY, new PdfReal(factor.getConversion()));

			if (factor.getFormat() != null) {
				pmeasure.put(FORMAT_KEY, new PdfName(factor.getFormat()));
			}

			// D, FD, C and Type are always written; U, F, PS and SS are written only when
			// non-null.
			pmeasure.put(DECIMALS_KEY, new PdfInteger(factor.getDecimals()));

			pmeasure.put(FRACTION_DISPLAY_KEY, new PdfBoolean(factor.isFractionDisplay()));

			if (factor.getPrefix() != null) {
				pmeasure.put(PREFIX_KEY, new PDFString(factor.getPrefix()));
			}
			if (factor.getSuffix() != null) {
				pmeasure.put(SUFFIX_KEY, new PDFString(factor.getSuffix()));
			}

			if (dictObj == null) {
				parray.add(pmeasure);
			}
		}

		return parray;
	}

	public String getType() {
		return type;
	}

	public String getUnit() {
		return unit;
	}

	public double getConversion() {
		return conversion;
	}

	public String getFormat() {
		return format;
	}

	public int getDecimals() {
		return decimals;
	}

	public boolean isFractionDisplay() {
		return fractionDisplay;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getSuffix() {
		return suffix;
	}
}
