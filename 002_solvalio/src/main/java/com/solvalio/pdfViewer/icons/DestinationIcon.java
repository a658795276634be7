/*
 * Fills a gray pole and then a notched flag whose left edge, x 288, meets the pole's right edge.
 * The flag colour is chosen in order: disabledColor when disabled, otherwise the highlight orange
 * when highlighted, otherwise fillColor.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * A flag on a pole: the named destinations of a document. A highlighted flag is drawn in the
 * highlight colour.
 */
public class DestinationIcon extends AbstractIcon {
	private static final Color highlightColor = new Color(0xE8A33C);

	/**
	 * Fixed at construction; it changes both the flag colour and the description.
	 */
	private final boolean highlighted;

	public DestinationIcon(int size, boolean highlighted) {
		this.size = size;
		this.highlighted = highlighted;
	}

	@Override
	public String describe() {
		// The suffix gives highlighted and plain icons different descriptions; for a plain icon
		// the result is just super.describe().
		return super.describe() + (highlighted ? "Highlighted" : "");
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setPaint(enabled ? grayColor : disabledColor);
		g2.fill(new Rectangle2D.Float(192, 96, 96, 832));

		GeneralPath flag = new GeneralPath();
		flag.moveTo(288, 128);
		flag.lineTo(864, 128);
		flag.lineTo(704, 320);
		flag.lineTo(864, 512);
		flag.lineTo(288, 512);
		flag.closePath();
		g2.setPaint(enabled ? (highlighted ? highlightColor : fillColor) : disabledColor);
		g2.fill(flag);
	}
}
