/*
 * Paints a stepped silhouette as a white interior with a black outline band, at a 0.1 scale that
 * is restored before returning. Two paths share the same stepped inner contour. The first closes
 * it along the bottom edge at y 10240 and is filled white. The second continues from that contour
 * around a larger stepped contour and is filled black, so the two fills meet edge to edge and no
 * black runs along the bottom. The colours are fixed, so forceEnabled does not change the drawing.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class StairsIcon extends ScalableIcon {

	/**
	 * Reports 10240, the bottom edge that both paths reach.
	 */
	@Override
	protected int getSize() {
		return 10240;
	}

	public StairsIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2d, boolean forceEnabled) {
		LinkedList<AffineTransform> transforms = new LinkedList<AffineTransform>();
		transforms.push(g2d.getTransform());
		g2d.transform(new AffineTransform(.1f, 0, 0, .1f, 0, 0));

		GeneralPath steps = new GeneralPath();

		steps.moveTo(3840, 10240);
		steps.lineTo(3840, 8960);
		steps.lineTo(3200, 8960);
		steps.lineTo(3200, 8320);
		steps.lineTo(2560, 8320);
		steps.lineTo(2560, 7680);
		steps.lineTo(1920, 7680);
		steps.lineTo(1920, 6400);
		steps.lineTo(3200, 6400);
		steps.lineTo(3200, 5120);
		steps.lineTo(2560, 5120);
		steps.lineTo(2560, 3840);
		steps.lineTo(3840, 3840);
		steps.lineTo(3840, 4480);
		steps.lineTo(4480, 4480);
		steps.lineTo(4480, 3840);
		steps.lineTo(5760, 3840);
		steps.lineTo(5760, 4480);
		steps.lineTo(6400, 4480);
		steps.lineTo(6400, 3840);
		steps.lineTo(7680, 3840);
		steps.lineTo(7680, 5120);
		steps.lineTo(8320, 5120);
		steps.lineTo(8320, 4480);
		steps.lineTo(8960, 4480);
		steps.lineTo(8960, 7040);
		steps.lineTo(8320, 7040);
		steps.lineTo(8320, 8320);
		steps.lineTo(7680, 8320);
		steps.lineTo(7680, 10240);
		steps.closePath();

		g2d.setPaint(Color.WHITE);
		g2d.fill(steps);

		// The first thirty points repeat the white path exactly. Editing one outline without the
		// other leaves a gap or an overlap between the white and black fills.
		steps = new GeneralPath();

		steps.moveTo(3840, 10240);
		steps.lineTo(3840, 8960);
		steps.lineTo(3200, 8960);
		steps.lineTo(3200, 8320);
		steps.lineTo(2560, 8320);
		steps.lineTo(2560, 7680);
		steps.lineTo(1920, 7680);
		steps.lineTo(1920, 6400);
		steps.lineTo(3200, 6400);
		steps.lineTo(3200, 5120);
		steps.lineTo(2560, 5120);
		steps.lineTo(2560, 3840);
		steps.lineTo(3840, 3840);
		steps.lineTo(3840, 4480);
		steps.lineTo(4480, 4480);
		steps.lineTo(4480, 3840);
		steps.lineTo(5760, 3840);
		steps.lineTo(5760, 4480);
		steps.lineTo(6400, 4480);
		steps.lineTo(6400, 3840);
		steps.lineTo(7680, 3840);
		steps.lineTo(7680, 5120);
		steps.lineTo(8320, 5120);
		steps.lineTo(8320, 4480);
		steps.lineTo(8960, 4480);
		steps.lineTo(8960, 7040);
		steps.lineTo(8320, 7040);
		steps.lineTo(8320, 8320);
		steps.lineTo(7680, 8320);
		steps.lineTo(7680, 10240);
		// From here the contour runs back along the outer edge to (3200,10240), and closePath
		// joins it to the start at (3840,10240). The black region is therefore the single strip
		// between the two edges.
		steps.lineTo(8320, 10240);
		steps.lineTo(8320, 8320);
		steps.lineTo(8960, 8320);
		steps.lineTo(8960, 7040);
		steps.lineTo(9600, 7040);
		steps.lineTo(9600, 4480);
		steps.lineTo(8960, 4480);
		steps.lineTo(8960, 3840);
		steps.lineTo(7680, 3840);
		steps.lineTo(7680, 3200);
		steps.lineTo(6400, 3200);
		steps.lineTo(6400, 3840);
		steps.lineTo(5760, 3840);
		steps.lineTo(5760, 3200);
		steps.lineTo(4480, 3200);
		steps.lineTo(4480, 3840);
		steps.lineTo(3840, 3840);
		steps.lineTo(3840, 3200);
		steps.lineTo(2560, 3200);
		steps.lineTo(2560, 3840);
		steps.lineTo(1920, 3840);
		steps.lineTo(1920, 5120);
		steps.lineTo(2560, 5120);
		steps.lineTo(2560, 5760);
		steps.lineTo(1920, 5760);
		steps.lineTo(1920, 6400);
		steps.lineTo(1280, 6400);
		steps.lineTo(1280, 7680);
		steps.lineTo(1920, 7680);
		steps.lineTo(1920, 8320);
		steps.lineTo(2560, 8320);
		steps.lineTo(2560, 8960);
		steps.lineTo(3200, 8960);
		steps.lineTo(3200, 10240);
		steps.closePath();

		g2d.setPaint(Color.BLACK);
		g2d.fill(steps);

		g2d.setTransform(transforms.pop());

	}

}
