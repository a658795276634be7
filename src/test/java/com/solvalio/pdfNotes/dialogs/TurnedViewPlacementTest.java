/*
 * Loads a blank one-page file without /Rotate into a shown PDFNotesBean and turns the view a
 * quarter clockwise. It then places a stamp and a text box with the placement tools, using clicks
 * sent to the glass pane layer. The click helper maps a page point through the inverse of the page
 * view's display transform, so the points given are in PDF space whatever the view's turn. The
 * checks then read each annotation's rotation, the stamp's /Rect, and its form matrix and content.
 */
package com.solvalio.pdfNotes.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.annotations.appearance.FreeTextAnnotation;
import com.solvalio.pdf.annotations.appearance.RubberStampAnnotation;
import com.solvalio.pdf.print.AnnotationLayer;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.swing.Edt;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A stamp and a text box put on a page the viewer shows turned a quarter clockwise read upright
 * there: both get /Rotate 90, and the stamp's appearance is its unturned content turned a quarter
 * by the form matrix, not squeezed into its standing /Rect.
 */
public class TurnedViewPlacementTest {

	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 400 500] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R >>");

	@Test
	void stampAndTextBoxReadUprightInTheTurnedView(@TempDir Path dir) throws Exception {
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
				// rotateCW turns the view only. The file's page has no /Rotate, so the quarter
				// turn the annotations get comes from the view.
				bean.rotateCW();
			});
			PdfPage page = (PdfPage) bean.getDocument().getIPage(0);

			SwingUtilities.invokeAndWait(() -> PlacementTool.startStamp(bean, "Approved"));
			click(bean, 100, 300);
			RubberStampAnnotation stamp = (RubberStampAnnotation) page.getAnnotations().get(0);
			assertEquals(90, stamp.getRotation());
			// The turned stamp stands on the page: its /Rect is taller than it is wide.
			assertTrue(stamp.getRectangle().getHeight() > stamp.getRectangle().getWidth(), "standing /Rect " + stamp.getRectangle());
			AffineTransform m = stamp.getForm().getMatrix();
			// The form turns a quarter, and its content is drawn at its own size (an unscaled cm).
			assertEquals(1, Math.abs(m.getShearX()), 1e-6, "matrix " + m);
			assertEquals(1, Math.abs(m.getShearY()), 1e-6, "matrix " + m);
			String content = new String(stamp.getForm().getStream().getDecodedData(), StandardCharsets.ISO_8859_1);
			// The operands before the first " cm" are the form content's opening matrix. Indices 0
			// and 3 are its scale entries, and 1 there means no scaling.
			String[] cm = content.substring(0, content.indexOf(" cm")).trim().split("\\s+");
			assertEquals(1, Double.parseDouble(cm[0]), 1e-6, content);
			assertEquals(1, Double.parseDouble(cm[3]), 1e-6, content);

			SwingUtilities.invokeAndWait(() -> PlacementTool.startFreeText(bean));
			click(bean, 300, 100);
			// Index 1, because the stamp placed first is at 0.
			FreeTextAnnotation box = (FreeTextAnnotation) page.getAnnotations().get(1);
			assertEquals(90, box.getRotation());
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	/**
	 * A click on the layer over the page point (PDF space), through the turned view; then lets the
	 * queued work run.
	 */
	private static void click(PDFNotesBean bean, double x, double y) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			PageView view = (PageView) bean.getPageView(1);
			AnnotationLayer layer = (AnnotationLayer) bean.getRootPane().getGlassPane();
			Point p;
			try {
				// The inverse of the display transform takes the PDF point to view pixels, which
				// are rounded to whole pixels for the mouse event.
				Point2D v = view.getDisplayTransform().inverseTransform(new Point2D.Double(x, y), null);
				p = SwingUtilities.convertPoint(view, (int) Math.round(v.getX()), (int) Math.round(v.getY()), layer);
			} catch (Exception e) {
				// inverseTransform throws a checked exception when the transform cannot be
				// inverted, and the Runnable can only rethrow it unchecked.
				throw new IllegalStateException(e);
			}
			// A press and a release at the same point, with no drag between them, make the click.
			layer.dispatchEvent(new MouseEvent(layer, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
			layer.dispatchEvent(new MouseEvent(layer, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, p.x, p.y, 1, false, MouseEvent.BUTTON1));
		});
		// An empty task, which returns only after the work the click queued ahead of it has run.
		SwingUtilities.invokeAndWait(() -> { });
	}
}
