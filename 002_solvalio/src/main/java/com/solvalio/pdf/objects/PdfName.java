/*
 * Holds a name's text without the slash and writes it in PDF syntax. Equality, hashing, isName and
 * nameEquals all compare that text, so /Type read from a file equals new PdfName("Type").
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.encryption.EncryptionHandler;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A PDF name such as /Type. The name is held without the leading slash.
 */
public class PdfName extends PdfObject {
	/**
	 * Uppercase digits, so escapes are written as #2F and never as #2f.
	 */
	private static final String HEX = "0123456789ABCDEF";

	private final String name;

	public PdfName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean isName(String name) {
		return this.name.equals(name);
	}

	public boolean nameEquals(String name) {
		return this.name.equals(name);
	}

	/**
	 * Writes /name, with #xx for bytes outside the regular characters, delimiters, whitespace and
	 * '#' itself, e.g. "A B" is written /A#20B.
	 */
	public static void write(OutputStream out, String name) throws IOException {
		out.write('/');
		for (int i = 0; i < name.length(); i++) {
			// Each char is taken as one byte, its low 8 bits.
			int ch = name.charAt(i) & 0xFF;
			if (ch < 0x21 || ch > 0x7E || ch == '#' || ch == '/' || ch == '%' || ch == '(' || ch == ')' || ch == '<'
					|| ch == '>' || ch == '[' || ch == ']' || ch == '{' || ch == '}') {
				out.write('#');
				// The high nibble then the low nibble, e.g. '#' (0x23) gives 2 and 3, written #23.
				out.write(HEX.charAt(ch >> 4));
				out.write(HEX.charAt(ch & 0xF));
			} else {
				out.write(ch);
			}
		}
	}

	@Override
	public void write(PdfOutputWriter writer, EncryptionHandler securityHandler, int objNum, int genNum) throws IOException {
		// Names are never encrypted, so the handler and object numbers go unused.
		write(writer, name);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PdfName && ((PdfName) obj).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
