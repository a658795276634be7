/*
 * Fills a single five-point ribbon path. The current flag, fixed at construction, picks
 * currentColor over fillColor and is also added to the describe text.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * A bookmark ribbon with a notch cut into its lower end. The bookmark of the page being shown is
 * drawn in the highlight colour.
 */
public class BookmarkIcon extends AbstractIcon {
	private static final Color currentColor = new Color(0xE8A33C);

	private final boolean current;

	public BookmarkIcon(int size, boolean current) {
		this.size = size;
		this.current = current;
	}

	@Override
	public String describe() {
		// Appending "Current" gives current and plain bookmarks different descriptions.
		return super.describe() + (current ? "Current" : "");
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		GeneralPath ribbon = new GeneralPath();
		ribbon.moveTo(256, 96);
		ribbon.lineTo(768, 96);
		ribbon.lineTo(768, 928);
		// The notch point at 512,672 sits 256 above the bottom corners at 928, which cuts the V
		// into the ribbon's lower end.
		ribbon.lineTo(512, 672);
		ribbon.lineTo(256, 928);
		ribbon.closePath();
		g2.setPaint(enabled ? (current ? currentColor : fillColor) : disabledColor);
		g2.fill(ribbon);
	}
}
