/*
 * Shows a one-page form whose only widget is the check box field "agree", which starts Off. The
 * test waits for the page view to get its annotation components, then activates the widget's
 * component as a click does. It then follows the field's value through the bean's undo and redo.
 */
package com.solvalio.pdfNotes.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.annotations.actions.FieldAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.form.field.CheckBoxField2;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.swing.Edt;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * In the editor a check box checked on the page is an undoable edit: undo unchecks it, redo
 * checks it again.
 */
public class AnnotationUndoControllerTest {

	/**
	 * Wraps drawing operators in a form XObject with a 20 x 20 bounding box. The /Length is taken
	 * from data.length(), which equals the byte count because the content is ASCII.
	 */
	private static String stream(String data) {
		return "<< /Type /XObject /Subtype /Form /BBox [0 0 20 20] /Length " + data.length() + " >>\nstream\n" + data + "\nendstream";
	}

	/**
	 * Object 4 is both the form's only field and the page's only annotation. Its normal
	 * appearances are named Yes (object 5) and Off (object 6), so Yes is the value expected after
	 * checking it.
	 */
	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R] >> >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 200] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /Annots [4 0 R] >>")
			.obj(4, "<< /Type /Annot /Subtype /Widget /FT /Btn /T (agree) /V /Off /AS /Off /F 4 /Rect [40 100 60 120] /P 3 0 R /AP << /N << /Yes 5 0 R /Off 6 0 R >> >> >>")
			.obj(5, stream("4 4 12 12 re f"))
			.obj(6, stream("0 0 20 20 re S"));

	@Test
	void checkingABoxIsUndoable(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("box.pdf");
		Files.write(file, DOC.bytes());
		JFrame frame = new JFrame();
		try {
			PDFNotesBean bean = Edt.make(PDFNotesBean::new);
			SwingUtilities.invokeAndWait(() -> {
				frame.add(bean);
				frame.setSize(800, 600);
				frame.setVisible(true);
			});
			bean.loadPDF(file.toString());
			// The page view reads the page's annotations before it adds their components; read them
			// only then, not at the same time.
			PageView view = (PageView) bean.getPageView(1);
			// The loop waits up to 100 × 100 ms, that is 10 seconds, for the page view to receive
			// its first component.
			for (int i = 0; i < 100 && view.getComponentCount() == 0; i++)
				Thread.sleep(100);
			// The widget is the page's only annotation, so it is index 0 of page 0.
			BaseAnnotation widget = (BaseAnnotation) ((PdfResources) bean.getDocument()).getPdfPage(0).getAnnotations().get(0);
			CheckBoxField2 field = (CheckBoxField2) bean.getDocument().getAcroForm().getField("agree");
			// As a click on the box does.
			SwingUtilities.invokeAndWait(() -> ((FieldAnnotationComponent) widget.getComponent()).activate());
			assertEquals("Yes", field.getValue());
			bean.getUndoManager().undo();
			// Undo restores the field value to Off, the value it was loaded with.
			assertEquals("Off", field.getValue());
			bean.getUndoManager().redo();
			assertEquals("Yes", field.getValue());
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
