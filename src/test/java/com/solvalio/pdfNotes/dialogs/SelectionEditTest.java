/*
 * Opens one page with a note and two squares in a shown PDFNotesBean and paints its page view once
 * so that the annotation components exist. It then posts mouse events straight to those components
 * or clicks tool bar buttons, all on the Swing event thread. The fields frame, bean and view are
 * set by open and shared by the helpers, so open must run first in each test. Distances are
 * compared in page units, where n view pixels are n / scale() units.
 */
package com.solvalio.pdfNotes.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdf.print.PdfConstants;
import com.solvalio.pdfNotes.AnnotAlignmentToolbar;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.swing.Edt;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The editor's selection, driven by mouse events posted to the annotations as a user's would
 * come: a note is selected and dragged, a square resized by its corner handle, two squares lined
 * up by the alignment tool bar; each change is one edit that undo and redo give back exactly.
 */
public class SelectionEditTest {

	/**
	 * The annotations in /Annots order: the note at index 0, square A at 1 and square B at 2, as
	 * the tests take them.
	 */
	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 400 300] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /Annots [4 0 R 5 0 R 6 0 R] >>")
			.obj(4, "<< /Type /Annot /Subtype /Text /Rect [60 200 80 220] /Contents (N) /F 4 >>")
			.obj(5, "<< /Type /Annot /Subtype /Square /Rect [100 150 200 230] /C [1 0 0] /Contents (A) /F 4 >>")
			.obj(6, "<< /Type /Annot /Subtype /Square /Rect [250 60 330 120] /C [0 0 1] /Contents (B) /F 4 >>");

	private JFrame frame;
	private PDFNotesBean bean;
	private PageView view;

	private Vector<Annotation> open(Path dir) throws Exception {
		Path file = dir.resolve("in.pdf");
		Files.write(file, DOC.bytes());
		bean = Edt.make(PDFNotesBean::new);
		frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			frame.add(bean);
			frame.setSize(900, 700);
			frame.setVisible(true);
		});
		bean.loadPDF(file.toString());
		view = (PageView) bean.getPageView(1);
		// The view is painted once on the event thread so that it makes its annotation components
		// before open returns, with no polling.
		SwingUtilities.invokeAndWait(() -> view.paint(view.getGraphics()));
		return ((PdfPage) bean.getDocument().getIPage(0)).getAnnotations();
	}

	/** Pixels of the page view per page unit. */
	private double scale() {
		return ((PdfConstants) view).getScale();
	}

	private static Rectangle2D rect(Annotation a) {
		// Cloned so that a rectangle taken before an edit keeps its values whatever the edit later
		// does to the annotation.
		return (Rectangle2D) a.getRectangle().clone();
	}

	/**
	 * A left press on target at the page view's point from, drags to from + (dx, dy) in steps and
	 * a release; each event is given to target in its coordinates of that moment, as it moves.
	 */
	private void drag(JComponent target, Point from, int dx, int dy) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Six events: a press, then five drags at fifths of the distance. With dx 40 the x
			// offsets are 0, 8, 16, 24, 32 and 40, and integer division keeps each step whole.
			for (int i = 0; i <= 5; i++) {
				// The point is converted again at each step because the target moves under the
				// drag, so its coordinates for the same view point change.
				Point p = SwingUtilities.convertPoint(view, from.x + dx * i / 5, from.y + dy * i / 5, target);
				int id = i == 0 ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_DRAGGED;
				target.dispatchEvent(new MouseEvent(target, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
			}
			Point end = SwingUtilities.convertPoint(view, from.x + dx, from.y + dy, target);
			// The release carries no button mask and lands at the end point, in the target's
			// coordinates after the last drag.
			target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, end.x, end.y, 1, false, MouseEvent.BUTTON1));
		});
	}

	private void undo() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				bean.getUndoManager().undo();
			} catch (Exception e) {
				// A Runnable cannot throw checked exceptions, so they are wrapped here;
				// invokeAndWait then rethrows them on the test thread.
				throw new RuntimeException(e);
			}
		});
	}

	private void redo() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				bean.getUndoManager().redo();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	void draggedNoteMovesByTheDistanceInPageUnits(@TempDir Path dir) throws Exception {
		try {
			Vector<Annotation> annots = open(dir);
			Annotation note = annots.get(0);
			JComponent comp = note.getComponent();
			Rectangle2D before = rect(note);
			Point grab = SwingUtilities.convertPoint(comp, comp.getWidth() / 2, comp.getHeight() / 2, view);
			drag(comp, grab, 40, 30);

			assertTrue(bean.getAnnotationManager().isSelected((AnnotationComponent) comp));
			Rectangle2D moved = rect(note);
			// A drag of 40 by 30 pixels moves the rectangle by 40 / scale and 30 / scale page
			// units, so at scale 2 that is 20 and 15. Y grows downward with the drag.
			assertEquals(before.getX() + 40 / scale(), moved.getX(), 1e-6);
			assertEquals(before.getY() + 30 / scale(), moved.getY(), 1e-6);
			assertEquals(before.getWidth(), moved.getWidth(), 1e-6);

			undo();
			// Undo and redo are held to 1e-9, far tighter than a pixel.
			assertEquals(before.getX(), rect(note).getX(), 1e-9);
			assertEquals(before.getY(), rect(note).getY(), 1e-9);
			redo();
			assertEquals(moved.getX(), rect(note).getX(), 1e-9);
			assertEquals(moved.getY(), rect(note).getY(), 1e-9);
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	void cornerHandleResizesAndUndoGivesTheRectangleBack(@TempDir Path dir) throws Exception {
		try {
			Vector<Annotation> annots = open(dir);
			Annotation square = annots.get(1);
			JComponent comp = square.getComponent();
			// The square is selected first so that its resize handles are shown. The handle used
			// is the child AnnotationTool with the south-east resize cursor.
			SwingUtilities.invokeAndWait(() -> bean.getAnnotationManager().selectAnnotationComponent((AnnotationComponent) comp));
			Component[] corner = new Component[1];
			for (Component c : comp.getComponents()) {
				if (c instanceof AnnotationTool && c.getCursor().getType() == Cursor.SE_RESIZE_CURSOR)
					corner[0] = c;
			}
			assertTrue(corner[0].isVisible());
			Rectangle2D before = rect(square);
			// Grabbed 2 pixels inside the handle's corner, in page view coordinates.
			Point grab = SwingUtilities.convertPoint(corner[0], 2, 2, view);
			drag((JComponent) corner[0], grab, 30, 20);

			Rectangle2D resized = rect(square);
			// The component's bounds are whole pixels: the size follows the mouse to within those.
			assertEquals(before.getWidth() + 30 / scale(), resized.getWidth(), 2 / scale());
			assertEquals(before.getHeight() + 20 / scale(), resized.getHeight(), 2 / scale());
			undo();
			assertEquals(before, rect(square));
			redo();
			assertEquals(resized, rect(square));
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	void alignLeftMovesTheOtherSquareToTheFirstSelected(@TempDir Path dir) throws Exception {
		try {
			Vector<Annotation> annots = open(dir);
			Annotation a = annots.get(1), b = annots.get(2);
			AnnotAlignmentToolbar bar = bean.getAlignmentToolbar();
			SwingUtilities.invokeAndWait(() -> {
				// B is selected first and A is added, so A is the last selected.
				bean.getAnnotationManager().selectAnnotationComponent((AnnotationComponent) b.getComponent());
				bean.getAnnotationManager().addComponentToSelection((AnnotationComponent) a.getComponent());
			});
			// The left align button is enabled with two squares selected.
			assertTrue(bar.getJbLeft().isEnabled());
			Rectangle2D aBefore = rect(a), bBefore = rect(b);
			SwingUtilities.invokeAndWait(() -> bar.getJbLeft().doClick());

			// The last selected stays; the other's left edge comes to it, to the pixel.
			assertEquals(aBefore, rect(a));
			assertEquals(aBefore.getX(), rect(b).getX(), 1 / scale());
			// Only x changes: B keeps its y.
			assertEquals(bBefore.getY(), rect(b).getY(), 1e-6);
			Rectangle2D bAligned = rect(b);
			undo();
			assertEquals(bBefore.getX(), rect(b).getX(), 1e-9);
			redo();
			assertEquals(bAligned.getX(), rect(b).getX(), 1e-9);
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
