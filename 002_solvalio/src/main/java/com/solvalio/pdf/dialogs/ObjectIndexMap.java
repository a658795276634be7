/*
 * Remembers an integer index per object in a hash table; lookup gives null for an object never
 * stored, and storing it again replaces its index.
 */
package com.solvalio.pdf.dialogs;

import java.util.Hashtable;

/**
 * Maps objects to an index.
 */
public class ObjectIndexMap {

	private Hashtable<Object, Integer> map = new Hashtable<Object, Integer>();
	
	public ObjectIndexMap() {
	}
	
	public Integer lookup(Object obj) {
		return map.get(obj);
	}
	
	public void store(Object obj, Integer index) {
		map.put(obj, index);
	}
}
