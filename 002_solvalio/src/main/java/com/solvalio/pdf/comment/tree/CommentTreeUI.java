/*
 * Lays out and drives the comment tree's rows. Each row is measured by laying out the renderer's
 * panel at the width left for it and reading back its preferred height. The listeners do nothing
 * until attachListeners is called, and detachListeners takes them off again. A resize and an
 * option change both go through refreshLayout, which clears the cached width and the cached sizes
 * so that the next getNodeDimensions pass measures every row again. A click is tested against a
 * renderer panel laid out at the row's bounds. Editing ends in completeEditing, which hands the
 * text to the tree and leaves the model alone.
 */
package com.solvalio.pdf.comment.tree;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.AbstractLayoutCache;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdfViewer.panels.attachments.CommentGroup;
import com.solvalio.pdfViewer.panels.sidebar.CommentItem;

/**
 * The UI of the comment tree. Its rows are CommentTreeCellRenderer panels whose contents wrap to
 * the width of the tree, so a row's height follows the width: the rows are measured at the width
 * left for them, and laid out again when the tree is resized or one of its show options changes.
 * An edit of a comment ends in the tree's "contentsChanged" event with the new contents; the
 * tree's model is not changed by it. The rows are drawn, not live components, so a click on a
 * row's check mark box or expand button is found here: the check mark ends in the tree's
 * "toggleCheckmark" event, the button opens or closes the row.
 */
public class CommentTreeUI extends BasicTreeUI {

