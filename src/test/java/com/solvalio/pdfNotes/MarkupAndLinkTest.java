/*
 * Opens a three-line text page in a PDFNotesBean at scale 200 with zoom mode normal, then drives
 * the editor as a user would. Text is selected in a page-space rectangle and marked up through the
 * selected-text context menu, or a link is drawn by mouse events sent to the glass pane's
 * annotation layer. The bean, view and page are kept in fields for the helpers, and the frame is
 * disposed after each test. Results are checked on the in-memory annotation, on a painted image of
 * the view, and on the first annotation of the saved file read back in a second bean.
 */
package com.solvalio.pdfNotes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.print.AnnotationLayer;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.contextmenus.TextSelectionContextMenuNotes;
import com.solvalio.pdfNotes.dialogs.LinkDialog;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.swing.Edt;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Text markups and links made in the editor: a highlight is painted on the page under its text and
 * saved with its appearance; a markup's contents are the text it covers; a link keeps the web
 * address its dialog was given in the saved file.
 */
public class MarkupAndLinkTest {

	/**
	 * Three lines of text on a 300 x 200 page, at y 150, 110 and 70.
	 */
	private static final MiniPdf TEXT = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 200] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>")
			.obj(4, "<< /Length 99 >>\nstream\nBT /F1 12 Tf 40 150 Td (Sales rose) Tj 0 -40 Td (Costs fell) Tj 0 -40 Td (Outlook remains positive.) Tj ET\nendstream")
			.obj(5, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");

	/**
	 * JUnit makes a new instance for each test, so each test gets its own frame, which close
	 * disposes.
	 */
	private final JFrame frame = new JFrame();
	private PDFNotesBean bean;
	private PageView view;
	private PdfPage page;

	private void open(Path dir) throws Exception {
		Path file = dir.resolve("in.pdf");
		Files.write(file, TEXT.bytes());
		bean = Edt.make(PDFNotesBean::new);
		SwingUtilities.invokeAndWait(() -> {
			frame.add(bean);
			frame.setSize(900, 700);
			frame.setVisible(true);
		});
		bean.loadPDF(file.toString());
		SwingUtilities.invokeAndWait(() -> {
			// A fixed zoom mode and scale keep the mapping from page to view pixels the same on
			// every run.
			bean.setZoomMode(PDFViewerBean.ZOOMMODE_NORMAL);
			bean.setScale2D(200);
		});
		view = (PageView) bean.getPageView(1);
		// The document's page index starts at 0, while getPageView above takes 1 for the same
		// page.
		page = (PdfPage) bean.getDocument().getIPage(0);
	}

	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	/**
	 * Selects the second line (page space, y down) and marks it up with the selected-text menu's
	 * item.
	 */
	private BaseAnnotation markUpLineTwo(String item) throws Exception {
		// On the 200-high page with y down, the second line's baseline at 110 from the bottom is
		// 90 from the top, inside 80 to 95. The first line sits at 50 and the third at 130, so
		// only "Costs fell" is caught. x 30 to 230 covers its start at 40.
		view.selectTextInArea(new Rectangle2D.Double(30, 80, 200, 15));
		SwingUtilities.invokeAndWait(() -> {
			TextSelectionContextMenuNotes menu = (TextSelectionContextMenuNotes) bean.getPageViewPanel().getTextSelectionContextMenu();
			(item.equals("Highlight") ? menu.getHighlightMenuItem() : menu.getUnderlineMenuItem()).doClick();
		});
		// The page had no annotations before, so the new markup is at index 0.
		return (BaseAnnotation) page.getAnnotations().get(0);
	}

	private static Path save(PDFNotesBean bean, Path dir) throws Exception {
		Path out = dir.resolve("out.pdf");
		bean.saveDocument(out.toString());
		return out;
	}

	/**
	 * The dictionary of the first annotation of the file, read back in a new editor.
	 */
	private static PdfDictionary savedAnnotation(Path file) throws Exception {
		// A second bean that is never put in a frame reads the saved file apart from the editor
		// that wrote it.
		PDFNotesBean again = Edt.make(PDFNotesBean::new);
		again.loadPDF(file.toString());
		// The page view reads the page's annotations before it adds their components; read them
		// only then, not at the same time.
		PageView view = (PageView) again.getPageView(1);
		for (int i = 0; i < 100 && view.getComponentCount() == 0; i++)
			Thread.sleep(100);
		return ((BaseAnnotation) ((PdfPage) again.getDocument().getIPage(0)).getAnnotations().get(0)).getDictionary();
	}

	@Test
	void highlightIsPaintedUnderItsTextAndSavedWithItsAppearance(@TempDir Path dir) throws Exception {
		open(dir);
		BaseAnnotation highlight = markUpLineTwo("Highlight");
		// The left half of the line, clear of the note marker at its right end, in view pixels.
		Rectangle2D r = highlight.getRectangle();
		// Half the width in page units is mapped through the view's device transform, and
		// getBounds rounds the result out to whole pixels.
		Rectangle area = view.getDeviceTransform().createTransformedShape(
				new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth() / 2, r.getHeight())).getBounds();
		int yellow = 0, dark = 0;
		// The page's tiles are drawn by a thread of their own: the view is painted until they show.
		for (int tries = 0; tries < 100 && (yellow == 0 || dark == 0); tries++) {
			Thread.sleep(100);
			BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
			SwingUtilities.invokeAndWait(() -> {
				Graphics2D g = image.createGraphics();
				view.paint(g);
				g.dispose();
			});
			// The counts restart on each pass, so both colours must be found in the same image.
			yellow = dark = 0;
			for (int x = area.x; x < area.getMaxX(); x++) {
				for (int y = area.y; y < area.getMaxY(); y++) {
					int rgb = image.getRGB(x, y), red = (rgb >> 16) & 0xff, green = (rgb >> 8) & 0xff, blue = rgb & 0xff;
					// Yellow means high red and green with low blue. Dark means all three channels
					// under 80, as in the black glyphs.
					if (red > 200 && green > 200 && blue < 100)
						yellow++;
					if (red < 80 && green < 80 && blue < 80)
						dark++;
				}
			}
		}
		assertTrue(yellow > 0, "the highlight's colour shows");
		assertTrue(dark > 0, "the text under it shows");

		PdfDictionary saved = savedAnnotation(save(bean, dir));
		assertEquals("Highlight", ((PdfName) saved.getResolved("Subtype")).getName());
		assertNotNull(saved.getResolved("AP"));
	}

	@Test
	void markupContentsAreTheTextOfItsLine(@TempDir Path dir) throws Exception {
		open(dir);
		assertEquals("Costs fell", markUpLineTwo("Underline").getContents().trim());
	}

	@Test
	void linkGivenAWebAddressIsSavedWithIt(@TempDir Path dir) throws Exception {
		open(dir);
		AnnotationLayer layer = (AnnotationLayer) bean.getRootPane().getGlassPane();
		// The link's (modal) properties dialog is given the address and closed with OK as it shows.
		Timer answer = new Timer(200, e -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof LinkDialog && w.isVisible()) {
					((LinkDialog) w).getUrlField().setText("https://example.com/x");
					((LinkDialog) w).getOkButton().doClick();
					((Timer) e.getSource()).stop();
				}
			}
		});
		SwingUtilities.invokeAndWait(() -> {
			ToolButtons.of(bean.getAnnotationToolbar(), AnnotationToolbar.LINK).doClick();
			answer.start();
			// Three points in view pixels give a press, one drag and a release. Each point is
			// converted to the layer's coordinates because the layer, not the view, receives the
			// events.
			int[][] drag = { { 100, 100 }, { 200, 150 }, { 300, 200 } };
			for (int i = 0; i < drag.length; i++) {
				Point p = SwingUtilities.convertPoint(view, drag[i][0], drag[i][1], layer);
				int id = i == 0 ? MouseEvent.MOUSE_PRESSED : i == drag.length - 1 ? MouseEvent.MOUSE_RELEASED : MouseEvent.MOUSE_DRAGGED;
				layer.dispatchEvent(new MouseEvent(layer, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK,
						p.x, p.y, 1, false, MouseEvent.BUTTON1));
			}
		});
		// Stopped here as well, in case the dialog never showed and the timer is still running.
		answer.stop();
		assertEquals("Link", page.getAnnotations().get(0).getSubtype());

		PdfDictionary action = (PdfDictionary) savedAnnotation(save(bean, dir)).getResolved("A");
		assertNotNull(action, "the link's action is saved");
		assertEquals("URI", ((PdfName) action.getResolved("S")).getName());
		assertEquals("https://example.com/x", ((PDFString) action.getResolved("URI")).getText());
	}
}
