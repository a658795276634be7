/*
 * Puts the editor in an 800 by 600 window, loads a one-page file and drives it as a user would.
 * Synthetic mouse presses go to the page view, or for the pencil to the AnnotationLayer that is
 * the root pane's glass pane, and menu items are clicked with doClick on the EDT. Results are read
 * from the page's live annotation list and then through the undo manager; the ink is also read
 * from a saved file loaded into a second bean. Points are compared through the view's
 * getViewTransform within 1.0, and each window is disposed in finally.
 */
package com.solvalio.pdfNotes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.appearance.InkAnnotation;
import com.solvalio.pdf.annotations.appearance.TextMarkupAnnotation;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.print.AnnotationLayer;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.contextmenus.PageViewContextMenuNotes;
import com.solvalio.pdfNotes.contextmenus.TextSelectionContextMenuNotes;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.swing.Edt;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A right click on a page of the editor opens its page menu; its Sticky Note item adds a note
 * where the click was, as one undoable edit; its Pencil item makes each drag over the page an ink
 * annotation along the drag, one undoable edit a stroke; the Highlight item of the menu over
 * selected text marks that text up.
 */
public class PageViewPanelNotesTest {

	/**
	 * A blank 300 by 200 page with no content and no annotations, so every annotation found was
	 * added by the test.
	 */
	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 200] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R >>");

	/**
	 * The same page size with Sales rose drawn in 12 pt Helvetica at 40, 120; this is the text the
	 * highlight test selects.
	 */
	private static final MiniPdf TEXT = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 200] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>")
			.obj(4, "<< /Length 41 >>\nstream\nBT /F1 12 Tf 40 120 Td (Sales rose) Tj ET\nendstream")
			.obj(5, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");

	/**
	 * The editor in a window, showing the document written to the folder.
	 */
	private static PDFNotesBean show(JFrame frame, MiniPdf doc, Path dir) throws Exception {
		Path file = dir.resolve("in.pdf");
		Files.write(file, doc.bytes());
		PDFNotesBean bean = Edt.make(PDFNotesBean::new);
		SwingUtilities.invokeAndWait(() -> {
			frame.add(bean);
			frame.setSize(800, 600);
			frame.setVisible(true);
		});
		// The bean is added and shown on the EDT, and only then is the file loaded, from the test
		// thread.
		bean.loadPDF(file.toString());
		return bean;
	}

	@Test
	void stickyNoteGoesWhereThePageWasRightClicked(@TempDir Path dir) throws Exception {
		JFrame frame = new JFrame();
		try {
			PDFNotesBean bean = show(frame, DOC, dir);
			PdfPage page = (PdfPage) bean.getDocument().getIPage(0);
			// getPageView takes 1 where getIPage takes 0; with a one-page file both reach the same
			// page.
			PageView view = (PageView) bean.getPageView(1);
			SwingUtilities.invokeAndWait(() -> {
				// A BUTTON3 press flagged as popup trigger at view point 100, 60 opens the page
				// menu that getPageContextMenu returns on the next line.
				view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 100, 60, 1, true, MouseEvent.BUTTON3));
				PageViewContextMenuNotes menu = (PageViewContextMenuNotes) bean.getPageViewPanel().getPageContextMenu();
				// As a click on the item does: the menu closes, then the item acts.
				menu.getPopupMenu().setVisible(false);
				menu.getStickyNoteMenuItem().doClick();
			});

			assertEquals(1, page.getAnnotations().size());
			Annotation note = page.getAnnotations().get(0);
			assertEquals("Text", note.getSubtype());
			// The expected corner is the clicked view point mapped by getViewTransform; the note's
			// rectangle must start within 1.0 of it in x and in y.
			Point2D at = view.getViewTransform().transform(new Point2D.Double(100, 60), null);
			assertEquals(at.getX(), note.getRectangle().getX(), 1.0);
			assertEquals(at.getY(), note.getRectangle().getY(), 1.0);
			// The new note is left selected, and a single undo removes it, so the menu item made
			// exactly one edit.
			assertEquals(1, bean.getAnnotationManager().getSelectedComponents().size());
			bean.getUndoManager().undo();
			assertEquals(0, page.getAnnotations().size());
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	void pencilDragBecomesAnInkAnnotation(@TempDir Path dir) throws Exception {
		JFrame frame = new JFrame();
		try {
			PDFNotesBean bean = show(frame, DOC, dir);
			PdfPage page = (PdfPage) bean.getDocument().getIPage(0);
			PageView view = (PageView) bean.getPageView(1);
			AnnotationLayer layer = (AnnotationLayer) bean.getRootPane().getGlassPane();
			// Three view points: the first is pressed and the others are dragged to; the release
			// below repeats the last one, so the stroke has exactly three vertices.
			int[][] drag = { { 50, 40 }, { 90, 70 }, { 130, 60 } };
			SwingUtilities.invokeAndWait(() -> {
				view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 100, 60, 1, true, MouseEvent.BUTTON3));
				PageViewContextMenuNotes menu = (PageViewContextMenuNotes) bean.getPageViewPanel().getPageContextMenu();
				menu.getPopupMenu().setVisible(false);
				menu.getPencilMenuItem().doClick();
				// The pencil takes the mouse over the pages on the layer above them.
				for (int i = 0; i < drag.length; i++) {
					// Each point is converted from the view's coordinates to the layer's, because
					// the events are dispatched to the layer.
					Point p = SwingUtilities.convertPoint(view, drag[i][0], drag[i][1], layer);
					int id = i == 0 ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_DRAGGED;
					layer.dispatchEvent(new MouseEvent(layer, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
				}
				Point end = SwingUtilities.convertPoint(view, 130, 60, layer);
				// The release carries no button mask and ends the stroke.
				layer.dispatchEvent(new MouseEvent(layer, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, end.x, end.y, 1, false, MouseEvent.BUTTON1));
			});

			assertEquals(1, page.getAnnotations().size());
			InkAnnotation ink = (InkAnnotation) page.getAnnotations().get(0);
			assertEquals(1, ink.getGestures().getGestureCount());
			assertEquals(drag.length, ink.getGestures().getGesture(0).getVertexCount());
			for (int i = 0; i < drag.length; i++) {
				// Each vertex must match its drag point mapped by getViewTransform, within 1.0.
				Point2D at = view.getViewTransform().transform(new Point2D.Double(drag[i][0], drag[i][1]), null);
				assertEquals(at.getX(), ink.getGestures().getGesture(0).getVertex(i).getX(), 1.0);
				assertEquals(at.getY(), ink.getGestures().getGesture(0).getVertex(i).getY(), 1.0);
			}
			Point2D first = ink.getGestures().getGesture(0).getVertex(0);
			// The annotation's rectangle has to enclose the stroke; the check uses the first
			// vertex.
			assertTrue(ink.getRectangle().contains(first.getX(), first.getY()));
			// Undo and redo remove and restore the whole stroke as one edit.
			bean.getUndoManager().undo();
			assertEquals(0, page.getAnnotations().size());
			bean.getUndoManager().redo();
			assertEquals(1, page.getAnnotations().size());

			Path saved = dir.resolve("out.pdf");
			bean.saveDocument(saved.toString());
			// A second bean, not in a window, reads the saved file, so the ink is checked as
			// stored rather than as held in memory.
			PDFNotesBean reader = Edt.make(PDFNotesBean::new);
			reader.loadPDF(saved.toString());
			// The page view reads the page's annotations before it adds their components; read them
			// only then, not at the same time.
			PageView readerView = (PageView) reader.getPageView(1);
			// Polls every 100 ms for up to 100 rounds, about ten seconds, until the view has added
			// components.
			for (int i = 0; i < 100 && readerView.getComponentCount() == 0; i++)
				Thread.sleep(100);
			InkAnnotation back = (InkAnnotation) ((PdfPage) reader.getDocument().getIPage(0)).getAnnotations().get(0);
			// One stroke of x, y pairs, y counted up from the bottom of the 200 high page.
			PdfArray inkList = (PdfArray) back.getDictionary().getResolved("InkList");
			assertEquals(1, inkList.size());
			PdfArray stroke = (PdfArray) inkList.get(0);
			// Two numbers per vertex, so three vertices give six.
			assertEquals(2 * drag.length, stroke.size());
			assertEquals(first.getX(), ((PdfNumber) stroke.get(0)).doubleValue(), 0.01);
			// x is stored as it is, while y is flipped against the 200 high page: a vertex at y 40
			// would be written as 160.
			assertEquals(200 - first.getY(), ((PdfNumber) stroke.get(1)).doubleValue(), 0.01);
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	void highlightItemMarksUpTheSelectedText(@TempDir Path dir) throws Exception {
		JFrame frame = new JFrame();
		try {
			PDFNotesBean bean = show(frame, TEXT, dir);
			PdfPage page = (PdfPage) bean.getDocument().getIPage(0);
			PageView view = (PageView) bean.getPageView(1);
			// A rectangle covering the whole 300 by 200 page selects all of its text, here Sales
			// rose.
			view.selectTextInArea(new Rectangle2D.Double(0, 0, 300, 200));
			SwingUtilities.invokeAndWait(() -> ((TextSelectionContextMenuNotes) bean.getPageViewPanel().getTextSelectionContextMenu()).getHighlightMenuItem().doClick());

			assertEquals(1, page.getAnnotations().size());
			Annotation highlight = page.getAnnotations().get(0);
			assertEquals("Highlight", highlight.getSubtype());
			// The highlight takes the selected text as its contents.
			assertEquals("Sales rose", highlight.getContents());
			// Top corners first, as the highlight's shape takes them: else it has no height.
			Point2D[] quad = ((TextMarkupAnnotation) highlight).getQuadList().get(0);
			assertTrue(quad[0].getY() < quad[2].getY());
			assertTrue(((TextMarkupAnnotation) highlight).createHighlightShape(0, 0, quad).getBounds2D().getHeight() > 5);
			// Making the highlight clears the view's text selection, and a single undo removes the
			// annotation.
			assertNull(view.getTextSelection());
			bean.getUndoManager().undo();
			assertEquals(0, page.getAnnotations().size());
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
