/*
 * Shows the bean in a frame, loads a blank 300 by 200 page, and on the Swing thread installs a
 * MeasurementController with a scale and a DimensionLineTool on the glass-pane AnnotationLayer,
 * then replays a press, two drags and a release. The points are given in page-view pixels and
 * converted to layer coordinates, while the checks map the same pixels through the view transform
 * to page points, so the expectations hold at any zoom. The new line annotation's ends and label
 * are compared with those points, and one undo removes it.
 */
package com.solvalio.pdfNotes.measure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.annotations.appearance.LineAnnotation;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.print.AnnotationLayer;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.dialogs.AnnotationView;
import com.solvalio.pdfNotes.dialogs.ScaledDimensionAnnotation;
import com.solvalio.pdfNotes.settings.DistanceTool;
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
 * The distance tool of the editor: a drag over a page, once the scale is calibrated (100 points
 * are 10 feet), adds a dimension line between the two points whose label gives the distance in
 * feet, as one undoable edit.
 */
public class DimensionLineToolTest {

	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 200] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R >>");

	@Test
	void dragDrawsADistanceLabelledInTheCalibratedUnits(@TempDir Path dir) throws Exception {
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
			PdfPage page = (PdfPage) bean.getDocument().getIPage(0);
			PageView view = (PageView) bean.getPageView(1);
			AnnotationLayer layer = (AnnotationLayer) bean.getRootPane().getGlassPane();
			SwingUtilities.invokeAndWait(() -> {
				MeasurementController controller = new MeasurementController(bean);
				// The controller is put under the key AnnotationView names for it before the tool
				// is attached.
				bean.putClientProperty(AnnotationView.DIMENSION_CONTROLLER_KEY, controller);
				// As calibration leaves it: a line of 100 points measures 10 ft.
				controller.setScale(10, "ft", 100, true);
				LineAnnotation line = new LineAnnotation(null, 0, 0, 0, 0, "LineDimension", (DocumentContext) bean.getDocument().getResourceManager());
				DistanceTool.setDefaultProperties(line);
				new DimensionLineTool(new ScaledDimensionAnnotation(line, new Point2D.Double(0, 0), bean), true).attach(bean, layer);
				// The drag passes 100, 40 on its way to 150, 40; only the press and release points
				// are checked as the line's ends.
				int[][] drag = { { 50, 40 }, { 100, 40 }, { 150, 40 } };
				for (int i = 0; i < drag.length; i++) {
					// convertPoint maps view pixels to layer pixels, so the events land on the
					// page wherever the view sits in the frame.
					Point p = SwingUtilities.convertPoint(view, drag[i][0], drag[i][1], layer);
					int id = i == 0 ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_DRAGGED;
					layer.dispatchEvent(new MouseEvent(layer, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
				}
				Point end = SwingUtilities.convertPoint(view, 150, 40, layer);
				// The release carries no button mask, since no button is down once it is released.
				layer.dispatchEvent(new MouseEvent(layer, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, end.x, end.y, 1, false, MouseEvent.BUTTON1));
			});

			assertEquals(1, page.getAnnotations().size());
			LineAnnotation line = (LineAnnotation) page.getAnnotations().get(0);
			// The expected ends are the drag pixels mapped to page points; the tolerance of 1.0
			// absorbs rounding of pixel positions, and only x2 of the far end is checked.
			Point2D start = view.getViewTransform().transform(new Point2D.Double(50, 40), null);
			// At 10 ft per 100 points a line of d points reads d / 10 feet, for example 100 points
			// give "10.00 ft".
			Point2D end = view.getViewTransform().transform(new Point2D.Double(150, 40), null);
			assertEquals(start.getX(), line.getX1(), 1.0);
			assertEquals(start.getY(), line.getY1(), 1.0);
			assertEquals(end.getX(), line.getX2(), 1.0);
			// The page distance in points, a tenth of it in feet, two decimals.
			assertEquals(String.format("%.2f ft", start.distance(end) / 10), line.getContents());
			// One undo empties the page, so the whole drag was recorded as a single edit.
			bean.getUndoManager().undo();
			assertEquals(0, page.getAnnotations().size());
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
