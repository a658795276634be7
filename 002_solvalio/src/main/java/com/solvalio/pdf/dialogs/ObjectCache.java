/*
 * Maps keys to softly held values behind one lock: every method is synchronized on the cache, and
 * get prunes an entry whose value the collector has cleared.
 */
package com.solvalio.pdf.dialogs;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * A cache of objects made from a document (decoded images, colour spaces, fonts), keyed by the
 * PDF object they come from. The values are held softly: the garbage collector may drop them
 * when memory runs short, and get then answers null, so the caller makes the value again.
 * Safe for use from several threads.
 */
public class ObjectCache<K, V> {
	private final Map<K, SoftReference<V>> map = new HashMap<K, SoftReference<V>>();

	/**
	 * The value cached for the key; null when there is none or it has been dropped.
	 */
	public synchronized V get(K key) {
		SoftReference<V> ref = map.get(key);
		if (ref == null)
			return null;
		V value = ref.get();
		// Dropping the cleared entry keeps dead references from piling up; a put of null ends the
		// same way, so null is never returned as a cached value.
		if (value == null)
			map.remove(key);
		return value;
	}

	public synchronized void put(K key, V value) {
		map.put(key, new SoftReference<V>(value));
	}

	public synchronized void remove(K key) {
		map.remove(key);
	}
}
