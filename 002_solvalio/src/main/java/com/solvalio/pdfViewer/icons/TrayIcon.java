/*
 * Paints a tray: two gray bars inside an open-topped box, then a lid with a rectangular window and
 * a downward arrow cut out of it. The box and lid share fillColor. A 0.1 scale is applied first,
 * and the caller's transform is restored at the end. With forceEnabled false, every part uses
 * disabledColor.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class TrayIcon extends AbstractIcon {
	public TrayIcon(int size) {
		this.size = size;
	}
	
	@Override
	protected void drawIcon(Graphics2D g2d, boolean forceEnabled) {
		LinkedList<AffineTransform> transforms = new LinkedList<AffineTransform>();
		transforms.push(g2d.getTransform());		
		g2d.transform(new AffineTransform(.1f, 0, 0, .1f, 0, 0));

		//inbox
		GeneralPath inbox = new GeneralPath();
		inbox.moveTo(1920, 5760);
		inbox.lineTo(1920, 6400);
		inbox.lineTo(5760, 6400);
		inbox.lineTo(5760, 5760);
		inbox.closePath();

		inbox.moveTo(1920, 7040);
		inbox.lineTo(1920, 7680);
		inbox.lineTo(5760, 7680);
		inbox.lineTo(5760, 7040);
		inbox.closePath();

		g2d.setPaint(forceEnabled? grayColor : disabledColor);
		g2d.fill(inbox);
		
		//bucket with its inner gap
		GeneralPath bucketGap = new GeneralPath();
		// The inner rectangle winds opposite to the outer one, so the non-zero rule leaves it
		// hollow. The walls are 640 thick on the sides and bottom, but only 10 on top (5110 to
		// 5120), and that strip lies inside the lid, which also reaches y 5120.
		bucketGap.moveTo(640, 5110);
		bucketGap.lineTo(7040, 5110);
		bucketGap.lineTo(7040, 8960);
		bucketGap.lineTo(640, 8960);
		bucketGap.closePath();

		bucketGap.moveTo(1280, 5120);
		bucketGap.lineTo(1280, 8320);
		bucketGap.lineTo(6400, 8320);
		bucketGap.lineTo(6400, 5120);
		bucketGap.closePath();
				
		g2d.setPaint(forceEnabled? fillColor : disabledColor);
		g2d.fill(bucketGap);

		//lid
		GeneralPath lid = new GeneralPath();
		lid.moveTo(640, 1920);
		lid.lineTo(9280, 1920);
		lid.curveTo(9456, 1920, 9600, 2064, 9600, 2240);
		lid.lineTo(9600, 4800);
		lid.curveTo(9600, 4976, 9456, 5120, 9280, 5120);
		lid.lineTo(640, 5120);
		lid.lineTo(640, 1920);
		lid.closePath();
		
		// The window and the arrow below wind opposite to the lid outline, so under the non-zero
		// rule both become holes in the single fill rather than painted shapes.
		lid.moveTo(1280, 2560);
		lid.lineTo(1280, 4480);
		lid.lineTo(6400, 4480);
		lid.lineTo(6400, 2560);
		lid.lineTo(1280, 2560);
		lid.closePath();

		//downward arrow in the lid
		lid.moveTo(7053, 2880);
		lid.curveTo(6990, 2880, 6936, 2914, 6909, 2971);
		lid.curveTo(6881, 3027, 6889, 3091, 6928, 3140);
		lid.lineTo(7875, 4324);
		lid.curveTo(7906, 4363, 7950, 4384, 8000, 4384);
		lid.curveTo(8050, 4384, 8094, 4363, 8125, 4324);
		lid.lineTo(9072, 3140);
		lid.curveTo(9111, 3091, 9119, 3027, 9091, 2971);
		lid.curveTo(9064, 2914, 9010, 2880, 8947, 2880);
		lid.lineTo(7053, 2880);
		lid.closePath();
		
		// This uses the paint set for the box, so the lid and box match.
		g2d.fill(lid);

		g2d.setTransform(transforms.pop());
	}	
}
