/*
 * Draws a three-part icon: a chevron, the shared letter glyph and a horizontal band, each filled
 * in its own colour, or all in the disabled colour when the component is disabled.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class ArrowIcon extends AbstractIcon {

	public 
	ArrowIcon(int size) {
		this.size = size;
	}

	/**
	 * Sets the colour of the part drawn in fillColor; the next paint draws the icon again.
	 */
	public void setColor(Color c) {
		fillColor = c;
		cachedImage = null;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		LinkedList<AffineTransform> stack = new LinkedList<AffineTransform>(); 
		// Saved transforms are popped in reverse order, so g2 ends with the transform it arrived
		// with.
		stack.push(g2.getTransform());

		// A 0.1 scale makes the coordinates below, which reach about 10046, fit the 1024-unit
		// square.
		g2.transform(new AffineTransform(0.1f,0f,0f,0.1f,0f,0f));
		
		GeneralPath gp = new GeneralPath();
		gp.moveTo(6209.18,10046.0);
		gp.lineTo(5779.16,9679.88);
		gp.lineTo(7893.33,7589.37);
		gp.lineTo(10024,9679.88);
		gp.lineTo(9559.36,10046.0);
		gp.lineTo(7893.33,8446.74);
		gp.closePath();

		g2.setPaint(enabled ? new Color(0x9DC35B) : disabledColor);
		g2.fill(gp);

		stack.push(g2.getTransform());
		// A slight unequal stretch applied only to the letter and removed by the next pop.
		g2.transform(new AffineTransform(0.981425f,0f,0f,1.01893f,0f,0f));

		GeneralPath letter = createLetterPath();

		g2.setPaint(enabled ? fillColor : disabledColor);
		g2.fill(letter);

		g2.setTransform(stack.pop());

		gp = new GeneralPath();
		gp.moveTo(0,3840);
		gp.lineTo(7680,3840);
		gp.lineTo(7680,5120);
		gp.lineTo(0,5120);
		gp.closePath();

		// Filled last, so the band covers the letter where the two overlap.
		g2.setPaint(enabled ? new Color(0xE58396) : disabledColor);
		g2.fill(gp);

		g2.setTransform(stack.pop());
	}

}
