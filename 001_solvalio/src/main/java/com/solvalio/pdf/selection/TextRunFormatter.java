package com.solvalio.pdf.selection;

import java.util.Collections;
import java.util.StringTokenizer;
import java.util.Vector;

public class TextRunFormatter {

	private Vector runs;
	private String delimiters = " ,/;\n><():?&";
	private char openQuotes[] = new char[] { '"', 8220, 8216, 8218 };
	private char closeQuotes[] = new char[] { '"', 8221, 8217, 8219 };
	private String periodString = ".";

	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	public TextRunFormatter(Vector runs) {
		this.runs = runs;
	}

	/**
	 * Get the string.
	 * 
	 * @return the string
	 */
	public String getText() {
		StringBuffer sb = new StringBuffer();

		if (runs != null) {
			// The runs are sorted in place, so the caller's list order changes; merging assumes
			// this order.
			Collections.sort(runs);
			appendText(runs, sb);
		}
		return sb.toString();
	}

	/**
	 * Get the words.
	 * 
	 * @return a collection of words
	 */
	public Vector getWords() {
		Vector words = new Vector();

		if (runs != null) {
			Collections.sort(runs);
			StringBuffer sb = new StringBuffer();
			appendText(runs, sb);

			// The delimiters are dropped, so two adjacent delimiters never produce an empty token.
			StringTokenizer st = new StringTokenizer(sb.toString(), delimiters, false);
			while (st.hasMoreElements()) {
				String p = st.nextElement().toString();
				// Remove ending periods.
				while (p.length() > 0 && p.endsWith(periodString)) {
					p = p.substring(0, p.length() - 1);
				}
				// Remove starting quote marks
				while (p.length() > 0 && containsChar(openQuotes, p.charAt(0))) {
					p = p.substring(1);
				}
				// Remove ending quote marks
				while (p.length() > 0 && containsChar(closeQuotes, p.charAt(p.length() - 1))) {
					p = p.substring(0, p.length() - 1);
				}
				// Add non-blank words to our list.
				if (p.length() >= 1) {
					words.add(p);
				}
			}
		}
		return words;
	}

	/**
	 * Get text and positions
	 * 
	 * @return text and positions
	 */
	public Vector getTextPositions() {
		Vector tp = new Vector();

		if (runs != null) {
			Collections.sort(runs);
			Vector mergedRuns = TextRun.mergeRuns(runs, true);

			for (int r = 0; r < mergedRuns.size(); r++) {
				TextRun run = (TextRun) mergedRuns.get(r);
				tp.add(run.toTextPosition());				
			}
		}
		return tp;
	}

	/**
	 * Get words and positions
	 * 
	 * @return words and positions
	 */
	public Vector getWordPositions() {
		Vector wp = new Vector();

		if (runs != null) {
			Collections.sort(runs);
			Vector mergedRuns = TextRun.mergeRuns(runs, false);

			for (int r = 0; r < mergedRuns.size(); r++) {
				TextRun run = (TextRun) mergedRuns.get(r);
				String str = run.getText();
				int i = 0;
				int j = 0;

				while (j < str.length()) {
					// Each delimiter closes the current word, and a delimiter that comes right
					// after another one adds nothing.
					if (delimiters.indexOf(str.charAt(j)) == -1) {
						j++;
					} else {
						if (j != i) {
							wp.add(run.subRun(i, j).toTextPosition());
						}
						j++;
						i = j;
					}
				}

				// A word that ends the run has no delimiter after it, so it is flushed here.
				if (j != i) {
					wp.add(run.subRun(i, j).toTextPosition());
				}
			}
		}
		return wp;
	}

	/**
	 * Check to see if the specified char is in the char array.
	 * 
	 * @param charList
	 *            collection of characters
	 * @param c
	 *            a character
	 * @return true if the character is in the character collection, or false
	 *         otherwise
	 */
	private boolean containsChar(char charList[], char c) {
		for (int i = 0; i < charList.length; i++) {
			if (charList[i] == c) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Append the text of the merged text runs to the string buffer, followed
	 * by a line separator for each merged run.
	 * 
	 * @param textRuns
	 *            a collection of text runs to parse through
	 * @param sb
	 *            the buffer to add text into
	 */
	
	public void appendText(Vector textRuns, StringBuffer sb) {
		textRuns = TextRun.mergeRuns(textRuns, true);
		for (int i = 0; i < textRuns.size(); i++) {
			TextRun tr = (TextRun)textRuns.get(i);
			sb.append(tr.getText());
			// Every merged run, including the last one, is followed by a line separator.
			sb.append(LINE_SEPARATOR);
		}
	}

}
