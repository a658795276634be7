/*
 * Builds a PDF file in memory from numbered object bodies. obj and trailer collect the parts,
 * bytes lays them out with their byte offsets and a classic cross-reference table, and load parses
 * the result back and returns the catalog. Calls can be chained, and every bytes or load call
 * builds the file anew from the current parts.
 */
package com.solvalio.pdfViewer.resources;

import com.solvalio.pdf.content.XRefDocumentLoader;
import com.solvalio.pdf.objects.PdfDictionary;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

/**
 * Writes a small PDF file from object bodies, with a classic cross-reference table, for tests.
 * Object 1 is the catalog.
 */
public class MiniPdf {
	/**
	 * Kept sorted by object number, so objects are written in ascending order and lastKey is the
	 * highest number.
	 */
	private final TreeMap<Integer, String> objects = new TreeMap<Integer, String>();
	private String trailerEntries = "";

	public MiniPdf obj(int num, String body) {
		objects.put(num, body);
		return this;
	}

	/**
	 * Entries added to the trailer dictionary, e.g. "/Info 5 0 R".
	 */
	public MiniPdf trailer(String entries) {
		// Replaces any entries given before rather than adding to them. The leading space
		// separates them from /Root.
		trailerEntries = " " + entries;
		return this;
	}

	public byte[] bytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, "%PDF-1.5\n");
		// The highest number plus one, as both /Size and the xref subsection count need. With no
		// objects, lastKey throws NoSuchElementException.
		int size = objects.lastKey() + 1;
		int[] offsets = new int[size];
		for (Integer num : objects.keySet()) {
			// out.size() counts bytes, and these match characters because write encodes as
			// ISO-8859-1.
			offsets[num] = out.size();
			write(out, num + " 0 obj\n" + objects.get(num) + "\nendobj\n");
		}
		int xref = out.size();
		// Every xref line is exactly 20 bytes: ten offset digits, a space, five generation digits,
		// a space, n or f, a space and a newline. Numbers with no object, such as 7 in the layer
		// tests, become free entries.
		StringBuilder sb = new StringBuilder("xref\n0 " + size + "\n0000000000 65535 f \n");
		for (int n = 1; n < size; n++) {
			if (objects.containsKey(n))
				sb.append(String.format("%010d 00000 n \n", offsets[n]));
			else
				sb.append("0000000000 65535 f \n");
		}
		// startxref must give the byte offset of the xref keyword, taken before the table was
		// written.
		sb.append("trailer\n<< /Size " + size + " /Root 1 0 R" + trailerEntries + " >>\nstartxref\n" + xref + "\n%%EOF\n");
		write(out, sb.toString());
		return out.toByteArray();
	}

	/**
	 * The catalog of the file, read back through the loader.
	 */
	public PdfDictionary load() throws Exception {
		XRefDocumentLoader loader = new XRefDocumentLoader(bytes(), null);
		return (PdfDictionary) loader.getTrailer().get("Root");
	}

	private static void write(ByteArrayOutputStream out, String s) {
		// Characters outside Latin-1 would not map to one byte each, and the offsets would go
		// wrong.
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		out.write(b, 0, b.length);
	}
}
