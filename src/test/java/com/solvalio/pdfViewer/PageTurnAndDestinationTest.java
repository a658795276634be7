/*
 * Drives a PDFViewerBean through Edt.run and compares paints of page view 1 as arrays of pixels.
 * pages() builds three pages that share one content stream of text with a border. settled()
 * repaints until two paints in a row agree while the view manager is idle, which is how the tests
 * wait for tiles rendered in the background. Two tests compare a paint taken just after a rotation
 * or zoom with the settled one. The others check the viewport after a /Fit link or bookmark, and
 * the page-down steps in cover modes.
 */
package com.solvalio.pdfViewer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfViewer.panels.attachments.BookmarkTreePanel;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.swing.Edt;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JTree;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The viewer bean in a window, as the README's ShowPdf starts it, on pages of text: a turned page
 * shows no tile of its old turn, and a /Fit link or bookmark shows the whole target page.
 */
public class PageTurnAndDestinationTest {

	/**
	 * catalogEntries and page1Entries are pasted into the catalog and page 1 dictionaries and
	 * begin with a space. Objects 8 to 10 (link, outline, bookmark) are always written but are
	 * reached only when those entries name them.
	 */
	private static byte[] pages(String catalogEntries, String page1Entries) {
		StringBuilder text = new StringBuilder("BT /F1 12 Tf 72 740 Td");
		for (int i = 0; i < 40; i++)
			text.append(" (Line ").append(i).append(" of the quick brown fox jumps over the lazy dog) Tj 0 -17 Td");
		// Adds a blue border 4 wide, 20 in from every edge of the 612 x 792 page (20 + 572 = 592,
		// 20 + 752 = 772).
		String content = text.append(" ET 0 0 1 RG 4 w 20 20 572 752 re S").toString();
		return new MiniPdf()
				.obj(1, "<< /Type /Catalog /Pages 2 0 R" + catalogEntries + " >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 /MediaBox [0 0 612 792]"
						+ " /Resources << /Font << /F1 7 0 R >> >> >>")
				.obj(3, "<< /Type /Page /Parent 2 0 R /Contents 6 0 R" + page1Entries + " >>")
				.obj(4, "<< /Type /Page /Parent 2 0 R /Contents 6 0 R >>")
				.obj(5, "<< /Type /Page /Parent 2 0 R /Contents 6 0 R >>")
				.obj(6, "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream")
				.obj(7, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
				.obj(8, "<< /Type /Annot /Subtype /Link /Rect [72 700 300 760] /A << /S /GoTo /D [5 0 R /Fit] >> >>")
				.obj(9, "<< /Type /Outlines /First 10 0 R /Last 10 0 R /Count 1 >>")
				.obj(10, "<< /Title (Page 3) /Parent 9 0 R /Dest [5 0 R /Fit] >>").bytes();
	}

	/**
	 * The bean is made, shown and loaded in one event-thread call, so the frame is laid out at
	 * 1200 x 850 before the document arrives.
	 */
	private static PDFViewerBean open(JFrame frame, Path file) throws Exception {
		PDFViewerBean[] bean = new PDFViewerBean[1];
		Edt.run(() -> {
			bean[0] = new PDFViewerBean();
			frame.getContentPane().add(bean[0]);
			frame.setSize(1200, 850);
			frame.setVisible(true);
			bean[0].loadPDF(file.toString());
		});
		return bean[0];
	}

	/** Page 1 as its view paints itself (on the event thread). */
	private static int[] paint(PDFViewerBean bean) {
		Component view = bean.getPageView(1);
		// A TYPE_INT_RGB image is backed by one int per pixel, row by row, so two paints of the
		// same view size can be compared element by element.
		BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		view.paint(g);
		g.dispose();
		return ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
	}

	/** Page 1 once every tile it asks for is rendered. */
	private static int[] settled(PDFViewerBean bean) throws Exception {
		// last[1] is the newest paint and last[0] the one before. Because last[0] starts null, at
		// least two paints are made. Paints of different sizes are never equal, so a resize keeps
		// the loop going. Only the test with @Timeout(120) bounds how long the loop may run.
		int[][] last = new int[2][];
		do {
			last[0] = last[1];
			Edt.run(() -> last[1] = paint(bean));
			while (bean.viewManager.isActive())
				Thread.sleep(20);
		} while (last[0] == null || !Arrays.equals(last[0], last[1]));
		return last[1];
	}

	@Test
	@Timeout(120)
	void aTurnAndItsReverseLeaveOnlyTilesOfThePageAsItStands(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("text.pdf");
		Files.write(file, pages("", ""));
		JFrame frame = new JFrame();
		try {
			PDFViewerBean bean = open(frame, file);
			settled(bean);
			// right, left, left, right, each past a second (a quicker new tile layout drops the
			// view's old tiles anyway); as soon as a turn is made, before anything is rendered
			// for it, no tile of an old turn is drawn
			for (int i = 0; i < 4; i++) {
				Thread.sleep(1100);
				int turn = i;
				int[][] turned = new int[1][];
				Edt.run(() -> {
					(turn == 0 || turn == 3 ? bean.getToolbar().getjbRotateCW() : bean.getToolbar().getjbRotateCCW()).doClick();
					turned[0] = paint(bean);
				});
				int[] now = settled(bean);
				for (int p = 0; p < now.length; p++)
					assertTrue(turned[0][p] == now[p] || (turned[0][p] & 0xffffff) == 0xffffff, "turn " + turn + " pixel " + p);
			}
			// then zooms whose tiles take the slots of earlier ones: the page painted equals a
			// fresh paint at that zoom
			Edt.run(() -> bean.setScale2D(200));
			settled(bean);
			Thread.sleep(1100);
			Edt.run(() -> bean.setScale2D(190));
			int[] shown = settled(bean);
			// releaseTiles drops every tile of the view, so the next settled paint is rendered
			// afresh and must match the one shown after the zoom exactly.
			Edt.run(() -> ((PageView) bean.getPageView(1)).releaseTiles());
			assertArrayEquals(settled(bean), shown);
		} finally {
			Edt.run(() -> frame.dispose());
		}
	}

	@Test
	void aFitLinkAndBookmarkShowTheWholeTargetPage(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("fit.pdf");
		Files.write(file, pages(" /Outlines 9 0 R /PageMode /UseOutlines", " /Annots [8 0 R]"));
		JFrame frame = new JFrame();
		try {
			PDFViewerBean bean = open(frame, file);
			// from page 1 at 115.6%, a click on the link, then on the bookmark, to [page 3 /Fit]
			for (int by = 0; by < 2; by++) {
				int way = by;
				Edt.run(() -> {
					// Both ways start alike, from page 1 at 115.6%.
					bean.setScale2D(115.6);
					bean.setPage(1);
				});
				Edt.run(() -> {
					if (way == 0) {
						// Only page 1 carries the link (object 8); the release at (5, 5) is in the
						// AnnotationComponent's own coordinates.
						for (Component c : bean.getPageView(1).getComponents())
							if (c instanceof AnnotationComponent)
								c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
					} else {
						JTree tree = ((BookmarkTreePanel) bean.getBookmarkPanel()).getBookmarkTree();
						// With the root shown, row 0 is the root, and the "Page 3" bookmark is the
						// row after it.
						int row = tree.isRootVisible() ? 1 : 0;
						Rectangle r = tree.getRowBounds(row);
						tree.setSelectionRow(row);
						tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, r.x + 5, r.y + 3, 1, false, MouseEvent.BUTTON1));
					}
				});
				Edt.run(() -> {
					// Checked in a later event, so navigation queued by the click has run. Under
					// /Fit, page 3's bounds must lie wholly inside the visible rectangle.
					Rectangle shown = bean.getScrollPane().getViewport().getViewRect();
					Rectangle page = bean.getPageView(3).getBounds();
					assertEquals(3, bean.getPageNumber());
					assertTrue(shown.contains(page), "way " + way + ": " + page + " in " + shown);
				});
			}
		} finally {
			Edt.run(() -> frame.dispose());
		}
	}

	@Test
	void nextPageStepsFromTheCoverToEachPair(@TempDir Path dir) throws Exception {
		// Five pages with no content or resources, since only the page numbers matter here.
		MiniPdf doc = new MiniPdf().obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R 4 0 R 5 0 R 6 0 R 7 0 R] /Count 5 /MediaBox [0 0 612 792] >>");
		for (int p = 3; p <= 7; p++)
			doc.obj(p, "<< /Type /Page /Parent 2 0 R >>");
		Path file = dir.resolve("five.pdf");
		Files.write(file, doc.bytes());
		JFrame frame = new JFrame();
		try {
			PDFViewerBean bean = open(frame, file);
			// the cover alone, then the pairs 2-3 and 4-5
			for (int mode : new int[] { PDFViewerBean.PAGEMODE_COVER, PDFViewerBean.PAGEMODE_COVER_CONTINUOUS }) {
				Edt.run(() -> bean.setPageMode(mode));
				Edt.run(() -> bean.setPage(1));
				// In both cover modes page 1 stands alone, so from page 1 page-down goes to 2
				// (pair 2-3) and then to 4 (pair 4-5): one step, then two.
				for (int next : new int[] { 2, 4 }) {
					Edt.run(() -> bean.getToolbar().getjbPageDown().doClick());
					Edt.run(() -> assertEquals(next, bean.getPageNumber(), "mode " + mode));
				}
			}
		} finally {
			Edt.run(() -> frame.dispose());
		}
	}
}
