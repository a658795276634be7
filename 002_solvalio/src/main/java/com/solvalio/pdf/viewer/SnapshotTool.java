/*
 * Captures a dragged area of a page view as an image. applySelection drops tiny drags, maps the
 * rectangle from the glass-pane canvas to the page view and clips it to the view. It then paints
 * the view into an RGB image shifted so the area starts at 0,0, passes the image and the page
 * index to the handler, and deactivates the tool.
 */
package com.solvalio.pdf.viewer;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.widgets.AbstractRegionTool;

/**
 * Takes a picture of an area of a page: the user drags a rectangle over the page, and the area as
 * shown on screen goes to the snapshot handler. The tool then ends.
 */
public class SnapshotTool extends AbstractRegionTool {
	private final ISnapshotHandler handler;

	public SnapshotTool(ISnapshotHandler handler) {
		this.handler = handler;
	}

	/**
	 * Selections of 2 pixels or less across are taken for clicks and ignored.
	 */
	@Override
	protected Rectangle applySelection(IPDFPage page, JComponent comp, Rectangle2D selectionScreen) throws PDFException {
		// Example: a drag of 2 by 50 pixels is dropped, while one of 3 by 3 is captured.
		if (selectionScreen.getWidth() <= 2 || selectionScreen.getHeight() <= 2) {
			return null;
		}

		// The selection is in the glass pane's coordinates; the page view paints in its own.
		Rectangle area = SwingUtilities.convertRectangle(canvas, selectionScreen.getBounds(), comp);
		// Clipping to the view's bounds keeps the image inside what the view paints; a drag wholly
		// outside the view leaves an empty intersection, and nothing is captured.
		area = area.intersection(new Rectangle(0, 0, comp.getWidth(), comp.getHeight()));
		if (area.isEmpty()) {
			return null;
		}

		BufferedImage image = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		try {
			// The shift by the area's negative origin puts the area's top left corner at image
			// pixel 0,0. For an area at 40,60, view point 40,60 lands at 0,0.
			g.translate(-area.x, -area.y);
			g.setClip(area);
			comp.paint(g);
		} finally {
			// The graphics is disposed even if painting throws.
			g.dispose();
		}

		handler.handleSnapshot(image, page.getPageIndex());
		// Deactivating after the handler returns ends the tool after a single snapshot.
		deactivate();
		return null;
	}
}
