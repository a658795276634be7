/*
 * Fills two down-pointing chevrons built by createChevron, which CollapseIcon also calls with up
 * set.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * Two stacked chevrons pointing down: show more (details, all tree nodes).
 */
public class ExpandIcon extends AbstractIcon {

	public ExpandIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setPaint(enabled ? fillColor : disabledColor);
		g2.fill(createChevron(192, false));
		g2.fill(createChevron(512, false));
	}

	/**
	 * A chevron 640 units wide and 320 high whose top edge is at y, pointing down, or pointing up
	 * when up is set, with arms 112 units thick.
	 */
	static GeneralPath createChevron(float y, boolean up) {
		// Traced for y 192 with up false: tip 512, base 192, d -112. This gives the points (192,
		// 192), (512, 512), (832, 192), (832, 80), (512, 400) and (192, 80), so the arms reach 112
		// units above y.
		GeneralPath path = new GeneralPath();
		float tip = up ? y : y + 320;
		float base = up ? y + 320 : y;
		float d = up ? 112 : -112;
		path.moveTo(192, base);
		path.lineTo(512, tip);
		path.lineTo(832, base);
		path.lineTo(832, base + d);
		path.lineTo(512, tip + d);
		path.lineTo(192, base + d);
		path.closePath();
		return path;
	}
}
