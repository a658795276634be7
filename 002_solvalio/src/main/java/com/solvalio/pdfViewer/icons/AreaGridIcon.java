/*
 * Draws a frame of four bars around a 3x3 grid with its centre cell open, plus four discs at the
 * corners, all in path coordinates scaled by 0.1. The transform in effect on entry is saved before
 * scaling and restored at the end, so the caller's Graphics2D comes back unchanged. The bars and
 * grid share one gray paint; the discs are painted last in fillColor.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class AreaGridIcon extends AbstractIcon {

	public 
	AreaGridIcon(int size) {
		this.size = size;
	}
	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		// Only one transform is ever pushed, so the list just holds the caller's transform for the
		// restore at the end.
		LinkedList<AffineTransform> stack = new LinkedList<AffineTransform>(); 
		stack.push(g2.getTransform());

		// Path coordinates are tenths of design units; 10240 spans the full icon.
		g2.transform(new AffineTransform(0.1f,0f,0f,0.1f,0f,0f));
		
		GeneralPath gp = new GeneralPath();

		// The top bar spans 3200 to 7040 and is 640 thick. The next three paths place the bottom,
		// left and right bars the same way, 640 in from each edge.
		gp.moveTo(3200,1280);
		gp.lineTo(7040,1280);
		gp.lineTo(7040,1920);
		gp.lineTo(3200,1920);
		gp.closePath();

		// This gray is used for every frame fill until the paint changes to fillColor for the
		// circles.
		g2.setPaint(enabled ? grayColor : disabledColor);
		g2.fill(gp);

		gp = new GeneralPath();
		gp.moveTo(3200,8320);
		gp.lineTo(7040,8320);
		gp.lineTo(7040,8960);
		gp.lineTo(3200,8960);
		gp.closePath();
		
		g2.fill(gp);

		gp = new GeneralPath();
		gp.moveTo(1280,3200);
		gp.lineTo(1920,3200);
		gp.lineTo(1920,7040);
		gp.lineTo(1280,7040);
		gp.closePath();

		g2.fill(gp);

		gp = new GeneralPath();
		gp.moveTo(8320,3200);
		gp.lineTo(8960,3200);
		gp.lineTo(8960,7040);
		gp.lineTo(8320,7040);
		gp.closePath();

		g2.fill(gp);

		// This grid outline has its center cell cut out by the second subpath.
		gp = new GeneralPath();
		gp.moveTo(8330,3840);
		gp.lineTo(8330,4160);
		gp.lineTo(6400,4160);
		gp.lineTo(6400,6080);
		gp.lineTo(8330,6080);
		gp.lineTo(8330,6400);
		gp.lineTo(6400,6400);
		gp.lineTo(6400,8330);
		gp.lineTo(6080,8330);
		gp.lineTo(6080,6400);
		gp.lineTo(4160,6400);
		gp.lineTo(4160,8330);
		gp.lineTo(3840,8330);
		gp.lineTo(3840,6400);
		gp.lineTo(1910,6400);
		gp.lineTo(1910,6080);
		gp.lineTo(3840,6080);
		gp.lineTo(3840,4160);
		gp.lineTo(1910,4160);
		gp.lineTo(1910,3840);
		gp.lineTo(3840,3840);
		gp.lineTo(3840,1910);
		gp.lineTo(4160,1910);
		gp.lineTo(4160,3840);
		gp.lineTo(6080,3840);
		gp.lineTo(6080,1910);
		gp.lineTo(6400,1910);
		gp.lineTo(6400,3840);
		gp.lineTo(8330,3840);
		gp.closePath();
		// The centre square is traced in the opposite direction to the outer subpath. Under the
		// default non-zero winding rule of GeneralPath, its winding count is therefore 0 and it is
		// left unfilled.
		gp.moveTo(6080,6080);
		gp.lineTo(6080,4160);
		gp.lineTo(4160,4160);
		gp.lineTo(4160,6080);
		gp.lineTo(6080,6080);
		gp.closePath();

		g2.fill(gp);

		// The corner circles are filled after the bars and grid, so they are drawn over them.
		g2.setPaint(enabled ? fillColor : disabledColor);
		
		// Each circle has a 1920 diameter at a 640 inset, which covers 640..2560 in one corner.
		Ellipse2D circle = new Ellipse2D.Double(640, 640, 1920, 1920);
		g2.fill(circle);
		
		// The far discs start at 7680, and 7680 + 1920 = 9600, which leaves the same 640 margin at
		// the far edge as at the near one.
		circle = new Ellipse2D.Double(7680, 640, 1920, 1920);
		g2.fill(circle);
		
		circle = new Ellipse2D.Double(640, 7680, 1920, 1920);
		g2.fill(circle);

		circle = new Ellipse2D.Double(7680, 7680, 1920, 1920);
		g2.fill(circle);

		g2.setTransform(stack.pop());
	}

}
