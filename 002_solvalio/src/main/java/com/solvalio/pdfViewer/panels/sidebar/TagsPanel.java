/*
 * Sidebar pane that lists the document's tagged structure as a fully expanded tree, inside a
 * scroll pane under a toolbar. Each refresh rebuilds the tree from the catalog's structure tree
 * root by recursing through the K entries, replacing whatever the content panel held before.
 */
package com.solvalio.pdfViewer.panels.sidebar;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.print.SidePaneToolBar;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;
import com.solvalio.pdfViewer.panels.PanelToolbar;
import com.solvalio.pdfViewer.panels.TagPanel;
import com.solvalio.pdfViewer.panels.attachments.AttachmentToolbar;
import com.solvalio.util.DebugLog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class TagsPanel extends SidebarPanel implements TagPanel, ActionListener {
	private AttachmentToolbar toolbar;
	private JPanel contentPanel;
	
	public TagsPanel(PDFViewerBean aViewer, SidePaneToolBar aSidebarController, JPanel aCardsPanel) {
		super(aViewer, aSidebarController, aCardsPanel);
		
		setLayout(new BorderLayout());
		setMinimumSize(new Dimension(0,0));

		// getTabButton works here because the superclass constructor has already stored
		// paneController; the toolbar title is the tab's tooltip.
		toolbar = new AttachmentToolbar(getTabButton().getToolTipText());
		add(toolbar, BorderLayout.PAGE_START);
		
		JScrollPane sp = new JScrollPane();
		
		// The content panel is the scroll pane's view, so refresh only swaps its children and the
		// scroll pane stays in place.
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
		return paneController.getTagsButton();
	}

	@Override
	protected String getPaneName() {
		return TAGS;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
	}

	/**
	 * Shows the structure tree of the open document: under the root, one node a structure
	 * element, labelled by its type and its title (/T) or alternate text (/Alt), with its kids in
	 * the order of /K. Marked-content and object kids are not shown. Empty when no document is
	 * open or it has no /StructTreeRoot.
	 */
	public void refresh() {
		// The panel is cleared first, so with no document, no structure root or a read error, the
		// pane ends up empty instead of showing the previous tree.
		contentPanel.removeAll();
		if (viewer.getDocument() instanceof PDFDocumentImpl) {
			try {
				PdfObject root = ((PDFDocumentImpl) viewer.getDocument()).getCatalog().get("StructTreeRoot"); //$NON-NLS-1$
				if (root instanceof PdfDictionary) {
					DefaultMutableTreeNode top = new DefaultMutableTreeNode(TAGS);
					addKids(top, (PdfDictionary) root);
					JTree tree = new JTree(top);
					// getRowCount is read on every pass and grows as rows expand, so this single
					// forward loop opens every nested level.
					for (int i = 0; i < tree.getRowCount(); i++) {
						tree.expandRow(i);
					}
					contentPanel.add(tree, BorderLayout.CENTER);
				}
			} catch (PDFException e) {
				// The tree is added only after all kids were read, so an error anywhere leaves the
				// panel empty; the exception is only logged.
				DebugLog.log(e);
			}
		}
		// Revalidate and repaint are needed because the children changed after the panel was
		// displayed.
		contentPanel.revalidate();
		contentPanel.repaint();
	}

	private void addKids(DefaultMutableTreeNode node, PdfDictionary element) throws PDFException {
		// K may be an array of kids or a single kid; a missing K makes the element a leaf.
		PdfObject kids = element.get("K"); //$NON-NLS-1$
		if (kids instanceof PdfArray) {
			for (int i = 0; i < ((PdfArray) kids).size(); i++) {
				addElement(node, ((PdfArray) kids).get(i));
			}
		} else if (kids != null) {
			addElement(node, kids);
		}
	}

	private void addElement(DefaultMutableTreeNode node, PdfObject kid) throws PDFException {
		// Only dictionaries with an S entry count as elements; integer marked-content kids and
		// other objects are dropped along with anything below them.
		if (kid instanceof PdfDictionary && ((PdfDictionary) kid).get("S") != null) { //$NON-NLS-1$
			PdfDictionary element = (PdfDictionary) kid;
			String label = "<" + element.getString("S") + ">"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// T wins over Alt: S of P with T of Intro gives the label <P> Intro, and with neither
			// entry the label is only <P>.
			String title = element.get("T") != null ? element.getString("T") : element.get("Alt") != null ? element.getString("Alt") : null; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			DefaultMutableTreeNode child = new DefaultMutableTreeNode(title != null ? label + " " + title : label); //$NON-NLS-1$
			node.add(child);
			addKids(child, element);
		}
	}
}
