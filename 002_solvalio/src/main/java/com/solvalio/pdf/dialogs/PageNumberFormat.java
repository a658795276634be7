/*
 * Holds one number-format entry for measurement display (unit, conversion factor, format name,
 * decimal places, fraction flag and separators). It also converts lists of these to and from a PDF
 * array of dictionaries. fromArray reads each dictionary and fills defaults for absent entries.
 * toArray writes the values back and updates existing dictionaries in place where it can, so keys
 * it does not know survive.
 */
package com.solvalio.pdf.dialogs;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;

import java.util.Vector;

public class PageNumberFormat {
	private String type = NUMBER_FORMAT_TYPE;
	private String unit;
	private double conversionFactor = 1;
	private String formatName;
	/**
	 * Kept when a dictionary has no numeric D entry.
	 */
	private int decimalPlaces = 100;
	private boolean fractionDisplay;
	private String prefixSeparator;
	private String suffixSeparator;
	
	
	private static final String NUMBER_FORMAT_TYPE = "NumberFormat";
	
	public static final String UNIT_KEY = "U";
	public static final String CONVERSION_KEY = "C";
	public static final String FORMAT_KEY = "F";
	public static final String DECIMALS_KEY = "D";
	public static final String FRACTION_KEY = "FD";
	public static final String PREFIX_SEPARATOR_KEY = "PS";
	public static final String SUFFIX_SEPARATOR_KEY = "SS";
	
	/**
	 * Only fromArray uses this constructor, starting from the field defaults.
	 */
	private PageNumberFormat() {		
	}
	
	public PageNumberFormat(String unit, double conversionFactor, String formatName, int decimals, String prefixSeparator, String suffixSeparator) {
		this.unit = unit;
		this.conversionFactor = conversionFactor;
		this.formatName = formatName;
		this.decimalPlaces = decimals;
		// Fraction display is on only when the unit is a double-quote character; any other unit,
		// including null, leaves it off.
		this.fractionDisplay = PdfUtil.isEqual(unit, "\"");
		this.prefixSeparator = prefixSeparator;
		this.suffixSeparator = suffixSeparator;
	}

	
	/**
	 * Each element is cast to a dictionary. Dictionaries whose Type is not NumberFormat are
	 * skipped, so the result can be shorter than the array, and its indexes then no longer match
	 * the array's.
	 */
	public static Vector<PageNumberFormat> fromArray(PdfArray vp) throws PDFException {
		Vector<PageNumberFormat> ret = new Vector<PageNumberFormat>();
		for (int nfi = 0; nfi < vp.size(); ++nfi) {
			PdfDictionary tempDict = (PdfDictionary) vp.get(nfi);
			PageNumberFormat format = new PageNumberFormat();
			
			// we make sure that the dictionary is a NumberFormat - assume it is if no type
			PdfObject comparatorObject = tempDict.get("Type");
			// An absent Type counts as a number format.
			if (comparatorObject == null || (comparatorObject != null && comparatorObject.isName(NUMBER_FORMAT_TYPE))) {
				format.type = NUMBER_FORMAT_TYPE;
				PdfObject unitObj = tempDict.get(UNIT_KEY);
				// unit - optional
				if (unitObj != null && unitObj instanceof PDFString) {
					format.unit = ((PDFString) unitObj).getText();
				}

				// conversion factor
				format.conversionFactor = PdfUtil.toDouble(tempDict.get(CONVERSION_KEY));

				// format name
				PdfObject formatObj = tempDict.get(FORMAT_KEY);
				if (formatObj != null && formatObj instanceof PdfName) {
					format.formatName = ((PdfName) formatObj).toString();
				}

				// decimal places
				PdfObject fObj = tempDict.get(DECIMALS_KEY);
				if (fObj != null && fObj instanceof PdfNumber) {
					format.decimalPlaces = PdfUtil.toInt(fObj);
				}

				// fraction display - default false
				fObj = tempDict.get(FRACTION_KEY);
				if (fObj != null && fObj instanceof PdfBoolean) {
					format.fractionDisplay = PdfUtil.toBoolean(fObj, false);
				}

				// prefix separator - optional, default " "
				PdfObject prefixObj = tempDict.get(PREFIX_SEPARATOR_KEY);
				if (prefixObj != null && prefixObj instanceof PDFString) {
					format.prefixSeparator = ((PDFString) prefixObj).getText();
				} else {
					format.prefixSeparator = " ";
				}

				// suffix separator - optional, default " "
				PdfObject suffixObj = tempDict.get(SUFFIX_SEPARATOR_KEY);
				if (suffixObj != null && suffixObj instanceof PDFString) {
					format.suffixSeparator = ((PDFString) suffixObj).getText();
				} else {
					format.suffixSeparator = " ";
				}
				
				ret.add(format);
			}
		}
		return ret;
	}
	
