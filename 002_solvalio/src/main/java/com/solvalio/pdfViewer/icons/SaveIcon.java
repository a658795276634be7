/*
 * Fills a disk with its top-right corner cut, then two white areas: the shutter at the top and the
 * label below it.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * A floppy disk: save the selected item to a file.
 */
public class SaveIcon extends ScalableIcon {

	public SaveIcon(int size) {
		this.size = size;
	}

	@Override
	protected int getSize() {
		// Drawn on the 1024-unit grid of AbstractIcon.
		return 1024;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setPaint(enabled ? fillColor : disabledColor);
		GeneralPath disk = new GeneralPath();
		disk.moveTo(128, 128);
		disk.lineTo(768, 128);
		// The cut corner runs from (768, 128) to (896, 256).
		disk.lineTo(896, 256);
		disk.lineTo(896, 896);
		disk.lineTo(128, 896);
		disk.closePath();
		g2.fill(disk);
		// White is fixed, so the shutter and the label stay white when disabled and only the body
		// dims.
		g2.setPaint(Color.white);
		g2.fill(new Rectangle2D.Double(256, 128, 448, 256));
		g2.fill(new Rectangle2D.Double(256, 576, 512, 256));
	}
}
