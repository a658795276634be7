/*
 * Describes what the viewer needs from the comments pane on top of the PDFPanel contract. That is
 * its comment tree, whole-tree actions to print, expand and collapse it, and the buttons, export
 * menu items and search field the pane holds, which are handed out so that the viewer can attach
 * its own listeners and actions to them.
 */
package com.solvalio.pdfViewer.panels;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTree;

/**
 * The side bar pane that lists the comments (annotations) of the document as a tree.
 */
public interface CommentPanel extends PDFPanel {
	public JTree getCommentTree();

	/** Prints the comments as the tree shows them. */
	public void print();

	public void expandAll();

	public void collapseAll();

	public JButton getjbExpandAll();

	public JButton getjbCollapseAll();

	public AbstractButton getjbPrint();

	/** The button that opens the export menu. */
	public JButton getjbExport();

	public JPopupMenu getJpmExport();

	public JMenuItem getJmiExportXML();

	public JMenuItem getJmiExportText();

	/** The field whose text the comments are searched for. */
	public JTextField getjtfSearchField();

	public JButton getjbSearchOptions();

	public JButton getjbSearchPrevious();

	public JButton getjbSearchNext();
}
