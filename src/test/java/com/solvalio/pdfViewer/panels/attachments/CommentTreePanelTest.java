/*
 * Builds a one-page PDF with two notes that each have one reply, opens it in a viewer inside a
 * visible window, and checks the comments tree. The helper shown writes the file and loads it on
 * the event thread. The helper comments then polls until the tree's root has a page node, and
 * group reads that page's children. Every read of Swing state and every assertion runs through
 * Edt.run, and each test disposes its window in a finally block.
 */
package com.solvalio.pdfViewer.panels.attachments;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.swing.Edt;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The viewer's comments panel on a page with two notes, each answered once, so each is a group:
 * selecting both groups selects both notes on the page, and a note is shown as it is written, on
 * its two lines.
 */
public class CommentTreePanelTest {

	/**
	 * Objects 11 and 13 carry /IRT, so each answers 10 and 12 in turn, and the tree lists two
	 * groups rather than four notes. The first note's contents hold <, & and an escaped newline,
	 * which the rendering test looks for after HTML escaping.
	 */
	private static final MiniPdf NOTES = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 612 792] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /Annots [10 0 R 11 0 R 12 0 R 13 0 R] >>")
			.obj(10, "<< /Type /Annot /Subtype /Text /Rect [50 700 74 724] /T (Alice) /Contents (1 < 2 & 3\\nnext) >>")
			.obj(11, "<< /Type /Annot /Subtype /Text /Rect [50 600 74 624] /T (Bob) /Contents (Done) /IRT 10 0 R >>")
			.obj(12, "<< /Type /Annot /Subtype /Text /Rect [300 700 324 724] /T (Bob) /Contents (See here) >>")
			.obj(13, "<< /Type /Annot /Subtype /Text /Rect [300 600 324 624] /T (Alice) /Contents (Yes) /IRT 12 0 R >>");

	/** The viewer in a window, showing the file */
	private static PDFViewerBean shown(Path dir, JFrame[] frame) throws Exception {
		Path file = dir.resolve("notes.pdf");
		Files.write(file, NOTES.bytes());
		PDFViewerBean bean = Edt.make(PDFViewerBean::new);
		Edt.run(() -> {
			// The frame goes into the caller's one-element array, since a lambda can only capture
			// effectively final locals; the finally block then disposes it even when a later step
			// fails.
			frame[0] = new JFrame();
			frame[0].getContentPane().add(bean);
			frame[0].setSize(1000, 800);
			frame[0].setVisible(true);
			bean.loadPDF(file.toString());
		});
		return bean;
	}

	/** The comments tree, once it lists the page */
	private static JTree comments(PDFViewerBean bean) throws Exception {
		JTree tree = ((CommentTreePanel) bean.getCommentPanel()).getCommentTree();
		boolean[] listed = new boolean[1];
		// Polls up to 100 times at 50 ms, about five seconds. If the page never appears, the loop
		// just ends and the test fails later in group, when it reads child 0.
		for (int i = 0; i < 100 && !listed[0]; i++) {
			Thread.sleep(50);
			// The boolean array carries the answer out of the lambda run on the event thread.
			Edt.run(() -> listed[0] = ((DefaultMutableTreeNode) tree.getModel().getRoot()).getChildCount() > 0);
		}
		return tree;
	}

	private static DefaultMutableTreeNode group(JTree tree, int index) {
		// Child 0 of the root is the document's only page, and its children are the reply groups
		// in tree order.
		DefaultMutableTreeNode page = (DefaultMutableTreeNode) ((DefaultMutableTreeNode) tree.getModel().getRoot()).getChildAt(0);
		return (DefaultMutableTreeNode) page.getChildAt(index);
	}

	@Test
	void selectingTwoGroupsSelectsBothNotes(@TempDir Path dir) throws Exception {
		JFrame[] frame = new JFrame[1];
		PDFViewerBean bean = shown(dir, frame);
		try {
			JTree tree = comments(bean);
			CommentGroup[] groups = new CommentGroup[2];
			// the page's annotations get their components once the page is laid out
			for (int i = 0; i < 100 && (groups[1] == null || groups[1].getAnnotation().getComponent() == null); i++) {
				// Both groups are read together, but the loop only waits until the second group's
				// annotation has a component.
				Thread.sleep(50);
				Edt.run(() -> {
					groups[0] = (CommentGroup) group(tree, 0).getUserObject();
					groups[1] = (CommentGroup) group(tree, 1).getUserObject();
				});
			}
			Edt.run(() -> {
				// Both paths are set in one call, so the selection holds two paths at once. The
				// annotation manager must then hold both groups' components.
				tree.setSelectionPaths(new TreePath[] { new TreePath(group(tree, 0).getPath()), new TreePath(group(tree, 1).getPath()) });

				assertTrue(bean.getAnnotationManager().getSelectedComponents().contains(groups[0].getAnnotation().getComponent()));
				assertTrue(bean.getAnnotationManager().getSelectedComponents().contains(groups[1].getAnnotation().getComponent()));
			});
		} finally {
			SwingUtilities.invokeAndWait(() -> frame[0].dispose());
		}
	}

	@Test
	void aNoteIsShownAsWrittenOnItsLines(@TempDir Path dir) throws Exception {
		JFrame[] frame = new JFrame[1];
		PDFViewerBean bean = shown(dir, frame);
		try {
			JTree tree = comments(bean);
			Edt.run(() -> {
				CommentRowRenderer renderer = (CommentRowRenderer) tree.getCellRenderer();
				// The arguments are not selected, expanded, not a leaf, row 1 and no focus. The
				// renderer fills noteComponent for group 0, whose note holds the special
				// characters.
				renderer.getTreeCellRendererComponent(tree, group(tree, 0), false, true, false, 1, false);
				String label = ((JLabel) renderer.noteComponent).getText();

				// The label text is HTML, so < and & from the note must come through escaped. The
				// newline must become a real <br> tag, not an escaped one.
				assertTrue(label.contains("&lt;") && label.contains("&amp;"), label);
				assertTrue(label.contains("<br>") && !label.contains("&lt;br&gt;"), label);
			});
		} finally {
			SwingUtilities.invokeAndWait(() -> frame[0].dispose());
		}
	}
}
