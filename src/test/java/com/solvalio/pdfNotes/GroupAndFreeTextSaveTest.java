/*
 * Builds small PDFs in memory with MiniPdf, writes each one to a temporary directory, and opens it
 * in a PDFNotesBean shown in a JFrame. The editor is then driven by synthetic mouse and key events
 * dispatched on the event dispatch thread. show loads the file and polls until the wanted
 * annotation has a component, so every later lookup through annotation finds a live view. menu
 * right-clicks a component and takes an item from the bean's context menu controller. Results are
 * checked on the annotation manager's selection and the undo manager, or by saving the file and
 * reading it back with PdfResources, and each GUI test disposes its frame in a finally block.
 */
package com.solvalio.pdfNotes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.actions.AbstractAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.FreeTextAnnotation;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.contextmenus.AnnotationContextMenu;
import com.solvalio.pdfNotes.contextmenus.handlers.AnnotationContextMenuController;
import com.solvalio.pdfNotes.dialogs.AnnotationActions;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.swing.Edt;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import java.util.function.Function;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A page of the file with a square, a circle and a free text (its /DA font in the form's /DR,
 * its own appearance), worked in the editor as a user does: grouped shapes select and move as
 * one, and a free text opened in place and left unchanged is saved as it was read. A group read
 * from a file selects as one with the comment panel closed, and a delete of it with a line
 * selected after it takes the line too, review states and check marks read from a file are the
 * annotation's, and a free text read without an appearance, only painted, is saved as it was read.
 */
public class GroupAndFreeTextSaveTest {

	/**
	 * The free text's own appearance content. Its length sets the /Length of object 7, and the
	 * saved stream is compared against it, so changing the text needs no other edit.
	 */
	private static final String AP = "/Tx BMC BT 0 0 1 rg /Helv 14 Tf 4 20 Td (Quarterly note) Tj ET EMC";

