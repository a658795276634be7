/*
 * Drives the editor's annotation toolbar with synthetic mouse events and checks the result. A
 * one-page document is loaded into a visible PDFNotesBean at scale 100. The test draws a line, a
 * square and a polygon by dispatching events to the glass-pane annotation layer. Page points are
 * turned into layer points through the page view's display transform. It then checks tool
 * stickiness, the annotation count across undo and redo, and each saved annotation's /Rect and
 * appearance.
 */
package com.solvalio.pdfNotes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.graphics.PdfPage;
import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.print.AnnotationLayer;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.swing.Edt;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The editor's annotation tool bar as a user works it: a button starts a tool, the mouse draws
 * on a page (a drag for a line and a square, clicks and a double click for a polygon), and each
 * drawing becomes one annotation with its /Rect where it was drawn, one undoable edit, saved
 * with the document.
 */
public class AnnotationToolbarTest {

	/**
	 * The page inherits its 300 x 200 MediaBox from the page tree. It has no content and no
	 * annotations.
	 */
	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 200] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R >>");

	/**
	 * These fields are set inside the test before the drawing helpers run, and those helpers read
	 * view and layer.
	 */
	private PDFNotesBean bean;
	private PageView view;
	private AnnotationLayer layer;

	@Test
	void toolsDrawLineSquareAndPolygonWhereTheMouseWent(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("in.pdf");
		Files.write(file, DOC.bytes());
		bean = Edt.make(PDFNotesBean::new);
		JFrame frame = new JFrame();
		try {
			// Adding to the frame and showing it run on the event thread, as Swing requires.
			SwingUtilities.invokeAndWait(() -> {
				frame.add(bean);
				frame.setSize(900, 700);
				frame.setVisible(true);
			});
			bean.loadPDF(file.toString());
			SwingUtilities.invokeAndWait(() -> {
				// Normal zoom at 100 keeps the mapping from page to screen fixed while the test
				// draws.
				bean.setZoomMode(PDFViewerBean.ZOOMMODE_NORMAL);
				bean.setScale2D(100);
			});
			PdfPage page = (PdfPage) bean.getDocument().getIPage(0);
			view = (PageView) bean.getPageView(1);
			// Mouse events for drawing go to the glass pane, which is the annotation layer.
			layer = (AnnotationLayer) bean.getRootPane().getGlassPane();
			AnnotationToolbar tools = bean.getAnnotationToolbar();

			// Points in PDF space (y up) of the 300 x 200 page.
			SwingUtilities.invokeAndWait(() -> {
				ToolButtons.of(tools, AnnotationToolbar.LINE).doClick();
				drag(40, 40, 120, 60);
				// The line tool is sticky: it stays on for the next line.
				assertTrue(ToolButtons.of(tools, AnnotationToolbar.LINE).isSelected());
				assertTrue(layer.getTool() != null);
				ToolButtons.of(tools, AnnotationToolbar.SQUARE).doClick();
				// The square is dragged from upper left to lower right. Its /Rect is expected with
				// corners sorted, as 50 90 150 150.
				drag(50, 150, 150, 90);
				ToolButtons.of(tools, AnnotationToolbar.POLYGON).doClick();
				click(170, 150, 1);
				click(250, 150, 1);
				click(210, 90, 1);
				// The double click at the last vertex closes the polygon. Its three vertices give
				// the box 170 90 250 150.
				click(210, 90, 2);
			});
			// The square and the polygon tools are not sticky: the hand tool is back.
			assertTrue(bean.getSelectToolbar().getjbHand().isSelected());
			assertEquals(3, page.getAnnotations().size());

			// One undo removes exactly one drawing, and redo restores it.
			bean.getUndoManager().undo();
			assertEquals(2, page.getAnnotations().size());
			bean.getUndoManager().redo();
			assertEquals(3, page.getAnnotations().size());

			String saved = dir.resolve("out.pdf").toString();
			bean.saveDocument(saved);
			// Reading the saved file with a fresh PdfResources checks what was written, not the
			// editor's in-memory state.
			PdfPage read = new PdfResources(saved, null).getPdfPage(0);
			assertEquals(3, read.getAnnotations().size());
			// Within a few points: the drawing goes by whole pixels and the border pads the box.
			assertRect(read.getAnnotations().get(0), "Line", 40, 40, 120, 60);
			assertRect(read.getAnnotations().get(1), "Square", 50, 90, 150, 150);
			assertRect(read.getAnnotations().get(2), "Polygon", 170, 90, 250, 150);
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	private static void assertRect(Annotation annotation, String subtype, double x1, double y1, double x2, double y2) throws Exception {
		assertEquals(subtype, annotation.getSubtype());
		PdfArray rect = (PdfArray) ((BaseAnnotation) annotation).getDictionary().get("Rect");
		double[] expected = { x1, y1, x2, y2 };
		for (int i = 0; i < 4; i++)
			assertEquals(expected[i], ((PdfNumber) rect.get(i)).doubleValue(), 4, subtype + " /Rect " + rect);
		// Drawn while on no page, it is saved with its appearance all the same.
		assertTrue(((PdfDictionary) ((BaseAnnotation) annotation).getDictionary().get("AP")).get("N") != null, subtype + " /AP");
	}

	/**
	 * The point of the layer over the page point (PDF space).
	 */
	private Point layerPoint(double x, double y) {
		try {
			// The display transform maps view pixels to page space, so its inverse turns a page
			// point into a view pixel. That pixel is then rounded and moved into layer
			// coordinates.
			Point2D p = view.getDisplayTransform().inverseTransform(new Point2D.Double(x, y), null);
			return SwingUtilities.convertPoint(view, (int) Math.round(p.getX()), (int) Math.round(p.getY()), layer);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void post(int id, Point p, int modifiers, int clicks) {
		// The event is dispatched straight to the layer, without the system queue, always as
		// button 1.
		layer.dispatchEvent(new MouseEvent(layer, id, System.currentTimeMillis(), modifiers, p.x, p.y, clicks, false, MouseEvent.BUTTON1));
	}

	private void drag(double x1, double y1, double x2, double y2) {
		Point start = layerPoint(x1, y1);
		// The press, then four drags at each quarter of the way. For drag(40, 40, 120, 60) these
		// pass (60,45), (80,50), (100,55) and (120,60). The release comes last with no button
		// held.
		post(MouseEvent.MOUSE_PRESSED, start, InputEvent.BUTTON1_DOWN_MASK, 1);
		for (int i = 1; i <= 4; i++)
			post(MouseEvent.MOUSE_DRAGGED, layerPoint(x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4), InputEvent.BUTTON1_DOWN_MASK, 0);
		post(MouseEvent.MOUSE_RELEASED, layerPoint(x2, y2), 0, 1);
	}

	private void click(double x, double y, int clicks) {
		Point p = layerPoint(x, y);
		// A move first places the pointer, then press, release and click carry the same click
		// count. A count of 2 is what signals the double click.
		post(MouseEvent.MOUSE_MOVED, p, 0, 0);
		post(MouseEvent.MOUSE_PRESSED, p, InputEvent.BUTTON1_DOWN_MASK, clicks);
		post(MouseEvent.MOUSE_RELEASED, p, 0, clicks);
		post(MouseEvent.MOUSE_CLICKED, p, 0, clicks);
	}
}
