/*
 * Builds a one-page form in memory with two text widgets, one marked to print with /F 4 and one
 * with no /F, writes it to a temp file and opens it in the editor bean. Once the page view has
 * read the annotations, it flattens the fields through a MutablePdfDocument over the bean's
 * document, saves, and rereads the saved file with a new PdfResources and a TextExtractor. The
 * steps must run in the order load, wait, flatten, save, reread, and the checks then look at the
 * annotations, the AcroForm and the page text of the file on disk.
 */
package com.solvalio.pdfNotes.edit2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.text.TextExtractor;
import com.solvalio.swing.Edt;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Flattening the form fields of the editor's document: a printing field's appearance becomes
 * page content, a field that does not print is only taken away, and the saved file holds no
 * widgets and no fields.
 */
public class FlattenFieldsTest {

	/**
	 * Wraps data as a stream object whose /Length is data.length(), which counts chars; every data
	 * string here is plain ASCII. For example stream("", "BT ET") gives a dictionary with /Length
	 * 5.
	 */
	private static String stream(String dict, String data) {
		return "<< " + dict + " /Length " + data.length() + " >>\nstream\n" + data + "\nendstream";
	}

	/**
	 * Objects 7 and 8 are the printing widget and its normal appearance, and 9 and 10 the one that
	 * does not print. Both appearances draw with /Helv, which the AcroForm /DR and each XObject's
	 * resources map to object 6, the font the page calls /F1.
	 */
	private static final MiniPdf FORM = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [7 0 R 9 0 R] /DR << /Font << /Helv 6 0 R >> >> >> >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 200] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /Contents 5 0 R /Annots [7 0 R 9 0 R] /Resources << /Font << /F1 6 0 R >> >> >>")
			.obj(5, stream("", "BT /F1 12 Tf 40 160 Td (Hello form) Tj ET"))
			.obj(6, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
			// prints (/F 4)
			.obj(7, "<< /Type /Annot /Subtype /Widget /FT /Tx /T (name) /V (Printed value) /F 4 /Rect [40 80 200 100] /P 3 0 R /DA (/Helv 12 Tf 0 g) /AP << /N 8 0 R >> >>")
			.obj(8, stream("/Type /XObject /Subtype /Form /BBox [0 0 160 20] /Resources << /Font << /Helv 6 0 R >> >>", "/Tx BMC BT /Helv 12 Tf 2 6 Td (Printed value) Tj ET EMC"))
			// does not print (no /F)
			.obj(9, "<< /Type /Annot /Subtype /Widget /FT /Tx /T (note) /V (Screen only) /Rect [40 40 200 60] /P 3 0 R /DA (/Helv 12 Tf 0 g) /AP << /N 10 0 R >> >>")
			.obj(10, stream("/Type /XObject /Subtype /Form /BBox [0 0 160 20] /Resources << /Font << /Helv 6 0 R >> >>", "/Tx BMC BT /Helv 12 Tf 2 6 Td (Screen only) Tj ET EMC"));

	@Test
	void printingFieldBecomesPageContentAndAllFieldsAreGone(@TempDir Path dir) throws Exception {
		Path in = dir.resolve("form.pdf");
		Files.write(in, FORM.bytes());
		PDFNotesBean bean = Edt.make(PDFNotesBean::new);
		bean.loadPDF(in.toString());
		// The page view reads the page's annotations before it adds their components; read them
		// only then, not at the same time.
		PageView view = (PageView) bean.getPageView(1);
		// Polls at most 100 times at 100 ms, about ten seconds, until the view holds a component;
		// if none appears, the loop still ends and the count below decides.
		for (int i = 0; i < 100 && view.getComponentCount() == 0; i++)
			Thread.sleep(100);
		// Two annotations confirm that both widgets were read, so the zero after saving comes from
		// the flatten and not from an unread page.
		assertEquals(2, ((PdfResources) bean.getDocument()).getPdfPage(0).getAnnotations().size());

		new MutablePdfDocument(bean, (PdfResources) bean.getDocument()).flattenFields(true, false);
		String out = dir.resolve("flat.pdf").toString();
		bean.saveDocument(out);

		// A new PdfResources reads the saved file from disk, so the checks see what was written,
		// not the bean's objects in memory.
		PdfResources saved = new PdfResources(out, null);
		assertEquals(0, saved.getPdfPage(0).getAnnotations().size());
		// A missing AcroForm and one with an empty field list both count as no fields.
		assertTrue(saved.getAcroForm() == null || saved.getAcroForm().getFieldList().isEmpty());
		TextExtractor extractor = new TextExtractor(out, null);
		String text = extractor.getPageText(0);
		extractor.close2();
		assertTrue(text.contains("Hello form"), text);
		assertTrue(text.contains("Printed value"), text);
		// The value of the field that does not print must be absent from the page text, so its
		// appearance was dropped and not merged into the content.
		assertFalse(text.contains("Screen only"), text);
	}
}
