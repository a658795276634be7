/*
 * Shows the editor in a 900 by 700 window at 100 percent zoom. Annotations are placed by clicking
 * a tool button and then dispatching mouse events to the AnnotationLayer glass pane at points
 * given in PDF space. open fills the bean, view, layer and frame fields that every helper reads,
 * so each test calls it first. The static settings a test changes, the square tool's sticky flag
 * and the caret tool's private showPropDialog, are set back in finally so that later tests start
 * with them off.
 */
package com.solvalio.pdfNotes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.print.AnnotationLayer;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.settings.CaretTool;
import com.solvalio.pdfNotes.settings.SquareTool;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.swing.Edt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A sticky square tool goes on with the next square after the first; a caret placed with its
 * properties dialog on is dropped when the dialog is cancelled and kept on OK.
 */
public class StickyToolAndCaretTest {

	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 200] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R >>");

	private PDFNotesBean bean;
	private PageView view;
	private AnnotationLayer layer;
	private JFrame frame;

	@Test
	void stickySquareToolDrawsTwoSquares(@TempDir Path dir) throws Exception {
		SquareTool.setToolSticky(true);
		try {
			PdfPage page = open(dir);
			SwingUtilities.invokeAndWait(() -> {
				// Both drags run in one EDT task with no second button click between them, so the
				// second square can only come from the tool staying active.
				ToolButtons.of(bean.getAnnotationToolbar(), AnnotationToolbar.SQUARE).doClick();
				drag(40, 150, 120, 90);
				drag(160, 150, 260, 90);
			});
			assertEquals(2, page.getAnnotations().size());
			assertEquals("Square", page.getAnnotations().get(1).getSubtype());
			assertTrue(layer.getTool() != null, "the tool goes on");
		} finally {
			SquareTool.setToolSticky(false);
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	void caretDialogCancelDropsTheCaretAndOkKeepsIt(@TempDir Path dir) throws Exception {
		// showPropDialog is a private static field, so it is set by reflection with a null target.
		Field shown = CaretTool.class.getDeclaredField("showPropDialog");
		shown.setAccessible(true);
		shown.setBoolean(null, true);
		try {
			PdfPage page = open(dir);
			// Cancel at 60, 100 leaves the page empty; OK at 160, 100 then adds the one caret.
			place("Cancel", 60, 100);
			assertEquals(0, page.getAnnotations().size());
			place("OK", 160, 100);
			assertEquals(1, page.getAnnotations().size());
			assertEquals("Caret", page.getAnnotations().get(0).getSubtype());
		} finally {
			shown.setBoolean(null, false);
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	/**
	 * Clicks a caret on the page; the button of the (modal) properties dialog is pressed once it
	 * shows.
	 */
	private void place(String button, double x, double y) throws Exception {
		// The Timer fires on the EDT every 200 ms until it has pressed the named button in a
		// visible JDialog, then stops itself.
		Timer press = new Timer(200, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isVisible() && press(w, button))
					((Timer) e.getSource()).stop();
		});
		SwingUtilities.invokeAndWait(() -> {
			ToolButtons.of(bean.getAnnotationToolbar(), AnnotationToolbar.INSERT_TEXT).doClick();
			// The timer starts before the click. If the modal dialog opens while these events are
			// handled, invokeAndWait returns only after the dialog closes, and the timer keeps
			// firing from the dialog's event loop in the meantime.
			press.start();
			Point p = layerPoint(x, y);
			post(MouseEvent.MOUSE_PRESSED, p, InputEvent.BUTTON1_DOWN_MASK, 1);
			post(MouseEvent.MOUSE_RELEASED, p, 0, 1);
		});
		// Also stops the timer in the case where it never found a dialog.
		press.stop();
	}

	/**
	 * Searches depth-first by exact button text; the first match is clicked, and returning true
	 * ends the search.
	 */
	private static boolean press(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) {
				((AbstractButton) k).doClick();
				return true;
			}
			if (k instanceof Container && press((Container) k, text))
				return true;
		}
		return false;
	}

	private PdfPage open(Path dir) throws Exception {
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
		SwingUtilities.invokeAndWait(() -> {
			// Normal zoom at scale 100 fixes the zoom that layerPoint's display transform depends
			// on.
			bean.setZoomMode(PDFViewerBean.ZOOMMODE_NORMAL);
			bean.setScale2D(100);
		});
		view = (PageView) bean.getPageView(1);
		layer = (AnnotationLayer) bean.getRootPane().getGlassPane();
		return (PdfPage) bean.getDocument().getIPage(0);
	}

	/**
	 * The point of the layer over the page point (PDF space).
	 */
	private Point layerPoint(double x, double y) {
		try {
			// Inverting the display transform turns the PDF point into view pixels, rounded
			// because MouseEvent takes whole numbers. A transform that cannot be inverted is
			// rethrown unchecked, so the helper can run inside lambdas.
			Point2D p = view.getDisplayTransform().inverseTransform(new Point2D.Double(x, y), null);
			return SwingUtilities.convertPoint(view, (int) Math.round(p.getX()), (int) Math.round(p.getY()), layer);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void post(int id, Point p, int modifiers, int clicks) {
		layer.dispatchEvent(new MouseEvent(layer, id, System.currentTimeMillis(), modifiers, p.x, p.y, clicks, false, MouseEvent.BUTTON1));
	}

	/**
	 * Press, four drag steps at quarter distances, then release at the end: drag(40, 150, 120, 90)
	 * moves through 60, 135; 80, 120; 100, 105 and 120, 90.
	 */
	private void drag(double x1, double y1, double x2, double y2) {
		Point start = layerPoint(x1, y1);
		post(MouseEvent.MOUSE_PRESSED, start, InputEvent.BUTTON1_DOWN_MASK, 1);
		for (int i = 1; i <= 4; i++)
			post(MouseEvent.MOUSE_DRAGGED, layerPoint(x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4), InputEvent.BUTTON1_DOWN_MASK, 0);
		post(MouseEvent.MOUSE_RELEASED, layerPoint(x2, y2), 0, 1);
	}
}
