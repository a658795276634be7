package com.solvalio.pdfNotes.icons;

import java.awt.Graphics2D;

/**
 * Align middle: two boxes of different heights centred on a horizontal guide.
 */
public class AlignMiddleIcon extends ArrangeIcon {

	public AlignMiddleIcon(int size) {
		super(size);
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		box(g2, enabled, 192, 192, 256, 640);
		box(g2, enabled, 576, 320, 256, 384);
		guide(g2, enabled, 96, 512, 928, 512);
	}
}
