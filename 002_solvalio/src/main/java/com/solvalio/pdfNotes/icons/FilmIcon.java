/*
 * Draws a rounded box with a rectangular window in it, surrounded by a ring of sixteen separate
 * rectangles, all in path units scaled by 0.1. drawIcon saves the caller's transform and fills the
 * box with the fill colour and the ring with the gray colour. When enabled is false, both are
 * filled with the disabled colour. It then restores the saved transform. The constructor only
 * stores the requested size in the inherited size field.
 */
package com.solvalio.pdfNotes.icons;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

import com.solvalio.pdfViewer.icons.AbstractIcon;

/*
 ** The Film icon.
 */

public class FilmIcon extends AbstractIcon {

	/**
	 * Constructs a new custom FilmIcon icon.
	 * @param newSize Desired size to make Icon
	 */
	public FilmIcon(int newSize) {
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
		// Saved so the closing setTransform can undo the scale applied below.
		transformStack.push(g2d.getTransform());

		// uniform scale for AA
		AffineTransform at = new AffineTransform(.1f, 0f, 0f, .1f, 0f, 0f);
		g2d.transform(at);

		// create film box
		GeneralPath path = new GeneralPath();
		path.moveTo(3200, 3200);
		path.lineTo(7040, 3200);
		// The corners are cubic arcs of radius 640 joining the straight edges, e.g. this one runs
		// from (7040, 3200) to (7680, 3840).
		path.curveTo(7393, 3200, 7680, 3488, 7680, 3840);
		path.lineTo(7680, 6400);
		path.curveTo(7680, 6752, 7392, 7040, 7040, 7040);
		path.lineTo(3200, 7040);
		path.curveTo(2847, 7040, 2560, 6753, 2560, 6400);
		path.lineTo(2560, 3840);
		path.curveTo(2560, 3487, 2847, 3200, 3200, 3200);
		path.closePath();

		// The inner rectangle is traced in the opposite direction to the outer outline, so the
		// default non-zero winding rule leaves it unfilled; tracing it the same way would fill the
		// window solid.
		path.moveTo(3200, 3840);
		path.lineTo(3200, 6400);
		path.lineTo(7040, 6400);
		path.lineTo(7040, 3840);
		path.lineTo(3200, 3840);
		path.closePath();

		// flood fill the path
		g2d.setPaint(enabled ? fillColor : disabledColor);
		g2d.fill(path);
		

		// create film strip holes
		GeneralPath path2 = new GeneralPath();
		// Sixteen rectangles that do not overlap, so their winding direction does not matter: a
		// 640-unit square in each corner and three 1280 by 640 pieces along each side, with
		// 640-unit gaps, e.g. 1280-1920, 2560-3840, 4480-5760, 6400-7680 and 8320-8960 along the
		// top.
		path2.moveTo(1280, 1280);
		path2.lineTo(1920, 1280);
		path2.lineTo(1920, 1920);
		path2.lineTo(1280, 1920);
		path2.closePath();
		path2.moveTo(8320, 1280);
		path2.lineTo(8960, 1280);
		path2.lineTo(8960, 1920);
		path2.lineTo(8320, 1920);
		path2.closePath();
		path2.moveTo(8320, 8320);
		path2.lineTo(8960, 8320);
		path2.lineTo(8960, 8960);
		path2.lineTo(8320, 8960);
		path2.closePath();
		path2.moveTo(6400, 8960);
		path2.lineTo(7680, 8960);
		path2.lineTo(7680, 8320);
		path2.lineTo(6400, 8320);
		path2.closePath();
		path2.moveTo(4480, 8960);
		path2.lineTo(5760, 8960);
		path2.lineTo(5760, 8320);
		path2.lineTo(4480, 8320);
		path2.closePath();
		path2.moveTo(2560, 8960);
		path2.lineTo(3840, 8960);
		path2.lineTo(3840, 8320);
		path2.lineTo(2560, 8320);
		path2.closePath();
		path2.moveTo(1280, 8320);
		path2.lineTo(1920, 8320);
		path2.lineTo(1920, 8960);
		path2.lineTo(1280, 8960);
		path2.closePath();
		path2.moveTo(6400, 1920);
		path2.lineTo(7680, 1920);
		path2.lineTo(7680, 1280);
		path2.lineTo(6400, 1280);
		path2.closePath();
		path2.moveTo(4480, 1920);
		path2.lineTo(5760, 1920);
		path2.lineTo(5760, 1280);
		path2.lineTo(4480, 1280);
		path2.closePath();
		path2.moveTo(8320, 4480);
		path2.lineTo(8960, 4480);
		path2.lineTo(8960, 5760);
		path2.lineTo(8320, 5760);
		path2.closePath();
		path2.moveTo(8320, 2560);
		path2.lineTo(8960, 2560);
		path2.lineTo(8960, 3840);
		path2.lineTo(8320, 3840);
		path2.closePath();
		path2.moveTo(8320, 6400);
		path2.lineTo(8960, 6400);
		path2.lineTo(8960, 7680);
		path2.lineTo(8320, 7680);
		path2.closePath();
		path2.moveTo(1280, 4480);
		path2.lineTo(1920, 4480);
		path2.lineTo(1920, 5760);
		path2.lineTo(1280, 5760);
		path2.closePath();
		path2.moveTo(2560, 1920);
		path2.lineTo(3840, 1920);
		path2.lineTo(3840, 1280);
		path2.lineTo(2560, 1280);
		path2.closePath();
		path2.moveTo(1280, 2560);
		path2.lineTo(1920, 2560);
		path2.lineTo(1920, 3840);
		path2.lineTo(1280, 3840);
		path2.closePath();
		path2.moveTo(1280, 6400);
		path2.lineTo(1920, 6400);
		path2.lineTo(1920, 7680);
		path2.lineTo(1280, 7680);
		path2.closePath();
		// These pieces lie wholly outside the box (2560 to 7680 by 3200 to 7040), so the fill
		// order does not change which shape shows.
		g2d.setPaint(enabled ? grayColor : disabledColor);
		g2d.fill(path2);

		// restore the old transform
		g2d.setTransform(transformStack.pop());
	}
}
