/*
 * Maps int keys to int values in a Hashtable; put accepts primitive or boxed arguments, and get
 * returns -1 for an absent key, so a stored -1 looks the same as a missing key.
 */
package com.solvalio.pdf.dialogs;

import java.util.Hashtable;

public class IntIntMap {
	private Hashtable<Integer, Integer> values = new Hashtable<Integer, Integer>();
	
	public int get (int index) {
		Integer res = values.get(new Integer (index));
		
		if (res != null)
			return res.intValue();
		
		return -1;
	}
	
	public void put (int index, int value) {
		values.put (new Integer (index), new Integer (value));
	}
	
	public void put (int index, Integer value){
		values.put (new Integer (index), value);
	}
	
	public void put (Integer index, int value) {
		values.put (index, new Integer (value));
	}
}
