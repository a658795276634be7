/*
 * Maps keys to weakly held values in a Hashtable: a cached value can be garbage-collected, after
 * which getValue returns null, though the key stays until removeKey.
 */
package com.solvalio.pdf.dialogs;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public class WeakValueCache {
	private Hashtable<Object, WeakReference<Object>> map = new Hashtable<Object, WeakReference<Object>>();
	
	public Object getValue(Object key){
		if (key == null) return null;
		
		WeakReference<Object> r = map.get(key);
		if (r == null) return null;
		
		return r.get();
	}
	
	public void putValue(Object key, Object value){
		map.put(key, new WeakReference<Object>(value));
	}
	
	public void removeKey(Object key){
		map.remove(key);
	}
}
