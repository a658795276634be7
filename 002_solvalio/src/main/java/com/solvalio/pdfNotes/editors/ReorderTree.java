/*
 * Bookmark tree whose nodes can be moved by drag and drop, cut and pasted with the menu shortcut
 * key, or removed with Delete. While dragging, dragOver scrolls the tree near the pointer and
 * paints a line straight onto the tree's graphics where the nodes would land. drop then detaches
 * each dragged node and inserts it at that place, telling the DefaultTreeModel of every removal
 * and insertion. Cut keeps the selected nodes in clipboard and paste appends them under the
 * selected node. dragAllowed turns the keyboard edits off, and the selection model keeps added
 * selections among siblings.
 */
package com.solvalio.pdfNotes.editors;

import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.print.BookmarkTree;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.edit2.NoteTransferHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Vector;

import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ReorderTree extends BookmarkTree implements KeyListener, DropTargetListener
{

	/**
	 * Closest path under the pointer at the last dragOver.
	 */
	protected TreePath dropPath = null;
	/**
	 * <p>
	 * Displays a drop indicator line
	 */
	protected Rectangle2D dropIndicator = new Rectangle2D.Float();
	/**
	 * Colour of the drop line; setup replaces it with the tree foreground colour on modern Java.
	 */
	protected Color lineColor = (Color) UIManager.get("Tree.line");
	protected Point lastDragPoint = new Point();
	/**
	 * The drag payload must support this flavor; its data is read as a TreePath array.
	 */
	protected static final DataFlavor treePathFlavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType, "TreePath");

	/**
	 * <p>
	 * Nodes stored by a cut, inserted again by a paste.
	 */
	protected Vector<MutableTreeNode> clipboard;

	/**
	 * <p>
	 * Distance from the top within which a drag scrolls the tree up; also
	 * added to each side of the edge insets.
	 */
	private final static int EDGE_MARGIN = 12;

	/**
	 * When false, cut, paste and delete return at once and key presses are consumed.
	 */
	private boolean dragAllowed = true;

	public ReorderTree(PDFNotesBean aAnnotsManagerBean)
	{
		super();

		setup(aAnnotsManagerBean);
	}

	public void setup(PDFNotesBean pdfNotesBean)
	{
		this.setSelectionModel(new SiblingSelectionModel());
		if (JavaVersion.isModernJava())
			lineColor = (Color) UIManager.get("Tree.foreground");

		setDragEnabled(true);
		setTransferHandler(new NoteTransferHandler(pdfNotesBean));

		// The DropTarget constructor attaches it to this tree with this tree as listener, so the
		// local is not used afterwards.
		DropTarget dt = new DropTarget(this, this);

		addKeyListener(this);
	}

	protected void updateDropIndicator(Point pointValue)
	{
		// Scrolls the tree during a drag; with no rows the closest row is -1 and nothing happens.
		int selRow = getClosestRowForLocation(pointValue.x, pointValue.y);
		if (selRow < 0)
			return;
		Rectangle visibleRect = getBounds();
		// Scroll tree if needed.
		int scroll = pointValue.y + visibleRect.y;
		// visibleRect.y is negative once the tree is scrolled in a viewport, so scroll is the
		// pointer's distance from the visible top: scrolled by 200 with the pointer at y 205 gives
		// 5, within EDGE_MARGIN, so the row above is shown; elsewhere the row below is shown,
		// clamped to the last row.
		int scrollRow = scroll <= EDGE_MARGIN ? (selRow <= 0 ? 0 : selRow - 1) : (selRow < getRowCount() - 1 ? selRow + 1
				: selRow);

		TreePath selPath = getPathForRow(scrollRow);
		if (selPath != null)
		{
			Rectangle aRect = getPathBounds(selPath);
			if (aRect != null)
			{
				// Only an 8 px strip at the pointer's x is scrolled to, so the tree scrolls
				// vertically without jumping sideways.
				aRect.setBounds(new Rectangle(pointValue.x - 4, aRect.y, 8, aRect.height));
				scrollRectToVisible(aRect);

				if (accessibleContext != null)
				{
					((AccessibleJTree) accessibleContext).fireVisibleDataPropertyChange();
				}
			}
		}

	}

	public void dragEnter(DropTargetDragEvent e)
	{
	}

	public void dragExit(DropTargetEvent e)
	{
	}

	public void dropActionChanged(DropTargetDragEvent e)
	{
	}

	public void dragOver(DropTargetDragEvent e)
	{
		try
		{
			Point pointValue = e.getLocation();
			// Scrolling runs before the unchanged-point check, so it is not skipped while the
			// pointer holds still.
			updateDropIndicator(pointValue);
			
			// If the last point is the same as current, then don't repaint.
			if (pointValue.equals(lastDragPoint)) return;			
			this.lastDragPoint = pointValue;

			DropTargetContext dtc = e.getDropTargetContext();

			// Check if the transferable supports the tree path flavor.
			Transferable tr = new DropTargetDropEvent(dtc, e.getLocation(), 0, 0).getTransferable();
			// The transferable is reached through a drop event built from the drag's context.
			if (!tr.isDataFlavorSupported(treePathFlavor))
			{
				e.rejectDrag();
				// Repainting the last indicator's area erases the line drawn earlier.
				paintImmediately(dropIndicator.getBounds());
				return;
			}

			// Get the drop path and dragged paths.
			TreePath dropPath = getClosestPathForLocation(pointValue.x, pointValue.y);
			if (dropPath != this.dropPath)
			{
				this.dropPath = dropPath;
			}

			TreePath draggedPaths[] = (TreePath[]) tr.getTransferData(treePathFlavor);
			String errorStr = validateDrop(dropPath, draggedPaths);
			if (errorStr != null)
			{
				e.rejectDrag();
				paintImmediately(dropIndicator.getBounds());
				return;
			}

			// Paint drop position indicator.
			Rectangle pathRect = getPathBounds(dropPath);
			Rectangle parentRect;
			int dropRow = pathRect.x;
			// A pointer within 10 px of the row's left edge means dropping beside the node, so the
			// line starts from the parent's x; row at x 40, parent at x 20: pointer at 45 gives a
			// line from 40, pointer at 60 one from 60.
			if (pointValue.x < pathRect.x + 10)
			{
				parentRect = getPathBounds(dropPath.getParentPath());
				dropRow = parentRect.x;
			}
			
			
			// The old line is erased before the new one is filled; it is painted outside paint, so
			// any repaint also clears it.
			paintImmediately(dropIndicator.getBounds());			
			Graphics2D g = (Graphics2D) this.getGraphics();
			dropRow = dropRow + 20;
			// 2 px tall, just under the target row, running to the tree's right edge.
			dropIndicator.setRect(dropRow, pathRect.y + pathRect.getHeight(), getWidth() - dropRow, 2);
			g.setColor(lineColor);
			g.fill(dropIndicator);
			
			e.acceptDrag(e.getDropAction());
		} catch (UnsupportedFlavorException ufe)
		{
			e.rejectDrag();
		} catch (IOException ioe)
		{
			e.rejectDrag();
		}
	}

	public void drop(DropTargetDropEvent e)
	{
		Transferable tr = e.getTransferable();

		// Check if the transferable supports the tree path flavor.
		try
		{
			if (!tr.isDataFlavorSupported(treePathFlavor))
			{
				e.rejectDrop();
				paintImmediately(dropIndicator.getBounds());
				return;
			}

			Point pt = e.getLocation();
			TreePath dropPath = getClosestPathForLocation(pt.x, pt.y);
			Rectangle pathRect = getPathBounds(dropPath);

			TreeNode target = (TreeNode) dropPath.getLastPathComponent();
			TreeNode newParent = target;
			int index = 0;

			// Matches the indicator: by default the nodes become the first children of the target;
			// within 10 px of its left edge they go right after the target under its parent.
			if (pt.x < pathRect.x + 10)
			{
				TreeNode child = newParent;
				newParent = child.getParent();
				index = newParent.getIndex(child) + 1;
				dropPath = dropPath.getParentPath();
			}

			TreePath draggedPaths[] = (TreePath[]) tr.getTransferData(treePathFlavor);
			String errorStr = validateDrop(dropPath, getSelectionPaths());
			if (errorStr != null)
			{
				e.rejectDrop();
				paintImmediately(dropIndicator.getBounds());
				repaint();
				return;
			}

			if (draggedPaths != null)
			{
				for (int i = 0; i < draggedPaths.length; i++)
				{
					if (draggedPaths[i] == null)
						continue;
					TreeNode tp = (TreeNode) draggedPaths[i].getLastPathComponent();
					TreeNode parent = tp.getParent();
					if (parent == newParent)
					{
						int parentIndex = newParent.getIndex(tp);
						// Removing an earlier sibling shifts later ones up: children [A,B,C,D]
						// with A dropped after C gives index 3, lowered to 2, so A lands between C
						// and D.
						if (parentIndex < index)
						{
							index--;
						}
					}
					MutableTreeNode mtp = (MutableTreeNode) tp;
					MutableTreeNode dock = (MutableTreeNode) mtp.getParent();

					// A node that was not collapsed before the move is expanded again at its new
					// place.
					boolean expanded = isCollapsed(draggedPaths[i]);

					int removedIndex = dock.getIndex(mtp);
					dock.remove(mtp);
					((DefaultTreeModel) getModel()).nodesWereRemoved(dock, new int[] { removedIndex }, new Object[] { mtp });
					((MutableTreeNode) newParent).insert(mtp, index);
					((DefaultTreeModel) getModel()).nodesWereInserted(newParent, new int[] { index });

					expandToNode(newParent);
					if (!expanded)
						expandToNode(mtp);
					// Each further dragged node goes right after the one just inserted, keeping
					// their order.
					index++;
				}
			}
			e.acceptDrop(DnDConstants.ACTION_MOVE);
		} catch (IllegalStateException ipse)
		{
			e.rejectDrop();
			return;
		} catch (UnsupportedFlavorException ufe)
		{
			e.rejectDrop();
			return;
		} catch (IOException ieo)
		{
			e.rejectDrop();
			return;
		} finally
		{
			// The drop is reported complete in every case, rejections included.
			e.getDropTargetContext().dropComplete(true);
		}
	}

	public Insets getEdgeInsets()
	{
		Rectangle outer = getBounds();
		Rectangle inner = getParent().getBounds();

		// Each side is the gap between this tree's bounds and its parent's, plus EDGE_MARGIN; a
		// tree at y -200 in a parent at y 0 gives a top inset of 212.
		return new Insets(inner.y - outer.y + EDGE_MARGIN, inner.x - outer.x + EDGE_MARGIN, outer.height - inner.height
				- inner.y + outer.y + EDGE_MARGIN, outer.width - inner.width - inner.x + outer.x + EDGE_MARGIN);
	}

	public Vector<MutableTreeNode> getSelectedNodes()
	{
		TreePath selPaths[] = getSelectionPaths();
		Vector<MutableTreeNode> nodes = new Vector<MutableTreeNode>();

		if (selPaths != null)
		{
			for (int i = 0; i < selPaths.length; i++)
				nodes.add((MutableTreeNode) selPaths[i].getLastPathComponent());
			return nodes;
		}
		// Null, not an empty vector, when nothing is selected; callers test for null.
		return null;
	}

	protected String validateDrop(TreePath dropPath, TreePath draggedPaths[])
	{

		// Returns an error message, or null when the drop may go ahead; a drop on a dragged path
		// itself or anywhere inside its subtree is refused.
		if (dropPath == null)
			return "Invalid drop location.";

		if (draggedPaths == null)
			return null;

		for (int i = 0; i < draggedPaths.length; i++)
		{
			if (dropPath == draggedPaths[i])
				return "Destination cannot be same as source";

			if (draggedPaths[i].isDescendant(dropPath))
				return "Destination node cannot be a descendant.";

		}
		return null;
	}

	public void pasteNodes(boolean aSameModel)
	{
		if (!isDragAllowed()) return;

		if (clipboard == null || getSelectionPath() == null)
			return;

		// Append the clipboard nodes as the last children of the selected node.
		MutableTreeNode parent = (MutableTreeNode) getSelectionPath().getLastPathComponent();
		// Nodes are appended after the parent's existing children, in clipboard order.
		int childIndex = parent.getChildCount();

		for (int i = 0; i < clipboard.size(); i++)
		{
			MutableTreeNode tp = clipboard.get(i);
			if (tp != null)
			{
				parent.insert(tp, childIndex);

				((DefaultTreeModel) getModel()).nodesWereInserted(parent, new int[] { childIndex });

				childIndex = childIndex + 1;
			}
		}
		
		expandToNode(parent);
		// Emptied so the same nodes are pasted only once.
		clipboard = null;
	}

	public void cutSelection()
	{
		storeSelection(true);
	}

	public void storeSelection(boolean aDeleteRows)
	{
		if (!isDragAllowed()) return;

		if (getSelectedNodes() != null)
		{
			// Holds the node objects themselves, which paste reinserts.
			clipboard = getSelectedNodes();

			if (aDeleteRows)
			{
				deleteSelection(true);

				// Clear the selection
				setSelectionPath(null);
			}
		}
	}

	public void deleteSelection(boolean aDiscardClipboard)
	{
		if (!isDragAllowed()) return;

		Vector<MutableTreeNode> selNodes = getSelectedNodes();
		if (selNodes != null)
		{
			// After removal the selection moves to the first removed row's position, clamped to
			// the last remaining row.
			int row = getMinSelectionRow();

			for (int i = 0; i < selNodes.size(); i++)
			{
				MutableTreeNode tp = selNodes.get(i);
				MutableTreeNode parent = (MutableTreeNode) tp.getParent();

				// A node without a parent, such as the root, is left in place.
				if (parent != null)
				{
					int index = parent.getIndex(tp);
					parent.remove(tp);

					((DefaultTreeModel) getModel()).nodesWereRemoved(parent, new int[] { index }, new Object[] { tp });
				}
			}

			setSelectionRow(Math.min(getRowCount() - 1, row));
		}
	}

	public void keyPressed(KeyEvent aKeyEvent)
	{
		// The event is consumed, and each edit below is also blocked by its own dragAllowed check.
		if (!isDragAllowed()) aKeyEvent.consume();

		if (aKeyEvent.getKeyCode() == KeyEvent.VK_DELETE)
		{
			deleteSelection(false);
		} else if (aKeyEvent.getKeyCode() == KeyEvent.VK_X
				&& aKeyEvent.getModifiers() == Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())

		{
			// Modifiers must equal the menu shortcut mask exactly, so holding Shift as well does
			// nothing.
			cutSelection();
		} else if (aKeyEvent.getKeyCode() == KeyEvent.VK_V
				&& aKeyEvent.getModifiers() == Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())
		{
			pasteNodes(true);
		}
	}

	public void keyReleased(KeyEvent aKeyEvent)
	{
	}

	public void keyTyped(KeyEvent aKeyEvent)
	{
	}

	@Override
	public void resetModel()
	{
		super.resetModel();
		// Stored nodes belonged to the previous model, so they are dropped with it.
		clipboard = null;
	}
	
	
	public void setDragAllowed(boolean dragAllowed)
	{
		this.dragAllowed = dragAllowed;
	}

	public boolean isDragAllowed()
	{
		return dragAllowed;
	}

	class SiblingSelectionModel extends DefaultTreeSelectionModel
	{

		public SiblingSelectionModel()
		{
			super();
			this.setSelectionMode(DefaultTreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		}

		public void addSelectionPaths(TreePath[] paths)
		{
			// Only paths sharing the lead selection's parent are added; setSelectionPaths replaces
			// the selection unfiltered.
			super.addSelectionPaths(filterSiblingPaths(paths, getSelectionPath()));
		}

		public void setSelectionPaths(TreePath[] paths)
		{
			super.setSelectionPaths(paths);
		}

		public TreePath[] filterSiblingPaths(TreePath[] paths, TreePath selPath)
		{

			// If we are dealing with Null or an empty array. Return it as is
			if (paths == null || paths.length <= 0) return paths;

			TreePath parent = null;
			Vector<TreePath> temp = new Vector<TreePath>();
			int i = 0;
			// Get the parent determine the list
			if (selPath != null)
			{
				parent = selPath.getParentPath();
			} else
			{
				// With nothing selected, the first path fixes the parent and is always kept.
				parent = paths[0] != null ? paths[0].getParentPath() : null;
				if (parent != null)
				{
					temp.add(paths[0]);
					i = 1;
				}
			}

			// No parent
			if (parent == null) return paths;

			// Keeps only paths whose parent path is that same object.
			for (; i < paths.length; i++)
			{
				if (paths[i] != null && paths[i].getParentPath() == parent)
					temp.add(paths[i]);
			}

			paths = new TreePath[temp.size()];

			for (i = 0; i < temp.size(); i++)
				paths[i] = temp.get(i);

			return paths;
		}
	}
}
