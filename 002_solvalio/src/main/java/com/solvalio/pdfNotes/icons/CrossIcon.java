/*
 * Fills a rounded X mark under a 0.1 scale, using the fixed colour 0xE68497 when enabled or the
 * inherited disabledColor otherwise. The transform saved before the scale is restored at the end.
 */
package com.solvalio.pdfNotes.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

import com.solvalio.pdfViewer.icons.AbstractIcon;

public class CrossIcon extends AbstractIcon {

	public CrossIcon(int size) {
		this.size = size;
	}
	
	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		LinkedList<AffineTransform> transforms = new LinkedList<AffineTransform>();
		transforms.push(g2.getTransform());

		g2.transform(new AffineTransform(0.1f, 0f, 0f, 0.1f, 0f, 0f));

		GeneralPath gp = new GeneralPath();
		// The outline is symmetric about (5120, 5120): each arm end pairs with its mirror (1273 +
		// 8967 = 10240), and the four inner corners at 3310 and 6930 sit 1810 from the centre
		// along one axis.
		gp.moveTo(1273, 7156);
		gp.lineTo(3310, 5120);
		gp.lineTo(1273, 3084);
		gp.curveTo(1149, 2959, 1149, 2756, 1273, 2631);
		gp.lineTo(2631, 1273);
		gp.curveTo(2756, 1149, 2959, 1149, 3084, 1273);
		gp.lineTo(5120, 3310);
		gp.lineTo(7156, 1273);
		gp.curveTo(7281, 1149, 7484, 1149, 7609, 1273);
		gp.lineTo(8967, 2631);
		gp.curveTo(9091, 2756, 9091, 2959, 8967, 3084);
		gp.lineTo(6930, 5120);
		gp.lineTo(8967, 7156);
		gp.curveTo(9091, 7281, 9091, 7484, 8967, 7609);
		gp.lineTo(7609, 8967);
		gp.curveTo(7484, 9091, 7281, 9091, 7156, 8967);
		gp.lineTo(5120, 6930);
		gp.lineTo(3084, 8967);
		gp.curveTo(2959, 9091, 2756, 9091, 2631, 8967);
		gp.lineTo(1273, 7609);
		gp.curveTo(1149, 7484, 1149, 7281, 1273, 7156);
        gp.closePath();
        
		// The enabled colour is built inline, so fillColor has no effect on this icon.
		g2.setPaint(enabled ? new Color(0xE68497) : disabledColor);
		g2.fill(gp);

		g2.setTransform(transforms.pop());
	}

}
