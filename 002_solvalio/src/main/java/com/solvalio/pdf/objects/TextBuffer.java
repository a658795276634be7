/*
 * Wraps a StringBuilder that subclasses reach directly. appendChar casts each int to a char, and
 * toString returns everything appended so far.
 */
package com.solvalio.pdf.objects;

/**
 * Collects text of PDF syntax, such as the operators of a content stream, char by char.
 */
public class TextBuffer {
	protected StringBuilder text = new StringBuilder();

	public void appendChar(int ch) {
		text.append((char) ch);
	}

	public void appendText(String s) {
		text.append(s);
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
