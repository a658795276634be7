/*
 * Paints two L-shaped bands and a rounded square in a unit space that drawIcon scales by 0.1,
 * saving and restoring the caller's transform around the drawing. The square is painted last, in a
 * fixed colour when enabled, and every shape falls back to disabledColor when the icon is
 * disabled.
 */
package com.solvalio.pdfNotes.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

import com.solvalio.pdfViewer.icons.AbstractIcon;

public class StackIcon extends AbstractIcon {

	public StackIcon(int size) {
		this.size = size;
	}
	
	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		LinkedList<AffineTransform> ll = new LinkedList<AffineTransform>();
		ll.push(g2.getTransform());
		
		g2.transform(new AffineTransform(0.1f,0,0,0.1f,0,0));
		
		GeneralPath p1 = new GeneralPath();
		// p1 and p2 turn at 1920 and 8320, while p3's edges sit at 2240 and 8000, so each band
		// stays 320 units clear of the square.
		p1.moveTo(8960, 960);
		p1.lineTo(6080, 960);
		p1.curveTo(5904, 960, 5760, 1104, 5760, 1280);
		p1.lineTo(5760, 1920);
		p1.lineTo(7680, 1920);
		p1.curveTo(8033, 1920, 8320, 2207, 8320, 2560);
		p1.lineTo(8320, 4480);
		p1.lineTo(8960, 4480);
		p1.curveTo(9136, 4480, 9280, 4336, 9280, 4160);
		p1.lineTo(9280, 1280);
		p1.curveTo(9280, 1104, 9136, 960, 8960, 960);
		p1.closePath();

		g2.setPaint(enabled ? grayColor : disabledColor);
		g2.fill(p1);
		
		GeneralPath p2 = new GeneralPath();
		p2.moveTo(1920, 5760);
		p2.lineTo(1280, 5760);
		p2.curveTo(1104, 5760, 960, 5904, 960, 6080);
		p2.lineTo(960, 8960);
		p2.curveTo(960, 9136, 1104, 9280, 1280, 9280);
		p2.lineTo(4160, 9280);
		p2.curveTo(4336, 9280, 4480, 9136, 4480, 8960);
		p2.lineTo(4480, 8320);
		p2.lineTo(2560, 8320);
		p2.curveTo(2207, 8320, 1920, 8033, 1920, 7680);
		p2.lineTo(1920, 5760);
		p2.closePath();
		
		// Reuses the paint set for p1, so both bands share grayColor or disabledColor.
		g2.fill(p2);
		
		GeneralPath p3 = new GeneralPath();
		p3.moveTo(2560, 2240);
		p3.lineTo(7680, 2240);
		p3.curveTo(7856, 2240, 8000, 2384, 8000, 2560);
		p3.lineTo(8000, 7680);
		p3.curveTo(8000, 7856, 7856, 8000, 7680, 8000);
		p3.lineTo(2560, 8000);
		p3.curveTo(2384, 8000, 2240, 7856, 2240, 7680);
		p3.lineTo(2240, 2560);
		p3.curveTo(2240, 2384, 2384, 2240, 2560, 2240);
		p3.closePath();
		
		// Color(int) reads 0xEDC87E as RGB with full opacity.
		g2.setPaint(enabled ? new Color(0xEDC87E): disabledColor);
		g2.fill(p3);
		
		g2.setTransform(ll.pop());
	}

}
