/*
 * Paints a folder as two filled shapes: the back with its tab in a darker gold, then a slanted
 * front flap in a lighter gold drawn over it.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * An open folder: open the selected item.
 */
public class OpenIcon extends ScalableIcon {

	public OpenIcon(int size) {
		this.size = size;
	}

	@Override
	protected int getSize() {
		// Drawn on the 1024-unit grid of AbstractIcon.
		return 1024;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		// When disabled both shapes use disabledColor, so they merge into one flat silhouette.
		g2.setPaint(enabled ? new Color(0xE0B040) : disabledColor);
		GeneralPath back = new GeneralPath();
		back.moveTo(96, 832);
		back.lineTo(96, 192);
		back.lineTo(384, 192);
		back.lineTo(448, 288);
		back.lineTo(800, 288);
		back.lineTo(800, 448);
		back.lineTo(256, 448);
		back.closePath();
		g2.fill(back);
		g2.setPaint(enabled ? new Color(0xF0C860) : disabledColor);
		// The flap's top edge meets the back panel's lower edge at y 448 but reaches further
		// right, to 928.
		GeneralPath front = new GeneralPath();
		front.moveTo(96, 832);
		front.lineTo(256, 448);
		front.lineTo(928, 448);
		front.lineTo(768, 832);
		front.closePath();
		g2.fill(front);
	}
}
