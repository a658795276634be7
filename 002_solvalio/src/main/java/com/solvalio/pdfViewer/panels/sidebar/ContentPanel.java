/*
 * Content pane of the sidebar, whose tab button comes from the pane controller. It lays out only a
 * toolbar pinned to the top, titled with that button's tooltip. Its document, view and page
 * callbacks do nothing.
 */
package com.solvalio.pdfViewer.panels.sidebar;

import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.print.SidePaneToolBar;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.panels.PanelToolbar;
import com.solvalio.pdfViewer.panels.attachments.AttachmentToolbar;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class ContentPanel extends SidebarPanel {

	private AttachmentToolbar toolbar;

	public ContentPanel(PDFViewerBean pdfViewer, SidePaneToolBar host, JPanel sidebar) {
		super(pdfViewer, host, sidebar);

		setLayout(new BorderLayout());
		// A zero minimum size lets the surrounding layout shrink this pane to nothing instead of
		// being held open by its children.
		setMinimumSize(new Dimension(0, 0));

		// The toolbar title is read from the tab button, so paneController must already be set by
		// the superclass constructor.
		toolbar = new AttachmentToolbar(getTabButton().getToolTipText());

		add(toolbar, BorderLayout.PAGE_START);
	}

	@Override
	protected String getPaneName() {
		return "Content";
	}

	@Override
	public PanelToolbar getToolbar() {
		return toolbar;
	}

	@Override
	public JToggleButton getTabButton() {
		return paneController.getContentButton();
	}

	public void onDocumentOpened(IPDFDocument doc) {
	}

	public void onDocumentClosed() {
	}

	public void onViewChanged() {

	}

	public void onPageChanged(int pageIndex) {
	}

}
