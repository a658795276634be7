package com.solvalio.pdfNotes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.contextmenus.PageViewContextMenuNotes;
import com.solvalio.pdfViewer.resources.MiniPdf;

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
 * A right click on a page of the editor opens its page menu; its Sticky Note item adds a note
 * where the click was, as one undoable edit.
 */
public class PageViewPanelNotesTest {

	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 200] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R >>");

	@Test
	void stickyNoteGoesWhereThePageWasRightClicked(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("in.pdf");
		Files.write(file, DOC.bytes());
		PDFNotesBean bean = new PDFNotesBean();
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
			SwingUtilities.invokeAndWait(() -> {
				view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 100, 60, 1, true, MouseEvent.BUTTON3));
				PageViewContextMenuNotes menu = (PageViewContextMenuNotes) bean.getPageViewPanel().getPageContextMenu();
				// As a click on the item does: the menu closes, then the item acts.
				menu.getPopupMenu().setVisible(false);
				menu.getStickyNoteMenuItem().doClick();
			});

			assertEquals(1, page.getAnnotations().size());
			Annotation note = page.getAnnotations().get(0);
			assertEquals("Text", note.getSubtype());
			Point2D at = view.getViewTransform().transform(new Point2D.Double(100, 60), null);
			assertEquals(at.getX(), note.getRectangle().getX(), 1.0);
			assertEquals(at.getY(), note.getRectangle().getY(), 1.0);
			assertEquals(1, bean.getAnnotationManager().getSelectedComponents().size());
			bean.getUndoManager().undo();
			assertEquals(0, page.getAnnotations().size());
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
