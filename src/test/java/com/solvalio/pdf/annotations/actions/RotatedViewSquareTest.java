/*
 * Shows a 300 by 200 page in a notes bean at scale 100, turned a quarter clockwise. It picks the
 * square tool, drives the glass pane with a press, four drags and a release, and then reads the
 * /Rect of the one annotation made. The mouse points come from taking page points back through the
 * page view's display transform. The drawing must therefore map those pixels through the same turn
 * to land on the points expected. Building the frame, setting the view and the drag each run
 * through invokeAndWait, and the frame is disposed in finally.
 */
package com.solvalio.pdf.annotations.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.print.AnnotationLayer;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.AnnotationToolbar;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.ToolButtons;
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
 * A square drawn with the tool bar on a page the viewer shows turned a quarter clockwise gets its
 * /Rect over the page points the mouse went over, not the view turned back the other way.
 */
public class RotatedViewSquareTest {

	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 200] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R >>");

	@Test
	void squareDrawnInTurnedViewLandsOnThePagePoints(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("in.pdf");
		Files.write(file, DOC.bytes());
		PDFNotesBean bean = Edt.make(PDFNotesBean::new);
		JFrame frame = new JFrame();
		try {
			SwingUtilities.invokeAndWait(() -> {
				frame.add(bean);
				frame.setSize(900, 700);
				frame.setVisible(true);
			});
			bean.loadPDF(file.toString());
			SwingUtilities.invokeAndWait(() -> {
				bean.setZoomMode(PDFViewerBean.ZOOMMODE_NORMAL);
				bean.setScale2D(100);
				bean.rotateCW();
			});
			SwingUtilities.invokeAndWait(() -> {
				PageView view = (PageView) bean.getPageView(1);
				AnnotationLayer layer = (AnnotationLayer) bean.getRootPane().getGlassPane();
				ToolButtons.of(bean.getAnnotationToolbar(), AnnotationToolbar.SQUARE).doClick();
				// From page point (50,150) to (150,90), PDF space (y up), in 4 steps.
				for (int i = 0; i <= 5; i++) {
					// Step 0 presses, steps 1 to 4 drag, and step 5 releases at the last drag
					// point, since min(i, 4) holds the position from step 4 on.
					int id = i == 0 ? MouseEvent.MOUSE_PRESSED : i == 5 ? MouseEvent.MOUSE_RELEASED : MouseEvent.MOUSE_DRAGGED;
					// Each step moves 25 points right and 15 down: step 2 is page point (100,
					// 120), and step 4 and the release are both (150, 90).
					Point p = layerPoint(view, layer, 50 + 100 * Math.min(i, 4) / 4.0, 150 - 60 * Math.min(i, 4) / 4.0);
					// The release carries no button-down mask, and only the press and the release
					// have a click count of 1.
					layer.dispatchEvent(new MouseEvent(layer, id, System.currentTimeMillis(), i == 5 ? 0 : InputEvent.BUTTON1_DOWN_MASK,
							p.x, p.y, i == 0 || i == 5 ? 1 : 0, false, MouseEvent.BUTTON1));
				}
			});
			PdfPage page = (PdfPage) bean.getDocument().getIPage(0);
			assertEquals(1, page.getAnnotations().size());
			PdfArray rect = (PdfArray) ((BaseAnnotation) page.getAnnotations().get(0)).getDictionary().get("Rect");
			// The box runs from the lower-left (50, 90) to the upper-right (150, 150) of the two
			// corners, whichever way the drag went.
			double[] expected = { 50, 90, 150, 150 };
			// Within a few points: the drawing goes by whole pixels and the border pads the box.
			for (int i = 0; i < 4; i++)
				assertEquals(expected[i], ((PdfNumber) rect.get(i)).doubleValue(), 3, "/Rect " + rect);
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	/**
	 * The point of the layer over the page point (PDF space), through the turned view.
	 */
	private static Point layerPoint(PageView view, AnnotationLayer layer, double x, double y) {
		try {
			// Inverting the display transform takes a page point to a pixel of the page view;
			// convertPoint then moves that pixel into the glass pane's coordinates, where the
			// events are sent.
			Point2D p = view.getDisplayTransform().inverseTransform(new Point2D.Double(x, y), null);
			return SwingUtilities.convertPoint(view, (int) Math.round(p.getX()), (int) Math.round(p.getY()), layer);
		} catch (Exception e) {
			// Wrapped unchecked so the helper can be called inside the invokeAndWait lambda.
			throw new IllegalStateException(e);
		}
	}
}
