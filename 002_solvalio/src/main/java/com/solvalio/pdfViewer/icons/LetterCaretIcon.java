/*
 * Paints a green up-pointing caret and a letter from createLetterPath at one tenth scale, keeping
 * transforms on a LinkedList used as a stack. The sequence is: push original, scale, push scaled,
 * small translate, fill caret, pop to the scaled transform, push it again, stretch, fill letter,
 * pop, pop. Each push has a matching pop, so g2 ends with the caller's transform.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class LetterCaretIcon extends AbstractIcon {

	public 
	LetterCaretIcon(int size) {
		this.size = size;
	}
	
	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		LinkedList<AffineTransform> stack = new LinkedList<AffineTransform>(); 
		stack.push(g2.getTransform());

		g2.transform(new AffineTransform(0.1f,0f,0f,0.1f,0f,0f));

		stack.push(g2.getTransform());
		// This near-zero vertical offset has no visible effect, but it still has to be popped to
		// keep the stack balanced.
		g2.transform(new AffineTransform(1f,0f,0f,1f,0f,3.9999686e-06f));
		
		GeneralPath gp = new GeneralPath();
		// At 0.1 scale the caret's points span about x 578 to 1002 and y 759 to 1005, the lower
		// right of the 1024 grid.
		gp.moveTo(6209.18f,10046.0f);
		gp.lineTo(5779.16f,9679.88f);
		gp.lineTo(7893.33f,7589.37f);
		gp.lineTo(10024f,9679.88f);
		gp.lineTo(9559.36f,10046.0f);
		gp.lineTo(7893.33f,8446.74f);
		gp.closePath();
		
		g2.setPaint(enabled ? new Color(0x9DC35B) : disabledColor);
		
		g2.fill(gp);

		g2.setTransform(stack.pop());

		stack.push(g2.getTransform());
		// Pushed after the translate has been popped, so the letter uses only the 0.1 scale and
		// this stretch.
		g2.transform(new AffineTransform(0.981425f,0f,0f,1.01893f,0f,0f));
		
		g2.setPaint(enabled ? fillColor : disabledColor);
		g2.fill(createLetterPath());

		g2.setTransform(stack.pop());
		// The final pop returns the caller's original transform.
		g2.setTransform(stack.pop());
	}
}
