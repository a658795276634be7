/*
 * Turns delete or cut, paste, and drag-and-drop moves in a tree of nodes into undoable compound
 * edits. Each operation builds a Vector of per-node edits (TreeNodeRemoval, TreeNodeInsertion or
 * MoveNodeEdit), wraps them in one CompoundEdit with a display name, and runs it through the notes
 * bean's undo manager, so a single undo reverts the whole operation. A PDFException from that step
 * is only printed, and the method then carries on. Subclasses supply the names shown for drops and
 * deletes.
 */
package com.solvalio.pdfNotes.editors;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.edit.TreeNodeInsertion;
import com.solvalio.pdfNotes.edit.MoveNodeEdit;
import com.solvalio.pdfNotes.edit.TreeNodeRemoval;
import com.solvalio.pdfViewer.undo.CompoundEdit;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.io.IOException;
import java.util.Vector;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

public abstract class NodeTransferHandler extends ReorderTree { 
	
	protected final PDFNotesBean notesBean;
	
	public NodeTransferHandler(PDFNotesBean notesBean) {
		super(notesBean);
		this.notesBean = notesBean;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void deleteSelection(boolean cut) {
		if (!isDragAllowed()) {
			return;
		}
		
		// The starting row is read before any node is removed so the selection can be put back
		// near the same place afterwards.
		Vector pathsToDelete = getSelectedNodes();

		if (pathsToDelete != null && pathsToDelete.size() > 0) {			
			Vector deleteEdits = new Vector();
			int row = getMinSelectionRow();
			
			for (int i=0; i < pathsToDelete.size(); i++) {				
				MutableTreeNode node = (MutableTreeNode) pathsToDelete.get(i);
				MutableTreeNode parent = (MutableTreeNode) node.getParent();
				// A node without a parent, such as the root, gets no removal edit and stays in the
				// tree.
				if (parent != null) {
					deleteEdits.add(new TreeNodeRemoval(parent, node, this));
				}
			}
							
			try {
				CompoundEdit ce = new CompoundEdit(deleteEdits);
				if (cut) {
					ce.setPresentationName(Messages.getMessage("Cut")); //$NON-NLS-1$ 
				} else {
					ce.setPresentationName(getDeleteLabel());
				}
				notesBean.getUndoManager().performEdit(ce);
			} catch (PDFException e) {
				e.printStackTrace();
			}
			// Clamps to the last remaining row; for example, if the first selected row was 5 and
			// only 5 rows remain, min(4, 5) selects row 4.
			setSelectionRow(Math.min(getRowCount()-1, row));
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void pasteNodes(boolean makeChild) {
		if (!isDragAllowed()) {
			return;
		}
		// check for something to paste
		if (clipboard != null && getSelectionPath() != null) {
			MutableTreeNode parent = (MutableTreeNode) getSelectionPath().getLastPathComponent();			
			
			int childCount;
			// Picks the insertion index: with the third child (index 2) selected and makeChild
			// false, pasting starts at index 3 of its parent; when the selection is the root,
			// pasting always goes to the end of its children.
			if (makeChild || parent.getParent() == null) {
				childCount = parent.getChildCount(); //paste at end of children
			} else {
				childCount = parent.getParent().getIndex(parent) + 1; //paste after selection sibling
			}
			// The target is switched to the parent only after the index is computed, because that
			// index comes from the selected node's own position.
			if (!makeChild && parent.getParent() != null) {
				parent = (MutableTreeNode) parent.getParent();
			}

			Vector pasteEdits = new Vector();
			for (int i=0; i < clipboard.size(); i++) {
				MutableTreeNode current = clipboard.get(i);				
				if (current != null) {					
					pasteEdits.add(new TreeNodeInsertion(parent, current, childCount, this));
					// The index advances only for non-null entries, so the pasted nodes stay next
					// to each other in clipboard order.
					childCount++;
				}
			}								
			
			try {
				CompoundEdit ce = new CompoundEdit(pasteEdits);
				ce.setPresentationName(Messages.getMessage("Paste")); //$NON-NLS-1$ 
				notesBean.getUndoManager().performEdit(ce);
			} catch (PDFException e) {
				e.printStackTrace();
			}						
			
			// The clipboard is cleared, so each clipboard content is pasted at most once.
			clipboard = null;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void drop(DropTargetDropEvent dtde) {
		Transferable tr = dtde.getTransferable();
        try {
			if (!(tr.isDataFlavorSupported(treePathFlavor))) {
				dtde.rejectDrop();
				paintImmediately(dropIndicator.getBounds());
				return;
			}
            Point loc = dtde.getLocation();
            TreePath destinationPath = getClosestPathForLocation(loc.x, loc.y);			
			
			Rectangle dropRow = getPathBounds(destinationPath);
			
			MutableTreeNode parent = (MutableTreeNode) destinationPath.getLastPathComponent();
			int row = 0;
			// A drop within 10 pixels of the row's left edge makes the nodes siblings placed after
			// the target; otherwise row stays 0 and they become the target's first children.
			if (loc.x < dropRow.x + 10 && parent.getParent() != null) { //drop to be sibling of selection path
				row = parent.getParent().getIndex(parent) + 1;
				destinationPath = destinationPath.getParentPath();
				parent = (MutableTreeNode) parent.getParent();
			}
			
			TreePath[] paths = (TreePath[]) tr.getTransferData(treePathFlavor);
            
			// Validation is done against the tree's current selection, not against the paths read
			// from the Transferable.
			if (validateDrop(destinationPath, getSelectionPaths()) != null) { //path is included in selected paths
				dtde.rejectDrop();
				paintImmediately(dropIndicator.getBounds());
				repaint();
				return;
			}
			
            if (paths != null && paths.length > 0) {           	
            	Vector dropEdits = new Vector();
    			for (int i=0; i < paths.length; i++) {
    				TreePath path = paths[i];
    				if (path != null) {
    					MutableTreeNode current = (MutableTreeNode) path.getLastPathComponent();
    					// Example: moving the child at index 1 to row 4 of the same parent gives
    					// row 3, since removing it first shifts the later children one place left.
    					if (current.getParent() == parent && parent.getIndex(current) < row) {
    						row--; //account for node removal subsequent to destination index
    					}
    					
    					MutableTreeNode source = (MutableTreeNode) current.getParent();
    					dropEdits.add(new MoveNodeEdit(this, source, parent, current, row));
    					// Each following node goes just after the one before it, keeping the
    					// dragged order.
    					row++;
    				}
    			}								
        		try {
					CompoundEdit compoundEdit = new CompoundEdit(dropEdits);
					compoundEdit.setPresentationName(getPasteLabel());
					this.notesBean.getUndoManager().performEdit(compoundEdit);
				} catch (PDFException e) {
					e.printStackTrace();
				}
            }
            // The drop is accepted even when no paths were transferred and no edit was made.
            dtde.acceptDrop(DnDConstants.ACTION_MOVE);
        } catch (IllegalStateException e) {
            dtde.rejectDrop();
        } catch (UnsupportedFlavorException ufe) {
            dtde.rejectDrop();
        } catch (IOException ieo) {
            dtde.rejectDrop();
        } finally {
        	// Runs on every path, rejected drops included, so the drag always ends with
        	// dropComplete(true).
        	dtde.getDropTargetContext().dropComplete(true);
        }      
	}	

	/**
	 * Display name for the compound edit that a drop creates.
	 */
	protected abstract String getPasteLabel();
	
	/**
	 * Display name for a delete that is not a cut.
	 */
	protected abstract String getDeleteLabel();
}
