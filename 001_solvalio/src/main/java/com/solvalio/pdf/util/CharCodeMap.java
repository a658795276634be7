/*
 * Holds a CMap's code-to-CID entries in a hash map keyed by the code as a Long; get gives null for
 * a code never put.
 */
package com.solvalio.pdf.util;

import java.util.HashMap;

/**
 * Maps character codes of a CMap to CIDs.
 */
public class CharCodeMap {
	private HashMap<Long, Integer> map = new HashMap<Long, Integer>();

	public void put(long code, Integer cid) {
		map.put(Long.valueOf(code), cid);
	}

	public Integer get(long code) {
		return map.get(Long.valueOf(code));
	}
}
