package com.solvalio.pdfViewer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.pdfViewer.resources.MiniPdf;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The viewer bean in a window (under Xvfb where there is no display): it opens a two-page PDF
 * from a file and goes to the second page.
 */
public class PDFViewerBeanTest {

	private static final MiniPdf TWO_PAGES = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 612 792]"
					+ " /Resources << /Font << /F1 6 0 R >> >> >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /Contents 5 0 R >>")
			.obj(4, "<< /Type /Page /Parent 2 0 R /Contents 5 0 R >>")
			.obj(5, "<< /Length 36 >>\nstream\nBT /F1 24 Tf 72 700 Td (Hello) Tj ET\nendstream")
			.obj(6, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");

	@Test
	void opensATwoPageFileAndGoesToPageTwo(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("two.pdf");
		Files.write(file, TWO_PAGES.bytes());

		PDFViewerBean[] bean = new PDFViewerBean[1];
		JFrame[] frame = new JFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			frame[0] = new JFrame();
			bean[0] = new PDFViewerBean();
			frame[0].getContentPane().add(bean[0]);
			frame[0].setSize(800, 600);
			frame[0].setVisible(true);
		});
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					bean[0].loadPDF(file.toString());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			SwingUtilities.invokeAndWait(() -> {
				assertEquals(2, bean[0].getPageCount());
				assertEquals(1, bean[0].getPageNumber());
				bean[0].setPage(2);
			});
			SwingUtilities.invokeAndWait(() -> assertEquals(2, bean[0].getPageNumber()));
		} finally {
			SwingUtilities.invokeAndWait(() -> frame[0].dispose());
		}
	}
}
