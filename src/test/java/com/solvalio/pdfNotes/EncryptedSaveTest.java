/*
 * Tests that an edited document keeps its encryption when saved. A small document with text is
 * encrypted through PdfResources and saved. It is then opened in the editor with a password
 * handler, and a square annotation is added through the undo manager. The saved file must show
 * neither the page text nor the annotation text in plain bytes. It must refuse a wrong password,
 * and open with the right one to show the annotation.
 */
package com.solvalio.pdfNotes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdfNotes.undo.AddAnnotationEdit;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.swing.Edt;

import java.awt.geom.Rectangle2D;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A document that asks for a password, opened with it in the editor, annotated and saved: the
 * saved file still asks for the password, opens with it and holds the annotation.
 */
public class EncryptedSaveTest {

	/**
	 * The content stream holds the text "Secret report". The test later checks that this text
	 * never appears in plain bytes of the saved file.
	 */
	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 200] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>")
			.obj(4, "<< /Length 43 >>\nstream\nBT /F1 12 Tf 40 120 Td (Secret report) Tj ET\nendstream")
			.obj(5, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
			.trailer("/ID [<30313233343536373839616263646566> <30313233343536373839616263646566>]");

	@Test
	void savedDocumentKeepsItsPassword(@TempDir Path dir) throws Exception {
		// Encrypted (AES, 128 bits) with the project's own security handler.
		Path plain = dir.resolve("plain.pdf"), locked = dir.resolve("locked.pdf"), saved = dir.resolve("saved.pdf");
		Files.write(plain, DOC.bytes());
		PdfResources source = new PdfResources(plain.toString(), null);
		// The user password "open5" opens the file, and "owner9" is the owner password. The last
		// argument selects mode 1.
		source.getObjectWriter().encrypt("open5", "owner9", new PDFPermissions(), "0123456789abcdef".getBytes(StandardCharsets.ISO_8859_1), 1);
		source.saveToFile(locked.toString());

		PDFNotesBean bean = Edt.make(PDFNotesBean::new);
		// The editor asks this handler for passwords, and it always answers with the user
		// password.
		bean.setPasswordHandler(() -> new String[] { "open5" });
		bean.loadPDF(locked.toString());
		Annotation square = ((PdfResources) bean.getDocument()).getAnnotationFactory().createSquare("Checked figures");
		square.setRectangle(new Rectangle2D.Double(30, 40, 100, 50));
		Vector<Annotation> added = new Vector<Annotation>();
		added.add(square);
		// Adding through the undo manager records one edit for page 0, the same path the toolbar
		// takes.
		bean.getUndoManager().performEdit(new AddAnnotationEdit(added, bean, 0, false));
		bean.saveDocument(saved.toString());

		String bytes = new String(Files.readAllBytes(saved), StandardCharsets.ISO_8859_1);
		// Neither the new annotation's text nor the original content shows, so the save kept both
		// encrypted.
		assertFalse(bytes.contains("Checked figures"));
		assertFalse(bytes.contains("Secret report"));
		// A wrong password makes loading throw PDFException.
		assertThrows(PDFException.class, () -> new PdfResources(saved.toString(), () -> new String[] { "wrong" }));
		PdfResources reopened = new PdfResources(saved.toString(), () -> new String[] { "open5" });
		assertEquals(1, reopened.getPdfPage(0).getAnnotations().size());
		// The annotation read back carries the contents it was created with.
		assertEquals("Checked figures", reopened.getPdfPage(0).getAnnotations().get(0).getContents());
	}
}
