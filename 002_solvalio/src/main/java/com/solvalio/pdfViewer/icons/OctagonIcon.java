/*
 * Fills an octagonal ring in the inherited fill color, or in the disabled color. The path
 * coordinates are scaled by 0.1, and the caller's transform is restored afterwards.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class OctagonIcon extends AbstractIcon {
	public OctagonIcon(int size) {
		this.size = size;
	}
	
	public OctagonIcon(int size, Color fillColor) {
		this.size = size;
		this.fillColor = fillColor;
	}

	@Override
	protected void drawIcon(final Graphics2D g2d, boolean enabled) {
		LinkedList<AffineTransform> aTs = new LinkedList<AffineTransform>();
		aTs.push(g2d.getTransform());
		g2d.transform(new AffineTransform(0.1f, 0f, 0f, 0.1f, 0f, 0f));
		GeneralPath border = new GeneralPath();
		border.moveTo(3530, 1280);
		border.lineTo(6710, 1280);
		border.lineTo(8960, 3530);
		border.lineTo(8960, 6710);
		border.lineTo(6710, 8960);
		border.lineTo(3530, 8960);
		border.lineTo(1280, 6710);
		border.lineTo(1280, 3530);
		border.closePath();
		// The inner octagon is traced in the reverse direction of the outer one, so the default
		// non-zero winding rule leaves it as a hole. The band between the two is 640 path units,
		// 64 after scaling.
		border.moveTo(3795, 1920);
		border.lineTo(1920, 3795);
		border.lineTo(1920, 6445);
		border.lineTo(3795, 8320);
		border.lineTo(6445, 8320);
		border.lineTo(8320, 6445);
		border.lineTo(8320, 3795);
		border.lineTo(6445, 1920);
		border.closePath();
		
		g2d.setPaint(enabled ? fillColor : disabledColor);
		g2d.fill(border);
		
		g2d.setTransform(aTs.pop());
	}
}