	/**
	 * Reuses origArray when it is an array and creates a new one otherwise; callers should store
	 * the returned object. Format i updates the dictionary at index i, and array entries beyond
	 * the formats are kept.
	 */
	public static PdfObject toArray(Vector<PageNumberFormat> formats, PdfObject origArray) throws PDFException {		
		if (origArray == null || !(origArray instanceof PdfArray)) {
			origArray = new PdfArray();
		}
		
		for (int ndi = 0; ndi < formats.size(); ++ndi) {
			PdfObject origObj = null;
			PdfDictionary tempDict = null;
			if (((PdfArray) origArray).size() > ndi) {
				origObj = ((PdfArray) origArray).get(ndi);
				if (origObj instanceof PdfDictionary) {
					tempDict = (PdfDictionary) origObj;
				} else {
					// The non-dictionary element stays where it is, and origObj is cleared, so the
					// new dictionary is appended at the end.
					tempDict = new PdfDictionary();
					origObj = null;
				}
				
			} else {
				tempDict = new PdfDictionary();
			}
			
			PageNumberFormat format = formats.get(ndi);
			// Type, C, D and FD are always written. Unit, format name and separators are written
			// only when set; an old value already in the dictionary stays when the field is null.
			tempDict.put("Type", new PdfName(NUMBER_FORMAT_TYPE));
		
			if (format.getUnit() != null) {
				tempDict.put(UNIT_KEY, new PDFString(format.getUnit()));
			}
			
			tempDict.put(CONVERSION_KEY, new PdfNumber(format.getConversionFactor()));
			
			if (format.getFormatName() != null) {
				tempDict.put(FORMAT_KEY, new PdfName(format.getFormatName()));
			}
			
			tempDict.put(DECIMALS_KEY, new PdfNumber(format.getDecimalPlaces()));
			tempDict.put(FRACTION_KEY, new PdfBoolean(format.isFractionDisplay()));
			
			if (format.getPrefixSeparator() != null) {
				tempDict.put(PREFIX_SEPARATOR_KEY, new PDFString(format.getPrefixSeparator()));
			}
			
			if (format.getSuffixSeparator() != null) {
				tempDict.put(SUFFIX_SEPARATOR_KEY, new PDFString(format.getSuffixSeparator()));
			}
			
			if (origObj == null) {
				((PdfArray) origArray).add(tempDict);
			}
		}
		
		
		return origArray;
	}
	
	public String getType() {
		return type;
	}
	
	public String getUnit() {
		return unit;
	}
	
	public double getConversionFactor() {
		return conversionFactor;
	}
	
	public String getFormatName() {
		return formatName;
	}
	
	public int getDecimalPlaces() {
		return decimalPlaces;
	}
	
	public boolean isFractionDisplay() {
		return fractionDisplay;
	}
	
	public String getPrefixSeparator() {
		return prefixSeparator;
	}
	
	public String getSuffixSeparator() {
		return suffixSeparator;
	}

}
