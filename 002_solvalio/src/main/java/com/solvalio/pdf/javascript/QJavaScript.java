/*
 * Implements the form helpers as static functions with Rhino's (cx, thisObj, args, funObj) shape.
 * Each one finds the top-level scope from funObj, reads or writes 'event' there and, for
 * calculations, calls getField on 'doc'. Text goes through makeNumber, which reads both
 * decimal-mark conventions, and numbers come out through formatNumber. Format functions replace
 * event.value with text, while keystroke and validation functions only set event.rc to false.
 */
package com.solvalio.pdf.javascript;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * The global form functions that document scripts call (number, percent and special formats,
 * keystroke checks, range validation and simple calculations). The JavaScript handler exposes
 * every public static method here as a global function; each works on the current 'event'
 * object and reaches fields through 'doc'.
 */
public class QJavaScript {
	public static final String IDS_GT_AND_LT = "Invalid value: must be greater than or equal to %s and less than or equal to %s.";
	public static final String IDS_LESS_THAN = "Invalid value: must be less than or equal to %s.";
	public static final String IDS_GREATER_THAN = "Invalid value: must be greater than or equal to %s.";
	public static final String IDS_PM = "pm";
	public static final String IDS_AM = "am";
	public static final String IDS_MONTH_INFO = "January[1]February[2]March[3]April[4]May[5]June[6]July[7]August[8]September[9]October[10]November[11]December[12]Sept[9]Jan[1]Feb[2]Mar[3]Apr[4]Jun[6]Jul[7]Aug[8]Sep[9]Oct[10]Nov[11]Dec[12]";
	public static final String IDS_INVALID_VALUE = "The value entered does not match the format of the field";
	public static final String IDS_INVALID_DATE = "Invalid date/time: please ensure that the date/time exists. Field";

	private QJavaScript() {
	}

	/**
	 * Yields null when the scope has no 'event' or it is not a script object; the format and check
	 * functions then return without doing anything.
	 */
	private static Scriptable getEvent(Function funObj) {
		Object e = ScriptableObject.getProperty(ScriptableObject.getTopLevelScope(funObj), "event");
		return e instanceof Scriptable ? (Scriptable) e : null;
	}

	private static Object arg(Object[] args, int i) {
		// Missing trailing arguments read as undefined, as in a script call with fewer arguments,
		// so callers test for Undefined.instance instead of checking args.length.
		return i < args.length ? args[i] : Undefined.instance;
	}

	private static int intArg(Object[] args, int i, int def) {
		Object o = arg(args, i);
		if (o == Undefined.instance || o == null) {
			return def;
		}
		// Any other value goes through script number conversion and a Java cast, so 2.9 gives 2,
		// and a non-numeric string (whose number is NaN) gives 0.
		return (int) Context.toNumber(o);
	}

	/**
	 * Reads a number from a field value: numbers pass through, strings are read with either a
	 * point or a comma as decimal mark; anything else gives null.
	 */
	public static Object AFMakeNumber(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		return makeNumber(arg(args, 0));
	}

