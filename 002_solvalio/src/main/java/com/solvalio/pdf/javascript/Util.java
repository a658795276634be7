package com.solvalio.pdf.javascript;

import com.solvalio.pdf.dialogs.PdfUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Util extends ScriptableObject {
	public Util() {
	}

	public void jsConstructor() {
	}

	
	
	/**
	 * Generates a formatted string from an argument list
	 * 
	 * @param cx Context of call
	 * @param thisObj object calling this method
	 * @param args arguments of the call
	 * @param funObj object of this method
	 * 
	 * @return The formatted string
	 */
	public static String jsFunction_printf(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		// Each argument after the first consumes one conversion, from the next '%' to the nearest
		// d, f, s or x after it. Text between conversions is copied as is. "%,15.2f kg" with
		// 3.14159 gives " 3.14 kg".
		int argPos =0;
		int argStart = 0;
		int position = 0;
		String formatStr = "";
		
		if (args.length > 0) 
			formatStr = args[0].toString();
			
		StringBuffer formatted = new StringBuffer();
		int[] format = new int[4];
		
		for (int i=1; i<args.length; i++) {
			position = formatStr.indexOf("%", argStart);
			format[0] = formatStr.indexOf("d", position);
			format[1] = formatStr.indexOf("f", position);
			format[2] = formatStr.indexOf("s", position);
			format[3] = formatStr.indexOf("x", position);

			argPos = getMin(format);
			
			formatted.append(formatStr.substring(argStart, position));
			formatted.append(Util.convert(formatStr.substring(position, argPos+1), args[i].toString()));
			argStart = argPos+1;
		}
		
		// Text after the last consumed conversion, including any conversions beyond the argument
		// count, is copied literally.
		formatted.append(formatStr.substring(argStart, formatStr.length()));
		return formatted.toString();
	}

	/**
	 * Returns the smallest non-negative entry, or -1 if none: {-1, 4, 2, -1} gives 2.
	 */
	private static int getMin(int[] arr) {
		int min = -1;
		int pos = 0;
		for (int i=0; i<arr.length; i++) {
			if (arr[i] > -1) {
				min = arr[i];
				pos = i;
				break;
			}
		}

		for (int i=pos;i<arr.length; i++) {
			if (arr[i] > -1) {
				min = Math.min(min, arr[i]);
			}
		}
		
		return min;
	}
	
	
	private static String convert(String format, String value) {
		int numFmt = -1;
		int width = -1;
		int decimals = -1;
		
		// A comma picks separator style N from the single digit after it (see getFormat). The spec
		// is then taken to begin "%,N", hence start 3 below.
		if (format.indexOf(",") > 0) {
			numFmt = Integer.parseInt(format.charAt(format.indexOf(",")+1)+"");
		}

		/*
		 * 1. If the string contains a comma and a character after the comma then start after the comma
		 * 2. Else start at the second char.
		 */
		int start = (numFmt > -1 ? 3 : 1);
		int end = start;
		// Flags are the run of '+', ' ', '0' and '#'; the scan stops before the last
		// character.
		for (int i=start; i < format.length()-1; i++) {
			char novoy = format.charAt(i);
			if (novoy == '+' || novoy == ' ' || novoy == '0' || novoy == '#') {
				end++;
			} else {
				//doesn't seem to match any known flags
				break;
			}
		}

		String flags = format.substring(start, end);
		
		// Width is the text between the flags and '.' (or the conversion letter), and empty means
		// no width. "%05d" gives flags "0" and width 5.
		String widthStr = format.substring(end, format.indexOf(".") > 0 ?
				format.indexOf(".") : format.length()-1);
		
		if (!PdfUtil.isEmpty((Object) widthStr)) {
			width = Integer.parseInt(widthStr);
		}
		// Precision is the text between '.' and the conversion letter, so "%5.2f" gives width 5
		// and precision 2.
		if (format.indexOf(".") > 0) {
			decimals = Integer.parseInt(format.substring(format.indexOf(".")+1, format.length()-1));
		}
		
		switch (format.charAt(format.length()-1)) {
			case 'd': return formatInteger(numFmt, flags, width, value);
			case 'f': return formatFloat(numFmt, flags, width, decimals, value);
			case 's': return formatString(width, value);
		}
		// Any other conversion letter returns the spec and the value joined by ':'.
		return format+":"+value;
	}
	
	
	/**
	 * Generates a formatted string from a date and a string identifier
	 * 
	 * @param cx Context of call
	 * @param thisObj object calling this method
	 * @param args arguments of the call
	 * @param funObj object of this method
	 * 
	 * @return The formatted string
	 */
	public static String jsFunction_printd(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		String formatStr = "";
		
		if (args.length > 0) 
			formatStr = args[0].toString();
		
		Object dateObj = null;
		
		if (args.length > 1) 
			dateObj = args[1];
		
		Boolean picture = null;
		
		if (args.length > 2) 
			picture = Boolean.valueOf(args[2].toString());
			
		Date date = null;
		date = (Date)Context.jsToJava(dateObj, Date.class);
		
		// "0" and "1" give a PDF date string. The zone offset from Z is split with quotes, so
		// "-0500" ends up as "-05'00'".
		if (formatStr.equals("0") || formatStr.equals("1")) {
			StringBuffer dateString = new StringBuffer("D:");
			dateString.append((new SimpleDateFormat("yyyyMMddHHmmssZ")).format(date));
			dateString.insert(dateString.length()-2, "'");
			dateString.insert(dateString.length(), "'");
			
			return dateString.toString();
		} else if (formatStr.equals("2")) {
			// "2" uses SimpleDateFormat's default pattern for the default locale.
			return (new SimpleDateFormat()).format(date);
		}
		
		// Other formats go through convertDateFormat unless picture is true, which returns a fixed
		// message instead.
		if (picture != null && picture.booleanValue()) {
			return "PictureClauseFormat not supported";
		} else {
			return (new SimpleDateFormat(Util.convertDateFormat(formatStr))).format(date); 
		}
	}
	
	
	/**
	 * Generates a formatted string with an XFormatter pattern
	 * 
	 * @param hex Format of the formatted string return
	 * @param value String to format
	 * 
	 * @return The formatted string
	 */
	public static String jsFunction_printx (String hex, String value) {
		XFormatter format = new XFormatter(hex);
		return format.format(value);
	}
	
	
	/**
	 * Parses a date string with the given format, falling back to a list of
	 * common patterns; returns a JavaScript Date or null.
	 */
	public Object jsFunction_scand(String format, String value) {
		// The given format is tried first. On a ParseException the patterns in smartFormat are
		// tried, and null is returned if none parse.
		SimpleDateFormat df = new SimpleDateFormat(Util.convertDateFormat(format));
		Date d = null;
		try {
			d = df.parse(value);
		} catch (ParseException pex) {
			System.out.println(pex.getMessage());
			d = smartFormat(value);
		}
		if (d == null) {
			return null;
		} else {
			// Built as a script Date from epoch milliseconds in this object's parent scope.
			Context jsContext = Context.enter();
			Scriptable s = jsContext.newObject(getParentScope(),
					"Date", new Object[] { new Long(d.getTime()) });
			Context.exit();
			return s;
		}
	}
	
	
	/****************************************************************************
	 * HELPER FUNCTIONS
	 ****************************************************************************/
	
	private static String formatString(int width, String value) {
		// Right-justifies with spaces to width; longer values are left as they are.
		String spaces = "";
		
		if (width > value.length())
			for (int i=0; i<width-value.length(); i++) 
				spaces += " ";
		
		return spaces + value;
	}
	
	
	/**
	 * Formats the absolute value, pads on the left to width, then appends the sign character and
	 * the digits. A '+' or ' ' flag, or a negative value, reserves one column. Width 5, flag "0"
	 * and "42" give "00042".
	 */
	private static String formatInteger(int format, String flag, int width, String intVal) {
		DecimalFormat df = Util.getFormat(format);
		long intNum = (long) Double.parseDouble(intVal);
		String outString = df.format(Math.abs(intNum));
		String prependStr = "";
		
		if (width > outString.length()) {
			int lessCount = width;
			if (flag.indexOf('+') > -1 || flag.indexOf(' ') > -1 || intNum < 0)
				lessCount--;

			int prependChar = (flag.indexOf('0') > -1 ? '0' : ' ');

			for (int i=0; i< lessCount-outString.length(); i++) {
				prependStr += (char)prependChar;
			}
		}

		if (flag.indexOf('+') > -1 && intNum > -1)
			prependStr += '+';
		else if (intNum < 0)
			prependStr += '-';
		else if (flag.indexOf(' ') > -1) {
			prependStr += ' ';
		}
		prependStr += outString;
		return prependStr; 
	}
	

	/**
	 * Negative values always get '-' and reserve a column for it. Width 7, precision 2 and
	 * "-3.14159" give "  -3.14".
	 */
	private static String formatFloat(int format, String flag, int width, int decPrecision, String floatVal) {
		DecimalFormat df = Util.getFormat(format);
		// With no precision given, NumberFormat clamps -1 to 0, so no fraction digits are printed.
		df.setMinimumFractionDigits(decPrecision);
		df.setMaximumFractionDigits(decPrecision);
	
		String outString = df.format(Math.abs(Double.parseDouble(floatVal)));
		String prependStr = "";
		if (width > outString.length()) {
			int lessCount = width;
			if (flag.indexOf('+') > -1 || flag.indexOf(' ') > -1 || Double.parseDouble(floatVal) < 0 )
				lessCount--;

			int prependChar = (flag.indexOf('0') > -1 ? '0' : ' ');

			for (int i=0; i< lessCount-outString.length(); i++) {
				prependStr += (char)prependChar;
			}
		}

		if (flag.indexOf('+') > -1 && Double.parseDouble(floatVal) >= 0) 
			prependStr += '+';
		else if (flag.indexOf('+') > -1 && Double.parseDouble(floatVal) < 0 || Double.parseDouble(floatVal) < 0)
			prependStr += '-';
		else if (flag.indexOf(' ') > -1) 
			prependStr += ' ';
		
		prependStr += outString;
		return prependStr;
	}
	
	/**
	 * Style 0 gives 1,234.56, 1 gives 1234.56, 2 gives 1.234,56 and 3 gives 1234,56. Any other
	 * value keeps the default locale's symbols.
	 */
	private static DecimalFormat getFormat(int format) {
		DecimalFormat df = new DecimalFormat();
		DecimalFormatSymbols decimalSymbols = df.getDecimalFormatSymbols();
		
		switch (format) {
			case 0 :	decimalSymbols.setGroupingSeparator(',');
						decimalSymbols.setDecimalSeparator('.');
						break;
			
			case 1 : 	df.setGroupingUsed(false);
						decimalSymbols.setDecimalSeparator('.');
						break;
			case 2 : 	decimalSymbols.setGroupingSeparator('.');
						decimalSymbols.setDecimalSeparator(',');
						break;
			
			case 3 :	df.setGroupingUsed(false);
						decimalSymbols.setDecimalSeparator(',');
						break;
		}
		
		df.setDecimalFormatSymbols(decimalSymbols);
		
		return df;
	}

	/**
	 * Maps script date letters to SimpleDateFormat. m (month) and M (minute) swap, t becomes the
	 * am/pm marker a, ddd and dddd become EEE and EEEE, and a backslash quotes the next character.
	 * "mm/dd/yyyy" gives "MM/dd/yyyy".
	 */
	private static String convertDateFormat(String aFormat) {
		StringBuffer sdf = new StringBuffer("");
		
		for (int i=0; i<aFormat.length(); i++) {
			switch (aFormat.charAt(i)) {
			case 'M':
				sdf.append('m');
				break;

			case 'm':
				sdf.append('M');
				break;

			case 't':
				sdf.append('a');
				break;

			case 'd':
				if (aFormat.length() > i + 2 && aFormat.charAt(i + 1) == 'd'
						&& aFormat.charAt(i + 2) == 'd') {
					sdf.append("EEE");

					if (aFormat.length() > i + 3 && aFormat.charAt(i + 3) == 'd') {
						sdf.append('E');
						i++;
					}

					i += 2;
				} else {
					sdf.append(aFormat.charAt(i));
				}
				break;

			case '\\': // quote the escaped character as a literal
				sdf.append('\'');
				i++;
				sdf.append(aFormat.charAt(i));
				sdf.append('\'');
				break;
				
			default:
				sdf.append(aFormat.charAt(i));
			}
		}

		return sdf.toString();
	}
	
	
	@Override
	public String getClassName() { 
		return "Util";
	}
	


	/**
	 * Patterns are tried in order and the first that parses wins. DateFormat.parse may stop before
	 * the end of the text, so a longer pattern placed after its prefix, such as "M/d/yy h:mm aa"
	 * after "M/d/yy", would never match.
	 */
	private Date smartFormat(String value) {
		String [] dateFormats = new String[] {	"M/d/yy h:mm aa", "M/d/yy HH:mm", "MM/dd/yy", 
											"M/d/yy", "M/d", "MM/yy", 
											"dd-MMM-yy", "d-MMM-yy", "yy-MM-dd",
											"d-MMM", "MMMM-yy", "MMM-yy", 
											"MMMM d, yyyy", "MMM d, yyyy",
											"h:mm:ss aa", "HH:mm:ss", "h:mm aa",
											"HH:mm"};
		
		for (int i=0; i<dateFormats.length; i++) {
			try {
				return (new SimpleDateFormat(dateFormats[i])).parse(value);
			} catch (ParseException e) {
			}
		}
		return null;
	}
	
	
}
