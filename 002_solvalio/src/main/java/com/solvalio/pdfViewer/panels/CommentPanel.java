package com.solvalio.pdfViewer.panels;

import javax.swing.JTree;

/**
 * The side bar pane that lists the comments (annotations) of the document as a tree.
 */
public interface CommentPanel extends PDFPanel {
	public JTree getCommentTree();
}
