/*
 * Adds to the tile manager an operation across all page views of a viewer: instances come from
 * create, and clearSelection walks the viewer's component tree to clear each view's text
 * selection.
 */
package com.solvalio.pdfViewer.views;

import java.awt.Component;
import java.awt.Container;

import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfViewer.tiles.TileManager;

/**
 * Manages the page views of a viewer: the tiles they are painted from, and what spans all pages,
 * such as the text selection.
 */
public class PageViewManager extends TileManager {

	/**
	 * Protected, so instances come from create or from subclasses.
	 */
	protected PageViewManager() {
	}

	/**
	 * A manager for the page views of one viewer.
	 */
	public static PageViewManager create() {
		return new PageViewManager();
	}

	/**
	 * Clears the text selection on every page view inside the viewer.
	 */
	public void clearSelection(Container viewer) {
		clearSelectionIn(viewer);
	}

	/**
	 * Depth-first walk: page views are handled but not searched further, and any other container
	 * is searched recursively; views with no selection are left untouched.
	 */
	private static void clearSelectionIn(Container container) {
		for (int i = 0; i < container.getComponentCount(); i++) {
			Component child = container.getComponent(i);
			if (child instanceof PageView) {
				if (((PageView) child).getTextSelection() != null) {
					((PageView) child).clearTextSelection();
				}
			} else if (child instanceof Container) {
				clearSelectionIn((Container) child);
			}
		}
	}
}
