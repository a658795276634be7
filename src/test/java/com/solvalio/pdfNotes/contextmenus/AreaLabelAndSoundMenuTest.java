/*
 * Shows a page holding a Text note and a Sound annotation at 100 percent zoom and waits until the
 * sound has its component. The area test clicks the AREA tool, places a polygon with mouse events
 * on the AnnotationLayer and saves on the EDT. It then reads the polygon's normal appearance
 * stream from the file and matches the label's Tm and Tj with a regular expression, to check the
 * baseline against the BBox height. The menu test right-clicks the sound, checks that the menu
 * shows and no dialog does, then copies the note's text to the system clipboard.
 */
package com.solvalio.pdfNotes.contextmenus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.print.AnnotationLayer;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.AnnotationToolbar;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.ToolButtons;
import com.solvalio.pdfNotes.contextmenus.handlers.AnnotationContextMenuController;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.swing.Edt;

import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * In the editor: the label of an area measurement lies inside the box of its saved appearance; a
 * right click on a sound opens the annotation menu (not the player); Copy Note copies the note.
 */
public class AreaLabelAndSoundMenuTest {

	/**
	 * The sound stream declares 8000 samples a second, one channel, 8 bits and raw encoding, over
	 * eight bytes of data.
	 */
	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 200] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /Annots [4 0 R 5 0 R] >>")
			.obj(4, "<< /Type /Annot /Subtype /Text /Rect [40 100 64 124] /Contents (Check this) /T (Ann) /P 3 0 R >>")
			.obj(5, "<< /Type /Annot /Subtype /Sound /Rect [200 100 220 120] /Sound 6 0 R /P 3 0 R >>")
			.obj(6, "<< /Type /Sound /R 8000 /C 1 /B 8 /E /Raw /Length 8 >>\nstream\n12345678\nendstream");

	private static PDFNotesBean show(JFrame frame, Path dir) throws Exception {
		Path file = dir.resolve("in.pdf");
		Files.write(file, DOC.bytes());
		PDFNotesBean bean = Edt.make(PDFNotesBean::new);
		SwingUtilities.invokeAndWait(() -> {
			frame.add(bean);
			frame.setSize(900, 700);
			frame.setVisible(true);
		});
		bean.loadPDF(file.toString());
		SwingUtilities.invokeAndWait(() -> {
			bean.setZoomMode(PDFViewerBean.ZOOMMODE_NORMAL);
			bean.setScale2D(100);
		});
		// The wait is on annotation 1, the sound, which is the one the menu test right-clicks.
		PageView view = (PageView) bean.getPageView(1);
		// The page view reads the page's annotations before it adds their components; read them
		// only then, not at the same time.
		for (int i = 0; i < 100 && !(view.getComponentCount() > 0 && annotation(bean, 1).getComponent() != null); i++)
			Thread.sleep(100);
		return bean;
	}

	/**
	 * Indexes follow the page's annotation list as these tests use it: 0 is the note, 1 the sound.
	 */
	private static BaseAnnotation annotation(PDFNotesBean bean, int index) throws Exception {
		return (BaseAnnotation) ((PdfResources) bean.getDocument()).getPdfPage(0).getAnnotations().get(index);
	}

	private static void rightClick(Component c) {
		// The press is at 5, 5 inside the component and is flagged as popup trigger.
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
	}

	private static AnnotationContextMenu menu(PDFNotesBean bean) {
		return ((AnnotationContextMenuController) bean.getClientProperty("AnnotationContextMenu")).getContextMenu(); //$NON-NLS-1$
	}

	@Test
	void areaLabelLiesInsideItsAppearance(@TempDir Path dir) throws Exception {
		JFrame frame = new JFrame();
		try {
			PDFNotesBean bean = show(frame, dir);
			PageView view = (PageView) bean.getPageView(1);
			AnnotationLayer layer = (AnnotationLayer) bean.getRootPane().getGlassPane();
			// A triangle under its horizontal first edge (PDF space, y up), as the tool bar draws it.
			double[][] points = { { 100, 180 }, { 180, 180 }, { 180, 130 }, { 180, 130 } };
			SwingUtilities.invokeAndWait(() -> ToolButtons.of(bean.getAnnotationToolbar(), AnnotationToolbar.AREA).doClick());
			SwingUtilities.invokeAndWait(() -> {
				for (int i = 0; i < points.length; i++) {
					try {
						Point2D v = view.getDisplayTransform().inverseTransform(new Point2D.Double(points[i][0], points[i][1]), null);
						Point p = SwingUtilities.convertPoint(view, (int) Math.round(v.getX()), (int) Math.round(v.getY()), layer);
						if (i < 3) // the double click's second press comes without a move
							layer.dispatchEvent(new MouseEvent(layer, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, p.x, p.y, 0, false, MouseEvent.NOBUTTON));
						// Every point gets a press, a release and a click; only the press carries
						// BUTTON1_DOWN_MASK, and a click count of 2 on the fourth point makes it
						// the double click.
						for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
							layer.dispatchEvent(new MouseEvent(layer, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0, p.x, p.y, i == 3 ? 2 : 1, false, MouseEvent.BUTTON1));
					} catch (Exception e) {
						// inverseTransform throws a checked exception, which cannot leave the
						// Runnable, so it is rethrown unchecked.
						throw new IllegalStateException(e);
					}
				}
			});
			String saved = dir.resolve("area.pdf").toString();
			// Saved on the EDT: the EDT's first paint of the new area fills its appearance stream,
			// which a save on another thread would read at the same time, and find empty.
			SwingUtilities.invokeAndWait(() -> {
				try {
					bean.saveDocument(saved);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			// The page also holds the note and the sound, so the polygon is picked out by its
			// subtype.
			BaseAnnotation area = null;
			for (Annotation a : new PdfResources(saved, null).getPdfPage(0).getAnnotations())
				if ("Polygon".equals(a.getSubtype()))
					area = (BaseAnnotation) a;
			PDFStream ap = (PDFStream) ((PdfDictionary) area.getDictionary().get("AP")).get("N");
			// ISO_8859_1 maps each byte to one char, so the content stream's operators read as
			// text without decoding failures.
			String content = new String(ap.getDecodedData(), StandardCharsets.ISO_8859_1);
			// Captures the x and y of an unscaled Tm and the string that the following Tj shows;
			// group 2 is the label's baseline in the appearance's space.
			Matcher tm = Pattern.compile("1 0 0 1 (\\S+) (\\S+) Tm\\s*\\((.*)\\) Tj").matcher(content);
			assertTrue(tm.find(), content);
			assertTrue(tm.group(3).endsWith("sq in"), tm.group(3));
			// BBox lists x1, y1, x2, y2, so its height is entry 3 minus entry 1: [0 0 90 60] would
			// give 60.
			double height = ((PdfNumber) ((PdfArray) ap.get("BBox")).get(3)).doubleValue() - ((PdfNumber) ((PdfArray) ap.get("BBox")).get(1)).doubleValue();
			// The 10 pt Helvetica label, baseline to cap height (about 7 pt), stays in the box.
			double baseline = Double.parseDouble(tm.group(2));
			// With a box 60 high, any baseline above 0 and up to 53 passes.
			assertTrue(baseline > 0 && baseline + 7 <= height, "baseline " + baseline + " in a box " + height + " high");
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	void rightClickOnSoundOpensTheMenuAndCopyNoteCopiesTheNote(@TempDir Path dir) throws Exception {
		JFrame frame = new JFrame();
		try {
			PDFNotesBean bean = show(frame, dir);
			Component sound = annotation(bean, 1).getComponent();
			// Posted later: a player would open modal.
			SwingUtilities.invokeLater(() -> rightClick(sound));
			// The 800 ms sleep gives the EDT time to handle the click before the checks; had a
			// modal player opened, the test thread would still be free to see it.
			Thread.sleep(800);
			SwingUtilities.invokeAndWait(() -> {
				assertTrue(menu(bean).getPopupMenu().isVisible());
				// Any visible JDialog, such as a player, fails the test.
				for (Window w : Window.getWindows())
					assertFalse(w instanceof JDialog && w.isVisible(), "a dialog opened: " + w);
				menu(bean).getPopupMenu().setVisible(false);
			});

			// Overwrites what the clipboard held, so the check below sees only what Copy Note put
			// there.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new java.awt.datatransfer.StringSelection(""), null); //$NON-NLS-1$
			Component note = annotation(bean, 0).getComponent();
			SwingUtilities.invokeAndWait(() -> {
				rightClick(note);
				menu(bean).getPopupMenu().setVisible(false);
				menu(bean).getCopyNoteMenuItem().doClick();
			});
			// Copy Note puts the note's contents on the system clipboard as a string.
			assertEquals("Check this", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		} finally {
			SwingUtilities.invokeAndWait(() -> {
				// Disposes every dialog as well, in case a player did open, then the frame.
				for (Window w : Window.getWindows())
					if (w instanceof JDialog)
						w.dispose();
				frame.dispose();
			});
		}
	}
}
