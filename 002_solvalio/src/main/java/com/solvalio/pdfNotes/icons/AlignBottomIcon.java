package com.solvalio.pdfNotes.icons;

import java.awt.Graphics2D;

/**
 * Align bottom: two boxes of different heights standing on a horizontal guide.
 */
public class AlignBottomIcon extends ArrangeIcon {

	public AlignBottomIcon(int size) {
		super(size);
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		box(g2, enabled, 192, 160, 256, 640);
		box(g2, enabled, 576, 416, 256, 384);
		guide(g2, enabled, 96, 896, 928, 896);
	}
}
