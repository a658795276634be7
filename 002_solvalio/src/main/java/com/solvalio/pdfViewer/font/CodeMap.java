/*
 * Finds the ToUnicode text of a code by exact key in a sorted map of mappings, and can flatten
 * every entry into a CMapData table in code order.
 */
package com.solvalio.pdfViewer.font;

import com.solvalio.pdf.font.local.CMapData;

import java.util.Map;
import java.util.TreeMap;

/**
 * The codes of a CMap with their mappings, looked up by code.
 */
public class CodeMap {
	private final TreeMap<Long, CodeMapping> mappings;

	public CodeMap(TreeMap<Long, CodeMapping> mappings) {
		this.mappings = mappings;
	}

	/**
	 * The text of a code, or null when the CMap does not map it.
	 */
	public String lookup(long code) {
		// Only exact keys hit, so a range mapping answers only for codes stored under their own
		// key.
		CodeMapping mapping = mappings.get(Long.valueOf(code));
		return mapping == null ? null : mapping.lookup(code);
	}

	/**
	 * The codes with their texts, as a table.
	 */
	public CMapData getTable() {
		TreeMap<Long, String> table = new TreeMap<Long, String>();
		for (Map.Entry<Long, CodeMapping> e : mappings.entrySet()) {
			String text = e.getValue().lookup(e.getKey().longValue());
			// Codes whose mapping gives no text are left out of the table.
			if (text != null)
				table.put(e.getKey(), text);
		}
		return new CMapData(table);
	}
}
