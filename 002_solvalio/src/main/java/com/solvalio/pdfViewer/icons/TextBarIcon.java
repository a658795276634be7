/*
 * Draws the shared letter glyph with a horizontal band across it, both filled in the disabled
 * colour when the component is disabled.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class TextBarIcon extends AbstractIcon {

	public 
	TextBarIcon(int size) {
		this.size = size;
	}

	@Override
	protected void
	drawIcon(Graphics2D g2, boolean enabled) {
		LinkedList<AffineTransform> stack = new LinkedList<AffineTransform>(); 
		stack.push(g2.getTransform());

		g2.transform(new AffineTransform(0.1f,0f,0f,0.1f,0f,0f));
		
		stack.push(g2.getTransform());
		// Shifts the letter right by 1550 units, which is 155 units of the 1024-unit square after
		// the 0.1 scale.
		g2.transform(new AffineTransform(1f,0f,0f,1f,1550f,0f));
		
		stack.push(g2.getTransform());
		g2.transform(new AffineTransform(0.981425f,0f,0f,1.01893f,0f,0f));
		
		g2.setPaint(enabled ? fillColor : disabledColor);
		g2.fill(createLetterPath());
		
		// The two pops remove the stretch and the shift, leaving only the 0.1 scale for the band,
		// whose x range of 1280 to 8960 is given directly.
		g2.setTransform(stack.pop());
		g2.setTransform(stack.pop());
		
		GeneralPath gp = new GeneralPath();

		gp.moveTo(1280.0f,3840.0f);
		gp.lineTo(8960.0f,3840.0f);
		gp.lineTo(8960.0f,5120.0f);
		gp.lineTo(1280.0f,5120.0f);
		gp.closePath();
		
		g2.setPaint(enabled ? new Color(0xE58396): disabledColor);
		g2.fill(gp);
		
		// Restores the transform g2 had on entry.
		g2.setTransform(stack.pop());
	}
}
