/*
 * Builds a three-page PDF holding notes, a reply, a review state, a group, a hidden line and a
 * highlight. It loads the file into a CommentTree and walks the resulting DefaultMutableTreeNode
 * model by child indices. The tree has a node for each page with visible comments, rows for notes
 * and group heads under it, and reply rows under their note. The second test repeats the load with
 * a predicate that keeps only Alice's annotations.
 */
package com.solvalio.pdf.comment.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.NoteAnnotation;
import com.solvalio.pdfViewer.doc.ViewerDocument;
import com.solvalio.pdfViewer.panels.attachments.CommentGroup;
import com.solvalio.pdfViewer.panels.sidebar.CommentItem;
import com.solvalio.pdfViewer.resources.MiniPdf;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The comment tree of a document with comments of two authors on two pages: one node a page,
 * replies under the note they answer, the members of a group under one group node led by the
 * annotation they reply to; a review state is the note's state, not a row.
 */
public class CommentTreeTest {

	/**
	 * Objects 3, 4 and 5 are pages 1 to 3, and page 2 has no /Annots. /RT /Group makes object 12 a
	 * member of 13's group, and /F 2 sets the hidden flag on the line.
	 */
	static MiniPdf document() {
		return new MiniPdf().obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 /MediaBox [0 0 600 800] >>")
				.obj(3, "<< /Type /Page /Parent 2 0 R /Annots [10 0 R 11 0 R 12 0 R 13 0 R 14 0 R 15 0 R] >>")
				.obj(4, "<< /Type /Page /Parent 2 0 R >>")
				.obj(5, "<< /Type /Page /Parent 2 0 R /Annots [20 0 R] >>")
				.obj(10, "<< /Type /Annot /Subtype /Text /Rect [50 700 74 724] /T (Alice) /Contents (Check this) /NM (a) >>")
				.obj(11, "<< /Type /Annot /Subtype /Text /Rect [50 700 74 724] /T (Bob) /Contents (Done) /IRT 10 0 R /RT /R >>")
				.obj(12, "<< /Type /Annot /Subtype /Circle /Rect [300 300 400 400] /T (Alice) /IRT 13 0 R /RT /Group >>")
				.obj(13, "<< /Type /Annot /Subtype /Square /Rect [100 100 200 200] /T (Bob) /C [1 0 0] >>")
				.obj(14, "<< /Type /Annot /Subtype /Text /Rect [50 700 74 724] /T (Bob) /IRT 10 0 R /StateModel (Review) /State (Accepted) >>")
				.obj(15, "<< /Type /Annot /Subtype /Line /Rect [0 0 10 10] /L [0 0 10 10] /T (Alice) /F 2 >>")
				.obj(20, "<< /Type /Annot /Subtype /Highlight /Rect [50 50 150 70] /QuadPoints [50 70 150 70 50 50 150 50] /T (Bob) >>");
	}

	/**
	 * An empty path returns n's own user object; an index beyond a node's children makes
	 * getChildAt throw.
	 */
	static Object user(DefaultMutableTreeNode n, int... path) {
		for (int i : path)
			n = (DefaultMutableTreeNode) n.getChildAt(i);
		return n.getUserObject();
	}

	@Test
	void listsTheCommentsOfEachPageGroupedAsTheyReply(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("comments.pdf");
		Files.write(file, document().bytes());
		ViewerDocument doc = new ViewerDocument(file.toString(), null);

		CommentTree tree = new CommentTree();
		// A null filter loads every comment.
		tree.loadDocument(doc, null);
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();

		// pages 1 and 3; page 2 has no comments, the hidden line (/F 2) is no row
		assertEquals(2, root.getChildCount());
		// Page nodes hold page numbers counted from 1, as Integer user objects.
		assertEquals(1, user(root, 0));
		assertEquals(3, user(root, 1));
		DefaultMutableTreeNode page1 = (DefaultMutableTreeNode) root.getChildAt(0);
		// Six annotations on page 1 make two rows: the reply and the state go with the note, the
		// circle and square go into the group, and the hidden line is dropped.
		assertEquals(2, page1.getChildCount());

		// the note, its reply under it, its review state read as its state
		BaseAnnotation note = (BaseAnnotation) user(root, 0, 0);
		assertEquals("Alice", note.getCreator());
		assertEquals(1, page1.getChildAt(0).getChildCount());
		assertEquals("Done", ((CommentItem) user(root, 0, 0, 0)).getAnnotation().getContents());
		// The state annotation is no row; the note finds it by its state model name.
		assertEquals("Accepted", ((NoteAnnotation) note.getStateAnnotation("Review")).getState());

		// the group of Bob's square: the square first, then Alice's circle
		CommentGroup group = (CommentGroup) user(root, 0, 1);
		assertEquals("Square", group.getAnnotation().getSubtype());
		// The group's first child is the very square object that leads the group.
		assertSame(group.getAnnotation(), user(root, 0, 1, 0));
		// the circle, a reply of the square's thread, is no reply row under the square
		assertEquals(0, page1.getChildAt(1).getChildAt(0).getChildCount());
		assertEquals("Circle", ((BaseAnnotation) user(root, 0, 1, 1)).getSubtype());
		assertTrue(((BaseAnnotation) user(root, 0, 1, 1)).isGrouped());

		assertEquals("Highlight", ((BaseAnnotation) user(root, 1, 0)).getSubtype());
		// an unfiltered load opens the pages
		assertTrue(tree.isExpanded(new TreePath(page1.getPath())));
		// page 1, the note, the group, page 3, the highlight: threads and groups stay closed
		assertEquals(5, tree.getRowCount());
	}

	@Test
	void aFilterListsOnlyTheCommentsItAccepts(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("comments.pdf");
		Files.write(file, document().bytes());
		ViewerDocument doc = new ViewerDocument(file.toString(), null);

		CommentTree tree = new CommentTree();
		// The predicate receives each annotation, so Bob's are left out.
		tree.loadDocument(doc, a -> "Alice".equals(a.getCreator()));
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();

		// Bob's highlight alone on page 3: that page goes; Alice's circle keeps its group
		assertEquals(1, root.getChildCount());
		// Page 1 still has the note and the group, although the square leading the group is Bob's.
		assertEquals(2, root.getChildAt(0).getChildCount());
		// With the square's row gone, the circle becomes the group's first child.
		assertEquals("Circle", ((BaseAnnotation) user(root, 0, 1, 0)).getSubtype());
	}
}
