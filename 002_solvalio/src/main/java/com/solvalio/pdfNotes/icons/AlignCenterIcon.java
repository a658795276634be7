package com.solvalio.pdfNotes.icons;

import java.awt.Graphics2D;

/**
 * Align centre: two boxes of different widths centred on a vertical guide.
 */
public class AlignCenterIcon extends ArrangeIcon {

	public AlignCenterIcon(int size) {
		super(size);
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		box(g2, enabled, 192, 192, 640, 256);
		box(g2, enabled, 320, 576, 384, 256);
		guide(g2, enabled, 512, 96, 512, 928);
	}
}
