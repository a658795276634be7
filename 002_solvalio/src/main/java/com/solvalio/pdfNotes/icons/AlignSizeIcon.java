package com.solvalio.pdfNotes.icons;

import java.awt.Graphics2D;

/**
 * Same width (two boxes one above another, as wide as each other, an arrow across) or same
 * height (two boxes side by side, as high as each other, an arrow down).
 */
public class AlignSizeIcon extends ArrangeIcon {
	private final boolean width;

	/**
	 * @param width
	 *            true for the same width, false for the same height
	 */
	public AlignSizeIcon(int size, boolean width) {
		super(size);
		this.width = width;
	}

	@Override
	public String describe() {
		return super.describe() + (width ? "Width" : "Height"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		if (width) {
			box(g2, enabled, 192, 128, 640, 224);
			box(g2, enabled, 192, 448, 640, 160);
			arrow(g2, enabled, 192, 800, 832, 800);
		} else {
			box(g2, enabled, 128, 192, 224, 640);
			box(g2, enabled, 448, 192, 160, 640);
			arrow(g2, enabled, 800, 192, 800, 832);
		}
	}
}
