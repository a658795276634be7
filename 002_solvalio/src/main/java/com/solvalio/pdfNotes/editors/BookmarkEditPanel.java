package com.solvalio.pdfNotes.editors;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.GotoPageAction;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PermissionChecks;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.print.SidePaneToolBar;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.edit.BookmarkCreation;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;
import com.solvalio.pdfViewer.panels.attachments.BookmarkNavigator;
import com.solvalio.pdfViewer.panels.attachments.BookmarkTreePanel;
import com.solvalio.pdfViewer.panels.comments.BookmarkNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The bookmark panel of the editor: its tree edits the bookmarks (BookmarkEditTree: drag to move,
 * Delete key, a title typed in place), and its menu (right click) adds a bookmark that goes to the
 * current page after the selected one, renames, deletes, and shows the properties of the selected
 * bookmarks. Each change is one undoable edit.
 */
public class BookmarkEditPanel extends BookmarkTreePanel {
	private JPopupMenu menu;
	private JMenuItem createItem, renameItem, deleteItem, propertiesItem;

	public BookmarkEditPanel(BookmarkNavigator navigator, PDFNotesBean bean, SidePaneToolBar toolBar, JPanel content) {
		super(navigator, bean, toolBar, content);
	}

	@Override
	protected void initBookmarkTree() {
		setBookmarkTree(new BookmarkEditTree((PDFNotesBean) viewer));
	}

	/**
	 * The panel is offered for a document that may be changed even when it has no bookmarks yet,
	 * so that its menu can add the first one (unless the host's policy keeps it inactive).
	 */
	@Override
	public boolean resolveActive(boolean desiredActive) {
		return super.resolveActive(desiredActive || (document != null && PermissionChecks.allowsChangeDocument(document)));
	}

	public BookmarkEditTree getEditTree() {
		return (BookmarkEditTree) getBookmarkTree();
	}

	public JPopupMenu getMenu() {
		if (menu == null) {
			menu = new JPopupMenu();
			ActionListener listener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					menuItemChosen(e.getSource());
				}
			};
			createItem = new JMenuItem(Messages.getString("CreateBookmark")); //$NON-NLS-1$
			renameItem = new JMenuItem(Messages.getString("Rename")); //$NON-NLS-1$
			deleteItem = new JMenuItem(Messages.getString("Delete")); //$NON-NLS-1$
			propertiesItem = new JMenuItem(Messages.getString("Properties") + "..."); //$NON-NLS-1$ //$NON-NLS-2$
			JMenuItem[] items = { createItem, renameItem, deleteItem, propertiesItem };
			for (int i = 0; i < items.length; i++) {
				items[i].addActionListener(listener);
				menu.add(items[i]);
			}
		}
		return menu;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (e.isPopupTrigger())
			showMenu(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger())
			showMenu(e);
	}

	/**
	 * Shows the menu on the row under the mouse, selecting that row unless it is selected already.
	 */
	private void showMenu(MouseEvent e) {
		BookmarkEditTree tree = getEditTree();
		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		if (path != null && !tree.isPathSelected(path))
			tree.setSelectionPath(path);
		int selected = tree.getSelectionCount();
		boolean editable = document != null && PermissionChecks.allowsChangeDocument(document);
		getMenu();
		createItem.setEnabled(editable);
		renameItem.setEnabled(editable && selected == 1);
		deleteItem.setEnabled(editable && selected > 0);
		propertiesItem.setEnabled(selected > 0);
		menu.show(tree, e.getX(), e.getY());
	}

	private void menuItemChosen(Object item) {
		BookmarkEditTree tree = getEditTree();
		if (item == createItem) {
			createBookmark();
		} else if (item == renameItem) {
			tree.startEditingAtPath(tree.getSelectionPath());
		} else if (item == deleteItem) {
			tree.deleteSelection(false);
		} else if (item == propertiesItem) {
			List nodes = tree.getSelectedNodes();
			new BookmarkPropertiesController().show((PDFNotesBean) viewer, nodes);
		}
	}

	/**
	 * Adds a bookmark that goes to the current page: after the selected bookmark, or last when
	 * none is selected (in a document without bookmarks, the first one of a new outline). The new
	 * bookmark's title is then open for typing.
	 */
	private void createBookmark() {
		BookmarkEditTree tree = getEditTree();
		if (!(tree.getModel().getRoot() instanceof BookmarkNode)) {
			try {
				PdfDictionary catalog = ((PDFDocumentImpl) document).getCatalog();
				PdfDictionary outlines = new PdfDictionary();
				outlines.put("Type", new PdfName("Outlines")); //$NON-NLS-1$ //$NON-NLS-2$
				catalog.putReference("Outlines", outlines); //$NON-NLS-1$
				((DefaultTreeModel) tree.getModel()).setRoot(new BookmarkNode(null, outlines, catalog, document, null, null, true));
			} catch (PDFException e) {
				MessageDialog.showErrorWithException(this, Messages.getString("CreateBookmark"), e.getMessage(), e); //$NON-NLS-1$
				return;
			}
		}
		BookmarkNode parent = (BookmarkNode) tree.getModel().getRoot();
		int index = parent.getChildCount();
		TreePath selection = tree.getSelectionPath();
		if (selection != null && selection.getParentPath() != null && selection.getParentPath().getLastPathComponent() instanceof BookmarkNode) {
			parent = (BookmarkNode) selection.getParentPath().getLastPathComponent();
			index = parent.getIndex((BookmarkNode) selection.getLastPathComponent()) + 1;
		}
		BookmarkCreation creation = new BookmarkCreation(parent, index, Messages.getString("Untitled"), new GotoPageAction(viewer.getPageNumber()), tree); //$NON-NLS-1$
		try {
			((PDFNotesBean) viewer).getUndoManager().performEdit(creation);
		} catch (PDFException e) {
			MessageDialog.showErrorWithException(this, creation.getEditName(), e.getMessage(), e);
		}
	}
}
