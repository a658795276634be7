package com.solvalio.pdf.annotations.appearance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.form.FormField;
import com.solvalio.pdf.form.FormPdf;

import java.awt.geom.Rectangle2D;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A form that asks for its appearances (NeedAppearances) draws its text fields as it opens; saved,
 * the fields keep their place on the page.
 */
class NeedAppearancesSaveTest {
	@TempDir
	File dir;

	@Test
	void textFieldKeepsItsRectThroughASave() throws Exception {
		PdfResources doc = new PdfResources(FormPdf.write(dir).getPath(), null);
		doc.getAcroForm();
		File saved = new File(dir, "saved.pdf");
		doc.saveToFile(saved.getPath());

		FormField name = (FormField) new PdfResources(saved.getPath(), null).getAcroForm().getField("name");
		// the Rect [20 360 220 380] written in FormPdf
		assertEquals(new Rectangle2D.Double(20, 360, 200, 20), ((FormWidget) name.getWidgets().get(0)).getRectangle());
	}
}
