package com.solvalio.pdf.print;

import java.awt.Graphics2D;

/**
 * Implemented by classes that can draw themselves to a Graphics2D surface.
 */
public interface Drawable {
	/**
	 * Shared lock object for drawing.
	 */
	public static final Object LOCK = new Object();
	
	/**
	 * Draws this object to the given graphics.
	 * 
	 * @param g2 the graphics to draw to
	 */
	public void draw(Graphics2D g2);

}
