package com.solvalio.pdf.widgets;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.RepaintManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import com.solvalio.pdf.dialogs.PdfUtil;

/**
 * A JTree that can print itself across pages and draws a message over an empty tree.
 */
public class PrintableTree extends JTree implements Printable {
	/**
	 * The message that is displayed when the tree is empty.
	 */
	private String emptyMessage = ""; //$NON-NLS-1$

	/**
	 * @return the message that is displayed when the tree is empty.
	 */
	public String getEmptyMessage() {
		return emptyMessage;
	}

	/**
	 * Sets the message that is displayed when the tree is empty.
	 * @param emptyMessage
	 */
	public void setEmptyMessage(String emptyMessage) {
		this.emptyMessage = emptyMessage;
	}

	/**
	 * Constructs an empty tree
	 */
	public PrintableTree() {
		super();
		clearTree();
	}

	/**
	 * @param value
	 * @see javax.swing.JTree#JTree(java.lang.Object[])
	 */
	public PrintableTree(Object[] value) {
		super(value);
	}

	/**
	 * @param value
	 * @see javax.swing.JTree#JTree(java.util.Vector)
	 */
	public PrintableTree(Vector value) {
		super(value);
	}

	/**
	 * @param value
	 * @see javax.swing.JTree#JTree(java.util.Hashtable)
	 */
	public PrintableTree(Hashtable value) {
		super(value);
	}

	/**
	 * @param root
	 * @see javax.swing.JTree#JTree(javax.swing.tree.TreeNode)
	 */
	public PrintableTree(TreeNode root) {
		super(root);
	}

	/**
	 * @param newModel
	 * @see javax.swing.JTree#JTree(javax.swing.tree.TreeModel)
	 */
	public PrintableTree(TreeModel newModel) {
		super(newModel);
	}

	/**
	 * @param root
	 * @param asksAllowsChildren
	 * @see javax.swing.JTree#JTree(javax.swing.tree.TreeNode, boolean)
	 */
	public PrintableTree(TreeNode root, boolean asksAllowsChildren) {
		super(root, asksAllowsChildren);
	}

	/************************************************************************************
	 * clear the tree
	 ************************************************************************************/
	public void clearTree() {
		((DefaultTreeModel) getModel()).setRoot(new DefaultMutableTreeNode());
	}

	/************************************************************************************
	 * Some times we want to make sure that a paticular node is expanded no matter what
	 * @param treeNode
	 ************************************************************************************/
	public void expandNode(TreeNode treeNode) {
		super.expandPath(new TreePath(((DefaultTreeModel)getModel()).getPathToRoot(treeNode)));
	}

	/*****************************************************************************************
	 * Prints the tree scaled to the page width, at most at 70%, over as many pages as needed.
	 *****************************************************************************************/
	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
		// Double buffering is saved here and restored in the finally block, so a printing failure
		// still leaves the repaint manager as it was.
		boolean dbEnabled = RepaintManager.currentManager(this).isDoubleBufferingEnabled();
		try {
			// With double buffering off, print(g2) draws straight into the printer graphics
			// instead of an offscreen image.
			RepaintManager.currentManager(this).setDoubleBufferingEnabled(false);

			Graphics2D g2 = (Graphics2D) g;
			g2.setColor(Color.black);

			Dimension dims = getSize();
			double height = dims.height;
			double imgHeight = pf.getImageableHeight();
			double treeWidth = dims.width;
			double pageWidth = pf.getImageableWidth();

			// The scale fits the tree width to the page but is capped at 0.7. For example, a 400
			// px wide tree on a 468 pt page gives 1.17, which becomes 0.7.
			double scale = pageWidth / treeWidth;
			if (scale > 0.7) {
				scale = 0.7;
			}
			// This counts pages of the scaled height. For example, 1000 px at 0.7 gives 700 pt;
			// over 648 pt pages, ceil gives 2 pages.
			int nPages = (int) Math.ceil(height * scale / imgHeight);
			if (pageIndex >= nPages) {
				return Printable.NO_SUCH_PAGE;
			} else {
				g2.translate(pf.getImageableX(), pf.getImageableY());
				// Shifting up by whole page heights brings this page's slice of the tree to the
				// top of the imageable area. The shift happens before scaling, so it is in page
				// units.
				g2.translate(0f, -pageIndex * imgHeight);
				g2.scale(scale, scale);
				print(g2);
			}
		} finally {
			RepaintManager.currentManager(this).setDoubleBufferingEnabled(dbEnabled);
		}
		return Printable.PAGE_EXISTS;
	}

	/*****************************************************************************************
	 * Shows the print dialog and prints the tree with the given page orientation.
	 *
	 * @param pageOrientation
	 *****************************************************************************************/
	public void printPage(int pageOrientation) {
		PrinterJob job = PrinterJob.getPrinterJob();
		PageFormat pg = new PageFormat();
		pg.setOrientation(pageOrientation);
		job.setPrintable(this, pg);
		if (job.printDialog()) {
			try {
				job.print();
			} catch (Exception e) {
			}
		}
	}

	/*****************************************************************************************
	 * Returns true if the tree is empty
	 *****************************************************************************************/
	public boolean isEmpty() {
		// A missing root and a root with no children both count as empty.
		if (getRootNode() != null) {
			if (getRootNode().getChildCount() <= 0) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	/*****************************************************************************************
	 * Collapse the tree by doing exactly opposite to expandAll function.
	 *****************************************************************************************/
	public void collapseAll() {
		// Rows are collapsed from the last one up, so collapsing a parent never shifts the index
		// of a row still to be visited.
		int row = getRowCount() - 1;
		while (row >= 0) {
			collapseRow(row);
			row--;
		}

	}

	/*****************************************************************************************
	 * When paint is called, check if the tree is empty and if so, draw the empty message
	 *****************************************************************************************/
	@Override
	public void paint(Graphics g) {

		super.paint(g);
		// The message is drawn after the tree has painted itself, so it stays on top, one font
		// height down.
		if (isEmpty()) {
			g.setColor(PdfUtil.MESSAGE_COLOR);
			g.drawString(emptyMessage, 5, g.getFontMetrics().getHeight());
		}
	}

	/*****************************************************************************************
	 * Expand the tree to the deepest level.
	 *****************************************************************************************/
	public void expandAll() {
		int row = 0;
		// getRowCount is read on every pass because expanding a row inserts its children as new
		// rows. This loop then reaches the deepest level.
		while (row < getRowCount()) {
			expandRow(row);
			row++;
		}
	}

	/*****************************************************************************************
	 * @return the root node of the model, or null if there is no model.
	 *****************************************************************************************/
	private TreeNode getRootNode() {
		TreeModel tm = getModel();
		if (tm != null) {
			return (TreeNode) tm.getRoot();
		}
		return null;
	}
}
