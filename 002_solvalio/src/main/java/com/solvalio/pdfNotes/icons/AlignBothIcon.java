package com.solvalio.pdfNotes.icons;

import java.awt.Graphics2D;

/**
 * Same width and height: two boxes of equal size, with arrows across and down.
 */
public class AlignBothIcon extends ArrangeIcon {

	public AlignBothIcon(int size) {
		super(size);
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		box(g2, enabled, 128, 128, 320, 320);
		box(g2, enabled, 576, 576, 320, 320);
		arrow(g2, enabled, 576, 288, 896, 288);
		arrow(g2, enabled, 288, 576, 288, 896);
	}
}
