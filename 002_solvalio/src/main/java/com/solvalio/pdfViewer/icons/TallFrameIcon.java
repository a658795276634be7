/*
 * Paints two gray U-shaped pieces, one opening down at the top and its mirror opening up at the
 * bottom, which together form a tall frame split by a horizontal gap. Each piece is a single
 * closed contour with no holes. Both are drawn at a 0.1 scale that is undone before returning.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class TallFrameIcon extends AbstractIcon {
	
	/******************************************************************************
	 * Constructor	
	 *****************************************************************************/
	public TallFrameIcon(int size){
		this.size = size;
	}
	
	/******************************************************************************
	 * @see AbstractIcon#drawIcon(Graphics2D, boolean)
	 *****************************************************************************/
	@Override
	protected void drawIcon(Graphics2D g2d, boolean isEnabled) {
		LinkedList<AffineTransform> transforms = new LinkedList<AffineTransform>();
		
		transforms.push(g2d.getTransform());
		g2d.transform(new AffineTransform(.1f, 0, 0, .1f, 0f, 0f));
		
		
		// draw the frame
		GeneralPath gp = new GeneralPath();
		// Upper piece: outer sides at x 3158.6 and 6999.6 with a rounded top at y 40.7, and inner
		// sides at about 4119 and 6039 under an inner top at y 1000.9; each arm ends in a curve
		// reaching down to y 4386.6.
		gp.moveTo(3158.623f, 1640.8804f);
		gp.lineTo(3158.623f, 2920.7437f);
		gp.curveTo(3159.33f, 3574.8174f, 3555.31f,	4139.089f,	4119.581f, 4386.576f);
		gp.lineTo(4118.874f, 1640.8806f);
		gp.curveTo(4119.581f,	1289.4485f,	4408.0806f,	1000.9489f,	4758.8057f,	1000.9489f);
		gp.lineTo(5399.4443f,	1000.9489f);
		gp.curveTo(5750.1694f,	1000.9489f,	6038.669f,	1289.4485f,	6039.376f,	1640.8806f);
		gp.lineTo(6038.669f,	4386.576f);
		gp.curveTo(6602.94f, 4139.089f, 6998.92f, 3574.8176f, 6999.627f,2920.7437f);
		gp.lineTo(6999.627f, 1640.8804f);
		gp.curveTo(6998.92f,	759.1182f,	6280.4995f,	40.69771f, 5399.4443f,	40.69771f);
		gp.lineTo(4758.8057f,	40.69771f);
		gp.curveTo(3877.7507f, 40.69771f, 3158.623f, 759.8253f, 3158.623f,1640.8805f);
		gp.closePath();
		
		g2d.setPaint(Color.GRAY);
		g2d.fill(gp);
		
		// draw the lower part of the frame
		gp = new GeneralPath();
		// The lower piece mirrors the upper one: its arms rise to y 5874.8, which leaves a gap of
		// about 1488 units between the pieces, and its outer bottom reaches y about 10221.
		gp.moveTo(3159.33f,7340.653f);
		gp.lineTo(3159.33f,8620.516f);
		gp.curveTo(3158.623f,9502.277f,3877.7505f,10221.405f,4759.5127f,10220.698f);
		gp.lineTo(5398.7373f,10220.698f);
		gp.curveTo(6280.4995f,10221.405f,6999.627f,9502.277f,6998.92f,8620.516f);
		gp.lineTo(6998.92f,7340.653f);
		gp.curveTo(6998.92f,6687.286f,6603.6475f,6122.3076f,6039.376f,5874.8203f);
		gp.lineTo(6039.376f,8621.223f);
		gp.curveTo(6039.376f,8971.947f,5750.1694f,9261.154f,5399.4443f,9261.154f);
		gp.lineTo(4758.8057f,9261.154f);
		gp.curveTo(4408.0806f,9261.154f,4118.874f,8971.947f,4118.874f,8621.223f);
		gp.lineTo(4118.874f,5874.8203f);
		gp.curveTo(3554.6028f,6122.3076f,3159.33f,6687.286f,3159.33f,7340.6523f);
		gp.closePath();
		
		// Reuses the gray paint set for the upper piece.
		g2d.fill(gp);
		
		g2d.setTransform(transforms.pop());
	}

}
