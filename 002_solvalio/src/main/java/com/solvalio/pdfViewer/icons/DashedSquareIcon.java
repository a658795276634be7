/*
 * Paints a yellow square inside a ring of gray cells by scaling the graphics to one tenth and
 * filling two paths laid out in a 10240-unit space. The yellow path is filled first and the gray
 * cells second, so the cells paint over the square's edge where they overlap; the square starts at
 * 1493, inside the cells' inner edge at 1920. Both transforms pushed on the list are popped at the
 * end, so the caller gets its graphics transform back.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

/**
 * Grid glyph: a yellow square framed by gray cells along its border, in a design space scaled by
 * 0.1.
 */
public class DashedSquareIcon extends AbstractIcon {

	public DashedSquareIcon(int iSize) {
		size = iSize;
	}

	@Override
	protected void drawIcon(Graphics2D g2d, boolean enabled) {
		LinkedList<AffineTransform> savedTransforms = new LinkedList<AffineTransform>();
		
		// save xform
		savedTransforms.push(g2d.getTransform());

		// set base scale to 1/10
		float scale = 0.1f;
		// At 0.1, a design coordinate of 8960 lands at 896 on the 1024-unit grid, and 1280 lands
		// at 128.
		g2d.transform(new AffineTransform(scale, 0, 0, scale, 0, 0));
		
		// Second push holds the scaled transform; both pops at the end restore in reverse order,
		// last back to the caller's transform.
		savedTransforms.push(g2d.getTransform());
		
		// Tiny vertical offset of -0.0000672 units, under one millionth of a pixel after scaling.
		g2d.transform(new AffineTransform(1f, 0, 0, 1f, 0, -0.0000672f));

		// fill base rect
		GeneralPath gp = new GeneralPath();
		// Yellow rectangle from about 1493 to 8747 lies inside the ring of cells, which runs from
		// 1280 to 8960.
		gp.moveTo(1493.33, 1493.33);
		gp.lineTo(8746.66, 1493.33);
		gp.lineTo(8746.66, 8746.67);
		// Bottom-left corner is not exactly square with the rest; the edge slopes slightly, about
		// 8 units over the height.
		gp.lineTo(1493.3203, 8738.555);
		gp.closePath();
		g2d.setPaint(enabled?new Color(0xFFFF00):disabledColor);
		g2d.fill(gp);

		// draw each cell
		gp = new GeneralPath();
		gp.moveTo(1280,1280);
		gp.lineTo(1280+640,1280);
		gp.lineTo(1280+640, 1920);
		gp.lineTo(1280, 1920);
		gp.closePath();
		gp.moveTo(8320, 1280);
		gp.lineTo(8960, 1280);
		gp.lineTo(8960, 1920);
		gp.lineTo(8320, 1920);
		gp.closePath();
		gp.moveTo(8320, 8320);
		gp.lineTo(8960, 8320);
		gp.lineTo(8960, 8960);
		gp.lineTo(8320, 8960);
		gp.closePath();
		gp.moveTo(6400, 8960);
		gp.lineTo(7680, 8960);
		gp.lineTo(7680, 8320);
		gp.lineTo(6400, 8320);
		gp.closePath();
		gp.moveTo(4480, 8960);
		gp.lineTo(5760, 8960);
		gp.lineTo(5760, 8320);
		gp.lineTo(4480, 8320);
		gp.closePath();
		gp.moveTo(2560, 8960);
		gp.lineTo(3840, 8960);
		gp.lineTo(3840, 8320);
		gp.lineTo(2560, 8320);
		gp.closePath();
		gp.moveTo(1280, 8320);
		gp.lineTo(1920, 8320);
		gp.lineTo(1920, 8960);
		gp.lineTo(1280, 8960);
		gp.closePath();
		gp.moveTo(6400, 1920);
		gp.lineTo(7680, 1920);
		gp.lineTo(7680, 1280);
		gp.lineTo(6400, 1280);
		gp.closePath();
		gp.moveTo(4480, 1920);
		gp.lineTo(5760, 1920);
		gp.lineTo(5760, 1280);
		gp.lineTo(4480, 1280);
		gp.closePath();
		gp.moveTo(8320, 4480);
		gp.lineTo(8960, 4480);
		gp.lineTo(8960, 5760);
		gp.lineTo(8320, 5760);
		gp.closePath();
		gp.moveTo(8320, 2560);
		gp.lineTo(8960, 2560);
		gp.lineTo(8960, 3840);
		gp.lineTo(8320, 3840);
		gp.closePath();
		gp.moveTo(8320, 6400);
		gp.lineTo(8960, 6400);
		gp.lineTo(8960, 7680);
		gp.lineTo(8320, 7680);
		gp.closePath();
		gp.moveTo(1280, 4480);
		gp.lineTo(1920, 4480);
		gp.lineTo(1920, 5760);
		gp.lineTo(1280, 5760);
		gp.closePath();
		gp.moveTo(2560, 1920);
		gp.lineTo(3840, 1920);
		gp.lineTo(3840, 1280);
		gp.lineTo(2560, 1280);
		gp.closePath();
		gp.moveTo(1280, 2560);
		gp.lineTo(1920, 2560);
		gp.lineTo(1920, 3840);
		gp.lineTo(1280, 3840);
		gp.closePath();
		gp.moveTo(1280, 6400);
		gp.lineTo(1920, 6400);
		gp.lineTo(1920, 7680);
		gp.lineTo(1280, 7680);
		gp.closePath();
		g2d.setPaint(enabled?grayColor:disabledColor);
		g2d.fill(gp);

		g2d.setTransform(savedTransforms.pop());
		g2d.setTransform(savedTransforms.pop());
	}
}
