package com.solvalio.pdfNotes.icons;

import java.awt.Graphics2D;

/**
 * Align left: two boxes of different widths against a vertical guide on their left.
 */
public class AlignLeftIcon extends ArrangeIcon {

	public AlignLeftIcon(int size) {
		super(size);
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		box(g2, enabled, 224, 192, 640, 256);
		box(g2, enabled, 224, 576, 384, 256);
		guide(g2, enabled, 128, 96, 128, 928);
	}
}
