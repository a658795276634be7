package com.solvalio.pdfNotes.icons;

import java.awt.Graphics2D;

/**
 * Align top: two boxes of different heights hanging from a horizontal guide.
 */
public class AlignTopIcon extends ArrangeIcon {

	public AlignTopIcon(int size) {
		super(size);
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		box(g2, enabled, 192, 224, 256, 640);
		box(g2, enabled, 576, 224, 256, 384);
		guide(g2, enabled, 96, 128, 928, 128);
	}
}
