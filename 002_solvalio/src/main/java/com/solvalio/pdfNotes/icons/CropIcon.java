/*
 * Paints three filled GeneralPath shapes laid out in a unit space that drawIcon scales by 0.1,
 * saving the caller's transform first and restoring it at the end. The selected flag picks a fixed
 * blue for the small framed square and sends the other two shapes to disabledColor.
 */
package com.solvalio.pdfNotes.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

import com.solvalio.pdfViewer.icons.AbstractIcon;

public class CropIcon extends AbstractIcon {
	/**
	 * Fixed at construction; drawIcon reads it only to choose paints.
	 */
	private boolean selected = false;	
	
	public CropIcon(int size, boolean selected) {
		this.size = size;
		this.selected = selected;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		LinkedList<AffineTransform> ll = new LinkedList<AffineTransform>();
		ll.push(g2.getTransform());
		
		g2.transform(new AffineTransform(0.1f,0,0,0.1f,0,0));

		GeneralPath p1 = new GeneralPath();
		p1.moveTo(6400, 6400);
		p1.lineTo(6400, 8960);
		p1.lineTo(8960, 8960);
		p1.lineTo(8960, 6400);
		p1.closePath();
		
		// The inner square is traced in the opposite direction to the outer one, so GeneralPath's
		// default non-zero winding rule makes it a hole, leaving a frame 640 units (64 after
		// scaling) thick.
		p1.moveTo(8320, 7040);
		p1.lineTo(8320, 8320);
		p1.lineTo(7040, 8320);
		p1.lineTo(7040, 7040);
		p1.closePath();

		g2.setPaint(enabled ? (selected ? new Color(104, 149, 194) : fillColor) : disabledColor);
		g2.fill(p1);
		
		GeneralPath p2 = new GeneralPath();
		p2.moveTo(3520, 4800);
		p2.lineTo(3106, 5214);
		p2.curveTo(3013, 5307, 2986, 5440, 3037, 5562);
		p2.curveTo(3087, 5685, 3200, 5760, 3333, 5760);
		p2.lineTo(5440, 5760);
		p2.curveTo(5616, 5760, 5760, 5616, 5760, 5440);
		p2.lineTo(5760, 3333);
		p2.curveTo(5760, 3200, 5685, 3087, 5562, 3037);
		p2.curveTo(5440, 2986, 5307, 3013, 5214, 3106);
		p2.lineTo(4800, 3520);
		p2.lineTo(3190, 1910);
		p2.lineTo(1916, 1910);
		p2.lineTo(1910, 1916);
		p2.lineTo(1910, 3190);
		p2.closePath();
		
		// This paint also fills p3, since no setPaint comes between; a selected icon draws both in
		// disabledColor even when enabled.
		g2.setPaint((enabled && !selected) ? grayColor : disabledColor);
		g2.fill(p2);
		
		GeneralPath p3 = new GeneralPath();
		// p3 leaves the corner beyond 6080 open, and p1's square starts at 6400 there, 320 units
		// clear of it.
		p3.moveTo(1280, 1280);
		p3.lineTo(1280, 8960);
		p3.lineTo(6080, 8960);
		p3.lineTo(6080, 8320);
		p3.lineTo(1920, 8320);
		p3.lineTo(1920, 1920);
		p3.lineTo(8320, 1920);
		p3.lineTo(8320, 6080);
		p3.lineTo(8960, 6080);
		p3.lineTo(8960, 1280);
		p3.closePath();

		g2.fill(p3);

		g2.setTransform(ll.pop());
	}

}
