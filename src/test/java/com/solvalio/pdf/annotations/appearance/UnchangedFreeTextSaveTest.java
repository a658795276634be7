package com.solvalio.pdf.annotations.appearance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.contextmenus.AnnotationContextMenu;
import com.solvalio.pdfNotes.contextmenus.handlers.AnnotationContextMenuController;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.swing.Edt;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A free text read without an appearance is painted on screen from its /DA; when another
 * annotation of its page is edited and the document saved, it is saved as it was read.
 */
public class UnchangedFreeTextSaveTest {

	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [] /DR << /Font << /Helv 8 0 R >> >> >> >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 400 400] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /Annots [4 0 R 5 0 R 6 0 R] >>")
			.obj(4, "<< /Type /Annot /Subtype /Square /Rect [40 250 140 330] /C [1 0 0] /T (Ann) /P 3 0 R >>")
			.obj(5, "<< /Type /Annot /Subtype /FreeText /Rect [40 100 290 150] /Contents (Quarterly note) /DA (/Helv 14 Tf 0 0 1 rg) /T (Ann) /P 3 0 R >>")
			.obj(6, "<< /Type /Annot /Subtype /Circle /Rect [200 250 300 330] /C [0 1 0] /T (Ann) /P 3 0 R >>")
			.obj(8, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");

	private static BaseAnnotation annotation(PDFNotesBean bean, int index) throws Exception {
		return (BaseAnnotation) ((PdfResources) bean.getDocument()).getPdfPage(0).getAnnotations().get(index);
	}

	@Test
	void aFreeTextOnlyPaintedKeepsItsDefaultAppearance(@TempDir Path dir) throws Exception {
		Path in = dir.resolve("in.pdf");
		Files.write(in, DOC.bytes());
		JFrame frame = new JFrame();
		try {
			PDFNotesBean bean = Edt.make(PDFNotesBean::new);
			SwingUtilities.invokeAndWait(() -> {
				frame.add(bean);
				frame.setSize(900, 700);
				frame.setVisible(true);
			});
			bean.loadPDF(in.toString());
			PageView view = (PageView) bean.getPageView(1);
			for (int i = 0; i < 100 && !(view.getComponentCount() > 0 && annotation(bean, 2).getComponent() != null); i++)
				Thread.sleep(100);
			// The page view paints the free text, then Status > Accepted on the square.
			SwingUtilities.invokeAndWait(() -> view.paint(view.getGraphics()));
			Component square = annotation(bean, 0).getComponent();
			SwingUtilities.invokeAndWait(() -> {
				square.dispatchEvent(new MouseEvent(square, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
				AnnotationContextMenu menu = ((AnnotationContextMenuController) bean.getClientProperty("AnnotationContextMenu")).getContextMenu(); //$NON-NLS-1$
				menu.getPopupMenu().setVisible(false);
				menu.getReviewMenu().getItem(1).doClick();
			});

			String out = dir.resolve("out.pdf").toString();
			bean.saveDocument(out);
			BaseAnnotation read = (BaseAnnotation) new PdfResources(out, null).getPdfPage(0).getAnnotations().get(1);
			assertEquals("/Helv 14 Tf 0 0 1 rg", read.getDictionary().getResolved("DA").getString());
			assertNull(read.getDictionary().getResolved("AP"));
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
