package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.render.LayoutContext;
import com.solvalio.pdfViewer.font.FontBase;

import java.util.StringTokenizer;
import java.util.Vector;

public class TextWrapper {

	/**
	 * Caches the last wrapped text with its lines and break flags; the cache key is the text
	 * alone, so a change of width or font needs clearCache.
	 */
	private String lastText = null;
	private Vector<String> lines;
	private Vector<Integer> lineBreaks;

	private static final LayoutContext metrics = new LayoutContext();

	/**
	 * Constructor.
	 */
	public TextWrapper() {
		lines = new Vector<String>();
		lineBreaks = new Vector<Integer>();
	}

	/**
	 * Wraps the text into lines that fit the given width. The last text and its lines are cached.
	 * 
	 * @param text
	 * @param width
	 * @param lineBreakIndices receives 1 for a hard line break and 0 for a wrapped line, per line
	 * @param fms
	 * @return the lines
	 */
	public synchronized Vector<String> wrap(String text, double width, Vector<Integer> lineBreakIndices, FontBase fms) {
		Vector<String> results = new Vector<String>();

		if (text == null) {
			return results;
		}

		// Text made only of delimiters, or empty, is returned as one unwrapped line.
		if (!new StringTokenizer(text, " ,\r\n", true).hasMoreTokens()) {
			results.add(text);
			return results;
		}

		// With no positive width there is nothing to fit against, so the text stays whole.
		if (width <= 0) {
			results.add(text);
			return results;
		}

		WordTokenizer tokenizer = new WordTokenizer(text);
		String word = tokenizer.nextToken();
		if (word == null) { // that will only happen if the tokenizer input string has a zero length
			results.add(text);
			return results;
		}

		// check cache.
		if (PdfUtil.safeEquals(lastText, text)) {
			if (lineBreakIndices != null)
				lineBreakIndices.addAll(lineBreaks);
			results.addAll(lines);
			return results;
		} else {
			lastText = text;
			lines.clear();
			lineBreaks.clear();
		}
		
		StringBuffer line = new StringBuffer();

		while (word != null) {
			
			double strWidth = fms.measureChars((line.toString() + word).toCharArray(), metrics);

			if (strWidth <= width) {
				line.append(word);
			} else {
				if (line.length() > 0) {
					lineBreaks.add(new Integer(0));
					lines.add(line.toString());

					// A word wider than the box on its own is split by character instead of being
					// moved whole to the next line.
					if (fms.measureChars(word.toCharArray(), metrics) > width) {
						line = wrapWord(word, width, fms);
					} else {
						line = new StringBuffer(word);
					}
				} else {
					line = wrapWord(word, width, fms);
				}
			}

			// A hard break ends the line even when it is empty, so blank lines keep their place; a
			// comma stays in the token, so only a space is added back.
			if (tokenizer.getDelimiter() != null && (tokenizer.getDelimiter() == '\n' || tokenizer.getDelimiter() == '\r')) {
				lineBreaks.add(new Integer(1));
				lines.add(line.toString());
				line = new StringBuffer();
			} else if (tokenizer.getDelimiter() != null && tokenizer.getDelimiter() == ' ') {
				line.append(' ');
			}

			word = tokenizer.nextToken();
		}
		
		if (line.length() > 0) {
			// A leftover line that is too wide is split; only its last part is added here because
			// wrapWord already added the earlier parts.
			if (fms.measureChars(line.toString().toCharArray(), metrics) <= width) {
				lineBreaks.add(new Integer(0));
				lines.add(line.toString());
			} else {
				StringBuffer wrapwords = wrapWord(line.toString(), width, fms);
				if (wrapwords.length() > 0) {
					lineBreaks.add(new Integer(0));
					lines.add(wrapwords.toString());
				}
			}
		}
		
		if (lineBreakIndices != null)
			lineBreakIndices.addAll(lineBreaks);

		results.addAll(lines);
		return results;
	}

	/***********************************************************************************************
	 * Wraps the word and returns the leftover string buffer
	 * @param word
	 * @param boxWidth
	 * @param fms
	 * @return
	 **********************************************************************************************/
	private StringBuffer wrapWord(String word, double boxWidth, FontBase fms) {
		StringBuffer word2 = new StringBuffer();

		if (word.length() == 0)
			return word2;

		word2.append(word.charAt(0));
		double strWidth = fms.measureChars(word2.toString().toCharArray(), metrics);
		for (int i = 1; i < word.length(); i++) {
			word2.append(word.charAt(i));
			strWidth = fms.measureChars(word2.toString().toCharArray(),metrics);
			// Once a character overflows the box, everything before it becomes a line and that
			// character starts the next piece; a single character wider than the box still stays
			// on its own.
			if (strWidth > boxWidth && word.charAt(i) != ' ') {
				lineBreaks.add(new Integer(0));
				lines.add(word2.substring(0, word2.length() - 1));
				word2 = new StringBuffer();
				word2.append(word.charAt(i));	
				strWidth = fms.measureChars(word2.toString().toCharArray(), metrics);
			}
		}
		
		if (word2.length() > 0)
			return word2;
		
		return new StringBuffer();
	}
	
	/**
	 * Clear the cache.
	 */
	public void clearCache(){
		lastText = null;
	}

	/**
	 * Splits text at spaces, commas and line breaks and remembers the delimiter that ended each token.
	 */
	private static class WordTokenizer {

		private int position;
		private String text;
		private Character delimiter;

		public WordTokenizer(String text) {
			this.text = text;
		}

		public String nextToken() {
			delimiter = null;

			if (position >= text.length())
				return null;

			StringBuffer buffer = new StringBuffer();

			while (position < text.length()) {
				char c = text.charAt(position++);

				if (c == '\n') {
					delimiter = c;
					return buffer.toString();
				}

				if (c == '\r') {
					if (position < text.length() && text.charAt(position) == '\n')
						position++;

					// A lone \r or \r\n counts as one break, so Windows line endings give no extra
					// blank line.
					delimiter = '\n'; // '\r' and '\r\n' are both reported as '\n'
					return buffer.toString();
				}

				if (c == ' ') {
					delimiter = c;
					return buffer.toString();
				}

				if (c == ',') {
					buffer.append(c);
					delimiter = c;
					return buffer.toString();
				}

				buffer.append(c);
			}

			return buffer.toString();
		}

		public Character getDelimiter() {
			return delimiter;
		}
	}
}
