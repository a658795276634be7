/*
 * Paints a stepped figure in two layers. A white interior is filled first. Then a black band is
 * filled over it; the band is the same boundary carried on around an outer edge. Both paints are
 * fixed, so the bEnabled flag passed to drawIcon does not change the result. getSize reports the
 * extent of the path space, and the caller's transform is saved before scaling and restored after
 * the black layer.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class StepIcon extends ScalableIcon {

	@Override
	protected int getSize() {
		return 10240;
	}
	
	public StepIcon(int iSize) {
		// Stores the requested size in the inherited field; getSize still returns 10240 whatever
		// value is passed here.
		size = iSize;
	}

	@Override
	protected void drawIcon(Graphics2D g2d, boolean bEnabled) {
		LinkedList<AffineTransform> tLevels = new LinkedList<AffineTransform>();
		tLevels.push(g2d.getTransform());
		// Every coordinate is a multiple of 640, so after scaling each step of the staircase is 64
		// units long.
		g2d.transform(new AffineTransform(0.10f, 0.00f, 0.00f, 0.10f, 0.00f,	0.00f));
		{
			// The interior outline is a staircase of horizontal and vertical segments that starts
			// and ends on the bottom edge y=10240.
			GeneralPath p0 = new GeneralPath();
			p0.moveTo(3840, 10240);
			p0.lineTo(3840, 8960);
			p0.lineTo(3200, 8960);
			p0.lineTo(3200, 8320);
			p0.lineTo(2560, 8320);
			p0.lineTo(2560, 7680);
			p0.lineTo(1920, 7680);
			p0.lineTo(1920, 6400);
			p0.lineTo(1280, 6400);
			p0.lineTo(1280, 5760);
			p0.lineTo(640, 5760);
			p0.lineTo(640, 4480);
			p0.lineTo(1920, 4480);
			p0.lineTo(1920, 5120);
			p0.lineTo(2560, 5120);
			p0.lineTo(2560, 5760);
			p0.lineTo(3200, 5760);
			p0.lineTo(3200, 1280);
			p0.lineTo(4480, 1280);
			p0.lineTo(4480, 5120);
			p0.lineTo(5120, 5120);
			p0.lineTo(5120, 3840);
			p0.lineTo(6400, 3840);
			p0.lineTo(6400, 4480);
			p0.lineTo(7040, 4480);
			p0.lineTo(7040, 3840);
			p0.lineTo(7680, 3840);
			p0.lineTo(7680, 5120);
			p0.lineTo(8320, 5120);
			p0.lineTo(8320, 4480);
			p0.lineTo(8960, 4480);
			p0.lineTo(8960, 7040);
			p0.lineTo(8320, 7040);
			p0.lineTo(8320, 8320);
			p0.lineTo(7680, 8320);
			p0.lineTo(7680, 10240);
			p0.closePath();

			g2d.setPaint(Color.WHITE);
			g2d.fill(p0);
		}

		{
			// Repeats the interior boundary exactly, then from (7680,10240) turns outward and
			// walks back around an edge one 640-unit step further out. This single closed contour
			// covers only the band between the two edges, so the white fill inside stays visible.
			GeneralPath p0 = new GeneralPath();
			p0.moveTo(3840, 10240);
			p0.lineTo(3840, 8960);
			p0.lineTo(3200, 8960);
			p0.lineTo(3200, 8320);
			p0.lineTo(2560, 8320);
			p0.lineTo(2560, 7680);
			p0.lineTo(1920, 7680);
			p0.lineTo(1920, 6400);
			p0.lineTo(1280, 6400);
			p0.lineTo(1280, 5760);
			p0.lineTo(640, 5760);
			p0.lineTo(640, 4480);
			p0.lineTo(1920, 4480);
			p0.lineTo(1920, 5120);
			p0.lineTo(2560, 5120);
			p0.lineTo(2560, 5760);
			p0.lineTo(3200, 5760);
			p0.lineTo(3200, 1280);
			p0.lineTo(4480, 1280);
			p0.lineTo(4480, 5120);
			p0.lineTo(5120, 5120);
			p0.lineTo(5120, 3840);
			p0.lineTo(6400, 3840);
			p0.lineTo(6400, 4480);
			p0.lineTo(7040, 4480);
			p0.lineTo(7040, 3840);
			p0.lineTo(7680, 3840);
			p0.lineTo(7680, 5120);
			p0.lineTo(8320, 5120);
			p0.lineTo(8320, 4480);
			p0.lineTo(8960, 4480);
			p0.lineTo(8960, 7040);
			p0.lineTo(8320, 7040);
			p0.lineTo(8320, 8320);
			p0.lineTo(7680, 8320);
			p0.lineTo(7680, 10240);
			p0.lineTo(8320, 10240);
			p0.lineTo(8320, 8320);
			p0.lineTo(8960, 8320);
			p0.lineTo(8960, 7040);
			p0.lineTo(9600, 7040);
			p0.lineTo(9600, 4480);
			p0.lineTo(8960, 4480);
			p0.lineTo(8960, 3840);
			p0.lineTo(7680, 3840);
			p0.lineTo(7680, 3200);
			p0.lineTo(5120, 3200);
			p0.lineTo(5120, 1280);
			p0.lineTo(4480, 1280);
			p0.lineTo(4480, 640);
			p0.lineTo(3200, 640);
			p0.lineTo(3200, 1280);
			p0.lineTo(2560, 1280);
			p0.lineTo(2560, 4480);
			p0.lineTo(1920, 4480);
			p0.lineTo(1920, 3840);
			p0.lineTo(640, 3840);
			p0.lineTo(640, 4480);
			p0.lineTo(0 ,4480);
			p0.lineTo(0, 5760);
			p0.lineTo(640, 5760);
			p0.lineTo(640, 6400);
			p0.lineTo(1280, 6400);
			p0.lineTo(1280, 7680);
			p0.lineTo(1920, 7680);
			p0.lineTo(1920, 8320);
			p0.lineTo(2560, 8320);
			p0.lineTo(2560, 8960);
			p0.lineTo(3200, 8960);
			p0.lineTo(3200, 10240);
			p0.closePath();

			g2d.setPaint(Color.BLACK);
			g2d.fill(p0);
		}

		// Restores the caller's transform, undoing the 0.1 scale.
		g2d.setTransform(tLevels.pop());
	}

}
