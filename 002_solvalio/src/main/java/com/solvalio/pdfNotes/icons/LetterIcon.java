/*
 * Fills the shape from createLetterPath in the fill or disabled colour under three stacked
 * transforms. Each prior transform is pushed onto a last-in-first-out list and restored in
 * reverse, so g2 ends as it came in.
 */
package com.solvalio.pdfNotes.icons;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.LinkedList;

import com.solvalio.pdfViewer.icons.AbstractIcon;

public class LetterIcon extends AbstractIcon {

	public LetterIcon(int size) {
		this.size = size;
	}
	
	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		LinkedList<AffineTransform> ll = new LinkedList<AffineTransform>();
		ll.push(g2.getTransform());
		
		g2.transform(new AffineTransform(0.1f,0,0,0.1f,0,0));
		
		// Same shift and non-uniform scale as PenIcon, minus its 0.8 step; the three pushes must
		// match the three pops below.
		ll.push(g2.getTransform());
	    g2.transform(new AffineTransform(1,0,0,1,1550,0));
	    ll.push(g2.getTransform());
	    // Example: path point (100, 100) maps to ((98.1425 + 1550) × 0.1, 101.893 × 0.1), about
	    // (164.8, 10.2), in the incoming space.
	    g2.transform(new AffineTransform(0.981425f,0,0,1.01893f,0,0));
		
		g2.setPaint(enabled ? fillColor : disabledColor);
		g2.fill(createLetterPath());
		
		g2.setTransform(ll.pop());
		
		g2.setTransform(ll.pop());
	    g2.setTransform(ll.pop());
	}
	
	
}
