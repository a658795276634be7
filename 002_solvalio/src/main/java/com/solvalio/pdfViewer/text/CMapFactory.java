/*
 * Supplies CMaps by name and builds, for an Adobe character collection, a FontSource that converts
 * between Unicode and CIDs. Identity-H and Identity-V are built in memory from a short CMap
 * program. Every other name is loaded as a bundled CMap. getConverter picks the collection's UCS-2
 * CMap name and loads its horizontal CMap, which must exist, and its vertical one, which may be
 * absent. It then hands both to UnicodeCidSource, which always tries horizontal first and falls
 * back to vertical or compares with it.
 */
package com.solvalio.pdfViewer.text;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdfViewer.font.CMapFile;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * The predefined CMaps, read from the bundled resources under /cmaps: an encoding CMap by its
 * name, and the converter between Unicode and the CIDs of a character collection, which reads the
 * collection's Unicode (UCS-2) CMaps.
 */
public class CMapFactory {
	private CMapFactory() {
	}

	/**
	 * The predefined CMap of that name (e.g. "90ms-RKSJ-H"). Identity-H and Identity-V, which
	 * map each two-byte code to the CID of the same value, are made from their definition.
	 * 
	 * @throws PDFException
	 *             when no such CMap is bundled
	 */
	public static CMapFile getCMap(String name) throws PDFException {
		if ("Identity-H".equals(name) || "Identity-V".equals(name)) //$NON-NLS-1$ //$NON-NLS-2$
			return new CMapFile(new ByteArrayInputStream(identityProgram(name).getBytes(StandardCharsets.ISO_8859_1)));
		return new CMapFile(name);
	}

	private static String identityProgram(String name) {
		return "/CIDInit /ProcSet findresource begin 12 dict begin begincmap\n" //$NON-NLS-1$
				+ "/CMapName /" + name + " def\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "/WMode " + (name.endsWith("-V") ? 1 : 0) + " def\n" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "1 begincodespacerange\n<0000> <FFFF>\nendcodespacerange\n" //$NON-NLS-1$
				+ "1 begincidrange\n<0000> <FFFF> 0\nendcidrange\n" //$NON-NLS-1$
				+ "endcmap CMapName currentdict /CMap defineresource pop end end\n"; //$NON-NLS-1$
	}

	/**
	 * The converter between Unicode and the CIDs of the character collection registry-ordering
	 * (e.g. Adobe-Japan1): its horizontal Unicode CMap, and the vertical one where it is bundled.
	 * 
	 * @throws PDFException
	 *             when the collection has no Unicode CMap or it is not bundled
	 */
	public static FontSource getConverter(String registry, String ordering) throws PDFException {
		String prefix = unicodeCMapPrefix(registry, ordering);
		if (prefix == null)
			throw new PDFException("No Unicode CMap for " + registry + "-" + ordering); //$NON-NLS-1$ //$NON-NLS-2$
		CMapFile horizontal = new CMapFile(prefix + "-H"); //$NON-NLS-1$
		CMapFile vertical = null;
		try {
			// A failed vertical load leaves vertical null, and every lookup in UnicodeCidSource
			// checks for that; a missing horizontal CMap instead throws out of this method.
			vertical = new CMapFile(prefix + "-V"); //$NON-NLS-1$
		} catch (PDFException e) {
			// without the vertical CMap, each char has its horizontal CID only
		}
		return new UnicodeCidSource(horizontal, vertical);
	}

	/**
	 * The name of the Unicode CMaps of a collection less its "-H"/"-V", or null for a collection
	 * that has none.
	 */
	static String unicodeCMapPrefix(String registry, String ordering) {
		// Only the Adobe registry, and only these four orderings, have a prefix; any other pair,
		// including a null registry, gives null, and getConverter reports that as an error.
		if (!"Adobe".equals(registry)) //$NON-NLS-1$
			return null;
		if ("Japan1".equals(ordering)) //$NON-NLS-1$
			return "UniJIS-UCS2"; //$NON-NLS-1$
		if ("GB1".equals(ordering)) //$NON-NLS-1$
			return "UniGB-UCS2"; //$NON-NLS-1$
		if ("CNS1".equals(ordering)) //$NON-NLS-1$
			return "UniCNS-UCS2"; //$NON-NLS-1$
		if ("Korea1".equals(ordering)) //$NON-NLS-1$
			return "UniKS-UCS2"; //$NON-NLS-1$
		return null;
	}

	/**
	 * Unicode to CIDs and back through the Unicode CMaps of a collection: a char's CID in the
	 * horizontal CMap, then its vertical form's CID where that differs.
	 */
	static class UnicodeCidSource implements FontSource {
		private final CMapFile horizontal;
		private final CMapFile vertical;

		UnicodeCidSource(CMapFile horizontal, CMapFile vertical) {
			this.horizontal = horizontal;
			this.vertical = vertical;
		}

		public String toUnicode(char[] codes, boolean strict) {
			StringBuilder text = new StringBuilder(codes.length);
			for (int i = 0; i < codes.length; i++) {
				Object code = horizontal.lookup(codes[i]);
				if (code == null && vertical != null)
					code = vertical.lookup(codes[i]);
				// A value that is a Number is narrowed to one char. Anything else, that is no
				// mapping in either CMap, ends a strict call with null or puts U+FFFD in place of
				// the code.
				if (code instanceof Number)
					text.append((char) ((Number) code).intValue());
				else if (strict)
					return null;
				else
					text.append('\uFFFD');
			}
			return text.toString();
		}

		public char[] fromUnicode(String text, boolean strict) {
			StringBuilder cids = new StringBuilder(text.length());
			for (int i = 0; i < text.length(); i++) {
				char[] charCids = fromUnicodeChar(text.charAt(i), strict);
				if (charCids == null)
					return null;
				// Only the first code of each char is kept: the horizontal CID when there is one,
				// the vertical one otherwise. A strict miss makes the whole result null, and a
				// lenient miss adds code 0.
				cids.append(charCids[0]);
			}
			return cids.toString().toCharArray();
		}

		public char[] fromUnicodeChar(char ch, boolean strict) {
			Object cid = horizontal.getMapping(ch);
			Object verticalCid = vertical != null ? vertical.getMapping(ch) : null;
			if (cid == null)
				cid = verticalCid;
			if (cid == null)
				return strict ? null : new char[] { 0 };
			char first = (char) ((Number) cid).intValue();
			// Two codes come back only when both CMaps map the char and disagree, e.g. horizontal
			// 100 and vertical 200 give {100, 200}; equal CIDs give just {100}.
			if (verticalCid != null && ((Number) verticalCid).intValue() != first)
				return new char[] { first, (char) ((Number) verticalCid).intValue() };
			return new char[] { first };
		}
	}
}
