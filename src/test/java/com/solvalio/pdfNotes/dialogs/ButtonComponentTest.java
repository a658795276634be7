/*
 * Draws a red 80 x 40 PNG and loads a form document written by FormPdf.write. The test finds the
 * push button whose field is named "reset" and has a ButtonComponent load the PNG as that button's
 * icon. The icon is a form whose BBox is the image's page and whose Matrix moves that page's
 * centre to the origin.
 */
package com.solvalio.pdfNotes.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.annotations.appearance.ButtonAnnotation;
import com.solvalio.pdf.form.FormPdf;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.swing.Edt;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A push button takes its icon from an image file: the image becomes a page, and that page a form
 * centred on the origin that the button shows.
 */
class ButtonComponentTest {

	@Test
	void imageFileBecomesTheButtonIcon(@TempDir File dir) throws Exception {
		File png = new File(dir, "icon.png");
		BufferedImage image = new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 80, 40);
		g.dispose();
		ImageIO.write(image, "png", png);

		PDFNotesBean bean = Edt.make(PDFNotesBean::new);
		bean.loadPDF(FormPdf.write(dir).getPath());
		// The page view reads the page's annotations before it adds their components; read them
		// only then, not at the same time.
		PageView view = (PageView) bean.getPageView(1);
		// The loop waits up to 10 seconds for the page view's components before the annotations
		// are read.
		for (int i = 0; i < 100 && view.getComponentCount() == 0; i++)
			Thread.sleep(100);
		ButtonAnnotation button = null;
		// All of page 0's annotations are scanned, and the last button named "reset" is kept.
		for (Object a : ((PdfResources) bean.getDocument()).getPdfPage(0).getAnnotations())
			if (a instanceof ButtonAnnotation && "reset".equals(((ButtonAnnotation) a).getField().getFullFieldName()))
				button = (ButtonAnnotation) a;
		assertNotNull(button);

		new ButtonComponent(button, new Point2D.Double(0, 0), bean).loadImage(png.getPath(), 0);

		assertNotNull(button.getIcon());
		PdfDictionary form = (PdfDictionary) button.getIcon().getStream();
		// The 80 x 40 page of the image, its centre moved to the origin.
		assertEquals("[0 0 80 40]", form.get("BBox").toString().replaceAll("\\s+", " ").replace(".0", ""));
		PdfArray matrix = (PdfArray) form.get("Matrix");
		// Matrix entries 4 and 5 are the translation: -40 is half of the 80 width and -20 half of
		// the 40 height, which puts the image's centre at (0, 0).
		assertEquals(-40.0, Double.parseDouble(matrix.get(4).toString()));
		assertEquals(-20.0, Double.parseDouble(matrix.get(5).toString()));
	}
}
