/*
 * Icon that only records its size; its drawIcon override is empty, so nothing is painted.
 */
package com.solvalio.pdfNotes.icons;

import java.awt.Graphics2D;

import com.solvalio.pdfViewer.icons.AbstractIcon;

public class GlyphIcon extends AbstractIcon {

	public GlyphIcon(int size) {
		this.size = size;
	}
	
	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
	}

}
