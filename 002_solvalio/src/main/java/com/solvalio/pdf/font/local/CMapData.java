/*
 * Holds a ToUnicode CMap's code-to-text table for lookup; get returns null for a code the table
 * lacks.
 */
package com.solvalio.pdf.font.local;

import java.util.SortedMap;

/**
 * The codes of a ToUnicode CMap with the text each shows, in code order.
 */
public class CMapData {
	private final SortedMap<Long, String> table;

	public CMapData(SortedMap<Long, String> table) {
		this.table = table;
	}

	public String get(long code) {
		return table.get(Long.valueOf(code));
	}
}
