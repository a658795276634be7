/*
 * Draws two short bars at the lower left and right and, between them, a tall hollow box and a
 * shorter hollow box standing on a shared bottom edge at 8320, in path units scaled by 0.1. The
 * bars use the fill colour and the boxes the gray colour; all use the disabled colour when enabled
 * is false. The caller's transform is saved first and restored at the end.
 */
package com.solvalio.pdfNotes.icons;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

import com.solvalio.pdfViewer.icons.AbstractIcon;

/*
 ** The Window icon.
 */

public class WindowIcon extends AbstractIcon {

	/**
	 * Constructs a new custom WindowIcon icon.
	 * @param newSize Desired size to make Icon
	 */
	public WindowIcon(int newSize) {
		super();
		this.size = newSize;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvalio.pdfViewer.icons.AbstractIcon#drawIcon(java.awt.Graphics2D, boolean)
	 */
	@Override
	protected void drawIcon(Graphics2D g2d, boolean enabled) {
		LinkedList<AffineTransform> transformStack = new LinkedList<>();
		transformStack.push(g2d.getTransform());

		// uniform scale for AA
		AffineTransform at = new AffineTransform(.1f, 0f, 0f, .1f, 0f, 0f);
		g2d.transform(at);

		GeneralPath path2 = new GeneralPath();
		// Each bar is 960 by 640 and ends 320 units short of the nearest box, e.g. the left bar
		// stops at 1600 and the tall box starts at 1920.
		path2.moveTo(8640, 7680);
		path2.lineTo(8640, 8320);
		path2.lineTo(9600, 8320);
		path2.lineTo(9600, 7680);
		path2.lineTo(8640, 7680);
		path2.closePath();
		path2.moveTo(640, 7680);
		path2.lineTo(640, 8320);
		path2.lineTo(1600, 8320);
		path2.lineTo(1600, 7680);
		path2.lineTo(640, 7680);
		path2.closePath();

		// fill the two short bars
		g2d.setPaint(enabled ? fillColor : disabledColor);
		g2d.fill(path2);


		 // create large box outline
		 GeneralPath path = new GeneralPath();
		 // The walls are 640 units thick. The inner rectangle is traced opposite to the outer one,
		 // so the non-zero winding rule leaves the box hollow.
		 path.moveTo(1920, 1920);
		 path.lineTo(1920, 8320);
		 path.lineTo(5120, 8320);
		 path.lineTo(5120, 1920);
		 path.lineTo(1920, 1920);
		 path.closePath();
		 path.moveTo(2560, 7680);
		 path.lineTo(2560, 2560);
		 path.lineTo(4480, 2560);
		 path.lineTo(4480, 7680);
		 path.lineTo(2560, 7680);
		 path.closePath();

		 g2d.setPaint(enabled ? grayColor : disabledColor);
		 g2d.fill(path);
		 
		 // draw the small box
		 GeneralPath path3 = new GeneralPath();
		 path3.moveTo(5760, 4480);
		 path3.lineTo(5760, 8320);
		 path3.lineTo(8320, 8320);
		 path3.lineTo(8320, 4480);
		 path3.lineTo(5760, 4480);
		 path3.closePath();
		 path3.moveTo(6400, 7680);
		 path3.lineTo(6400, 5120);
		 path3.lineTo(7680, 5120);
		 path3.lineTo(7680, 7680);
		 path3.lineTo(6400, 7680);
		 path3.closePath();
		 
		 // Reuses the gray paint set for the tall box; the two boxes stand 640 units apart, from
		 // 5120 to 5760.
		 g2d.fill(path3);

		// restore the old transform
		g2d.setTransform(transformStack.pop());
	}
}
