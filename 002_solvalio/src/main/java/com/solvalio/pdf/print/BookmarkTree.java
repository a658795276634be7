package com.solvalio.pdf.print;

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
 * JTree that paints emptyText when the root has no children and prints itself across as many pages
 * as needed.
 */
public class BookmarkTree extends JTree implements Printable {
	private String emptyText = "";
	
	public String getEmptyText() {
		return emptyText;
	}
	
	public void setEmptyText(String emptyText) {
		this.emptyText = emptyText;
	}
	
	/**
	 * Replaces JTree's sample data with an empty root. The other constructors keep the data they
	 * are given.
	 */
	public BookmarkTree() {
		super();
		
		resetModel();
	}

	public BookmarkTree( Object[ ] value ) {
		super( value );
	}

	public BookmarkTree( Vector<?> value ) {
		super( value );
	}

	public BookmarkTree( Hashtable<?, ?> value ) {
		super( value );
	}

	public BookmarkTree( TreeNode root ) {
		super( root );
	}

	public BookmarkTree( TreeModel newModel ) {
		super( newModel );
	}

	public BookmarkTree( TreeNode root, boolean asksAllowsChildren ) {
		super( root, asksAllowsChildren );
	}

	// After emptying the tree, reuse it instead of throwing it away
	public void resetModel() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		setModel( new DefaultTreeModel( root ) );
	}
	
	public void expandToNode( TreeNode node ) {
		// Assumes a DefaultTreeModel; any other model throws ClassCastException.
		TreeModel treeModel = ( DefaultTreeModel ) getModel();
		TreePath nodePath = new TreePath( ( ( DefaultTreeModel ) treeModel )
				.getPathToRoot( node ) );
		super.expandPath( nodePath );
	}

	@Override
	public int print( Graphics g, PageFormat pf, int pageIndex ) throws PrinterException {
		// Double buffering is off while printing and restored in finally, even when printing
		// throws.
		boolean old = RepaintManager.currentManager( this ).isDoubleBufferingEnabled(); 
		try { 
			RepaintManager.currentManager( this ).setDoubleBufferingEnabled( false ); 
			Graphics2D g2d = ( Graphics2D ) g;
			g2d.setColor( Color.black );
	
			Dimension treeSize = getSize();
			double treeHeight = treeSize.height;
			double pageHeight = pf.getImageableHeight();
			double treeWidth = treeSize.width;

			// Scale the tree to fit the printable width, but never above 0.7
			double widthScale = pf.getImageableWidth() / treeWidth;
			// Example: imageable width 468 and tree width 500 give 0.936, capped to 0.7. A
			// 2000-high tree on a 648-high page then needs ceil(0.7*2000/648) = 3 pages.
			double scaleFactor = widthScale > 0.7 ? 0.7 : widthScale;
	
			// Number of pages needed for the scaled tree height
			int totalPageCount = ( int ) Math.ceil( scaleFactor * treeHeight / pageHeight ); 
	
			if ( pageIndex >= totalPageCount ) { 
				return Printable.NO_SUCH_PAGE; 
			} 
	
			g2d.translate( pf.getImageableX(), pf.getImageableY() ); 
			// The translation comes before the scale, so the page offset is in page units, not
			// tree units.
			g2d.translate( 0.0, -pageIndex * pageHeight ); 
			g2d.scale( scaleFactor, scaleFactor );

			print( g2d ); 
		}
		finally {
			RepaintManager.currentManager( this ).setDoubleBufferingEnabled( old );
		}

		return Printable.PAGE_EXISTS;
	}
	
	public void printWithOrientation( int orientation ) { 
		PrinterJob printJob = PrinterJob.getPrinterJob();

		PageFormat pf = new PageFormat(); 

		pf.setOrientation( orientation );

		printJob.setPrintable( this, pf ); 
		if ( printJob.printDialog() ) {
			try {
				printJob.print();
			}
			catch ( Exception e ) {
			}
		}
	}

	/**
	 * True when there is no model, the root is null, or the root has no children.
	 */
	public boolean isEmpty() {
		if ( getRootNode() != null ) {
			if ( getRootNode().getChildCount() <= 0 ) {
				return true;
			}
		}
		else {
			return true;
		}

		return false;
	}

	public void collapseAll() {
		// Goes bottom-up so collapsing a row never shifts the indices still to be visited.
		for ( int i = getRowCount() - 1; i >= 0; i-- )
			collapseRow( i );
	}

	@Override
	public void paint(Graphics graphics) {
		super.paint(graphics);
		if(isEmpty()){
			graphics.setColor(PdfUtil.hintColor);
			// Drawn after the tree so the hint sits on top, with its baseline one line height
			// down.
			graphics.drawString(emptyText, 5, graphics.getFontMetrics().getHeight());
		}
	}
	
	public void expandAll() {
		// getRowCount is read on every pass, so rows revealed by expanding are expanded too.
		for ( int i = 0; i < getRowCount(); i++ ) {
			expandRow( i );
		}
	}

	/**
	 * Shows the outline down to a depth: the top-level nodes are level 1, so expandToLevel(1)
	 * opens each top-level node to show its children and closes everything below them.
	 */
	public void expandToLevel( int level ) {
		collapseAll();
		// Rows revealed by expanding a row come right after it, so one forward pass reaches
		// every node down to the level.
		for ( int i = 0; i < getRowCount(); i++ ) {
			TreePath path = getPathForRow( i );
			// The path of a top-level node holds the hidden root and the node itself.
			if ( path.getPathCount() - 1 <= level )
				expandRow( i );
		}
	}

	private TreeNode getRootNode() {
		TreeModel treeModel = getModel();
		if ( treeModel != null ) {
			return (TreeNode) treeModel.getRoot();
		}

		return null;
	}

}
