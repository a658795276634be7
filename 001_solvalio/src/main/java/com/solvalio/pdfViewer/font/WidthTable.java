package com.solvalio.pdfViewer.font;

import java.util.Hashtable;

/**
 * Holds the widths of characters, with a default width for characters
 * that have no width of their own.
 */
public class WidthTable {
	private Hashtable <Integer, Integer>widths = new Hashtable<Integer, Integer>();
	private float defaultWidth;
	
	public WidthTable (int defaultWidth) { 
		this.defaultWidth = defaultWidth;
	}
	
	public void setWidth (int character, int width) {
		widths.put(new Integer (character), new Integer (width));
	}
	
	public double getWidth (int character, float scale) {
		Integer strWidth = widths.get(new Integer (character));
		if (strWidth == null) 
			return defaultWidth * scale / 1000f;
		
		return strWidth.intValue() * scale / 1000f;
	}
}
