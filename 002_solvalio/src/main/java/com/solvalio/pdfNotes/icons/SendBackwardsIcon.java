/*
 * Draws two 512-unit boxes in call order. The box taking the enabled state comes first, at 384, so
 * the grey one at 128 overlaps it from 384 to 640.
 */
package com.solvalio.pdfNotes.icons;

import java.awt.Graphics2D;

/**
 * Send backwards: the fill-coloured box one step behind a grey one.
 */
public class SendBackwardsIcon extends ArrangeIcon {

	public SendBackwardsIcon(int size) {
		super(size);
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		box(g2, enabled, 384, 384, 512, 512);
		box(g2, false, 128, 128, 512, 512);
	}
}
