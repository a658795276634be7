/*
 * Converts between PDF rectangle arrays and Java rectangles, either in PDF space or flipped into
 * view space for a page of a given height. It also builds PDF matrix arrays from transforms and
 * writes and reads PDF date strings. For the same page height, the conversions into and out of
 * view space are inverses of each other. Several public methods are plain aliases that delegate to
 * a single implementation.
 */
package com.solvalio.pdf.dialogs;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfReal;

/**
 * PDF rectangles and dates.
 * <p>
 * A PDF rectangle is an array [llx lly urx ury] in PDF space, where y grows upwards; the corners
 * may come in any order. A page rectangle is the same area in view space, where y grows
 * downwards from the top of a page of the given height.
 * <p>
 * A PDF date is a string "D:YYYYMMDDHHmmSSOHH'mm'", where O is +, - or Z and everything after
 * the year may be left out.
 */
public class RectUtil {

	// ------------------------------------------------------------------ rectangles

	/**
	 * The rectangle of a PDF rectangle array, its corners put in order; null for null or an
	 * array of fewer than four numbers.
	 * 
	 * @throws PDFException when an element cannot be resolved
	 */
	public static Rectangle2D.Double toRectangle(PdfArray array) throws PDFException {
		if (array == null || array.size() < 4)
			return null;
		double x1 = PdfUtil.toDouble(array.get(0));
		double y1 = PdfUtil.toDouble(array.get(1));
		double x2 = PdfUtil.toDouble(array.get(2));
		double y2 = PdfUtil.toDouble(array.get(3));
		// Min and abs put the corners in order: [100 200 50 20] gives x 50, y 20, width 50, height
		// 180.
		return new Rectangle2D.Double(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
	}

	/**
	 * The rectangle of a PDF rectangle array in view space, for a page of the given height.
	 * 
	 * @throws PDFException when an element cannot be resolved
	 */
	public static Rectangle2D.Double toPageRectangle(PdfArray array, double pageHeight) throws PDFException {
		Rectangle2D.Double r = toRectangle(array);
		if (r != null)
			r.y = pageHeight - (r.y + r.height);
		return r;
	}

	public static Rectangle2D.Double readRect(PdfArray array, double pageHeight) throws PDFException {
		return toPageRectangle(array, pageHeight);
	}

	/**
	 * The PDF rectangle array [llx lly urx ury].
	 */
	public static PdfArray create(double llx, double lly, double urx, double ury) {
		PdfArray array = new PdfArray();
		array.add(new PdfReal(llx));
		array.add(new PdfReal(lly));
		array.add(new PdfReal(urx));
		array.add(new PdfReal(ury));
		return array;
	}

	/**
	 * The PDF rectangle array of a rectangle given in PDF space.
	 */
	public static PdfArray toPdfRect(Rectangle2D r) {
		return create(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY());
	}

	public static PdfArray toPdfArray(Rectangle2D r) {
		return toPdfRect(r);
	}

	/**
	 * The PDF rectangle array of a rectangle given in view space, on a page of the given height.
	 */
	public static PdfArray toPdfPageRect(Rectangle2D r, double pageHeight) {
		// Inverts toPageRectangle. On a 792 page, the view rectangle at y 592 with height 180
		// gives lly 792 - 772 = 20 and ury 792 - 592 = 200.
		return create(r.getMinX(), pageHeight - r.getMaxY(), r.getMaxX(), pageHeight - r.getMinY());
	}

	public static PdfArray toPDFRect(Rectangle2D r, double pageHeight) {
		return toPdfPageRect(r, pageHeight);
	}

	public static PdfArray writeRect(Rectangle2D r, double pageHeight) {
		return toPdfPageRect(r, pageHeight);
	}

	public static PdfArray toFlippedPdfRect(Rectangle2D r, double pageHeight) {
		return toPdfPageRect(r, pageHeight);
	}

	/**
	 * The PDF matrix array [a b c d e f] of a transform.
	 */
	public static PdfArray toPdfArray(AffineTransform t) {
		PdfArray array = new PdfArray();
		// AffineTransform maps x' = scaleX·x + shearX·y + translateX and y' = shearY·x + scaleY·y
		// + translateY. PDF [a b c d e f] means x' = a·x + c·y + e and y' = b·x + d·y + f, so
		// shearY comes second and shearX third.
		array.add(new PdfReal(t.getScaleX()));
		array.add(new PdfReal(t.getShearY()));
		array.add(new PdfReal(t.getShearX()));
		array.add(new PdfReal(t.getScaleY()));
		array.add(new PdfReal(t.getTranslateX()));
		array.add(new PdfReal(t.getTranslateY()));
		return array;
	}

	/**
	 * The value as an int, or the default when it stands for no number.
	 */
	public static int getInt(Object value, int def) {
		return PdfUtil.toIntOrDefault(value, def);
	}

	// ------------------------------------------------------------------ dates

	/**
	 * The PDF date string of a date in the default time zone, such as D:20261214131500+01'00';
	 * null for null.
	 */
	public static PDFString toPdfDate(Date date) {
		if (date == null)
			return null;

		Calendar cal = new GregorianCalendar();
		cal.setTime(date);

		StringBuilder sb = new StringBuilder("D:"); //$NON-NLS-1$
		appendDigits(sb, cal.get(Calendar.YEAR), 4);
		appendDigits(sb, cal.get(Calendar.MONTH) + 1, 2);
		appendDigits(sb, cal.get(Calendar.DAY_OF_MONTH), 2);
		appendDigits(sb, cal.get(Calendar.HOUR_OF_DAY), 2);
		appendDigits(sb, cal.get(Calendar.MINUTE), 2);
		appendDigits(sb, cal.get(Calendar.SECOND), 2);

		// Both offsets are in milliseconds, and the daylight offset counts too. A zone offset of
		// 60 minutes plus a daylight offset of 60 gives 120.
		int offsetMinutes = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000;
		if (offsetMinutes == 0) {
			sb.append('Z');
		} else {
			// An offset of -330 minutes is written -05'30': 330 / 60 = 5 hours and 330 % 60 = 30
			// minutes.
			sb.append(offsetMinutes > 0 ? '+' : '-');
			offsetMinutes = Math.abs(offsetMinutes);
			appendDigits(sb, offsetMinutes / 60, 2);
			sb.append('\'');
			appendDigits(sb, offsetMinutes % 60, 2);
			sb.append('\'');
		}
		return new PDFString(sb.toString());
	}

	/**
	 * Pads on the left with zeros up to the width. A longer value is written whole and never cut.
	 */
	private static void appendDigits(StringBuilder sb, int value, int digits) {
		String s = Integer.toString(value);
		for (int i = s.length(); i < digits; i++)
			sb.append('0');
		sb.append(s);
	}

	public static PDFString toPDFDate(Date date) {
		return toPdfDate(date);
	}

	public static PDFString formatDate(Date date) {
		return toPdfDate(date);
	}

	/**
	 * The date of a PDF date string. The "D:" prefix, every field after the year and the time
	 * zone may be missing (months and days then count as 1, the rest as 0; with no zone the time
	 * is local). The apostrophes of the zone are optional. null for null, or for text that does
	 * not start with a four-digit year or has a field out of range (month 13, minute 60, February 30).
	 */
	public static Date parseDate(String text) {
		if (text == null)
			return null;
		String s = text.trim();
		if (s.startsWith("D:")) //$NON-NLS-1$
			s = s.substring(2);

		// These are the defaults for missing fields. The year starts at -1 so that a failure to
		// read it can be detected after the loop.
		int[] fields = { -1, 1, 1, 0, 0, 0 };
		int[] widths = { 4, 2, 2, 2, 2, 2 };
		int[] max = { 9999, 12, 31, 23, 59, 59 };
		int[] min = { 0, 1, 1, 0, 0, 0 };
		int pos = 0;
		for (int f = 0; f < fields.length; f++) {
			// The first field that is cut short or holds a non-digit ends the reading, and it and
			// all later fields keep their defaults. Six digits fill year and month, and the day
			// stays 1.
			if (pos + widths[f] > s.length() || !allDigits(s, pos, pos + widths[f]))
				break;
			int value = Integer.parseInt(s.substring(pos, pos + widths[f]));
			// A field that is read in full but lies out of range rejects the whole text instead of
			// falling back to a default.
			if (value < min[f] || value > max[f])
				return null;
			fields[f] = value;
			pos += widths[f];
		}
		if (fields[0] < 0)
			return null;

		TimeZone zone = TimeZone.getDefault();
		// The text after the last field read decides the zone. Any character other than Z, + or -
		// keeps the default zone, and the rest is ignored.
		if (pos < s.length()) {
			char sign = s.charAt(pos);
			if (sign == 'Z' || sign == 'z') {
				zone = TimeZone.getTimeZone("GMT"); //$NON-NLS-1$
			} else if (sign == '+' || sign == '-') {
				// With the apostrophes dropped, +05'30' and +0530 read alike. The rest 0530 gives
				// 5 hours and 30 minutes, an offset of 330 * 60000 = 19800000 ms. With only +05,
				// the minutes stay 0.
				String rest = s.substring(pos + 1).replace("'", ""); //$NON-NLS-1$ //$NON-NLS-2$
				int hours = rest.length() >= 2 && allDigits(rest, 0, 2) ? Integer.parseInt(rest.substring(0, 2)) : 0;
				int minutes = rest.length() >= 4 && allDigits(rest, 2, 4) ? Integer.parseInt(rest.substring(2, 4)) : 0;
				if (hours > 23 || minutes > 59)
					return null;
				int offset = (hours * 60 + minutes) * 60000 * (sign == '-' ? -1 : 1);
				zone = new java.util.SimpleTimeZone(offset, "PDF"); //$NON-NLS-1$
			}
		}

		Calendar cal = new GregorianCalendar(zone);
		// clear resets every field, including milliseconds, which set leaves alone. Non-lenient
		// mode makes getTime reject a day the month lacks instead of rolling it into the next
		// month. Calendar months count from 0, hence the minus one.
		cal.clear();
		cal.setLenient(false);
		cal.set(fields[0], fields[1] - 1, fields[2], fields[3], fields[4], fields[5]);
		try {
			return cal.getTime();
		} catch (IllegalArgumentException e) {
			// a day the month does not have, such as February 30
			return null;
		}
	}

	private static boolean allDigits(String s, int from, int to) {
		for (int i = from; i < to; i++)
			if (!Character.isDigit(s.charAt(i)))
				return false;
		return true;
	}

	public static Date parsePdfDate(String text) {
		return parseDate(text);
	}
}
