/*
 * Fills two upward chevrons from ExpandIcon.createChevron at y 192 and 512, so the pair spans y
 * 192 to 944 on the 1024 grid.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Graphics2D;

/**
 * Two stacked chevrons pointing up: show less; the counterpart of ExpandIcon.
 */
public class CollapseIcon extends AbstractIcon {

	public CollapseIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setPaint(enabled ? fillColor : disabledColor);
		g2.fill(ExpandIcon.createChevron(192, true));
		g2.fill(ExpandIcon.createChevron(512, true));
	}
}