	/**
	 * Objects 4, 5 and 6 are the square, circle and free text, in that /Annots order, so they are
	 * annotation indices 0, 1 and 2. Object 8 is the Helvetica font named both in the form's /DR
	 * and in the appearance's resources, and the save test looks it up through the /DA font name.
	 */
	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [] /DR << /Font << /Helv 8 0 R >> >> >> >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 400 400] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /Annots [4 0 R 5 0 R 6 0 R] >>")
			.obj(4, "<< /Type /Annot /Subtype /Square /Rect [40 250 140 330] /C [1 0 0] /T (Ann) /P 3 0 R >>")
			.obj(5, "<< /Type /Annot /Subtype /Circle /Rect [200 250 300 330] /C [0 1 0] /T (Ann) /P 3 0 R >>")
			.obj(6, "<< /Type /Annot /Subtype /FreeText /Rect [40 100 290 150] /Contents (Quarterly note) /DA (0 0 1 rg /Helv 14 Tf) /AP << /N 7 0 R >> /T (Ann) /P 3 0 R >>")
			.obj(7, "<< /Type /XObject /Subtype /Form /BBox [0 0 250 50] /Resources << /Font << /Helv 8 0 R >> >> /Length " + AP.length() + " >>\nstream\n" + AP + "\nendstream")
			.obj(8, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");

	/**
	 * Shows the document in the editor, and waits for the component of its annotation last.
	 */
	private static PDFNotesBean show(JFrame frame, Path dir, MiniPdf doc, int last) throws Exception {
		// The input is always named in.pdf, so each call needs its own directory, which JUnit's
		// @TempDir gives per test.
		Path file = dir.resolve("in.pdf");
		Files.write(file, doc.bytes());
		// The bean is built through Edt.make and added to the frame inside invokeAndWait, and only
		// then is loadPDF called from the test thread.
		PDFNotesBean bean = Edt.make(PDFNotesBean::new);
		SwingUtilities.invokeAndWait(() -> {
			frame.add(bean);
			frame.setSize(900, 700);
			frame.setVisible(true);
		});
		bean.loadPDF(file.toString());
		// getPageView takes a page number counted from 1, while annotation reads the same page
		// through getPdfPage(0).
		PageView view = (PageView) bean.getPageView(1);
		// The page view reads the page's annotations before it adds their components; read them
		// only then, not at the same time.
		for (int i = 0; i < 100 && !(view.getComponentCount() > 0 && annotation(bean, last).getComponent() != null); i++)
			Thread.sleep(100);
		// When the wait runs out (100 tries of 100 ms, about ten seconds), nothing is raised here;
		// a missing component shows up as a failure in the calling test.
		return bean;
	}

	/**
	 * The index follows the page's /Annots order: in GROUP_AND_LINE, for example, index 0 is the
	 * circle because object 5 is listed first.
	 */
	private static BaseAnnotation annotation(PDFNotesBean bean, int index) throws Exception {
		return (BaseAnnotation) ((PdfResources) bean.getDocument()).getPdfPage(0).getAnnotations().get(index);
	}

	private static void mouse(Component c, int id, int modifiers, int x, int y, int clicks, int button) {
		// The popup-trigger flag is true only for a right-button press, so the context menu opens
		// on the press, which the menu helper relies on. Every other event passes false.
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, clicks, id == MouseEvent.MOUSE_PRESSED && button == MouseEvent.BUTTON3, button));
	}

	/**
	 * A left click (press and release) on the component.
	 */
	private static void click(Component c, int modifiers) {
		// The press carries BUTTON1_DOWN_MASK plus the extra modifiers, and the release carries
		// only the modifiers because the button is up by then. Both land at (5, 5), inside the
		// component.
		mouse(c, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK | modifiers, 5, 5, 1, MouseEvent.BUTTON1);
		mouse(c, MouseEvent.MOUSE_RELEASED, modifiers, 5, 5, 1, MouseEvent.BUTTON1);
	}

	/**
	 * Right-clicks the component, then chooses the item of its menu.
	 */
	private static JMenuItem menu(PDFNotesBean bean, Component c, Function<AnnotationContextMenu, JMenuItem> item) throws Exception {
		// A one-element array carries the chosen item out of the lambda that runs on the EDT.
		JMenuItem[] chosen = new JMenuItem[1];
		SwingUtilities.invokeAndWait(() -> {
			mouse(c, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, MouseEvent.BUTTON3);
			// The menu is read right after the press, in the same EDT task, from the controller
			// kept as the bean's client property under this key.
			AnnotationContextMenu m = ((AnnotationContextMenuController) bean.getClientProperty("AnnotationContextMenu")).getContextMenu(); //$NON-NLS-1$
			// The popup is hidden at once, so no popup window stays open. The caller clicks the
			// returned item or first checks that it is enabled.
			m.getPopupMenu().setVisible(false);
			chosen[0] = item.apply(m);
		});
		return chosen[0];
	}

	/**
	 * Selects the square, adds the circle with Ctrl, and groups the two from the menu. A plain
	 * click on the circle alone must then select both, a drag must move both and undo in one step,
	 * and after ungrouping the same click must select the circle only.
	 */
	@Test
	void aClickOnAGroupedShapeSelectsTheGroupThatMovesAndUngroupsAsOne(@TempDir Path dir) throws Exception {
		JFrame frame = new JFrame();
		try {
			PDFNotesBean bean = show(frame, dir, DOC, 2);
			BaseAnnotation square = annotation(bean, 0), circle = annotation(bean, 1);
			Component squareView = square.getComponent(), circleView = circle.getComponent();
			AnnotationActions actions = (AnnotationActions) bean.getAnnotationManager();
			SwingUtilities.invokeAndWait(() -> {
				click(squareView, 0);
				click(circleView, InputEvent.CTRL_DOWN_MASK);
			});
			// The group item acts on the current two-shape selection. Once they are grouped, the
			// same menu item is fetched again to ungroup.
			menu(bean, circleView, AnnotationContextMenu::getGroupMenuItem).doClick();
			SwingUtilities.invokeAndWait(() -> {
				// Clearing first makes the count come from the click alone, so 2 means the group
				// was selected through one of its members.
				actions.clearSelection();
				click(circleView, 0);
			});
			assertEquals(2, actions.getSelectedComponents().size());

			// A drag moves both, as one undoable step.
			Rectangle2D before = (Rectangle2D) square.getRectangle().clone();
			SwingUtilities.invokeAndWait(() -> {
				mouse(circleView, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, MouseEvent.BUTTON1);
				// The drag moves 20 pixels right on the circle, yet the square's x is checked, so
				// a larger x shows the group moved together.
				mouse(circleView, MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_DOWN_MASK, 25, 5, 0, MouseEvent.BUTTON1);
				mouse(circleView, MouseEvent.MOUSE_RELEASED, 0, 25, 5, 1, MouseEvent.BUTTON1);
			});
			assertTrue(square.getRectangle().getX() > before.getX());
			// A single undo must restore the exact starting rectangle. That holds only if the move
			// of both shapes was recorded as one edit.
			bean.getUndoManager().undo();
			assertEquals(before, square.getRectangle());

			JMenuItem ungroup = menu(bean, circleView, AnnotationContextMenu::getGroupMenuItem);
			// The item must be enabled for the grouped selection before it is clicked.
			assertTrue(ungroup.isEnabled());
			SwingUtilities.invokeAndWait(ungroup::doClick);
			SwingUtilities.invokeAndWait(() -> {
				actions.clearSelection();
				click(circleView, 0);
			});
			// With the group undone, the same click selects the circle only.
			assertEquals(1, actions.getSelectedComponents().size());
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	/**
	 * The free text is opened in place and left with Escape, and a review status is then set on
	 * the square so the save has an edit elsewhere. The saved free text must still name a font
	 * found in the form's /DR fonts and keep its appearance exactly.
	 */
	@Test
	void aFreeTextLeftUnchangedIsSavedWholeAfterAnEditElsewhere(@TempDir Path dir) throws Exception {
		JFrame frame = new JFrame();
		try {
			PDFNotesBean bean = show(frame, dir, DOC, 2);
			Component text = annotation(bean, 2).getComponent();
			// A double click opens the text in place; Escape leaves it with nothing typed.
			SwingUtilities.invokeAndWait(() -> {
				mouse(text, MouseEvent.MOUSE_CLICKED, 0, 20, 20, 2, MouseEvent.BUTTON1);
				Component editor = ((AbstractAnnotationComponent) text).getTextEditor();
				editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
			});
			// Status > Accepted on the square.
			menu(bean, annotation(bean, 0).getComponent(), m -> m.getReviewMenu().getItem(1)).doClick();

			// The output goes to a new file, so the input stays as it was read.
			String file = dir.resolve("out.pdf").toString();
			bean.saveDocument(file);
			// The saved file is read with a plain PdfResources rather than the editor, so what is
			// checked is what was written.
			PdfResources saved = new PdfResources(file, null);
			FreeTextAnnotation read = (FreeTextAnnotation) saved.getPdfPage(0).getAnnotations().get(2);
			String da = read.getDictionary().getResolved("DA").getString();
			// Takes the text between the first '/' and the next space: from "0 0 1 rg /Helv 14 Tf"
			// this gives Helv, which must still be a key of the form's /DR fonts.
			String font = da.substring(da.indexOf('/') + 1, da.indexOf(' ', da.indexOf('/')));
			PdfDictionary fonts = (PdfDictionary) ((PdfDictionary) ((PdfDictionary) saved.getCatalog().getResolved("AcroForm")).getResolved("DR")).getResolved("Font");
			// The /DA string is the failure message, so a missing font shows what was saved.
			assertNotNull(fonts.getResolved(font), da);
			PDFStream ap = (PDFStream) ((PdfDictionary) read.getDictionary().getResolved("AP")).getResolved("N");
			// The normal appearance, decoded and trimmed of the newlines around the stream data,
			// must equal AP exactly, so any rewrite of the appearance on save fails here.
			assertEquals(AP, new String(ap.getDecodedData(), StandardCharsets.ISO_8859_1).trim());
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	/**
	 * The circle's /IRT names the square with /RT /Group, which is how the group is stored in the
	 * file. No form or font is needed here.
	 */
	private static final MiniPdf GROUP = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 400 400] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /Annots [4 0 R 5 0 R] >>")
			.obj(4, "<< /Type /Annot /Subtype /Square /Rect [40 250 140 330] /C [1 0 0] /T (Ann) /P 3 0 R >>")
			.obj(5, "<< /Type /Annot /Subtype /Circle /Rect [200 250 300 330] /C [0 1 0] /T (Ann) /P 3 0 R /IRT 4 0 R /RT /Group >>");

	/**
	 * The comment panel is never opened, so the selection can only come from the /IRT and /RT
	 * entries read from the file. Waiting on index 1 makes sure both components exist before the
	 * click.
	 */
	@Test
	void aClickOnOneMemberOfAGroupReadFromTheFileSelectsBoth(@TempDir Path dir) throws Exception {
		JFrame frame = new JFrame();
		try {
			PDFNotesBean bean = show(frame, dir, GROUP, 1);
			Component circleView = annotation(bean, 1).getComponent();
			AnnotationActions actions = (AnnotationActions) bean.getAnnotationManager();
			// One plain click on the circle, the member that replies, must select the square too.
			SwingUtilities.invokeAndWait(() -> click(circleView, 0));
			assertEquals(2, actions.getSelectedComponents().size());
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	// the group of GROUP (the circle replies to the square), the page listing the circle first, and
	// a line below
	private static final MiniPdf GROUP_AND_LINE = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 400 400] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /Annots [5 0 R 4 0 R 6 0 R] >>")
			.obj(4, "<< /Type /Annot /Subtype /Square /Rect [40 250 140 330] /C [1 0 0] /T (Ann) /P 3 0 R >>")
			.obj(5, "<< /Type /Annot /Subtype /Circle /Rect [200 250 300 330] /C [0 1 0] /T (Ann) /P 3 0 R /IRT 4 0 R /RT /Group >>")
			.obj(6, "<< /Type /Annot /Subtype /Line /Rect [40 90 300 110] /L [40 100 300 100] /C [0 0 1] /T (Ann) /P 3 0 R >>");

	/**
	 * The circle is index 0 because the page lists it first. Clicking it selects the group, and
	 * Ctrl adds the line, for three selected. deleteSelected must then remove all three, including
	 * the line selected after the group, leaving the page with no annotations.
	 */
	@Test
	void deletingAGroupListedMemberFirstTogetherWithALineRemovesAllThree(@TempDir Path dir) throws Exception {
		JFrame frame = new JFrame();
		try {
			// The wait is on index 2, the line, which is last in /Annots.
			PDFNotesBean bean = show(frame, dir, GROUP_AND_LINE, 2);
			Component circleView = annotation(bean, 0).getComponent(), lineView = annotation(bean, 2).getComponent();
			AnnotationActions actions = (AnnotationActions) bean.getAnnotationManager();
			SwingUtilities.invokeAndWait(() -> {
				click(circleView, 0);
				click(lineView, InputEvent.CTRL_DOWN_MASK);
			});
			assertEquals(3, actions.getSelectedComponents().size());
			SwingUtilities.invokeAndWait(actions::deleteSelected);
			assertEquals(0, ((PdfResources) bean.getDocument()).getPdfPage(0).getAnnotations().size());
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	// the second state's /IRT names the first, as ReviewStatusEdit chains them; the page lists it first
	private static final MiniPdf STATES = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 400 400] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /Annots [4 0 R 6 0 R 5 0 R] >>")
			.obj(4, "<< /Type /Annot /Subtype /Square /Rect [40 250 140 330] /C [1 0 0] /T (Ann) /P 3 0 R >>")
			.obj(5, "<< /Type /Annot /Subtype /Text /Rect [0 0 0 0] /F 32 /T (Ann) /P 3 0 R /IRT 4 0 R /StateModel (Review) /State (Accepted) >>")
			.obj(6, "<< /Type /Annot /Subtype /Text /Rect [0 0 0 0] /F 32 /T (Ann) /P 3 0 R /IRT 5 0 R /StateModel (Review) /State (Rejected) >>");

	/**
	 * Read without the editor: object 6 replies to 5, which replies to the square, and the page
	 * lists 6 before 5, so the read list is square, Rejected, Accepted. getRepliesOfType("Review")
	 * must give Accepted then Rejected, in chain order rather than /Annots order.
	 */
	@Test
	void theLastOfTwoChainedReviewStatesReadFromTheFileIsTheAnnotationsState(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("states.pdf");
		Files.write(file, STATES.bytes());
		Vector<Annotation> read = new PdfResources(file.toString(), null).getPdfPage(0).getAnnotations();
		assertEquals(List.of(read.get(2), read.get(1)), ((BaseAnnotation) read.get(0)).getRepliesOfType("Review"));
	}

	// the square was marked, then unmarked: two check mark states chained as the review states above
	private static final MiniPdf MARKS = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 400 400] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /Annots [4 0 R 6 0 R 5 0 R] >>")
			.obj(4, "<< /Type /Annot /Subtype /Square /Rect [40 250 140 330] /C [1 0 0] /T (Ann) /P 3 0 R >>")
			.obj(5, "<< /Type /Annot /Subtype /Text /Rect [0 0 0 0] /F 32 /T (Ann) /P 3 0 R /IRT 4 0 R /StateModel (Marked) /State (Marked) >>")
			.obj(6, "<< /Type /Annot /Subtype /Text /Rect [0 0 0 0] /F 32 /T (Ann) /P 3 0 R /IRT 5 0 R /StateModel (Marked) /State (Unmarked) >>");

	/**
	 * Marked then Unmarked, chained as in STATES, with the later state listed first. The square's
	 * check mark must follow the end of the chain, so it reads as not marked.
	 */
	@Test
	void theLastOfTwoCheckMarksReadFromTheFileIsTheAnnotationsCheckMark(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("marks.pdf");
		Files.write(file, MARKS.bytes());
		BaseAnnotation square = (BaseAnnotation) new PdfResources(file.toString(), null).getPdfPage(0).getAnnotations().get(0);
		// what the comment panel's check box shows
		assertFalse(square.getCheckmarkStatus().isMarked());
	}

	// a free text with no appearance, its /DA font in the form's /DR
	private static final MiniPdf NO_AP = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [] /DR << /Font << /Helv 8 0 R >> >> >> >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 400 400] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /Annots [4 0 R 5 0 R 6 0 R] >>")
			.obj(4, "<< /Type /Annot /Subtype /Square /Rect [40 250 140 330] /C [1 0 0] /T (Ann) /P 3 0 R >>")
			.obj(5, "<< /Type /Annot /Subtype /FreeText /Rect [40 100 290 150] /Contents (Quarterly note) /DA (/Helv 14 Tf 0 0 1 rg) /T (Ann) /P 3 0 R >>")
			.obj(6, "<< /Type /Annot /Subtype /Circle /Rect [200 250 300 330] /C [0 1 0] /T (Ann) /P 3 0 R >>")
			.obj(8, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");

	/**
	 * Here /DA puts the font before the colour, and there is no /AP. The free text is painted, and
	 * a review status on the square gives the save an edit. The saved free text, index 1 as in the
	 * file, must keep the same /DA string and still have no /AP.
	 */
	@Test
	void aFreeTextOnlyPaintedKeepsItsDefaultAppearance(@TempDir Path dir) throws Exception {
		JFrame frame = new JFrame();
		try {
			// The wait is on index 2, the circle, which is last in /Annots.
			PDFNotesBean bean = show(frame, dir, NO_AP, 2);
			// The page view paints the free text, then Status > Accepted on the square.
			PageView view = (PageView) bean.getPageView(1);
			// paint is called on the EDT with the view's own graphics, so the free text goes
			// through its painting before the save.
			SwingUtilities.invokeAndWait(() -> view.paint(view.getGraphics()));
			menu(bean, annotation(bean, 0).getComponent(), m -> m.getReviewMenu().getItem(1)).doClick();

			String out = dir.resolve("out.pdf").toString();
			bean.saveDocument(out);
			BaseAnnotation read = (BaseAnnotation) new PdfResources(out, null).getPdfPage(0).getAnnotations().get(1);
			assertEquals("/Helv 14 Tf 0 0 1 rg", read.getDictionary().getResolved("DA").getString());
			assertNull(read.getDictionary().getResolved("AP"));
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
