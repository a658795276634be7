package com.solvalio.pdfNotes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.dialogs.AnnotationActions;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.swing.Edt;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A group read from a file (a circle whose /IRT names a square, /RT /Group), with the comment
 * panel closed: a click on one member selects both, as a group made in the editor. Review
 * states read from a file are the annotation's, as the ones set in the editor.
 */
public class GroupReadFromFileTest {

	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 400 400] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /Annots [4 0 R 5 0 R] >>")
			.obj(4, "<< /Type /Annot /Subtype /Square /Rect [40 250 140 330] /C [1 0 0] /T (Ann) /P 3 0 R >>")
			.obj(5, "<< /Type /Annot /Subtype /Circle /Rect [200 250 300 330] /C [0 1 0] /T (Ann) /P 3 0 R /IRT 4 0 R /RT /Group >>");

	@Test
	void aClickOnOneMemberOfAGroupReadFromTheFileSelectsBoth(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("group.pdf");
		Files.write(file, DOC.bytes());
		JFrame frame = new JFrame();
		try {
			PDFNotesBean bean = Edt.make(PDFNotesBean::new);
			SwingUtilities.invokeAndWait(() -> {
				frame.add(bean);
				frame.setSize(900, 700);
				frame.setVisible(true);
			});
			bean.loadPDF(file.toString());
			PageView view = (PageView) bean.getPageView(1);
			BaseAnnotation circle = (BaseAnnotation) ((PdfResources) bean.getDocument()).getPdfPage(0).getAnnotations().get(1);
			for (int i = 0; i < 100 && !(view.getComponentCount() > 0 && circle.getComponent() != null); i++)
				Thread.sleep(100);
			Component circleView = circle.getComponent();
			AnnotationActions actions = (AnnotationActions) bean.getAnnotationManager();
			SwingUtilities.invokeAndWait(() -> {
				circleView.dispatchEvent(new MouseEvent(circleView, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
				circleView.dispatchEvent(new MouseEvent(circleView, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			});
			assertEquals(2, actions.getSelectedComponents().size());
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	// the second state's /IRT names the first, as ReviewStatusEdit chains them; the page lists it first
	private static final MiniPdf STATES = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 400 400] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /Annots [4 0 R 6 0 R 5 0 R] >>")
			.obj(4, "<< /Type /Annot /Subtype /Square /Rect [40 250 140 330] /C [1 0 0] /T (Ann) /P 3 0 R >>")
			.obj(5, "<< /Type /Annot /Subtype /Text /Rect [0 0 0 0] /F 32 /T (Ann) /P 3 0 R /IRT 4 0 R /StateModel (Review) /State (Accepted) >>")
			.obj(6, "<< /Type /Annot /Subtype /Text /Rect [0 0 0 0] /F 32 /T (Ann) /P 3 0 R /IRT 5 0 R /StateModel (Review) /State (Rejected) >>");

	@Test
	void theLastOfTwoChainedReviewStatesReadFromTheFileIsTheAnnotationsState(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("states.pdf");
		Files.write(file, STATES.bytes());
		Vector<Annotation> read = new PdfResources(file.toString(), null).getPdfPage(0).getAnnotations();
		assertEquals(List.of(read.get(2), read.get(1)), ((BaseAnnotation) read.get(0)).getRepliesOfType("Review"));
	}
}
