/*
 * Adds a line from (20, 20) to (120, 20) on a one-page 300 x 200 document as an undoable edit,
 * then opens the line's properties dialog. A Swing Timer changes the width and opacity inside the
 * modal dialog and presses OK. The test checks that both changes land, that one undo takes both
 * back, and that redo restores them. editAnnotation blocks until the modal dialog closes, so the
 * timer is the only thing that can act on the dialog while it is open.
 */
package com.solvalio.pdfNotes.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.appearance.LineAnnotation;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.undo.AddAnnotationEdit;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.swing.Edt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A line's properties dialog, opened on the line as the editor opens it, applies what was changed
 * on OK as one edit of the bean's undo history, which takes it back.
 */
class AnnotationEditDialogTest {

	@Test
	void widthAndOpacityChangedOnOkAreOneUndoableEdit(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("line.pdf");
		Files.write(file, new MiniPdf()
				.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 200] >>")
				.obj(3, "<< /Type /Page /Parent 2 0 R >>").bytes());
		PDFNotesBean bean = Edt.make(PDFNotesBean::new);
		bean.loadPDF(file.toString());
		LineAnnotation line = (LineAnnotation) ((PdfResources) bean.getDocument()).getAnnotationFactory().createLine("", 20, 20, 120, 20);
		Vector<Annotation> added = new Vector<Annotation>();
		added.add(line);
		bean.getUndoManager().performEdit(new AddAnnotationEdit(added, bean, 0, false));
		// The width and opacity before the dialog opens, compared against after the undo.
		float width = line.getStroke().getLineWidth();
		float opacity = line.getOpacity();

		// The dialog is modal: once it shows, the values are changed and OK is pressed on it.
		final AnnotationEditDialog controller = new AnnotationEditDialog();
		Timer ok = new Timer(100, e -> {
			if (controller.getDialog() != null && controller.getDialog().isVisible()) {
				((Timer) e.getSource()).stop();
				((LinePropertiesDialog) controller.getDialog()).getWidthSpinner().setValue(Double.valueOf(width + 2));
				((LinePropertiesDialog) controller.getDialog()).getOpacitySpinner().setValue(Integer.valueOf(50));
				controller.getDialog().getOkButton().doClick();
			}
		});
		ok.start();
		// editAnnotation returns 0 once OK has closed the dialog.
		assertEquals(0, controller.editAnnotation(null, bean, 0, true, line, "Line"));

		assertEquals(width + 2, line.getStroke().getLineWidth());
		assertEquals(0.5f, line.getOpacity());
		// A single undo restores both the width and the opacity, so OK recorded them as one edit.
		bean.getUndoManager().undo();
		assertEquals(width, line.getStroke().getLineWidth());
		assertEquals(opacity, line.getOpacity());
		bean.getUndoManager().redo();
		assertEquals(width + 2, line.getStroke().getLineWidth());
	}
}