	static Double makeNumber(Object value) {
		if (value instanceof Number) {
			return Double.valueOf(((Number) value).doubleValue());
		}
		if (value == null || value == Undefined.instance) {
			return null;
		}
		String s = Context.toString(value).trim();
		if (s.length() == 0) {
			return null;
		}
		// When a comma comes after the last point, the comma is the decimal mark: "1.234,56" drops
		// its points and becomes "1234.56". Otherwise commas are grouping, and "1,234.56" loses
		// them to give the same number. A lone "1,5" reads as 1.5.
		if (s.lastIndexOf(',') > s.lastIndexOf('.')) {
			s = s.replace(".", "").replace(',', '.');
		}
		s = s.replace(",", "");
		try {
			// Leftover text that still is not a number, such as "12abc", gives null instead of
			// throwing.
			return Double.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * AFSimple_Calculate(cFunction, cFields): sets event.value to the SUM, PRD, AVG, MIN or MAX
	 * of the named fields' values. cFields is an array of names or one comma separated string; a
	 * name with kids stands for all of its terminal fields.
	 */
	public static void AFSimple_Calculate(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		String function = Context.toString(arg(args, 0)).toUpperCase();
		Scriptable top = ScriptableObject.getTopLevelScope(funObj);
		Object doc = ScriptableObject.getProperty(top, "doc");
		Vector<String> names = fieldNames(arg(args, 1));

		// A product starts from 1 and the others from 0. MIN and MAX ignore the start value and
		// take the first value, because count is still 0 then.
		double result = "PRD".equals(function) ? 1.0 : 0.0;
		int count = 0;
		for (int i = 0; i < names.size(); i++) {
			// Without a script 'doc' no field can be looked up, so the start value is stored as
			// the result: 0, or 1 for PRD.
			if (!(doc instanceof Scriptable)) {
				break;
			}
			Object field = ScriptableObject.callMethod((Scriptable) doc, "getField", new Object[] { names.get(i) });
			if (!(field instanceof Scriptable)) {
				continue;
			}
			Object[] terminals = new Object[] { field };
			// A field with a getArray method is expanded to the terminals it returns, from either
			// a script array or a Java array. A field without one counts as itself.
			if (ScriptableObject.hasProperty((Scriptable) field, "getArray")) {
				Object arr = ScriptableObject.callMethod((Scriptable) field, "getArray", new Object[0]);
				if (arr instanceof NativeArray) {
					terminals = ((NativeArray) arr).toArray();
				} else if (arr instanceof Object[]) {
					terminals = (Object[]) arr;
				}
			}
			for (int j = 0; j < terminals.length; j++) {
				if (!(terminals[j] instanceof Scriptable)) {
					continue;
				}
				Double d = makeNumber(ScriptableObject.getProperty((Scriptable) terminals[j], "value"));
				// A value that does not read as a number counts as 0 and still counts toward AVG:
				// values 2, "" and 4 give SUM 6 and AVG 2.
				double v = d == null ? 0.0 : d.doubleValue();
				if ("AVG".equals(function) || "SUM".equals(function)) {
					result += v;
				} else if ("PRD".equals(function)) {
					result *= v;
				} else if ("MIN".equals(function)) {
					result = count == 0 ? v : Math.min(result, v);
				} else if ("MAX".equals(function)) {
					result = count == 0 ? v : Math.max(result, v);
				}
				count++;
			}
		}
		// count is 0 when no terminal field was found, and AVG then stays 0 instead of dividing by
		// zero.
		if ("AVG".equals(function) && count > 0) {
			result /= count;
		}
		Scriptable event = getEvent(funObj);
		if (event != null) {
			ScriptableObject.putProperty(event, "value", Double.valueOf(result));
		}
	}

	private static Vector<String> fieldNames(Object fields) {
		Vector<String> names = new Vector<String>();
		if (fields instanceof NativeArray) {
			Object[] a = ((NativeArray) fields).toArray();
			for (int i = 0; i < a.length; i++) {
				// Array entries are trimmed but kept even when empty. The comma string instead
				// drops empty parts, so "a, b,,c" gives a, b and c.
				names.add(Context.toString(a[i]).trim());
			}
		} else if (fields != null && fields != Undefined.instance) {
			String[] parts = Context.toString(fields).split(",");
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].trim().length() > 0) {
					names.add(parts[i].trim());
				}
			}
		}
		return names;
	}

	/**
	 * Formats a number with nDec decimals and the separator style sepStyle: 0 "1,234.56",
	 * 1 "1234.56", 2 "1.234,56", 3 "1234,56".
	 */
	static String formatNumber(double value, int nDec, int sepStyle) {
		// Starting from US symbols and then setting both separators makes the output independent
		// of the default locale.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
		boolean comma = sepStyle == 2 || sepStyle == 3;
		symbols.setDecimalSeparator(comma ? ',' : '.');
		symbols.setGroupingSeparator(comma ? '.' : ',');
		StringBuilder pattern = new StringBuilder("#,##0");
		if (nDec > 0) {
			pattern.append('.');
			for (int i = 0; i < nDec; i++) {
				pattern.append('0');
			}
		}
		DecimalFormat df = new DecimalFormat(pattern.toString(), symbols);
		// Styles 1 and 3 switch grouping off even though the pattern has it, giving "1234.56" and
		// "1234,56".
		df.setGroupingUsed(sepStyle == 0 || sepStyle == 2);
		df.setRoundingMode(RoundingMode.HALF_UP);
		// Formatting the double's decimal text makes half-up act on the digits shown. 1.005 with
		// two decimals becomes "1.01", whereas the binary value just below 1.005 would round down
		// to "1.00".
		return df.format(new BigDecimal(Double.toString(value)));
	}

	/**
	 * AFNumber_Format(nDec, sepStyle, negStyle, currStyle, strCurrency, bCurrencyPrepend):
	 * replaces event.value with its formatted text. negStyle: 0 minus sign, 1 red, 2 parentheses,
	 * 3 red parentheses (the colour is left to the field).
	 */
	public static void AFNumber_Format(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		Scriptable event = getEvent(funObj);
		if (event == null) {
			return;
		}
		Double d = makeNumber(ScriptableObject.getProperty(event, "value"));
		if (d == null) {
			return;
		}
		int nDec = intArg(args, 0, 2);
		int sepStyle = intArg(args, 1, 0);
		int negStyle = intArg(args, 2, 0);
		Object currency = arg(args, 4);
		String strCurrency = currency == Undefined.instance || currency == null ? "" : Context.toString(currency);
		// Currency text goes before the number unless bCurrencyPrepend is given and converts to
		// false.
		boolean prepend = arg(args, 5) == Undefined.instance || Context.toBoolean(arg(args, 5));

		boolean negative = d.doubleValue() < 0;
		// The absolute value is formatted and the sign goes outside the currency. -1234.5 with
		// nDec 2, sepStyle 0 and "$" prepended gives "-$1,234.50", or "($1,234.50)" with negStyle
		// 2 or 3.
		String text = formatNumber(Math.abs(d.doubleValue()), nDec, sepStyle);
		text = prepend ? strCurrency + text : text + strCurrency;
		if (negative) {
			text = negStyle == 2 || negStyle == 3 ? "(" + text + ")" : "-" + text;
		}
		ScriptableObject.putProperty(event, "value", text);
	}

	/**
	 * AFNumber_Keystroke(nDec, sepStyle, ...): while typing only digits, signs and the decimal
	 * mark of sepStyle are let through; on commit the whole value must read as a number.
	 */
	public static void AFNumber_Keystroke(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		Scriptable event = getEvent(funObj);
		if (event == null) {
			return;
		}
		int sepStyle = intArg(args, 1, 0);
		boolean willCommit = Context.toBoolean(ScriptableObject.getProperty(event, "willCommit"));
		if (willCommit) {
			Object value = ScriptableObject.getProperty(event, "value");
			String s = value == null ? "" : Context.toString(value).trim();
			if (s.length() > 0 && makeNumber(s) == null) {
				ScriptableObject.putProperty(event, "rc", Boolean.FALSE);
			}
			return;
		}
		Object change = ScriptableObject.getProperty(event, "change");
		String s = change == null || change == Undefined.instance ? "" : Context.toString(change);
		char decimal = sepStyle == 2 || sepStyle == 3 ? ',' : '.';
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Every character of the typed change is checked. A paste of "1,5" is refused under
			// sepStyle 0, because there the comma is neither a digit, a sign nor the decimal mark.
			if (!Character.isDigit(c) && c != '-' && c != '+' && c != decimal) {
				ScriptableObject.putProperty(event, "rc", Boolean.FALSE);
				return;
			}
		}
	}

	/**
	 * AFPercent_Format(nDec, sepStyle): shows event.value times 100 followed by '%'.
	 */
	public static void AFPercent_Format(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		Scriptable event = getEvent(funObj);
		if (event == null) {
			return;
		}
		Double d = makeNumber(ScriptableObject.getProperty(event, "value"));
		if (d == null) {
			return;
		}
		// The value is scaled before rounding: 0.125 with two decimals gives "12.50%".
		String text = formatNumber(d.doubleValue() * 100.0, intArg(args, 0, 2), intArg(args, 1, 0));
		ScriptableObject.putProperty(event, "value", text + "%");
	}

	/**
	 * AFRange_Validate(bGreaterThan, nGreaterThan, bLessThan, nLessThan): refuses a value outside
	 * the range; an empty value is accepted.
	 */
	public static void AFRange_Validate(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		Scriptable event = getEvent(funObj);
		if (event == null) {
			return;
		}
		Object value = ScriptableObject.getProperty(event, "value");
		// Blank text is accepted before any number is read, so clearing a field never fails the
		// range.
		if (value == null || Context.toString(value).trim().length() == 0) {
			return;
		}
		Double d = makeNumber(value);
		if (d == null) {
			ScriptableObject.putProperty(event, "rc", Boolean.FALSE);
			return;
		}
		boolean gt = Context.toBoolean(arg(args, 0));
		// A bound whose flag is false is never compared, so its number may be missing. With bounds
		// 0 and 100 both on, 150 sets rc to false and 100 passes.
		double nGt = Context.toNumber(arg(args, 1));
		boolean lt = Context.toBoolean(arg(args, 2));
		double nLt = Context.toNumber(arg(args, 3));
		if ((gt && d.doubleValue() < nGt) || (lt && d.doubleValue() > nLt)) {
			ScriptableObject.putProperty(event, "rc", Boolean.FALSE);
		}
	}

	/**
	 * AFSpecial_Format(psf): 0 zip code, 1 zip+4, 2 phone number, 3 social security number.
	 */
	public static void AFSpecial_Format(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		Scriptable event = getEvent(funObj);
		if (event == null) {
			return;
		}
		Object value = ScriptableObject.getProperty(event, "value");
		// All non-digits are dropped first, so "12345-6789" and "123456789" both format as
		// "12345-6789" under psf 1.
		String digits = value == null ? "" : Context.toString(value).replaceAll("[^0-9]", "");
		String text;
		switch (intArg(args, 0, 0)) {
		case 0:
			text = digits;
			break;
		case 1:
			text = digits.length() > 5 ? digits.substring(0, 5) + "-" + digits.substring(5) : digits;
			break;
		case 2:
			// Ten digits "0123456789" become "(012) 345-6789" and seven digits "0123456" become
			// "012-3456"; any other count stays as plain digits.
			if (digits.length() == 10) {
				text = "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
			} else if (digits.length() == 7) {
				text = digits.substring(0, 3) + "-" + digits.substring(3);
			} else {
				text = digits;
			}
			break;
		case 3:
			// Nine digits "123456789" become "123-45-6789"; any other count stays as plain digits.
			text = digits.length() == 9 ? digits.substring(0, 3) + "-" + digits.substring(3, 5) + "-" + digits.substring(5) : digits;
			break;
		default:
			// An unknown psf keeps the value's own text, non-digits included.
			text = Context.toString(value);
		}
		ScriptableObject.putProperty(event, "value", text);
	}
}
