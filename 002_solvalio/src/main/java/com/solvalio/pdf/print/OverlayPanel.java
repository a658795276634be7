/*
 * Focusable panel, its own focus cycle root, that after normal painting lets a Drawable stored
 * under the Drawable.LOCK client property draw on top.
 */
package com.solvalio.pdf.print;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

public class OverlayPanel extends JPanel {

	public OverlayPanel() {
		super();
		
		setFocusable(true);
		setFocusCycleRoot(true);
	}

	public void paint(Graphics graphics) {
		super.paint(graphics);

		if (getClientProperty(Drawable.LOCK) != null)
			((Drawable) getClientProperty(Drawable.LOCK)).draw((Graphics2D) graphics.create());
	}
}
