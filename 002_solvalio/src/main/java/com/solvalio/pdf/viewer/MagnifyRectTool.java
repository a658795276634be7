/*
 * Region tool that zooms the viewer to the dragged rectangle, marking the toolbar's magnify box
 * meanwhile so that the box's change adds no second history entry.
 */
package com.solvalio.pdf.viewer;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.widgets.AbstractRegionTool;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * Zoom to a rectangle: the user drags a rectangle over the pages and the viewer zooms so that it
 * fills the view (PDFViewerBean.zoomToRect).
 */
public class MagnifyRectTool extends AbstractRegionTool {
	/**
	 * Client property of the toolbar's magnify box: while set, a change of the box does not record
	 * the view in the history, because the one who changed it records it.
	 */
	public static final Object HISTORY_HANDLED_KEY = new Object();

	/**
	 * Client property of the toolbar's magnify box: when set, its boolean value decides whether a
	 * view on the same page as the last one recorded is recorded as a new entry.
	 */
	public static final Object ADD_HISTORY_KEY = new Object();

	/**
	 * Zooms to the selection; selections of 2 pixels or less across are taken for clicks and
	 * ignored. zoomToRect records the new view itself, so the magnify box's change does not.
	 */
	@Override
	protected Rectangle applySelection(IPDFPage page, JComponent comp, Rectangle2D selectionScreen) throws PDFException {
		// Both sides must exceed 2 pixels, so a 2-by-50 drag is ignored like a click.
		if (selectionScreen.getWidth() > 2 && selectionScreen.getHeight() > 2) {
			// Set before zoomToRect so that the change of the box it causes is not recorded again.
			viewer.getToolbar().getjcbMagnify().putClientProperty(HISTORY_HANDLED_KEY, Boolean.TRUE);
			try {
				viewer.zoomToRect(selectionScreen);
			} finally {
				// Cleared in finally, so a failing zoom does not leave later changes of the box
				// unrecorded.
				viewer.getToolbar().getjcbMagnify().putClientProperty(HISTORY_HANDLED_KEY, null);
			}
		}
		return null;
	}
}
