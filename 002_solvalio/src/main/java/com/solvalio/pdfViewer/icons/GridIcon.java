/*
 * Draws a black rectangle with a white interior and four black bars set off from its sides. The
 * colours are fixed, so forceEnabled has no effect on the result. The shapes are scaled by 0.1,
 * and the caller's transform is restored afterwards.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class GridIcon extends ScalableIcon {

	/**
	 * Reports 9600, the largest coordinate the shapes below reach.
	 */
	@Override
	protected int getSize() {
		return 9600;
	}

	public GridIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2d, boolean forceEnabled) {
		LinkedList<AffineTransform> transforms = new LinkedList<AffineTransform>();
		transforms.push(g2d.getTransform());
		g2d.transform(new AffineTransform(.1f, 0, 0, .1f, 0, 0));

		// draw black lines
		GeneralPath grid = new GeneralPath();

		// Each bar ends 640 units from the rectangle. For example, the left bar stops at x 1920
		// and the rectangle starts at 2560; the top bar stops at y 2560 and the rectangle starts
		// at 3200.
		grid.moveTo(	0,	4480	);
		grid.lineTo(	1920,	4480	);
		grid.lineTo(	1920,	5120	);
		grid.lineTo(	0,	5120	);
		grid.closePath();
		
		grid.moveTo(	4480,	640	);
		grid.lineTo(	5120,	640	);
		grid.lineTo(	5120,	2560	);
		grid.lineTo(	4480,	2560	);
		grid.closePath();

		grid.moveTo(	7680,	4480	);
		grid.lineTo(	9600,	4480	);
		grid.lineTo(	9600,	5120	);
		grid.lineTo(	7680,	5120	);
		grid.closePath();
		
		grid.moveTo(	4480,	7680	);
		grid.lineTo(	5120,	7680	);
		grid.lineTo(	5120,	9600	);
		grid.lineTo(	4480,	9600	);
		grid.closePath();
		
		g2d.setPaint(Color.black);
		g2d.fill(grid);
		
		// draw black frame
		GeneralPath blackFrame = new GeneralPath();

		blackFrame.moveTo(	2560,	3200	);
		blackFrame.lineTo(	7040,	3200	);
		blackFrame.lineTo(	7040,	7040	);
		blackFrame.lineTo(	2560,	7040	);
		blackFrame.closePath();
		
		g2d.fill(blackFrame);

		// draw white inside of the frame
		GeneralPath whiteFrame = new GeneralPath();

		// This is inset 640 on every side of the black rectangle and filled after it, so the black
		// shows only as a 640-wide border.
		whiteFrame.moveTo(	3200,		3840	);
		whiteFrame.lineTo(	6400,	3840	);
		whiteFrame.lineTo(	6400,	6400	);
		whiteFrame.lineTo(	3200,	6400	);
		whiteFrame.closePath();
		
		g2d.setPaint(Color.white);
		g2d.fill(whiteFrame);

		g2d.setTransform(transforms.pop());

	}

}
