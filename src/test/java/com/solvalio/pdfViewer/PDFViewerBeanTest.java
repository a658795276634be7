/*
 * Runs a PDFViewerBean inside a visible JFrame. Swing work goes through
 * SwingUtilities.invokeAndWait, and the test thread sleeps and polls for work the bean finishes
 * later. The documents are built in memory with MiniPdf and written into a JUnit temporary
 * directory, because loadPDF is given a path. Each test disposes its frame in a finally block, so
 * a failed assertion leaves no window open.
 */
package com.solvalio.pdfViewer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.pdf.print.SearchDialog;
import com.solvalio.pdf.print.SearchPanel;
import com.solvalio.pdfViewer.resources.MiniPdf;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The viewer bean in a window (under Xvfb where there is no display): it opens a two-page PDF
 * from a file and goes to the second page. In its search dialog, a search cancelled while it runs
 * and started again lists each match once.
 */
public class PDFViewerBeanTest {

	/**
	 * Both pages share content stream 5 and inherit the MediaBox and the F1 font from Pages node
	 * 2. The Length 36 is the byte count of the single content line between stream and endstream.
	 */
	private static final MiniPdf TWO_PAGES = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 612 792]"
					+ " /Resources << /Font << /F1 6 0 R >> >> >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /Contents 5 0 R >>")
			.obj(4, "<< /Type /Page /Parent 2 0 R /Contents 5 0 R >>")
			.obj(5, "<< /Length 36 >>\nstream\nBT /F1 24 Tf 72 700 Td (Hello) Tj ET\nendstream")
			.obj(6, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");

	/** A new viewer bean, put into bean[0], in a window of 800 x 600 that shows */
	private static JFrame shown(PDFViewerBean[] bean) throws Exception {
		// One-element arrays carry the frame and bean out of the lambda, which may only read
		// effectively final locals.
		JFrame[] frame = new JFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			frame[0] = new JFrame();
			bean[0] = new PDFViewerBean();
			frame[0].getContentPane().add(bean[0]);
			frame[0].setSize(800, 600);
			frame[0].setVisible(true);
		});
		return frame[0];
	}

	@Test
	void opensATwoPageFileAndGoesToPageTwo(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("two.pdf");
		Files.write(file, TWO_PAGES.bytes());

		PDFViewerBean[] bean = new PDFViewerBean[1];
		JFrame frame = shown(bean);
		try {
			// loadPDF's checked exception is wrapped so the Runnable can throw it; invokeAndWait
			// then rethrows it on the test thread inside an InvocationTargetException.
			SwingUtilities.invokeAndWait(() -> {
				try {
					bean[0].loadPDF(file.toString());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			// This is a later event than the load, so anything the load put on the event queue has
			// run before the page count and number are read.
			SwingUtilities.invokeAndWait(() -> {
				assertEquals(2, bean[0].getPageCount());
				assertEquals(1, bean[0].getPageNumber());
				bean[0].setPage(2);
			});
			// Read in a further event for the same reason: events posted by setPage run before
			// this check.
			SwingUtilities.invokeAndWait(() -> assertEquals(2, bean[0].getPageNumber()));
		} finally {
			SwingUtilities.invokeAndWait(() -> frame.dispose());
		}
	}

	@Test
	void aSearchStartedAgainRightAfterCancelListsEachMatchOnce(@TempDir Path dir) throws Exception {
		// 300 pages, each showing "Hello" once
		int pages = 300;
		StringBuilder kids = new StringBuilder();
		MiniPdf doc = new MiniPdf().obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
				.obj(5, "<< /Length 36 >>\nstream\nBT /F1 24 Tf 72 700 Td (Hello) Tj ET\nendstream")
				.obj(6, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
		for (int i = 0; i < pages; i++) {
			doc.obj(10 + i, "<< /Type /Page /Parent 2 0 R /Contents 5 0 R >>");
			kids.append(10 + i).append(" 0 R ");
		}
		doc.obj(2, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " /MediaBox [0 0 612 792]"
				+ " /Resources << /Font << /F1 6 0 R >> >> >>");
		Path file = dir.resolve("many.pdf");
		Files.write(file, doc.bytes());

		PDFViewerBean[] bean = new PDFViewerBean[1];
		JFrame frame = shown(bean);
		SearchPanel[] panel = new SearchPanel[1];
		try {
			bean[0].loadPDF(file.toString());
			bean[0].startAdvancedSearch();
			SwingUtilities.invokeAndWait(() -> {
				// The search dialog is found as the visible SearchDialog among all windows; if
				// there is none, panel[0] stays null and the next line throws.
				for (Window w : Window.getWindows())
					if (w instanceof SearchDialog && w.isVisible())
						panel[0] = ((SearchDialog) w).getSearchPanel();
				panel[0].getSearchField().setText("Hello");
				panel[0].getSearchButton().doClick();
			});
			// Cancel once the first matches are listed, and search again at once.
			int[] listed = new int[1];
			// Polls every 10 ms, at most 600 times (about 6 s), until the list holds a first
			// match, so the cancel comes while the search is still running.
			for (int i = 0; i < 600 && listed[0] == 0; i++) {
				Thread.sleep(10);
				SwingUtilities.invokeAndWait(() -> listed[0] = panel[0].getResultsList().getModel().getSize());
			}
			SwingUtilities.invokeAndWait(() -> {
				// Both clicks happen in one event, so nothing the cancelled search posts can run
				// between the cancel and the new start.
				panel[0].getCancelButton().doClick();
				panel[0].getSearchButton().doClick();
			});
			// Done when the Search button is back and the progress gone, twice half a second apart.
			boolean[] done = new boolean[1];
			// quiet counts idle readings in a row and drops back to 0 on any busy reading. At most
			// 120 checks of 500 ms, about a minute, are made before the count is asserted anyway.
			for (int i = 0, quiet = 0; i < 120 && quiet < 2; i++) {
				Thread.sleep(500);
				SwingUtilities.invokeAndWait(() -> done[0] = panel[0].getSearchButton().isEnabled() && !panel[0].getProgressPanel().isVisible());
				quiet = done[0] ? quiet + 1 : 0;
			}
			// With 300 pages and one "Hello" each, exactly 300 entries are listed: none left from
			// the cancelled run and none counted twice.
			SwingUtilities.invokeAndWait(() -> assertEquals(pages, panel[0].getResultsList().getModel().getSize()));
		} finally {
			SwingUtilities.invokeAndWait(() -> {
				// The search dialog is a window of its own, so it is closed before the frame is
				// disposed.
				bean[0].closeAdvancedSearch();
				frame.dispose();
			});
		}
	}
}
