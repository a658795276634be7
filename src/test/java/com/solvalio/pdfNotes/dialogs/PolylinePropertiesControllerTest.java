/*
 * Checks the polyline properties dialog through its controller, with a Swing timer standing in for
 * the user while the dialog is open. The first test loads a one-page PDF holding a measured
 * polyline and opens the edit dialog. The timer reads the comment and dimension fields, types a
 * comment and presses OK, and the test then checks the contents, the label and undo. The second
 * test sets a dashed default stroke on PolylineTool, opens the new-polyline dialog, reads its
 * selected dash style and presses OK. It restores the old default afterwards.
 */
package com.solvalio.pdfNotes.dialogs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.annotations.appearance.PolyLineAnnotation;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.settings.PolylineTool;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.swing.Edt;

import java.awt.BasicStroke;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A perimeter's properties dialog shows its comments apart from its measurement, and writes a
 * comment back before the measurement, which stays the label: the way the annotation reads them.
 * The dialog for a new polyline shows the default dash style, and OK keeps it.
 */
class PolylinePropertiesControllerTest {

	@Test
	void commentOfAPerimeterKeepsTheMeasurementAsItsLabel(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("perimeter.pdf");
		// Object 4 is the perimeter: its legs from 20,700 to 92,700 and on to 92,664 are 72 and 36
		// points, and 108 points times the /X factor 0.1388888889 give the 15.00 ft held in
		// /Contents.
		Files.write(file, new MiniPdf()
				.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 612 792] >>")
				.obj(3, "<< /Type /Page /Parent 2 0 R /Annots [4 0 R] >>")
				.obj(4, "<< /Type /Annot /Subtype /PolyLine /Rect [0 600 100 710] /IT /PolyLineDimension /Contents (15.00 ft)"
						+ " /Vertices [20 700 92 700 92 664] /Measure << /Type /Measure /Subtype /RL /R (1 in = 10 ft)"
						+ " /X [<< /Type /NumberFormat /U (ft) /C 0.1388888889 /D 100 /F /D >>]"
						+ " /D [<< /Type /NumberFormat /U (ft) /C 1 /D 100 /F /D /PS ( ) >>] >> >>").bytes());
		PDFNotesBean bean = Edt.make(PDFNotesBean::new);
		bean.loadPDF(file.toString());
		// The page view reads the page's annotations before it adds their components; read them
		// only then, not at the same time.
		PageView view = (PageView) bean.getPageView(1);
		// Polls at most 100 times at 100 ms, about ten seconds, for the first component; if none
		// appears the loop simply ends and the test goes on.
		for (int i = 0; i < 100 && view.getComponentCount() == 0; i++)
			Thread.sleep(100);
		// Index 0 of the first page's annotations is object 4, the only entry in its /Annots.
		PolyLineAnnotation perimeter = (PolyLineAnnotation) ((PdfPage) bean.getDocument().getIPage(0)).getAnnotations().get(0);

		final PolylinePropertiesController controller = new PolylinePropertiesController();
		// One-element slots that the timer's lambda can fill: the comments field text, then the
		// dimension field text.
		final String[] shown = new String[2];
		// Acts only once the dialog exists and is visible, and stops itself first so the clicks
		// happen a single time.
		Timer ok = new Timer(100, e -> {
			if (controller.getDialog() != null && controller.getDialog().isVisible()) {
				((Timer) e.getSource()).stop();
				shown[0] = controller.getDialog().getCommentsField().getText();
				shown[1] = controller.getDialog().getDimensionField().getText();
				controller.getDialog().getCommentsField().setText("Fence");
				controller.getDialog().getOkButton().doClick();
			}
		});
		ok.start();
		// The asserts below read what the timer captured, so they count on this call returning
		// only after OK has closed the dialog.
		controller.showEditDialog(null, bean, 0, true, perimeter, "Perimeter");

		assertEquals("", shown[0]);
		assertEquals("15.00 ft", shown[1]);
		// The typed comment comes first, then a newline, then the measurement.
		assertEquals("Fence\n15.00 ft", perimeter.getContents());
		assertEquals("15.00 ft", perimeter.getLabelText());
		bean.getUndoManager().undo();
		assertEquals("15.00 ft", perimeter.getContents());
	}

	@Test
	void newPolylineDialogShowsAndKeepsTheDefaultDashStyle() throws Exception {
		BasicStroke old = PolylineTool.getDefaultBasicStroke();
		// Width 1, butt caps, miter joins with limit 10, and a dash of 3 on, 3 off.
		PolylineTool.setDefaultBasicStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 3, 3 }, 0));
		try {
			final PolylinePropertiesController controller = new PolylinePropertiesController();
			final float[][] shown = new float[1][];
			Timer ok = new Timer(100, e -> {
				if (controller.getDialog() != null && controller.getDialog().isVisible()) {
					((Timer) e.getSource()).stop();
					PolylinePropertiesDialog dialog = (PolylinePropertiesDialog) controller.getDialog();
					// The selected combo item wraps a stroke; its dash array is the style the
					// dialog shows.
					shown[0] = ((DashStyleRenderer.StrokeStyle) dialog.getStrokeStyleComboBox().getSelectedItem()).getStroke().getDashArray();
					dialog.getOkButton().doClick();
				}
			});
			ok.start();
			controller.showNewDialog(null, "Polyline", "PolyLine");

			assertArrayEquals(new float[] { 3, 3 }, shown[0]);
			assertArrayEquals(new float[] { 3, 3 }, PolylineTool.getDefaultBasicStroke().getDashArray());
		} finally {
			// The default stroke is static, so it is put back even when an assertion fails.
			PolylineTool.setDefaultBasicStroke(old);
		}
	}
}
