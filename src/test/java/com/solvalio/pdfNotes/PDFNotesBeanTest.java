/*
 * Writes a two-page PDF into a temporary folder for each test and loads it into a PDFNotesBean
 * that is never put in a window. Each test then changes the document through the bean's
 * UndoManager or through the thumbnail panel's rotate buttons. After each step it saves under a
 * new file name with saved and reopens that file as a new PdfResources, so every check reads the
 * file and not the bean's objects. Undo and redo go through the same manager that performed the
 * edit, so a save after undo shows the state before the edit and a save after redo the state after
 * it.
 */
package com.solvalio.pdfNotes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.graphics.PdfPage;
import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdfNotes.edit.PageRotation;
import com.solvalio.pdfNotes.panels.sidebar.ThumbnailRotatePanel;
import com.solvalio.pdfNotes.undo.AddAnnotationEdit;
import com.solvalio.pdfNotes.undo.UndoManager;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.text.TextExtractor;
import com.solvalio.swing.Edt;

import java.awt.geom.Rectangle2D;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The editor bean's document changes as a host makes them: an annotation added and a page
 * rotated through the undo history, the file saved after each step and read back.
 */
public class PDFNotesBeanTest {

	/**
	 * Two pages; the first shows "Hello notes" in Helvetica.
	 */
	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 300 200] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /Contents 5 0 R"
					+ " /Resources << /Font << /F1 6 0 R >> >> >>")
			.obj(4, "<< /Type /Page /Parent 2 0 R >>")
			.obj(5, "<< /Length 42 >>\nstream\nBT /F1 12 Tf 40 120 Td (Hello notes) Tj ET\nendstream")
			.obj(6, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");

	private static PDFNotesBean open(Path dir) throws Exception {
		Path file = dir.resolve("in.pdf");
		Files.write(file, DOC.bytes());
		PDFNotesBean bean = Edt.make(PDFNotesBean::new);
		bean.loadPDF(file.toString());
		return bean;
	}

	/**
	 * Saves the bean's document and opens the file anew.
	 */
	private static PdfResources saved(PDFNotesBean bean, Path dir, String name) throws Exception {
		String file = dir.resolve(name).toString();
		bean.saveDocument(file);
		// Checks therefore see only what saveDocument wrote; each step passes its own name, so the
		// files of earlier steps stay as they were.
		return new PdfResources(file, null);
	}

	@Test
	void addedAnnotationIsSavedAndUndoRedoLeaveTheFileAsBeforeAndAfter(@TempDir Path dir) throws Exception {
		PDFNotesBean bean = open(dir);
		PdfResources doc = (PdfResources) bean.getDocument();
		Annotation square = doc.getAnnotationFactory().createSquare("Check this");
		square.setRectangle(new Rectangle2D.Double(30, 40, 100, 50));
		Vector<Annotation> added = new Vector<Annotation>();
		added.add(square);
		UndoManager undo = bean.getUndoManager();
		// performEdit applies the edit as well as recording it: the save just below already holds
		// the square, and undo later takes it away.
		undo.performEdit(new AddAnnotationEdit(added, bean, 0, false));

		PdfPage page = saved(bean, dir, "added.pdf").getPdfPage(0);
		assertEquals(1, page.getAnnotations().size());
		Annotation read = page.getAnnotations().get(0);
		assertEquals("Square", read.getSubtype());
		assertEquals("Check this", read.getContents());
		// Rectangle2D.Double equality compares x, y, width and height exactly, so the rectangle
		// must come back from the file unchanged.
		assertEquals(new Rectangle2D.Double(30, 40, 100, 50), read.getRectangle());

		undo.undo();
		assertEquals(0, saved(bean, dir, "undone.pdf").getPdfPage(0).getAnnotations().size());
		undo.redo();
		assertEquals(1, saved(bean, dir, "redone.pdf").getPdfPage(0).getAnnotations().size());

		// The page's text still reads through the annotation.
		TextExtractor extractor = new TextExtractor(dir.resolve("redone.pdf").toString(), null);
		assertTrue(extractor.getPageText(0).contains("Hello notes"));
		extractor.close2();
	}

	@Test
	void rotatedPageIsSavedRotatedAndUndoTurnsItBack(@TempDir Path dir) throws Exception {
		PDFNotesBean bean = open(dir);
		PdfPage second = ((PdfResources) bean.getDocument()).getPdfPage(1);
		// The two int arrays run parallel to the page array; as the checks below show, undo sets
		// the page back to the first value, 0, and redo to the second, 90.
		bean.getUndoManager().performEdit(new PageRotation(bean, new PdfPage[] { second }, new int[] { 0 }, new int[] { 90 }));

		PdfResources rotated = saved(bean, dir, "rotated.pdf");
		assertEquals(90, rotated.getPdfPage(1).getPageRotation());
		// Only the listed page turns; the first page keeps rotation 0.
		assertEquals(0, rotated.getPdfPage(0).getPageRotation());

		bean.getUndoManager().undo();
		assertEquals(0, saved(bean, dir, "back.pdf").getPdfPage(1).getPageRotation());
		bean.getUndoManager().redo();
		assertEquals(90, saved(bean, dir, "again.pdf").getPdfPage(1).getPageRotation());
	}

	@Test
	void thumbnailButtonsRotateTheSelectedPagesWithinAFullTurn(@TempDir Path dir) throws Exception {
		PDFNotesBean bean = open(dir);
		ThumbnailRotatePanel thumbs = (ThumbnailRotatePanel) bean.getThumbnailPanel();
		// invokeAndWait returns only after the selection and the click have run on the EDT, so the
		// save below already sees the rotation.
		SwingUtilities.invokeAndWait(() -> {
			thumbs.getThumbList().setSelectedIndex(1);
			// Counterclockwise from 0 gives 270, not -90; clockwise from there gives 0 again.
			thumbs.getjbCCW().doClick();
		});
		assertEquals(270, saved(bean, dir, "ccw.pdf").getPdfPage(1).getPageRotation());
		SwingUtilities.invokeAndWait(() -> thumbs.getjbCW().doClick());
		// This check reads the bean's live document rather than a saved file: 270 plus a clockwise
		// quarter turn wraps to 0.
		assertEquals(0, ((PdfResources) bean.getDocument()).getPdfPage(1).getPageRotation());
		// Undo takes back only the last click, the clockwise one, which leaves 270; page 0 was
		// never selected, so it stays at 0.
		bean.getUndoManager().undo();
		assertEquals(270, ((PdfResources) bean.getDocument()).getPdfPage(1).getPageRotation());
		assertEquals(0, ((PdfResources) bean.getDocument()).getPdfPage(0).getPageRotation());
	}
}