	/**
	 * Only the seven show options named below lead to a new layout; any other property change of
	 * the tree is ignored here.
	 */
	private final PropertyChangeListener optionListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			String name = evt.getPropertyName();
			if (CommentTree.SHOW_AUTHOR_PROPERTY.equals(name) || CommentTree.SHOW_MODIFIED_PROPERTY.equals(name)
					|| CommentTree.SHOW_CHECKBOX_PROPERTY.equals(name) || CommentTree.SHOW_REVIEW_PROPERTY.equals(name)
					|| CommentTree.SHOW_LOCKED_PROPERTY.equals(name) || CommentTree.SHOW_SUBJECT_PROPERTY.equals(name)
					|| CommentTree.SHOW_CONNECTOR_PROPERTY.equals(name)) {
				refreshLayout();
			}
		}
	};

	/**
	 * Each resize drops the cached width, so the next measure reads the new visible width.
	 */
	private final ComponentAdapter resizeListener = new ComponentAdapter() {
		@Override
		public void componentResized(ComponentEvent e) {
			refreshLayout();
		}
	};

	/**
	 * Only a single left click is handled. The second click of a double click has a count of 2 and
	 * is ignored, so a row is not opened and then closed again.
	 */
	private final MouseAdapter rowButtonListener = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) {
				clickRowButton(e);
			}
		}
	};

	/**
	 * The width last read by availableWidth; -1 means it has not been read yet. refreshLayout sets
	 * it back to -1 so the next measure reads the tree again.
	 */
	private int layoutWidth = -1;

	@Override
	protected TreeCellRenderer createDefaultCellRenderer() {
		return new CommentTreeCellRenderer();
	}

	@Override
	protected TreeCellEditor createDefaultCellEditor() {
		return new CommentCellEditor();
	}

	/**
	 * Lays the rows out again when the tree's show options change or the tree is resized (the
	 * tree calls it while it is displayable).
	 */
	public void attachListeners() {
		tree.addPropertyChangeListener(optionListener);
		tree.addMouseListener(rowButtonListener);
		// the tree's width is the viewport's when it is scrolled
		Component c = tree.getParent() != null ? tree.getParent() : tree;
		c.addComponentListener(resizeListener);
	}

	public void detachListeners() {
		tree.removePropertyChangeListener(optionListener);
		tree.removeMouseListener(rowButtonListener);
		if (tree.getParent() != null) {
			tree.getParent().removeComponentListener(resizeListener);
		}
		// The listener is also removed from the tree itself, for the case where attachListeners
		// ran with no parent and added it there; removing a listener that was never added does
		// nothing.
		tree.removeComponentListener(resizeListener);
	}

	/**
	 * Measures every row again and repaints the tree.
	 */
	public void refreshLayout() {
		// Does nothing while the UI has no tree or layout cache, as before it is installed.
		if (tree == null || treeState == null) {
			return;
		}
		// The width must be cleared first: invalidateSizes makes the cache ask getNodeDimensions
		// about every row again, and those calls must read the new width, not the old one.
		layoutWidth = -1;
		treeState.invalidateSizes();
		// Recomputes the tree's preferred size from the new row heights, so an enclosing scroll
		// pane sees the new total height.
		updateSize();
		tree.repaint();
	}

	/**
	 * Takes up the tree's renderer again (after its look was updated) and lays the rows out anew.
	 */
	public void refreshRenderers() {
		updateRenderer();
		refreshLayout();
	}

	/**
	 * The width the rows may take: the visible width of the tree (its viewport's when scrolled).
	 */
	private int availableWidth() {
		// The width is read once per layout pass and cached, so all rows of a pass are measured at
		// the same width. Before the tree is shown its visible rectangle is empty and the tree's
		// own width is used; for example, a visible width of 0 in a tree 300 wide gives 300.
		if (layoutWidth < 0) {
			Rectangle r = tree.getVisibleRect();
			layoutWidth = r.width > 0 ? r.width : tree.getWidth();
		}
		return layoutWidth;
	}

	@Override
	protected AbstractLayoutCache.NodeDimensions createNodeDimensions() {
		return new NodeDimensionsHandler() {
			@Override
			public Rectangle getNodeDimensions(Object value, int row, int depth, boolean expanded, Rectangle size) {
				// Starts from the basic size, whose x is the row's indent.
				Rectangle r = super.getNodeDimensions(value, row, depth, expanded, size);
				if (r == null || tree == null || currentCellRenderer == null) {
					return r;
				}
				// This is the width left after the indent and the tree's side insets; for example,
				// 400 wide with x 36 and insets of 2 and 2 gives 360.
				int width = availableWidth() - r.x - tree.getInsets().left - tree.getInsets().right;
				// A tree that is not sized yet gives zero or less, and the basic size is kept
				// rather than wrapping the contents to nothing.
				if (width <= 0) {
					return r;
				}
				Component c = currentCellRenderer.getTreeCellRendererComponent(tree, value, tree.isRowSelected(row), expanded,
						treeModel.isLeaf(value), row, false);
				// Any other renderer component keeps its basic size.
				if (c instanceof CommentEditorPanel || c instanceof GroupRenderer) {
					// the contents wrap at the width given, and so set the height
					rendererPane.add(c);
					// The height is set very large so that only the width binds the layout; the
					// preferred height read after doLayout is then the wrapped height.
					c.setSize(width, Short.MAX_VALUE);
					c.doLayout();
					Dimension d = c.getPreferredSize();
					// The row takes the full width left, so the width it wraps at and the width it
					// is drawn at agree.
					r.width = width;
					r.height = d.height;
				}
				return r;
			}
		};
	}

	/**
	 * Ends an edit. A comment's new contents go to the tree's listeners (the "contentsChanged"
	 * event) instead of into the tree's model.
	 */
	@Override
	protected void completeEditing(boolean messageStop, boolean messageCancel, boolean messageTree) {
		// messageTree is the case where BasicTreeUI would write the editor's value into the model;
		// for a comment panel that write is replaced by the event. Groups, other trees and ends
		// with no message to the tree go the basic way.
		if (messageTree && editingPath != null && cellEditor != null && cellEditor.getCellEditorValue() instanceof CommentEditorPanel
				&& tree instanceof CommentTree) {
			// The path and the text are read before the edit is ended, because super clears
			// editingPath.
			TreePath path = editingPath;
			String contents = ((CommentEditorPanel) cellEditor.getCellEditorValue()).getContentsArea().getText();
			// Passing false keeps the basic code from writing the panel into the model.
			super.completeEditing(messageStop, messageCancel, false);
			((CommentTree) tree).fireContentsChanged(path, contents);
		} else {
			super.completeEditing(messageStop, messageCancel, messageTree);
		}
	}

	/**
	 * A click on the check mark box or the expand button of a comment row, as the row is drawn.
	 */
	private void clickRowButton(MouseEvent e) {
		// Null for a click beside all rows, which is then ignored.
		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		if (path == null || currentCellRenderer == null || !(tree instanceof CommentTree)) {
			return;
		}
		int row = tree.getRowForPath(path);
		Rectangle bounds = tree.getPathBounds(path);
		Component c = currentCellRenderer.getTreeCellRendererComponent(tree, path.getLastPathComponent(), tree.isRowSelected(row),
				tree.isExpanded(path), treeModel.isLeaf(path.getLastPathComponent()), row, false);
		if (!(c instanceof CommentEditorPanel)) {
			return;
		}
		CommentEditorPanel panel = (CommentEditorPanel) c;
		rendererPane.add(panel);
		// The row's panel is laid out at the row's drawn size, so its check mark box and expand
		// button sit where they were painted.
		panel.setBounds(0, 0, bounds.width, bounds.height);
		panel.doLayout();
		// Moves the click into the panel's coordinates; for example, a click at (120, 250) on a
		// row at (30, 240) is (90, 10) in the panel.
		int x = e.getX() - bounds.x, y = e.getY() - bounds.y;
		if (hits(panel.getCheckmarkBox(), x, y)) {
			// The user object may be a group, an item or the annotation itself; for a group or an
			// item, the annotation it holds goes with the event.
			Object o = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
			BaseAnnotation annotation = o instanceof CommentGroup ? ((CommentGroup) o).getAnnotation()
					: o instanceof CommentItem ? ((CommentItem) o).getAnnotation() : (BaseAnnotation) o;
			((CommentTree) tree).fireToggleCheckmark(path, annotation);
		} else if (hits(panel.getExpandButton(), x, y)) {
			if (tree.isExpanded(path)) {
				tree.collapsePath(path);
			} else {
				tree.expandPath(path);
			}
		}
	}

	/**
	 * Whether a point of the row panel lies on one of its shown parts (a direct child of it).
	 */
	private static boolean hits(JComponent c, int x, int y) {
		// A part that is not shown in the row takes no click, even if its bounds cover the point.
		return c.isVisible() && c.getBounds().contains(x, y);
	}
}
