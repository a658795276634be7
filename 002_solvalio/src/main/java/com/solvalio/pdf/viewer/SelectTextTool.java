/*
 * Turns a dragged rectangle into a text selection on one page view. applySelection first clears
 * the selection on every page, then maps the screen rectangle into page space and lets the
 * PageView pick the text inside it. showContextMenu picks the selection's menu or the page menu,
 * depending on whether the viewer reports selected text.
 */
package com.solvalio.pdf.viewer;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdf.widgets.AbstractRegionTool;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.contextmenus.TextSelectionContextMenu;

/**
 * Selects text: the user drags a rectangle over a page and the text inside becomes the page's
 * text selection, replacing the selections on all pages.
 */
public class SelectTextTool extends AbstractRegionTool {

	public SelectTextTool(PDFViewerBean viewer) {
		this.viewer = viewer;
	}

	/**
	 * Returns the area of the page view to repaint, where the new selection is painted.
	 */
	@Override
	protected Rectangle applySelection(IPDFPage page, JComponent comp, Rectangle2D selectionScreen) throws PDFException {
		// Only a PageView can hold a text selection, so any other component is left untouched and
		// nothing is selected.
		if (!(comp instanceof PageView)) {
			return null;
		}

		// Clearing every page before selecting leaves at most one page with a selection after each
		// drag.
		clearSelection();

		PageView pageView = (PageView) comp;
		// convertToPage maps the rectangle from screen coordinates into the page's coordinate
		// space, which selectTextInArea works in.
		pageView.selectTextInArea(convertToPage(page, comp, selectionScreen));
		comp.repaint();
		return null;
	}

	/**
	 * On selected text the menu of the selection (copy) is shown, elsewhere the page menu.
	 */
	@Override
	protected void showContextMenu(MouseEvent ev) {
		if (viewer.getSelectedText() != null) {
			TextSelectionContextMenu menu = viewer.getPageViewPanel().getTextSelectionContextMenu();
			// The text-selection item is marked selected before the popup opens at the pointer's
			// position on the canvas.
			menu.getTextSelMenuItem().setSelected(true);
			menu.getPopupMenu().show(canvas, ev.getX(), ev.getY());
		} else {
			super.showContextMenu(ev);
		}
	}

	/**
	 * Clears the text selection on every page of the viewer.
	 */
	public void clearSelection() {
		// Pages are numbered from 1 to getPageCount inclusive, so a viewer with no pages does
		// nothing here.
		for (int i = 1; i <= viewer.getPageCount(); i++) {
			JComponent view = viewer.getPageView(i);
			// Only page views that hold a selection are cleared; other components and empty pages
			// are skipped.
			if (view instanceof PageView && ((PageView) view).getTextSelection() != null) {
				((PageView) view).clearTextSelection();
			}
		}
	}
}
