/*
 * Shows a bean in an 800 x 600 frame and starts PlacementTool's free-text or stamp tool. Mouse
 * presses, drags and releases are played on the root pane's glass pane, an AnnotationLayer, at
 * points given in page-view coordinates. onPage maps the same points through the page view's
 * transform to page space, so they can be compared with annotation rectangles. Saved output is
 * reloaded, in a second bean or in PdfResources, to check what reached the file. The last test
 * adds an attachment as an edit without showing a frame. The tool's default transparency is
 * static, so the test that changes it sets it back afterwards.
 */
package com.solvalio.pdfNotes.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.graphics.PdfPage;
import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.FileAttachmentAnnotation;
import com.solvalio.pdf.annotations.appearance.FreeTextAnnotation;
import com.solvalio.pdf.annotations.appearance.RubberStampAnnotation;
import com.solvalio.pdf.annotations.support.FileSource;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.print.AnnotationLayer;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.editors.AnnotationEditor;
import com.solvalio.pdfNotes.settings.RubberStampTool;
import com.solvalio.pdfNotes.undo.AddAnnotationEdit;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.swing.Edt;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The click-placed tools put their annotation on the page where the user clicks (a text box
 * centred there at its tool's minimum size, a stamp with its corner there), in page space, as one
 * undoable edit each; a text box is then edited in place and its text saved, a stamp is saved
 * with the transparency of its tool.
 */
public class PlacementToolTest {

	/**
	 * A catalog and one empty page of 400 x 300, written anew into each test's temporary
	 * directory.
	 */
	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 400 300] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R >>");

	/**
	 * Loads the document into a bean shown in a visible 800 x 600 frame, so the page view has a
	 * place on screen and the glass pane can take mouse events.
	 */
	private static PDFNotesBean show(JFrame frame, Path dir) throws Exception {
		Path file = dir.resolve("in.pdf");
		Files.write(file, DOC.bytes());
		PDFNotesBean bean = Edt.make(PDFNotesBean::new);
		SwingUtilities.invokeAndWait(() -> {
			frame.add(bean);
			frame.setSize(800, 600);
			frame.setVisible(true);
		});
		bean.loadPDF(file.toString());
		return bean;
	}

	/**
	 * Presses the mouse at the first point of the page view and releases it at the last, dragging
	 * through those between, on the layer over the pages; then lets the queued work run.
	 */
	private static void mouse(PDFNotesBean bean, int... xy) throws Exception {
		PageView view = (PageView) bean.getPageView(1);
		AnnotationLayer layer = (AnnotationLayer) bean.getRootPane().getGlassPane();
		SwingUtilities.invokeAndWait(() -> {
			// Points come in x, y pairs: the first pair is pressed and each later pair is dragged
			// to, all with button 1 held. For example, 200, 150, 250, 180, 300, 200 presses at
			// (200, 150) and drags through (250, 180) to (300, 200).
			for (int i = 0; i < xy.length; i += 2) {
				// Events go to the layer, so each page-view point is converted into the layer's
				// coordinates first.
				Point p = SwingUtilities.convertPoint(view, xy[i], xy[i + 1], layer);
				int id = i == 0 ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_DRAGGED;
				layer.dispatchEvent(new MouseEvent(layer, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
			}
			// The release is sent at the last pair with no button held; a single pair gives a
			// plain click.
			Point p = SwingUtilities.convertPoint(view, xy[xy.length - 2], xy[xy.length - 1], layer);
			layer.dispatchEvent(new MouseEvent(layer, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, p.x, p.y, 1, false, MouseEvent.BUTTON1));
		});
		// The empty task waits until anything the release queued on the event thread has run, so
		// callers read the page after the placement.
		SwingUtilities.invokeAndWait(() -> { });
	}

	/**
	 * The view transform maps a page-view pixel into page coordinates, the space of annotation
	 * rectangles.
	 */
	private static Point2D onPage(PDFNotesBean bean, int x, int y) {
		return ((PageView) bean.getPageView(1)).getViewTransform().transform(new Point2D.Double(x, y), null);
	}

	@Test
	void textBoxAndStampGoWhereClickedUndoableAndSaved(@TempDir Path dir) throws Exception {
		JFrame frame = new JFrame();
		try {
			PDFNotesBean bean = show(frame, dir);
			PdfPage page = (PdfPage) bean.getDocument().getIPage(0);

			// With the free-text tool started, the next click on a page places the box.
			SwingUtilities.invokeAndWait(() -> PlacementTool.startFreeText(bean));
			mouse(bean, 150, 100);
			FreeTextAnnotation box = (FreeTextAnnotation) page.getAnnotations().get(0);
			Rectangle2D r = box.getRectangle();
			Point2D at = onPage(bean, 150, 100);
			// A click gives the box the tool's minimum size, centred on the click.
			assertEquals(at.getX(), r.getCenterX(), 1.5);
			assertEquals(at.getY(), r.getCenterY(), 1.5);
			// Its text is then edited in place; the edit ends as Escape ends it.
			SwingUtilities.invokeAndWait(() -> {
				AnnotationEditor editor = (AnnotationEditor) ((FreeTextComponent) box.getComponent()).getTextEditor();
				// Placement leaves the box's editor dirty, as in-place editing has already begun.
				assertTrue(editor.isDirty());
				// The text is inserted into the editor, and stopEditing then writes it into the
				// annotation, as the saved contents checked later show.
				editor.replaceSelection("Hello notes");
				editor.stopEditing();
			});

			SwingUtilities.invokeAndWait(() -> PlacementTool.startStamp(bean, "Approved"));
			mouse(bean, 60, 200);
			// The stamp is the page's second annotation, after the text box.
			RubberStampAnnotation stamp = (RubberStampAnnotation) page.getAnnotations().get(1);
			Point2D corner = onPage(bean, 60, 200);
			// The stamp's view has its corner there, the stamp its border padding inside it.
			assertEquals(corner.getX(), stamp.getRectangle().getX(), 3.0);
			assertEquals(corner.getY(), stamp.getRectangle().getY(), 3.0);

			// Undo removes only the stamp, the newest edit, leaving the text box.
			bean.getUndoManager().undo();
			assertEquals(1, page.getAnnotations().size());
			bean.getUndoManager().redo();
			assertEquals(2, page.getAnnotations().size());
			// Put back, it is shown again.
			assertSame(bean.getPageView(1), stamp.getComponent().getParent());

			Path out = dir.resolve("out.pdf");
			// The document is saved and loaded into a new bean, so the checks below see only what
			// reached the file.
			bean.saveDocument(out.toString());
			PDFNotesBean again = Edt.make(PDFNotesBean::new);
			again.loadPDF(out.toString());
			// The page view reads the page's annotations before it adds their components; read them
			// only then, not at the same time.
			PageView view = (PageView) again.getPageView(1);
			// The loop waits up to 10 seconds for the new bean's page view to get its components.
			for (int i = 0; i < 100 && view.getComponentCount() == 0; i++)
				Thread.sleep(100);
			Vector<Annotation> saved = ((PdfPage) again.getDocument().getIPage(0)).getAnnotations();
			assertEquals(2, saved.size());
			assertEquals("Hello notes", ((BaseAnnotation) saved.get(0)).getContents());
			// The text box keeps its x position through saving, to within 0.01.
			assertEquals(r.getX(), saved.get(0).getRectangle().getX(), 0.01);
			assertEquals("Stamp", saved.get(1).getSubtype());
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	void aStampOfTheToolsTransparencyIsPlacedAndSavedWithIt(@TempDir Path dir) throws Exception {
		JFrame frame = new JFrame();
		// A default transparency of 50 gives a saved opacity of 0.5. The finally block resets it
		// to 0 because the value is static and would carry over into other tests.
		RubberStampTool.setDefaultTransparency(50);
		try {
			PDFNotesBean bean = show(frame, dir);
			SwingUtilities.invokeAndWait(() -> PlacementTool.startStamp(bean, "Draft"));
			mouse(bean, 60, 200);
			assertEquals(1, ((PdfPage) bean.getDocument().getIPage(0)).getAnnotations().size());

			Path out = dir.resolve("out.pdf");
			bean.saveDocument(out.toString());
			// The saved file is read with PdfResources directly, without a bean.
			BaseAnnotation saved = (BaseAnnotation) new PdfResources(out.toString(), null).getPdfPage(0).getAnnotations().get(0);
			assertEquals(0.5f, saved.getOpacity(), 0.001f);
			// its appearance draws the stamp through a graphics state of that alpha
			PdfDictionary form = (PdfDictionary) ((PdfDictionary) saved.getDictionary().get("AP")).get("N");
			PdfDictionary states = (PdfDictionary) ((PdfDictionary) form.get("Resources")).get("ExtGState");
			// The first graphics state in the appearance's resources is taken, whatever its name.
			PdfDictionary state = (PdfDictionary) states.get(states.keys().nextElement());
			// The fill alpha ca of 0.5 matches the annotation's opacity.
			assertEquals(0.5, state.get("ca").doubleValue(), 0.001);
		} finally {
			RubberStampTool.setDefaultTransparency(0);
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	void aDragSizesTheTextBoxAndAPressOffThePagesPlacesNothing(@TempDir Path dir) throws Exception {
		JFrame frame = new JFrame();
		try {
			PDFNotesBean bean = show(frame, dir);
			PdfPage page = (PdfPage) bean.getDocument().getIPage(0);
			PageView view = (PageView) bean.getPageView(1);

			SwingUtilities.invokeAndWait(() -> PlacementTool.startFreeText(bean));
			// Left of the page view: no page takes it, the tool waits on.
			mouse(bean, -view.getX() + 1, 50);
			// The press off the pages places nothing, and the tool stays active for the next
			// press.
			assertEquals(0, page.getAnnotations().size());

			// The drag goes from (200, 150) through (250, 180) to (300, 200), which is 100 x 50
			// view pixels.
			mouse(bean, 200, 150, 250, 180, 300, 200);
			Rectangle2D r = page.getAnnotations().get(0).getRectangle();
			Point2D from = onPage(bean, 200, 150);
			Point2D to = onPage(bean, 300, 200);
			// The box starts at the press point, and its size is the press-to-release distance
			// mapped into page space.
			assertEquals(from.getX(), r.getX(), 2.0);
			assertEquals(to.getX() - from.getX(), r.getWidth(), 3.0);
			assertEquals(to.getY() - from.getY(), r.getHeight(), 3.0);
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	/**
	 * A file set on an attachment before it is on a page (as the file attachment tool's dialog
	 * does) is embedded once the attachment is added, and saved with it.
	 */
	@Test
	void fileChosenBeforeTheAttachmentIsAddedIsSavedWithIt(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("notes.txt");
		Files.write(file, "attached notes".getBytes("UTF-8"));
		PDFNotesBean bean = Edt.make(PDFNotesBean::new);
		Files.write(dir.resolve("in.pdf"), DOC.bytes());
		bean.loadPDF(dir.resolve("in.pdf").toString());
		// The attachment is created with no page or position; setFileSpec is given the file before
		// the attachment joins the page.
		FileAttachmentAnnotation attachment = (FileAttachmentAnnotation) ((com.solvalio.graphics.PdfResources) bean.getDocument()).getAnnotationFactory().createFileAttachment();
		attachment.setFileName("notes.txt");
		attachment.setFileSpec(new FileSource(file.toFile()), new Date(), new Date());
		Vector<BaseAnnotation> added = new Vector<BaseAnnotation>();
		added.add(attachment);
		// Adding the attachment to page 0 is when the file is expected to be embedded.
		bean.getUndoManager().performEdit(new AddAnnotationEdit(added, bean, 0, false));

		Path out = dir.resolve("out.pdf");
		bean.saveDocument(out.toString());
		PDFNotesBean again = Edt.make(PDFNotesBean::new);
		again.loadPDF(out.toString());
		// The page view reads the page's annotations before it adds their components; read them
		// only then, not at the same time.
		PageView view = (PageView) again.getPageView(1);
		// The loop waits up to 10 seconds for the reloaded page view's components before the
		// annotations are read.
		for (int i = 0; i < 100 && view.getComponentCount() == 0; i++)
			Thread.sleep(100);
		FileAttachmentAnnotation saved = (FileAttachmentAnnotation) ((PdfPage) again.getDocument().getIPage(0)).getAnnotations().get(0);
		Path back = dir.resolve("back.txt");
		// The embedded file is written back out, and its bytes read as UTF-8 must equal the
		// original text.
		saved.saveFile(back.toFile());
		assertEquals("attached notes", new String(Files.readAllBytes(back), "UTF-8"));
	}
}
