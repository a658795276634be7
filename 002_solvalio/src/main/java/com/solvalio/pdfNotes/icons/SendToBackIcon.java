/*
 * Draws three 448-unit boxes in call order at offsets 384, 256 and 128, so each later grey box
 * overlaps the one before it. Only the first box takes the enabled state.
 */
package com.solvalio.pdfNotes.icons;

import java.awt.Graphics2D;

/**
 * Send to back: a box behind two others, the back one in the fill colour.
 */
public class SendToBackIcon extends ArrangeIcon {

	public SendToBackIcon(int size) {
		super(size);
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		box(g2, enabled, 384, 384, 448, 448);
		box(g2, false, 256, 256, 448, 448);
		box(g2, false, 128, 128, 448, 448);
	}
}
