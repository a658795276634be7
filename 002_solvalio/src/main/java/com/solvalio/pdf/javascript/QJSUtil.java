/*
 * Static helpers that move values between Rhino script values and Java values. They parse strings
 * to numbers, format numbers as strings, turn Java arrays, NativeArrays or single values into
 * arrays or string vectors, and build an argument map from either one script object or positional
 * values.
 */
package com.solvalio.pdf.javascript;

import com.solvalio.pdf.dialogs.PdfUtil;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class QJSUtil {

	/**
	 * Parses a string value to a number type if possible
	 */
	public static Object parse(String value) {
		// A null input gives an empty string, not null.
		if (value == null) {
			return "";
		}

		try {
			Double d = new Double(value);
			// Whole values come back as Integer and others as Double: "3.0" gives Integer 3 and
			// "2.5" gives Double 2.5. Values outside int range saturate in intValue, compare
			// unequal and stay Double.
			if (!d.equals(new Double(d.intValue()))) {
				return d;
			} else {
				return new Integer(d.intValue());
			}
		} catch (NumberFormatException exception) {
			return value;
		}
	}

	public static String toString(Object object) {
		if (object instanceof Double) {
			// US locale with grouping off and no fraction limit gives plain digits with a '.'
			// separator; 1234.5 gives "1234.5" and 3.0 gives "3".
			NumberFormat nf = NumberFormat.getInstance(Locale.US);
			nf.setMaximumFractionDigits(Integer.MAX_VALUE);
			nf.setGroupingUsed(false);
			return nf.format(object);
		} else {
			return object.toString();
		}
	}

	/**
	 * Get string representation of an array of objects
	 *
	 * @param object
	 *            Object array
	 * @return String
	 */
	public static String arrayToString(Object[] object) {
		// Expects at least one element; the elements are joined with ", ", so {1, 2} gives "1, 2".
		StringBuffer buf = new StringBuffer(object[0].toString());

		for (int i = 1; i < object.length; i++) {
			buf.append(", " + object[i].toString());
		}

		return buf.toString();
	}

	@SuppressWarnings("unchecked")
	public static Vector<String> getVector(Object obj) {
		Vector<String> vector = new Vector<String>();
		
		if (obj instanceof Object[]) {
			// The array must be a String[] at runtime for this cast; any other non-array value
			// becomes a one-element vector through PdfUtil.asString.
			vector.addAll(Arrays.asList((String[]) obj));
		} else if (obj instanceof NativeArray) {
			NativeArray array = (NativeArray) obj;
			for (int i=0; i<array.size(); i++) {
				Object o = array.get(i);
				vector.add((String) o); 
			}
		} else {
			vector.add(PdfUtil.asString(obj));
		}
		
		return vector;
	}
	
	public static Object[] getArray(Object obj) {
		if (obj instanceof Object[]) {
			return (Object[])obj;
		} else if (obj instanceof NativeArray) {
			return ((NativeArray) obj).toArray();
		} else {
			return new Object[] { obj };
		}
	}
	
	public static Hashtable<Object, Object> getArgumentsMap(Object[] argValues, String[] argNames) {
		Hashtable<Object, Object> h = new Hashtable<Object, Object>();
		
		// A script object as the first argument is read as named arguments: its keys and values
		// fill the map and the other arguments are ignored. Otherwise values are paired by
		// position with argNames, which needs at least as many names as values.
		if (argValues.length > 0 && argValues[0] instanceof NativeObject) {
			NativeObject obj = (NativeObject) argValues[0];
			
			Object[] keys = obj.keySet().toArray();
			for (int i=0; i<keys.length; i++) {
				h.put(keys[i], obj.get(keys[i]));
			}

		} else {
			for (int i=0; i<argValues.length; i++) {
				h.put(argNames[i], argValues[i]);
			}
		}
		return h;
	}
	
	
	public static class JSUnsupportedException extends Exception {
		public JSUnsupportedException (String name) {
			super(name);
		}
	}
}
