/*
 * Replaces the $ keywords of a stamp text by scanning it once with one pattern and looking each
 * word up in the run information or the stamp time. Every date and time keyword formats the same
 * Calendar in that calendar's time zone, so all of them in one text show one instant.
 */
package com.solvalio.pdf.dialogs;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills in the keywords of a dynamic stamp's text from the stamp's run information (see the
 * keyword help of the stamp style panel): $author, $pagelabel, $bookmark, $page, $totalpages,
 * $counter, $filename, $filepath, the date and time keywords ($date, $shortdate, $time, $day,
 * $month, $year, $shortyear, $second, $minute, $hour, $ampm, $longhour) and $env(NAME).
 * <p>
 * The run information holds the values under these keys: "Author", "$pagelabel", "$bookmark",
 * "PageNumber", "PageCount", "$counter", "Filename", "Filepath", and "Calendar" (the time the
 * stamp is made, a Calendar; the current time when absent). A keyword whose value is not there,
 * and any other word after a '$', stays as it is written.
 */
public class TextTemplate {
	/**
	 * Group 1 is the variable name of $env(NAME). Group 2 is a run of lower-case letters taken
	 * greedily, so "$pagelabel" is read whole and never as $page followed by "label", while
	 * "$Page" or "$pages" stay as written.
	 */
	private static final Pattern KEYWORD = Pattern.compile("\\$(?:env\\(([^)]*)\\)|([a-z]+))"); //$NON-NLS-1$

	/**
	 * The text with its keywords replaced; the text unchanged when there is no run information
	 * (a stamp whose text is fixed).
	 */
	public static String substitute(String text, Map<String, Object> info) {
		if (text == null || info == null)
			return text;
		Object when = info.get("Calendar"); //$NON-NLS-1$
		// A missing or non-Calendar value falls back to the current time, read once here so every
		// keyword in the text agrees.
		Calendar calendar = when instanceof Calendar ? (Calendar) when : new GregorianCalendar();

		Matcher m = KEYWORD.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value;
			if (m.group(1) != null) {
				// An unset environment variable gives an empty string, unlike the other keywords,
				// which are kept as written when their value is missing. "$env(" with no closing
				// parenthesis fails this alternative and matches as the word "env", which is kept.
				value = System.getenv(m.group(1));
				if (value == null)
					value = ""; //$NON-NLS-1$
			} else {
				value = valueOf(m.group(2), info, calendar);
			}
			// quoteReplacement keeps a '$' or '\' in a value, such as a Windows file path, from
			// being read as a group reference. A null value puts back the matched keyword, so with
			// PageNumber 3 and PageCount 10, "$page of $totalpages $foo" becomes "3 of 10 $foo".
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * The value of one keyword, null for an unknown word or a value the run information lacks.
	 */
	private static String valueOf(String keyword, Map<String, Object> info, Calendar calendar) {
		switch (keyword) {
		case "author": //$NON-NLS-1$
			return text(info.get("Author")); //$NON-NLS-1$
		case "pagelabel": //$NON-NLS-1$
			return text(info.get("$pagelabel")); //$NON-NLS-1$
		case "bookmark": //$NON-NLS-1$
			return text(info.get("$bookmark")); //$NON-NLS-1$
		case "page": //$NON-NLS-1$
			return text(info.get("PageNumber")); //$NON-NLS-1$
		case "totalpages": //$NON-NLS-1$
			return text(info.get("PageCount")); //$NON-NLS-1$
		case "counter": //$NON-NLS-1$
			return text(info.get("$counter")); //$NON-NLS-1$
		case "filename": //$NON-NLS-1$
			return text(info.get("Filename")); //$NON-NLS-1$
		case "filepath": //$NON-NLS-1$
			return text(info.get("Filepath")); //$NON-NLS-1$
		case "date": //$NON-NLS-1$
			return format("MMMM d, yyyy", calendar); //$NON-NLS-1$
		case "shortdate": //$NON-NLS-1$
			return format("M/d/yyyy", calendar); //$NON-NLS-1$
		case "time": //$NON-NLS-1$
			DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
			time.setTimeZone(calendar.getTimeZone());
			return time.format(calendar.getTime());
		case "day": //$NON-NLS-1$
			return format("d", calendar); //$NON-NLS-1$
		case "month": //$NON-NLS-1$
			return format("MM", calendar); //$NON-NLS-1$
		case "year": //$NON-NLS-1$
			return format("yyyy", calendar); //$NON-NLS-1$
		case "shortyear": //$NON-NLS-1$
			return format("yy", calendar); //$NON-NLS-1$
		case "second": //$NON-NLS-1$
			return format("ss", calendar); //$NON-NLS-1$
		case "minute": //$NON-NLS-1$
			return format("mm", calendar); //$NON-NLS-1$
		case "hour": //$NON-NLS-1$
			return format("h", calendar); //$NON-NLS-1$
		case "ampm": //$NON-NLS-1$
			return format("a", calendar); //$NON-NLS-1$
		case "longhour": //$NON-NLS-1$
			return format("H", calendar); //$NON-NLS-1$
		default:
			return null;
		}
	}

	private static String text(Object value) {
		return value == null ? null : PdfUtil.toText(value);
	}

	private static String format(String pattern, Calendar calendar) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(calendar.getTimeZone());
		return format.format(calendar.getTime());
	}
}
