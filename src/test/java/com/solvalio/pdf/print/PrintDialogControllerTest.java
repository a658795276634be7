/*
 * Builds the embedded print dialog through PrintDialogController on the Swing thread, over a proxy
 * four-page document, and sets its range and subset controls as a user would. It then asks the
 * controller for the Pageable and prints every sheet, recording which page indexes come out. Tests
 * are skipped when no print service accepting a Pageable is found.
 */
package com.solvalio.pdf.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.lang.reflect.Proxy;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The pages the print dialog's settings select for a four-page document, as the job that the
 * viewer hands to the printer prints them. The dialog lists the print services, so it needs one
 * (CUPS with its PDF printer stands in for a printer).
 */
public class PrintDialogControllerTest {
	/** The page indexes the document was asked to print on the sheets of the job, in order. */
	private final List<Integer> printed = new ArrayList<Integer>();
	/** What the job's sheets are drawn on; the dialog's preview draws on other graphics. */
	private final Graphics2D sheet = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics();
	private IPDFDocument document;
	private PrintDialogController controller;
	private PrintDialog dialog;

	@BeforeEach
	public void buildDialog() throws Exception {
		// Skips rather than fails when the machine offers no print service for Pageable jobs.
		assumeTrue(PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PAGEABLE, null).length > 0, "no print service");
		// Page proxy: every getDisplay method answers 100.0, other int methods 0, and the rest
		// null.
		final IPDFPage page = (IPDFPage) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IPDFPage.class },
				(proxy, m, args) -> m.getName().startsWith("getDisplay") ? 100.0 : m.getReturnType() == int.class ? 0 : null);
		document = (IPDFDocument) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IPDFDocument.class }, (proxy, m, args) -> {
			switch (m.getName()) {
			case "getPageCount":
				return 4;
			case "getIPage":
				return page;
			case "print":
				// Compared by identity, so only calls drawing on the sheet field are recorded.
				if (args[0] == sheet)
					printed.add((Integer) args[2]);
				return 0;
			default:
				// Boolean and int methods get false and 0 because a proxy returning null for a
				// primitive return type throws when unboxed.
				return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
			}
		});
		// The controller and dialog are Swing objects built on the event dispatch thread;
		// invokeAndWait finishes that setup before any test runs, and the checked exception is
		// wrapped because the Runnable cannot throw it.
		SwingUtilities.invokeAndWait(() -> {
			controller = new PrintDialogController(new PDFViewerBean(), PrinterJob.getPrinterJob(), new HashPrintRequestAttributeSet(), document, null);
			try {
				dialog = controller.buildEmbeddedDialog();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	private List<Integer> printAll() throws Exception {
		// The Pageable is built from the dialog's state at this moment, so every setting must be
		// committed before the call.
		PagePrintable job = (PagePrintable) controller.createPageable(document);
		for (int i = 0; i < job.getNumberOfPages(); i++)
			job.print(sheet, job.getPageFormat(i), i);
		return printed;
	}

	@Test
	public void pageRangePrintsJustThosePages() throws Exception {
		dialog.getPageRangeRadio().setSelected(true);
		dialog.getPageRangeField().setText("2-3");
		// setText alone leaves the formatted field's value unchanged; commitEdit parses the text
		// into the value the controller reads.
		dialog.getPageRangeField().commitEdit();
		// Pages 2 and 3 are the document's page indexes 1 and 2.
		assertEquals(Arrays.asList(1, 2), printAll());
	}

	@Test
	public void allPagesWithTheEvenSubset() throws Exception {
		dialog.getAllPagesRadio().setSelected(true);
		dialog.getSubsetCombo().setSelectedItem(PrintDialogController.PAGES_EVEN);
		// The even pages 2 and 4 are indexes 1 and 3.
		assertEquals(Arrays.asList(1, 3), printAll());
	}

	@Test
	public void rangeBeyondTheLastPageIsRefused() {
		dialog.getPageRangeRadio().setSelected(true);
		dialog.getPageRangeField().setText("3-5");
		// Page 5 lies past the four pages, so committing the range throws instead of storing it.
		assertThrows(ParseException.class, () -> dialog.getPageRangeField().commitEdit());
	}
}
