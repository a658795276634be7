/*
 * Checks the bookkeeping of ThumbnailListModel and the rendering of ThumbnailItem against one-page
 * documents built in memory. Each item gets an Executor that only queues its work, so the test
 * decides when rendering happens. runQueued runs the queue, then waits for the event thread to
 * finish what that work posted. A size change or refresh between those steps shows how out-of-date
 * results are dropped.
 */
package com.solvalio.pdfViewer.panels.comments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.page.PDFPage;
import com.solvalio.pdfViewer.resources.MiniPdf;

import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The thumbnails of the side bar: one item a page in the list model, each rendering its page
 * in the background, fitted into its box and turned by the page's rotation, and dropping a
 * picture that is out of date.
 */
public class ThumbnailItemTest {
	/**
	 * Opaque ARGB ints in the form getRGB returns.
	 */
	private static final int BLUE = 0xFF0000FF;
	private static final int WHITE = 0xFFFFFFFF;

	/** Runs the rendering only when asked to. */
	private final Queue<Runnable> queued = new ArrayDeque<Runnable>();
	/**
	 * Accepting a task only stores it; nothing runs until runQueued.
	 */
	private final Executor later = queued::add;

	/**
	 * A 200 x 100 page whose left half is blue.
	 */
	private static PDFPage page(String extra) throws Exception {
		// Sets blue as the fill colour and fills x 0 to 100, the left half of the 200-wide
		// MediaBox.
		String content = "0 0 1 rg 0 0 100 100 re f";
		// extra is spliced into the page dictionary, so a test can add entries such as /Rotate.
		// /Length is computed from the content so the stream reads correctly.
		PdfDictionary catalog = new MiniPdf()
				.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>")
				.obj(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents 4 0 R" + extra + " >>")
				.obj(4, "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream").load();
		PdfDictionary pages = (PdfDictionary) catalog.get("Pages");
		return new PDFPage(null, (PdfDictionary) ((PdfArray) pages.get("Kids")).get(0));
	}

	/** Runs the queued renderings, then what they posted to the event thread. */
	private void runQueued() throws Exception {
		while (!queued.isEmpty())
			queued.poll().run();
		// An empty invokeAndWait returns only after every event queued before it has run, so
		// images handed to the event thread are in place.
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	@Test
	public void theListHoldsOneItemAPage() throws Exception {
		ThumbnailListModel model = new ThumbnailListModel();
		for (int i = 0; i < 3; i++)
			model.addItem(new ThumbnailItem(page(""), 50, 50, null, null, later, null));
		assertEquals(3, model.getSize());

		model.removeAt(1);
		assertEquals(2, model.getSize());
		model.clearItems();
		assertEquals(0, model.getSize());
	}

	@Test
	public void picturesAreRenderedInTheBackgroundAndFittedToTheBox() throws Exception {
		ThumbnailItem item = new ThumbnailItem(page(""), 50, 50, null, null, later, null);
		assertNull(item.getImage());
		// Building the item already handed a render to the executor, so the item reports rendering
		// while the queue holds that render.
		assertTrue(item.isRendering());

		runQueued();
		BufferedImage image = item.getImage();
		assertNotNull(image);
		// 200 x 100 fitted into 50 x 50 keeps its shape.
		assertEquals(50, image.getWidth());
		// The scale is min(50/200, 50/100) = 0.25, giving 50 x 25. Pixel x 10 lies in the blue
		// left half (x < 25) and x 40 in the white right half.
		assertEquals(25, image.getHeight());
		assertEquals(BLUE, image.getRGB(10, 12));
		assertEquals(WHITE, image.getRGB(40, 12));
	}

	@Test
	public void aRotatedPageIsShownTurned() throws Exception {
		ThumbnailItem item = new ThumbnailItem(page(" /Rotate 90"), 50, 50, null, null, later, null);
		item.getImage();
		runQueued();
		BufferedImage image = item.getImage();
		// Turned clockwise a quarter: 25 wide, 50 high, the blue (left) half now at the top.
		assertEquals(25, image.getWidth());
		assertEquals(50, image.getHeight());
		// After the turn the page's left edge is the image's top, so y 10 is in the blue upper
		// half (y < 25) and y 40 in the white lower half.
		assertEquals(BLUE, image.getRGB(12, 10));
		assertEquals(WHITE, image.getRGB(12, 40));
	}

	@Test
	public void aPictureOutOfDateIsDroppedAndRenderedAgain() throws Exception {
		ThumbnailItem item = new ThumbnailItem(page(""), 50, 50, null, null, later, null);
		item.getImage();
		// Resized while rendering at the old size: the old result must not be shown.
		item.setSize(100, 100);
		runQueued();
		// The finished 50 x 50 result is not kept, because the size changed. A render for the new
		// size is left in the queue for the next runQueued.
		assertNull(item.getImage());

		runQueued();
		// Fitting 200 x 100 into 100 x 100 gives width 100.
		assertEquals(100, item.getImage().getWidth());

		item.refresh();
		// refresh discards the current picture at once.
		assertNull(item.getImage());
	}
}
