package com.solvalio.pdfNotes.icons;

import java.awt.Graphics2D;

/**
 * Distribute: three boxes at equal distances between two guides, side by side (horizontally) or
 * one above another (vertically).
 */
public class DistributeIcon extends ArrangeIcon {
	private final boolean vertical;

	/**
	 * @param vertical
	 *            true to distribute vertically, false horizontally
	 */
	public DistributeIcon(int size, boolean vertical) {
		super(size);
		this.vertical = vertical;
	}

	@Override
	public String describe() {
		return super.describe() + (vertical ? "Vertical" : "Horizontal"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		if (vertical) {
			guide(g2, enabled, 96, 96, 928, 96);
			guide(g2, enabled, 96, 928, 928, 928);
			box(g2, enabled, 256, 192, 512, 160);
			box(g2, enabled, 352, 432, 320, 160);
			box(g2, enabled, 192, 672, 640, 160);
		} else {
			guide(g2, enabled, 96, 96, 96, 928);
			guide(g2, enabled, 928, 96, 928, 928);
			box(g2, enabled, 192, 256, 160, 512);
			box(g2, enabled, 432, 352, 160, 320);
			box(g2, enabled, 672, 192, 160, 640);
		}
	}
}
