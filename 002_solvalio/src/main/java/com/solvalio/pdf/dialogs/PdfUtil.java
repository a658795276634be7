package com.solvalio.pdf.dialogs;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.xml.XmlWriter;

/**
 * Conversions and comparisons of the values the library passes around: PDF objects (numbers,
 * booleans, names, strings), Java numbers and strings from dialogs and spinners, colours and
 * rotations. The conversions and comparisons of single values take null.
 * <p>
 * Numbers: a PDF number or a Java {@link Number} gives its value; a string gives the number it
 * starts with ("100%" gives 100, "Fit Width" gives 0); null or anything else gives 0 (or the
 * default, for the members that take one).
 * <p>
 * Equality: two values are equal when both are null, when equals() holds, or when both have the
 * same text (a PDF name or string compared with a Java string of its text).
 */
public class PdfUtil {
	/**
	 * toHex indexes this with a 4-bit value, so it must keep all 16 digits in this order.
	 */
	public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray(); //$NON-NLS-1$

	/**
	 * The colour of the hint a panel draws over itself while it has nothing to show ("No
	 * bookmarks", "No comments"). The panels name it several ways.
	 */
	public static final Color MESSAGE_COLOR = Color.GRAY;
	public static final Color HINT_COLOR = MESSAGE_COLOR;
	public static final Color hintColor = MESSAGE_COLOR;
	public static final Color textColor = MESSAGE_COLOR;
	public static final Color emptyTextColor = MESSAGE_COLOR;

	// ------------------------------------------------------------------ text of a value

	/**
	 * The text of a value: a PDF name without its slash, a PDF string decoded, anything else its
	 * toString(); null for null.
	 */
	public static String asString(Object o) {
		if (o == null)
			return null;
		if (o instanceof String)
			return (String) o;
		if (o instanceof PdfName)
			return ((PdfName) o).getName();
		if (o instanceof PDFString)
			return ((PDFString) o).getText();
		// Any other type, such as a Java Number or a PDF number, gives its own toString(), whose
		// form depends on that class.
		return o.toString();
	}

	public static String getString(Object o) {
		return asString(o);
	}

	public static String toName(Object o) {
		return asString(o);
	}

	/**
	 * The text of a value, "" for null.
	 */
	public static String toText(Object o) {
		// toText and every alias that forwards to it never return null, so callers can call String
		// methods on the result directly.
		String s = asString(o);
		return s == null ? "" : s; //$NON-NLS-1$
	}

	public static String toStringValue(Object o) {
		return toText(o);
	}

	public static String toIndex(Object o) {
		return toText(o);
	}

	public static String valueToString(Object o) {
		return toText(o);
	}

	public static String toNonNullString(Object o) {
		return toText(o);
	}

	public static String nullToEmpty(Object o) {
		return toText(o);
	}

	public static String emptyIfNull(Object o) {
		return toText(o);
	}

	public static String orEmpty(Object o) {
		return toText(o);
	}

	public static String safeString(Object o) {
		return toText(o);
	}

	public static String toSafeString(Object o) {
		return toText(o);
	}

	public static String toTextString(Object o) {
		return toText(o);
	}

	public static String asText(Object o) {
		return toText(o);
	}

	public static String toJavaString(Object o) {
		return toText(o);
	}

	public static String toDisplayString(Object o) {
		return toText(o);
	}

	/**
	 * The text a value label shows for a value, "" for null.
	 */
	public static String formatValue(Object o) {
		return toText(o);
	}

	/**
	 * A date and time in the default locale's medium style, "" for null.
	 */
	public static String toDisplayString(Date date) {
		// A new DateFormat is made on each call, so the default locale and time zone in effect at
		// the call are used.
		return date == null ? "" : DateFormat.getDateTimeInstance().format(date); //$NON-NLS-1$
	}

	/**
	 * null for null or "", the string otherwise.
	 */
	public static String nullIfEmpty(String s) {
		return s == null || s.length() == 0 ? null : s;
	}

	/**
	 * The text with line breaks and tabs turned into spaces, so that it measures as one line;
	 * "" for null.
	 */
	public static String normalizeText(String s) {
		if (s == null)
			return ""; //$NON-NLS-1$
		// Each break character becomes its own space, so "\r\n" gives two spaces, not one.
		return s.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ');
	}

