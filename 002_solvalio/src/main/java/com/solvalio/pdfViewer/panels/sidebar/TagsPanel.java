package com.solvalio.pdfViewer.panels.sidebar;

import com.solvalio.pdf.print.SidePaneToolBar;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.panels.PanelToolbar;
import com.solvalio.pdfViewer.panels.TagPanel;
import com.solvalio.pdfViewer.panels.attachments.AttachmentToolbar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

public class TagsPanel extends SidebarPanel implements TagPanel, ActionListener {
	private AttachmentToolbar toolbar;
	private JPanel contentPanel;
	
	public TagsPanel(PDFViewerBean aViewer, SidePaneToolBar aSidebarController, JPanel aCardsPanel) {
		super(aViewer, aSidebarController, aCardsPanel);
		
		setLayout(new BorderLayout());
		setMinimumSize(new Dimension(0,0));

		toolbar = new AttachmentToolbar(getTabButton().getToolTipText());
		add(toolbar, BorderLayout.PAGE_START);
		
		JScrollPane sp = new JScrollPane();
		
		contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		
		sp.setViewportView(contentPanel);
		add(sp, BorderLayout.CENTER);
	}

	@Override
	public PanelToolbar getToolbar() {
		return toolbar;
	}

	@Override
	public JToggleButton getTabButton() {
		return ((SidebarController)paneController).getTabButton();
	}

	@Override
	protected String getPaneName() {
		return TAGS;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
	}

	public void refresh() {
		
	}
}
