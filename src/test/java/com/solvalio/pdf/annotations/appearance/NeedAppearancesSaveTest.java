/*
 * Runs two save round trips through PdfResources.saveToFile. A text field from the generated form
 * must reopen with its original rectangle. A push button drawn with createAppearance must keep, in
 * its saved /N stream, a font resource for /Helv, the font its /DA names. Each test reopens the
 * written file, so the checks read the saved bytes rather than the objects in memory.
 */
package com.solvalio.pdf.annotations.appearance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.form.FormField;
import com.solvalio.pdf.form.FormPdf;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.resources.MiniPdf;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A form that asks for its appearances (NeedAppearances) draws its text fields as it opens; saved,
 * the fields keep their place on the page, and a button's caption its font.
 */
class NeedAppearancesSaveTest {
	@TempDir
	File dir;

	@Test
	void textFieldKeepsItsRectThroughASave() throws Exception {
		PdfResources doc = new PdfResources(FormPdf.write(dir).getPath(), null);
		// The returned form is unused; the call loads the form before the save.
		doc.getAcroForm();
		File saved = new File(dir, "saved.pdf");
		doc.saveToFile(saved.getPath());

		// A Rect of [20 360 220 380] reads as x 20, y 360, width 200 and height 20.
		FormField name = (FormField) new PdfResources(saved.getPath(), null).getAcroForm().getField("name");
		// the Rect [20 360 220 380] written in FormPdf
		assertEquals(new Rectangle2D.Double(20, 360, 200, 20), ((FormWidget) name.getWidgets().get(0)).getRectangle());
	}

	@Test
	void aButtonCaptionKeepsItsFontThroughASave() throws Exception {
		// the form's default appearance names /Helv, a standard font that no /DR holds
		File in = new File(dir, "button.pdf");
		// Object 4 is both field and widget; /Ff 65536 sets the push-button flag, and /MK /CA
		// gives the caption Go.
		Files.write(in.toPath(), new MiniPdf()
				.obj(1, "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R] /NeedAppearances true /DA (/Helv 10 Tf 0 g) >> >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>")
				.obj(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 300] /Annots [4 0 R] >>")
				.obj(4, "<< /FT /Btn /Ff 65536 /T (go) /MK << /CA (Go) >> /Type /Annot /Subtype /Widget /P 3 0 R /F 4 /DA (/Helv 10 Tf 0 g) /Rect [20 100 120 120] >>").bytes());
		PdfResources doc = new PdfResources(in.getPath(), null);
		// drawn, as the viewer draws it
		((FormWidget) ((FormField) doc.getAcroForm().getField("go")).getWidgets().get(0)).createAppearance();
		File saved = new File(dir, "saved.pdf");
		doc.saveToFile(saved.getPath());

		FormWidget go = (FormWidget) ((FormField) new PdfResources(saved.getPath(), null).getAcroForm().getField("go")).getWidgets().get(0);
		PDFStream normal = (PDFStream) go.getAppearanceDictionary().getResolved("N");
		// The font must sit in the appearance stream's own /Resources, since no /DR in the form
		// holds it.
		assertNotNull(((PdfDictionary) ((PdfDictionary) normal.getResolved("Resources")).getResolved("Font")).getResolved("Helv"));
	}
}