	/**
	 * A printer's name for a value ("manual-feed", "large_capacity") made readable: dashes and
	 * underscores become spaces. "" for null.
	 */
	public static String toReadableName(Object o) {
		// The value goes through toText first, so a PDF name loses its slash before the dashes and
		// underscores are replaced.
		return toText(o).replace('-', ' ').replace('_', ' ');
	}

	/**
	 * The message to show for an exception's message, "" when it has none.
	 */
	public static String getMessageText(String message) {
		return message == null ? "" : message; //$NON-NLS-1$
	}

	/**
	 * The first line of an exception's details (its class and message), "" for null.
	 */
	public static String exceptionText(Throwable th) {
		return th == null ? "" : th.toString(); //$NON-NLS-1$
	}

	/**
	 * The bytes as upper-case hexadecimal, two digits a byte.
	 */
	public static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The mask after the shift removes the sign extension of a negative byte: -1 gives
			// indexes 15 and 15, so "FF".
			sb.append(HEX_DIGITS[(b >> 4) & 0xF]);
			sb.append(HEX_DIGITS[b & 0xF]);
		}
		return sb.toString();
	}

	/**
	 * The full name of an abbreviated filter name as inline images use them (AHx, A85, LZW, Fl,
	 * RL, CCF, DCT); other names unchanged.
	 */
	public static String normalizeFilterName(String name) {
		// Calling equals on the literal lets a null name fall through every test and come back as
		// null.
		if ("AHx".equals(name)) //$NON-NLS-1$
			return "ASCIIHexDecode"; //$NON-NLS-1$
		if ("A85".equals(name)) //$NON-NLS-1$
			return "ASCII85Decode"; //$NON-NLS-1$
		if ("LZW".equals(name)) //$NON-NLS-1$
			return "LZWDecode"; //$NON-NLS-1$
		if ("Fl".equals(name)) //$NON-NLS-1$
			return "FlateDecode"; //$NON-NLS-1$
		if ("RL".equals(name)) //$NON-NLS-1$
			return "RunLengthDecode"; //$NON-NLS-1$
		if ("CCF".equals(name)) //$NON-NLS-1$
			return "CCITTFaxDecode"; //$NON-NLS-1$
		if ("DCT".equals(name)) //$NON-NLS-1$
			return "DCTDecode"; //$NON-NLS-1$
		return name;
	}

	/**
	 * The file name without its folder and its last extension: "/a/b/report.v2.pdf" gives
	 * "report.v2"; null for null.
	 */
	public static String getBaseName(String path) {
		if (path == null)
			return null;
		// Taking the later of the two separators accepts forward and back slashes in one path;
		// with neither, slash is -1 and the whole path is the name.
		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		String name = path.substring(slash + 1);
		int dot = name.lastIndexOf('.');
		// The test is dot > 0 rather than >= 0, so a name that only starts with a dot stays whole:
		// ".profile" gives ".profile".
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * The text as an XML attribute value (without the quotes): the special characters, tabs and
	 * line breaks written as references. With a charset, each character that it cannot encode
	 * is written as a numeric character reference, so the text survives a file written in that
	 * charset; with null every other character is kept. "" for null.
	 */
	public static String escapeXml(String text, Charset charset) {
		if (text == null)
			return ""; //$NON-NLS-1$
		StringBuilder escaped = new StringBuilder(text.length());
		// Escaping runs before the charset pass, and the references it writes are plain ASCII, so
		// an ASCII-compatible charset passes them through unchanged below.
		XmlWriter.escape(escaped, text, true);
		if (charset == null)
			return escaped.toString();
		CharsetEncoder encoder = charset.newEncoder();
		StringBuilder sb = new StringBuilder(escaped.length());
		for (int i = 0; i < escaped.length();) {
			// Walking by code point keeps a surrogate pair together, so a character outside the
			// Basic Multilingual Plane becomes one decimal reference rather than two broken
			// halves.
			int c = escaped.codePointAt(i);
			String ch = new String(Character.toChars(c));
			if (encoder.canEncode(ch))
				sb.append(ch);
			else
				sb.append("&#").append(c).append(';'); //$NON-NLS-1$
			i += Character.charCount(c);
		}
		return sb.toString();
	}

	/**
	 * The file path that a font (or other file) is given by: a "file:" URL is turned into the
	 * path of its file, anything else is taken as a path, relative ones against the working
	 * folder. The absolute path.
	 */
	public static String toPath(String location) {
		// The prefix test ignores case, so "FILE:" counts as a URL too. URI.create throws
		// IllegalArgumentException for malformed text, and File(URI) throws it for a URI that is
		// not an absolute hierarchical file URI. A null location throws NullPointerException.
		if (location.regionMatches(true, 0, "file:", 0, 5)) //$NON-NLS-1$
			return new File(URI.create(location)).getAbsolutePath();
		return new File(location).getAbsolutePath();
	}

	/**
	 * A base font size scaled as the user interface font is (see
	 * {@link JavaVersion#adjustFontSize(int, int)}).
	 */
	public static float scaleSize(int currentSize, int baseSize) {
		return JavaVersion.adjustFontSize(currentSize, baseSize);
	}

	// ------------------------------------------------------------------ emptiness

	/**
	 * True for null, an empty string or text, an empty collection or map.
	 */
	public static boolean isEmpty(Object o) {
		// Only the listed kinds are inspected; an array or any other object counts as non-empty,
		// even with no elements.
		if (o == null)
			return true;
		if (o instanceof CharSequence)
			return ((CharSequence) o).length() == 0;
		if (o instanceof Collection)
			return ((Collection<?>) o).isEmpty();
		if (o instanceof Map)
			return ((Map<?, ?>) o).isEmpty();
		if (o instanceof PdfName || o instanceof PDFString)
			return asString(o).length() == 0;
		return false;
	}

	public static boolean isNullOrEmpty(Object o) {
		return isEmpty(o);
	}

	public static boolean isEmptyValue(Object o) {
		return isEmpty(o);
	}

	public static boolean hasValue(Object o) {
		return !isEmpty(o);
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

	/**
	 * True for null or a value whose text is empty or only white space.
	 */
	public static boolean isBlank(Object o) {
		// Non-null values go through toText, so a PDF name or string of spaces is blank too, and
		// any other object is judged by its toString().
		return o == null || toText(o).trim().length() == 0;
	}

	// ------------------------------------------------------------------ equality

	/**
	 * Null-safe equality; a PDF name or string equals a value of the same text.
	 */
	public static boolean isEqual(Object a, Object b) {
		// The checks go from cheapest to widest: identity, then equals(), then the texts, compared
		// only when both sides are String, PdfName or PDFString. So the PdfName /A equals the Java
		// string "A", but a number never equals its text.
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		if (a.equals(b))
			return true;
		if (isTextual(a) && isTextual(b))
			return asString(a).equals(asString(b));
		return false;
	}

	private static boolean isTextual(Object o) {
		return o instanceof String || o instanceof PdfName || o instanceof PDFString;
	}

	public static boolean areEqual(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean objectsEqual(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean equalObjects(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean objectsMatch(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean equals(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean equal(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean safeEquals(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean sameValue(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean equalValues(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean valueEquals(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean stringsEqual(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean equalStrings(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean areEqualStrings(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean stringEquals(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean equalsString(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean sameText(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean equalsText(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean textEquals(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean equalText(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean matchesText(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean matches(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean namesEqual(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean keyEquals(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean equalsName(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean isNamed(Object a, Object b) {
		return isEqual(a, b);
	}

	/**
	 * Color.equals compares the red, green, blue and alpha values, so two separately made colours
	 * with the same components are equal.
	 */
	public static boolean colorsEqual(Color a, Color b) {
		return isEqual(a, b);
	}

	public static boolean colorsMatch(Color a, Color b) {
		return isEqual(a, b);
	}

	public static boolean equalColors(Color a, Color b) {
		return isEqual(a, b);
	}

	public static boolean sameColor(Color a, Color b) {
		return isEqual(a, b);
	}

	public static boolean isSameColor(Color a, Color b) {
		return isEqual(a, b);
	}

	public static boolean equalStrokes(Object a, Object b) {
		return isEqual(a, b);
	}

	public static boolean pointsEqual(Point2D a, Point2D b) {
		return isEqual(a, b);
	}

	/**
	 * Null-safe equality of the texts, ignoring case.
	 */
	public static boolean equalsIgnoreCase(Object a, Object b) {
		// Both null gives true and one null gives false; otherwise the texts are compared, so the
		// PdfName /Helv equals "helv" here.
		if (a == null || b == null)
			return a == b;
		return asString(a).equalsIgnoreCase(asString(b));
	}

	public static boolean isEqualIgnoreCase(Object a, Object b) {
		return equalsIgnoreCase(a, b);
	}

	/**
	 * Whether two appearance strings (such as "/Helv 12 Tf 0 g") hold the same operators: runs
	 * of white space count as one space and leading or trailing space is ignored.
	 */
	public static boolean sameAppearance(String a, String b) {
		if (a == null || b == null)
			return a == b;
		// "/Helv  12 Tf\n0 g " and "/Helv 12 Tf 0 g" normalize to the same text and are equal;
		// operands are not parsed, so "12" and "12.0" still differ.
		return a.trim().replaceAll("\\s+", " ").equals(b.trim().replaceAll("\\s+", " ")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	// ------------------------------------------------------------------ ordering

	/**
	 * Case-sensitive order of two strings; null sorts first.
	 */
	public static int compare(String a, String b) {
		if (a == null || b == null)
			return a == b ? 0 : (a == null ? -1 : 1);
		return a.compareTo(b);
	}

	public static int compareCaseSensitive(String a, String b) {
		return compare(a, b);
	}

	public static int compareExact(String a, String b) {
		return compare(a, b);
	}

	public static int compareStrings(String a, String b) {
		return compare(a, b);
	}

	/**
	 * Order of two strings ignoring case; null sorts first.
	 */
	public static int compareIgnoreCase(String a, String b) {
		// Same null handling as compare, so compareIgnoreCase(null, null) is 0.
		if (a == null || b == null)
			return a == b ? 0 : (a == null ? -1 : 1);
		return a.compareToIgnoreCase(b);
	}

	public static int compareStringsIgnoreCase(String a, String b) {
		return compareIgnoreCase(a, b);
	}

	// ------------------------------------------------------------------ numbers

	/**
	 * The number a value stands for (see the class comment); 0 for none.
	 */
	public static double toDouble(Object o) {
		return toDoubleOrDefault(o, 0);
	}

	private static double toDoubleOrDefault(Object o, double def) {
		// Number is tested before PdfNumber and the text cases; any other type, such as a PdfName
		// or a Boolean, gives the default.
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		if (o instanceof PdfNumber)
			return ((PdfNumber) o).doubleValue();
		if (o instanceof CharSequence || o instanceof PDFString)
			return parseLeadingNumber(asString(o), def);
		return def;
	}

	/**
	 * The number at the start of the text, after any leading white space: an optional sign,
	 * digits and at most one decimal point. The default when there is none.
	 */
	private static double parseLeadingNumber(String s, double def) {
		// Traces: "100%" stops at '%' and gives 100; " -.5" gives -0.5; "1.2.3" stops at the
		// second point and gives 1.2; "1e3" stops at 'e' and gives 1; "+" or "." alone has no
		// digit and gives the default.
		s = s.trim();
		int end = 0;
		if (end < s.length() && (s.charAt(end) == '-' || s.charAt(end) == '+'))
			end++;
		boolean digits = false;
		boolean point = false;
		while (end < s.length()) {
			char c = s.charAt(end);
			if (c >= '0' && c <= '9')
				digits = true;
			else if (c == '.' && !point)
				point = true;
			else
				break;
			end++;
		}
		if (!digits)
			return def;
		// The prefix always holds a digit here, and Double.parseDouble accepts a leading sign or
		// point, so this never throws; a very long run of digits gives Infinity.
		return Double.parseDouble(s.substring(0, end));
	}

	public static double getDouble(Object o) {
		return toDouble(o);
	}

	public static double getDoubleValue(Object o) {
		return toDouble(o);
	}

	public static double asDouble(Object o) {
		return toDouble(o);
	}

	public static double toNumber(Object o) {
		return toDouble(o);
	}

	public static float toFloat(Object o) {
		return (float) toDouble(o);
	}

	public static float asFloat(Object o) {
		return toFloat(o);
	}

	public static float getFloatValue(Object o) {
		return toFloat(o);
	}

	/**
	 * The value as an int, its fraction cut off (2.7 gives 2, -2.7 gives -2).
	 */
	public static int toInt(Object o) {
		// The cast saturates, so the text "99999999999" or an Infinity gives Integer.MAX_VALUE
		// rather than wrapping.
		return (int) toDouble(o);
	}

	public static int getInt(Object o) {
		return toInt(o);
	}

	public static int asInt(Object o) {
		return toInt(o);
	}

	public static int getIntValue(Object o) {
		return toInt(o);
	}

	/**
	 * The value as an int, or the default when it stands for no number (null, a name, "abc").
	 */
	public static int toIntOrDefault(Object o, int def) {
		// The default goes through the double path and is cast back, which leaves any int default
		// unchanged.
		return (int) toDoubleOrDefault(o, def);
	}

	public static int getIntOrDefault(Object o, int def) {
		return toIntOrDefault(o, def);
	}

	public static int getInt(Object o, int def) {
		return toIntOrDefault(o, def);
	}

	public static int asInt(Object o, int def) {
		return toIntOrDefault(o, def);
	}

	/**
	 * The value as a float, kept within [min, max].
	 */
	public static float toClampedFloat(Object o, float min, float max) {
		// Math.max is applied last, so when min > max the result is always min.
		return Math.max(min, Math.min(max, toFloat(o)));
	}

	public static float clamp(Object o, float min, float max) {
		return toClampedFloat(o, min, max);
	}

	/**
	 * The elements of a PDF array as floats, references resolved.
	 * 
	 * @throws PDFException when a reference cannot be resolved
	 */
	public static float[] toFloatArray(PdfArray array) throws PDFException {
		// An empty array gives an empty result; each element goes through toFloat, so an element
		// that is not a number becomes 0.
		float[] values = new float[array.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = toFloat(array.get(i));
		return values;
	}

	/**
	 * The whole text as an int, white space around it ignored.
	 * 
	 * @throws NumberFormatException when it is not one
	 */
	public static int parseInt(String s) {
		// A null string throws NullPointerException from trim, not NumberFormatException.
		return Integer.parseInt(s.trim());
	}

	/**
	 * The whole text as an int, or the default when it is null or not one.
	 */
	public static int parseInt(String s, int def) {
		// Catching RuntimeException covers both the NullPointerException for null and the
		// NumberFormatException for bad text, so either gives def.
		try {
			return parseInt(s);
		} catch (RuntimeException e) {
			return def;
		}
	}

	/**
	 * The whole text as a double, white space around it ignored.
	 * 
	 * @throws NumberFormatException when it is not one
	 */
	public static double parseDouble(String s) {
		return Double.parseDouble(s.trim());
	}

	public static double parseDoubleOrDefault(String s, double def) {
		try {
			// Null and bad text both give def, as in parseInt(String, int).
			return parseDouble(s);
		} catch (RuntimeException e) {
			return def;
		}
	}

	public static boolean isDigit(int c) {
		return c >= '0' && c <= '9';
	}

	public static boolean isHexDigit(int c) {
		return hexValue(c) >= 0;
	}

	/**
	 * The value of a hexadecimal digit (either case), -1 for any other character.
	 */
	public static int hexValue(int c) {
		// 'b' gives 11, '7' gives 7 and 'G' gives -1, which isHexDigit relies on.
		if (c >= '0' && c <= '9')
			return c - '0';
		if (c >= 'A' && c <= 'F')
			return c - 'A' + 10;
		if (c >= 'a' && c <= 'f')
			return c - 'a' + 10;
		return -1;
	}

	// ------------------------------------------------------------------ booleans

	/**
	 * A Boolean or PDF boolean gives its value, the text "true" or "false" (any case) its
	 * meaning; anything else the default.
	 */
	public static boolean toBoolean(Object o, boolean def) {
		// Only a Java String is parsed as text; a PdfName or PDFString holding "true" gives the
		// default.
		if (o instanceof Boolean)
			return ((Boolean) o).booleanValue();
		if (o instanceof PdfBoolean)
			return ((PdfBoolean) o).booleanValue();
		if (o instanceof String)
			return parseBoolean((String) o, def);
		return def;
	}

	public static boolean parseBoolean(String s, boolean def) {
		if (s != null) {
			// Surrounding blanks are ignored, so " TRUE " gives true, while "yes" or "1" gives the
			// default.
			s = s.trim();
			if (s.equalsIgnoreCase("true")) //$NON-NLS-1$
				return true;
			if (s.equalsIgnoreCase("false")) //$NON-NLS-1$
				return false;
		}
		return def;
	}

	public static boolean getBoolean(Object o) {
		return toBoolean(o, false);
	}

	public static boolean isTrue(Object o) {
		return toBoolean(o, false);
	}

	public static boolean getBoolean(Object o, boolean def) {
		return toBoolean(o, def);
	}

	public static boolean booleanOrDefault(Object o, boolean def) {
		return toBoolean(o, def);
	}

	public static boolean toBooleanOrDefault(Object o, boolean def) {
		return toBoolean(o, def);
	}

	public static boolean asBoolean(Object o, boolean def) {
		return toBoolean(o, def);
	}

	// ------------------------------------------------------------------ lists and ids

	/**
	 * Inserts the items, in order, at the index of the list.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void insertAll(List target, List items, int index) {
		// List.addAll(int, Collection) throws IndexOutOfBoundsException for an index below 0 or
		// above the target's size; an index equal to the size appends.
		target.addAll(index, items);
	}

	@SuppressWarnings("rawtypes")
	public static void addAll(List target, List items, int index) {
		insertAll(target, items, index);
	}

	/**
	 * A new random identifier.
	 */
	public static UUID generateId() {
		return UUID.randomUUID();
	}

	public static UUID createId() {
		return generateId();
	}

	/**
	 * The identifier as an annotation name (the /NM entry): its 36-character text form.
	 */
	public static String createUniqueName(UUID id) {
		// UUID.toString gives the dashed 8-4-4-4-12 hexadecimal form.
		return id.toString();
	}

	public static String formatId(UUID id) {
		return createUniqueName(id);
	}

	/**
	 * A new unique annotation name.
	 */
	public static String generateName() {
		return createUniqueName(generateId());
	}

	// ------------------------------------------------------------------ pages

	/**
	 * The width of the page's shown area (its crop box) in points, before its rotation.
	 */
	public static double getPageWidth(IPDFPage page) {
		return page.getDisplayWidth();
	}

	/**
	 * The height of the page's shown area (its crop box) in points, before its rotation.
	 */
	public static double getPageHeight(IPDFPage page) {
		return page.getDisplayHeight();
	}

	/**
	 * The left edge of the page's shown area, in points.
	 */
	public static double getOffsetX(IPDFPage page) {
		return page.getDisplayX();
	}

	/**
	 * The lower edge of the page's shown area, in points.
	 */
	public static double getOffsetY(IPDFPage page) {
		return page.getDisplayY();
	}

	/**
	 * What a page's watermark ({@link com.solvalio.pdf.IWatermark}) is drawn through, applied to
	 * the graphics a page was rendered on: the rendering moves the shown area's corner
	 * (getOffsetX, getOffsetY) to the origin of the image; this moves it back, so the watermark
	 * draws in page points with the offsets it is given.
	 */
	public static AffineTransform getRenderTransform(IPDFPage page) {
		// Offsets of (10, 20) give a transform that adds 10 to x and 20 to y.
		return AffineTransform.getTranslateInstance(getOffsetX(page), getOffsetY(page));
	}

	// ------------------------------------------------------------------ geometry

	/**
	 * An angle in degrees brought into [0, 360): -90 gives 270, 450 gives 90.
	 */
	public static int normalizeRotation(int degrees) {
		// Java's % keeps the sign of the dividend, so -90 % 360 is -90; adding 360 and taking %
		// again lands in [0, 360) and gives 270.
		return ((degrees % 360) + 360) % 360;
	}

	/**
	 * A rotation in degrees, rounded to whole degrees, brought into [0, 360).
	 */
	public static int normalizeRotation(double degrees) {
		// Taking % before rounding keeps the long from Math.round small enough for the int cast;
		// 359.6 rounds to 360 and normalizes to 0.
		return normalizeRotation((int) Math.round(degrees % 360));
	}

	public static int normalizeAngle(int degrees) {
		return normalizeRotation(degrees);
	}

	/**
	 * The area two shapes share.
	 */
	public static Shape intersect(Shape a, Shape b) {
		// The result is an Area even when both inputs are rectangles; shapes that do not overlap
		// give an empty Area.
		Area area = new Area(a);
		area.intersect(new Area(b));
		return area;
	}

	/**
	 * Turns a width x height box (a page, say) by theta radians and moves it back to the origin:
	 * transform maps the box onto the turned box, point holds the turned box's size (it may be
	 * negative; callers take its absolute value): (w, h) for 0 and 180 degrees, about (h, w) for
	 * 90 and 270.
	 */
	public static TransformedPoint computeRotationTransform(double theta, double width, double height) {
		return computeViewTransform(theta, 1, width, height);
	}

	/**
	 * As {@link #computeRotationTransform(double, double, double)}, with the box scaled by scale
	 * first (a page drawn at dpi / 72 pixels a point): transform maps page space onto the image
	 * and point holds the image's size.
	 */
	public static TransformedPoint computeViewTransform(double theta, double scale, double width, double height) {
		// For a quarter turn at scale 1 and a 100 x 200 box, the rotation maps (x, y) to about
		// (-y, x); the turned box spans x -200..0 and y 0..100, so the translation below is (200,
		// 0).
		AffineTransform rotation = AffineTransform.getRotateInstance(theta);
		Rectangle2D box = new Rectangle2D.Double(0, 0, width * scale, height * scale);
		Rectangle2D turned = rotation.createTransformedShape(box).getBounds2D();

		TransformedPoint result = new TransformedPoint();
		// Translating, then concatenating the rotation, then scaling makes points go through scale
		// first, then rotation, then the shift; reordering these three lines changes the result.
		result.transform = AffineTransform.getTranslateInstance(-turned.getX(), -turned.getY());
		result.transform.concatenate(rotation);
		result.transform.scale(scale, scale);
		// point is the rotated far corner rather than the bounds' size, which is why it can be
		// negative: about (-200, 100) in the quarter-turn example.
		result.point = rotation.transform(new Point2D.Double(width * scale, height * scale), null);
		return result;
	}

	public static TransformedPoint buildTransform(double theta, double scale, double width, double height) {
		return computeViewTransform(theta, scale, width, height);
	}

	public static TransformedPoint rotationTransform(double theta, double width, double height) {
		return computeRotationTransform(theta, width, height);
	}

	public static TransformedPoint rotationMatrix(double theta, double width, double height) {
		return computeRotationTransform(theta, width, height);
	}

	/**
	 * The frame in which content drawn turned by theta radians fills the rectangle (an annotation
	 * with a /Rotate entry): point holds the frame's size (it may be negative; callers take its
	 * absolute value), (h, w) for a quarter turn, and transform maps the frame onto the
	 * rectangle's width x height box at the origin.
	 */
	public static TransformedPoint rotationTransform(double theta, Rectangle2D rect) {
		// Turning the rectangle's size back by -theta gives the frame's size: a 100 x 200
		// rectangle at a quarter turn gives about (200, -100), a 200 x 100 frame that
		// computeRotationTransform turns into the 100 x 200 box.
		Point2D size = AffineTransform.getRotateInstance(-theta).transform(new Point2D.Double(rect.getWidth(), rect.getHeight()), null);
		TransformedPoint result = computeRotationTransform(theta, Math.abs(size.getX()), Math.abs(size.getY()));
		// The signed frame size replaces the rotated corner that computeRotationTransform stored,
		// so callers get the frame's size, sign included.
		result.point = size;
		return result;
	}

	public static TransformedPoint getRotationTransform(double theta, Rectangle2D rect) {
		return rotationTransform(theta, rect);
	}

	public static TransformedPoint rotateRectangle(double theta, Rectangle2D rect) {
		return rotationTransform(theta, rect);
	}

	public static TransformedPoint getRotatedBounds(double theta, Rectangle2D rect) {
		return rotationTransform(theta, rect);
	}

	public static TransformedPoint rotationAbout(double theta, Rectangle2D rect) {
		return rotationTransform(theta, rect);
	}

	public static TransformedPoint transformBounds(double theta, Rectangle2D rect) {
		return rotationTransform(theta, rect);
	}

	public static TransformedPoint createRotation(double theta, Rectangle2D rect) {
		return rotationTransform(theta, rect);
	}

	public static TransformedPoint getRotation(double theta, Rectangle2D rect) {
		return rotationTransform(theta, rect);
	}

	public static TransformedPoint rotate(double theta, Rectangle2D rect) {
		return rotationTransform(theta, rect);
	}

	public static TransformedPoint rotateBounds(double theta, Rectangle2D rect) {
		return rotationTransform(theta, rect);
	}

	public static TransformedPoint rotateRect(double theta, Rectangle2D rect) {
		return rotationTransform(theta, rect);
	}

	public static TransformedPoint computeRotation(double theta, Rectangle2D rect) {
		return rotationTransform(theta, rect);
	}
}
