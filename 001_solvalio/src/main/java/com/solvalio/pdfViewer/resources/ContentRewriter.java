/*
 * Gathers byte-range replacements, then builds new content by copying the original between ranges
 * and writing each replacement in offset order. All offsets refer to the original content, so one
 * replacement never shifts the offsets of the others.
 */
package com.solvalio.pdfViewer.resources;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Collects replacements of byte ranges of a content stream, all given as offsets into the
 * original content, and applies them together.
 */
public class ContentRewriter {
	private List<Replacement> replacements = new ArrayList<Replacement>();

	private static class Replacement {
		int start;
		int end;
		byte[] bytes;

		Replacement(int start, int end, byte[] bytes) {
			this.start = start;
			this.end = end;
			this.bytes = bytes;
		}
	}

	/**
	 * Replaces the bytes from start (inclusive) to end (exclusive) with bytes.
	 */
	public void replace(int start, int end, byte[] bytes) {
		replacements.add(new Replacement(start, end, bytes));
	}

	public boolean hasReplacements() {
		return !replacements.isEmpty();
	}

	/**
	 * The content with every replacement made, in the order of their offsets. A replacement that
	 * overlaps one before it is skipped.
	 */
	public byte[] apply(byte[] content) {
		List<Replacement> sorted = new ArrayList<Replacement>(replacements);
		Collections.sort(sorted, new Comparator<Replacement>() {
			public int compare(Replacement a, Replacement b) {
				return a.start - b.start;
			}
		});

		ByteArrayOutputStream out = new ByteArrayOutputStream(content.length);
		int pos = 0;
		for (Replacement r : sorted) {
			// Example: with ranges 2-5 and 4-6, pos is 5 after the first, so the second, which
			// starts at 4, is dropped.
			if (r.start < pos)
				continue;
			out.write(content, pos, r.start - pos);
			out.write(r.bytes, 0, r.bytes.length);
			pos = r.end;
		}
		// Copies the tail after the last replacement. With no replacements, the whole content is
		// copied unchanged.
		out.write(content, pos, content.length - pos);
		return out.toByteArray();
	}
}
