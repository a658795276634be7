/*
 * Runs MutablePdfDocument calls on small PDFs that MiniPdf assembles from numbered object strings,
 * each wrapped around a freshly loaded PDFNotesBean and its PdfResources. Every case writes a file
 * into a JUnit temp directory, opens it through the bean, makes one or two document calls, saves,
 * and rereads the saved file with a new PdfResources to check what reached disk. The helpers form
 * that path: page builds a one-page document with the given /Annots entries, open writes and loads
 * it, and mutable wraps the loaded bean.
 */
package com.solvalio.pdfNotes.edit2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.graphics.PdfPage;
import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.appearance.FileAttachmentAnnotation;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.swing.Edt;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The editor's document calls as a host makes them right after the bean's loadPDF: comments
 * (a note and a file attachment) exported for this document and imported into another one, all
 * annotations of a page flattened, and pages extracted and then pages of another file inserted.
 */
public class MutablePdfDocumentTest {

	/**
	 * Same builder as in the form case: /Length counts the chars of data, which are ASCII here.
	 */
	private static String stream(String dict, String data) {
		return "<< " + dict + " /Length " + data.length() + " >>\nstream\n" + data + "\nendstream";
	}

	/**
	 * Object 3's /Annots gets the reference list as given, so an empty string yields an empty
	 * array; callers add the referenced objects themselves, numbered from 4.
	 */
	private static MiniPdf page(String annots) {
		return new MiniPdf()
				.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 200] >>")
				.obj(3, "<< /Type /Page /Parent 2 0 R /Annots [" + annots + "] >>");
	}

	private static PDFNotesBean open(Path file, MiniPdf pdf) throws Exception {
		Files.write(file, pdf.bytes());
		PDFNotesBean bean = Edt.make(PDFNotesBean::new);
		bean.loadPDF(file.toString());
		return bean;
	}

	/**
	 * Each call makes a new wrapper over the same bean and document; the page case below uses two
	 * in turn on one bean.
	 */
	private static MutablePdfDocument mutable(PDFNotesBean bean) {
		return new MutablePdfDocument(bean, (PdfResources) bean.getDocument());
	}

	@Test
	void commentsWithAFileAttachmentGoThroughXfdfNamingTheirDocument(@TempDir Path dir) throws Exception {
		// Object 4 is a text note and object 5 a file attachment whose embedded file, object 6,
		// holds the bytes read back at the end.
		MiniPdf commented = page("4 0 R 5 0 R")
				.obj(4, "<< /Type /Annot /Subtype /Text /Rect [20 150 40 170] /Contents (A note) >>")
				.obj(5, "<< /Type /Annot /Subtype /FileAttachment /Rect [60 150 80 170] /FS << /Type /Filespec"
						+ " /F (hello.txt) /EF << /F 6 0 R >> >> >>")
				.obj(6, stream("/Type /EmbeddedFile", "Hello attachment"));
		MutablePdfDocument source = mutable(open(dir.resolve("in.pdf"), commented));
		source.exportAnnotsAsXFDF(dir.resolve("comments.xfdf").toString());
		source.exportAnnotsAsFDF(dir.resolve("comments.fdf").toString());
		// both name the document the comments are of, as the form exports do
		assertTrue(new String(Files.readAllBytes(dir.resolve("comments.xfdf")), StandardCharsets.UTF_8).contains("<f href=\"in.pdf\"/>"));
		assertTrue(new String(Files.readAllBytes(dir.resolve("comments.fdf")), StandardCharsets.ISO_8859_1).contains("/F (in.pdf)"));

		PDFNotesBean target = open(dir.resolve("other.pdf"), page(""));
		// Only the XFDF is imported; of the FDF only the file reference is checked.
		mutable(target).importAnnotsFromXFDF(dir.resolve("comments.xfdf").toString());
		target.saveDocument(dir.resolve("out.pdf").toString());

		Vector<Annotation> saved = new PdfResources(dir.resolve("out.pdf").toString(), null).getPdfPage(0).getAnnotations();
		// The saved target holds both comments; the cast below takes index 1 as the attachment,
		// the order the source had.
		assertEquals(2, saved.size());
		Path back = dir.resolve("back.txt");
		((FileAttachmentAnnotation) saved.get(1)).saveFile(back.toFile());
		// The attachment's content survives export, import and save byte for byte.
		assertEquals("Hello attachment", new String(Files.readAllBytes(back), StandardCharsets.UTF_8));
	}

	@Test
	void flatteningRightAfterLoadingTakesEveryAnnotation(@TempDir Path dir) throws Exception {
		// many squares, so that the bean's loading of the page's annotations takes a while
		StringBuilder annots = new StringBuilder();
		// Object 4 is one form XObject that strokes a red 8 by 8 square; all 60 square annotations
		// share it as their normal appearance.
		MiniPdf pdf = page("").obj(4, stream("/Type /XObject /Subtype /Form /BBox [0 0 8 8]", "1 0 0 RG 0 0 8 8 re S"));
		for (int i = 0; i < 60; i++) {
			annots.append(5 + i).append(" 0 R ");
			// The rectangles repeat every 30 annotations: i of 0 gives [0 10 8 18], i of 29 gives
			// [290 10 298 18], and i of 30 starts again at x 0.
			pdf.obj(5 + i, "<< /Type /Annot /Subtype /Square /F 4 /Rect [" + (i % 30) * 10 + " 10 " + ((i % 30) * 10 + 8) + " 18] /AP << /N 4 0 R >> >>");
		}
		pdf.obj(3, "<< /Type /Page /Parent 2 0 R /Annots [" + annots + "] >>");
		// Three rounds of load, flatten and save, each with a fresh bean, give a race between
		// loading and flattening more than one chance to leave an annotation behind.
		for (int run = 0; run < 3; run++) {
			PDFNotesBean bean = open(dir.resolve("many.pdf"), pdf);
			mutable(bean).flattenAnnotations();
			bean.saveDocument(dir.resolve("flat.pdf").toString());
			PdfPage page = new PdfResources(dir.resolve("flat.pdf").toString(), null).getPdfPage(0);
			assertEquals(0, page.getAnnotations().size());
		}
	}

	/**
	 * Makes one page per letter, showing it in font at 24 points; page i is object 5+2i and its
	 * content 6+2i, so three letters use objects 5 to 10, and all pages point at resources object
	 * 4.
	 */
	private static MiniPdf letters(String font, String... letters) {
		// the pages share one resources dictionary, an object of its own
		MiniPdf pdf = new MiniPdf().obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
				.obj(3, "<< /Type /Font /Subtype /Type1 /BaseFont /" + font + " >>").obj(4, "<< /Font << /F1 3 0 R >> >>");
		String kids = "";
		for (int i = 0; i < letters.length; i++) {
			kids += (5 + 2 * i) + " 0 R ";
			pdf.obj(5 + 2 * i, "<< /Type /Page /Parent 2 0 R /Resources 4 0 R /Contents " + (6 + 2 * i) + " 0 R >>")
					.obj(6 + 2 * i, stream("", "BT /F1 24 Tf 20 20 Td (" + letters[i] + ") Tj ET"));
		}
		return pdf.obj(2, "<< /Type /Pages /Kids [" + kids + "] /Count " + letters.length + " /MediaBox [0 0 300 200] >>");
	}

	@Test
	void pagesLeftAfterAnExtractionKeepTheirFonts(@TempDir Path dir) throws Exception {
		Files.write(dir.resolve("xy.pdf"), letters("Courier", "X", "Y").bytes());
		PDFNotesBean bean = open(dir.resolve("abc.pdf"), letters("Helvetica", "A", "B", "C"));
		// The document keeps all three pages after the extraction: the five fonts expected below,
		// one Helvetica, two Courier, two Helvetica, are the pages A, X, Y, B, C, so both pages of
		// xy.pdf land after the first page.
		mutable(bean).extractPages(1, 2, dir.resolve("bc.pdf").toString());
		mutable(bean).insertPages(dir.resolve("xy.pdf").toString(), 0, 1, 1);
		bean.saveDocument(dir.resolve("out.pdf").toString());

		PdfResources saved = new PdfResources(dir.resolve("out.pdf").toString(), null);
		String[] expected = { "Helvetica", "Courier", "Courier", "Helvetica", "Helvetica" };
		for (int i = 0; i < expected.length; i++) {
			// Both source files name their font F1 in a shared resources object 4, so each page
			// naming its own font shows that the two object 4s were kept apart in the saved file.
			PdfDictionary fonts = (PdfDictionary) ((PdfDictionary) saved.getPdfPage(i).getPageDictionary().get("Resources")).get("Font");
			assertEquals(expected[i], ((PdfDictionary) fonts.get("F1")).getString("BaseFont"));
		}
	}
}
