package com.solvalio.pdfNotes.icons;

import java.awt.Graphics2D;

/**
 * Align right: two boxes of different widths against a vertical guide on their right.
 */
public class AlignRightIcon extends ArrangeIcon {

	public AlignRightIcon(int size) {
		super(size);
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		box(g2, enabled, 160, 192, 640, 256);
		box(g2, enabled, 416, 576, 384, 256);
		guide(g2, enabled, 896, 96, 896, 928);
	}
}
