/*
 * Keeps a reverse table from text to the code or codes that produce it. The first code for a text
 * is stored as a bare Integer, so callers of get must handle an Integer, a Vector of Integers, or
 * null.
 */
package com.solvalio.pdf.util;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Maps text back to the codes that show it. A text shown by one code maps to an Integer; shown by
 * several codes, to a Vector of Integers in the order they were added.
 */
public class UnicodeMap {
	private Hashtable<String, Object> map = new Hashtable<String, Object>();

	public void add(String text, Integer code) {
		Object current = map.get(text);
		if (current == null) {
			map.put(text, code);
		} else if (current instanceof Vector) {
			((Vector<Integer>) current).add(code);
		} else {
			// A second code for the same text turns the single Integer into a Vector holding the
			// old code first and the new one after it.
			Vector<Integer> codes = new Vector<Integer>();
			codes.add((Integer) current);
			codes.add(code);
			map.put(text, codes);
		}
	}

	public Object get(String text) {
		return map.get(text);
	}
}
