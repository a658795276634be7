/*
 * Caches colours keyed by the contents of a component array, in a LinkedHashMap kept in access
 * order. Its eviction hook drops the least recently used key once the size passes the capacity, so
 * a get also keeps an entry alive.
 */
package com.solvalio.pdfViewer.image;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remembers the colours of the last pixel values converted, so runs of equal pixels are converted
 * once; holds at most its capacity, dropping the oldest entry.
 */
public class PixelCache {
	private final int capacity;
	private final LinkedHashMap<Key, Integer> entries;

	public PixelCache(int capacity) {
		// A capacity below 1 becomes 1, so the cache always holds at least the last entry.
		this.capacity = Math.max(1, capacity);
		entries = new LinkedHashMap<Key, Integer>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Key, Integer> eldest) {
				return size() > PixelCache.this.capacity;
			}
		};
	}

	/**
	 * @return the colour stored for these components, or null
	 */
	public Integer get(int[] pixel) {
		return entries.get(new Key(pixel));
	}

	/**
	 * Stores the colour for a copy of the components.
	 */
	public void put(int[] pixel, int rgb) {
		// The copy keeps the key's cached hash valid when the caller later refills its own array.
		entries.put(new Key(pixel.clone()), Integer.valueOf(rgb));
	}

	private static final class Key {
		private final int[] values;
		private final int hash;

		Key(int[] values) {
			this.values = values;
			this.hash = Arrays.hashCode(values);
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Key && Arrays.equals(values, ((Key) obj).values);
		}
	}
}
