/*
 * Prints an HTML listing to standard output of the script-visible members of a fixed list of
 * classes. For each class it prints the simple name in bold, then sorted method names from
 * jsFunction_ methods and property names from jsGet_ methods, with the prefix removed. main only
 * calls printClasses.
 */
package com.solvalio.pdf.javascript;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Vector;

public class PrintSupportedJavaScript {

	private static final Class<?>[] classes = {App.class, Color.class, 
		Console.class, Doc.class, Event.class, Field.class, Global.class, 
		Identity.class, MenuItem.class, OCG.class, SignatureInfo.class, 
		Util.class};  

	static class Filter {
		String m_key;
		
		public Filter(String key) {
			m_key = key;
		}

		/**
		 * Returns the name with the prefix removed, or null when the name lacks the prefix; for
		 * example, key "jsGet_" and "jsGet_name" give "name".
		 */
		public String getText(String name) {
			if (name.startsWith(m_key)) {
				return name.substring(m_key.length());
			} else {
				return null;
			}
		}
	}
	
	
	public static void printClasses() {
		Filter methodFilter = new Filter("jsFunction_");
		Filter propFilter = new Filter("jsGet_");
		String className;
		
		for (int i=0; i<classes.length; i++) {
			className = classes[i].getName();
			System.out.println("<p><strong>" + 
					className.substring(className.lastIndexOf(".")+1) + 
					"</strong></p>");
		
			Vector<String> m = filter(classes[i], methodFilter);
			if (m.size() > 0) { 
				System.out.println("<p><em>Methods:</em><br>");
				writeList(m);
				System.out.println("</p>");
			}
			
			// Properties are found only through their jsGet_ getters, so a property with only a
			// jsSet_ setter is not listed.
			Vector<String> p = filter(classes[i], propFilter);
			if (p.size() > 0) { 
				System.out.println("<p><em>Properties:</em><br>");
				writeList(p);
				System.out.println("</p>");
			}
		}
	}

	private static void writeList(Vector<String> m) {
		for (int i=0; i<m.size(); i++) {
			System.out.println(m.get(i) +"<br>");
		}
	}

	@SuppressWarnings("unchecked")
	private static Vector<String> filter(Class<?> theClass, Filter fltr) {
		Vector<String> list = new Vector();
		// getDeclaredMethods covers only methods declared in the class itself, so inherited
		// jsFunction_ methods are left out; the sort below makes the output independent of
		// reflection order.
		Method[] methods = theClass.getDeclaredMethods();
		Method m;
		String text;
		
		for (int i=0; i<methods.length; i++) {
			m = methods[i];
			text = fltr.getText(m.getName());
			if (text != null) {
				list.add(text);
			}
		}
		Collections.sort(list);
		
		return list;
	}

	
	public static void main (String args[]){
		printClasses();
	}

	
}
