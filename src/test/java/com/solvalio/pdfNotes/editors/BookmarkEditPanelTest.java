/*
 * Drives the bookmark panel with real Swing events on a shown frame: the bean goes into a visible
 * JFrame, a two-page document with one bookmark is loaded, and the panel is shown with page 2
 * current. choose right-clicks a tree row and fires a menu item, saved writes the document and
 * reads back the top-level titles, and editor finds the tree's inline text field. Every edit, undo
 * and redo is checked by saving and rereading, so each step starts from the state the one before
 * left.
 */
package com.solvalio.pdfNotes.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.swing.Edt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The bookmark panel of the editor: from its menu a bookmark of the current page is added, then
 * renamed in place and deleted, each one undoable edit that the saved file's outline holds.
 */
public class BookmarkEditPanelTest {

	/**
	 * One outline item, Start, goes to page 1, object 3, with /Fit; page 2 has no bookmark, so one
	 * made on page 2 can be told apart.
	 */
	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R /Outlines 5 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 300 200] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R >>")
			.obj(4, "<< /Type /Page /Parent 2 0 R >>")
			.obj(5, "<< /Type /Outlines /First 6 0 R /Last 6 0 R /Count 1 >>")
			.obj(6, "<< /Title (Start) /Parent 5 0 R /Dest [3 0 R /Fit] >>");

	/**
	 * Right-clicks row of the tree, then chooses the item of the panel's menu, as a click on it
	 * does: the menu closes, then the item acts.
	 */
	private static void choose(BookmarkEditPanel panel, int row, String item) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			BookmarkEditTree tree = panel.getEditTree();
			Rectangle r = tree.getRowBounds(row);
			// A button-3 press flagged as a popup trigger, 5 right and 3 down inside the row's
			// bounds, so it lands on that row.
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, r.x + 5, r.y + 3, 1, true, MouseEvent.BUTTON3));
			panel.getMenu().setVisible(false);
			// The cast requires every component of the menu to be a JMenuItem; each one whose text
			// equals item is clicked.
			for (Component c : panel.getMenu().getComponents())
				if (item.equals(((JMenuItem) c).getText()))
					((JMenuItem) c).doClick();
		});
	}

	/**
	 * The titles of the top bookmarks of the outline of the saved file.
	 */
	private static String saved(PDFNotesBean bean, Path dir, String name) throws Exception {
		String file = dir.resolve(name).toString();
		bean.saveDocument(file);
		// The root bookmark is cast to TreeNode, and each child's toString is taken as its title.
		TreeNode root = (TreeNode) new PdfResources(file, null).getRootBookmark();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < root.getChildCount(); i++)
			titles.append(i > 0 ? "," : "").append(root.getChildAt(i));
		return titles.toString();
	}

	/**
	 * Returns the first JTextField found depth first under tree, or null; the rename step relies
	 * on the tree's inline editor being such a field.
	 */
	private static JTextField editor(Container tree) {
		for (Component c : tree.getComponents()) {
			if (c instanceof JTextField)
				return (JTextField) c;
			if (c instanceof Container && editor((Container) c) != null)
				return editor((Container) c);
		}
		return null;
	}

	@Test
	void bookmarkOfTheCurrentPageIsAddedRenamedAndDeleted(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("in.pdf");
		Files.write(file, DOC.bytes());
		PDFNotesBean bean = Edt.make(PDFNotesBean::new);
		JFrame frame = new JFrame();
		try {
			SwingUtilities.invokeAndWait(() -> {
				frame.add(bean);
				frame.setSize(800, 600);
				frame.setVisible(true);
			});
			bean.loadPDF(file.toString());
			BookmarkEditPanel panel = (BookmarkEditPanel) bean.getBookmarkPanel();
			SwingUtilities.invokeAndWait(() -> {
				panel.setPaneVisible(true);
				// Page 2 is made current, so the bookmark created next goes to page 2.
				bean.setPage(2);
			});

			choose(panel, 0, "Create Bookmark");
			assertEquals("Start,Untitled", saved(bean, dir, "added.pdf"));
			// It goes to the page shown when it was made.
			PdfResources read = new PdfResources(dir.resolve("added.pdf").toString(), null);
			// The new bookmark is the outline's /Last; its destination sits in the /D array of an
			// /A action, not in /Dest as Start's does.
			PdfDictionary added = (PdfDictionary) ((PdfDictionary) read.getCatalog().get("Outlines")).get("Last");
			PdfArray destination = (PdfArray) ((PdfDictionary) added.get("A")).get("D");
			// assertSame: the destination's first entry must be the very dictionary the reader
			// gives for page 2, index 1.
			assertSame(read.getPdfPage(1).getPageDictionary(), destination.get(0));

			// Renamed in place: the title typed into the row.
			choose(panel, 1, "Rename");
			SwingUtilities.invokeAndWait(() -> {
				editor(panel.getEditTree()).setText("Intro");
				// stopEditing commits the typed title as one edit, which the undo below turns back
				// into Untitled.
				panel.getEditTree().stopEditing();
			});
			assertEquals("Start,Intro", saved(bean, dir, "renamed.pdf"));
			bean.getUndoManager().undo();
			assertEquals("Start,Untitled", saved(bean, dir, "unrenamed.pdf"));
			// Redo puts Intro back before the delete, so undoing the delete brings back Intro.
			bean.getUndoManager().redo();

			choose(panel, 1, "Delete");
			assertEquals("Start", saved(bean, dir, "deleted.pdf"));
			bean.getUndoManager().undo();
			assertEquals("Start,Intro", saved(bean, dir, "back.pdf"));
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
