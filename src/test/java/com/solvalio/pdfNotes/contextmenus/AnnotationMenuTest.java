/*
 * Loads a one-page file holding one Text note, shows it in a window, and waits until the note has
 * a component. choose right-clicks that component and clicks an item of the annotation menu, which
 * it gets from the controller kept in the bean's AnnotationContextMenu client property. Each edit
 * is then checked through the undo manager and in a file written by saved. saved reloads the page
 * and links replies to their notes with AnnotationNodes.linkReplies, so a state reply can be found
 * from its note.
 */
package com.solvalio.pdfNotes.contextmenus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.graphics.PdfPage;
import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.NoteAnnotation;
import com.solvalio.pdf.annotations.text.AnnotationNodes;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.contextmenus.handlers.AnnotationContextMenuController;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.swing.Edt;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.function.Function;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The menu of an annotation in the editor, opened by a right click on a note of the file: its
 * review state, a reply and Delete are each one undoable edit that the saved file holds.
 */
public class AnnotationMenuTest {

	/**
	 * The note's rectangle is 24 by 24 at 100, 100, and its contents Check this are the text the
	 * delete test expects back after undo.
	 */
	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 200] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /Annots [4 0 R] >>")
			.obj(4, "<< /Type /Annot /Subtype /Text /Rect [100 100 124 124] /Contents (Check this) /T (Ann) /P 3 0 R >>");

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
		// The page view reads the annotations of its page, then makes their components: they are
		// read here only then, not at the same time.
		PageView view = (PageView) bean.getPageView(1);
		// Waits up to 100 rounds of 100 ms until the view has components and the note has its own,
		// since choose dispatches to that component.
		for (int i = 0; i < 100 && !(view.getComponentCount() > 0 && note(bean).getComponent() != null); i++)
			Thread.sleep(100);
		return bean;
	}

	private static BaseAnnotation note(PDFNotesBean bean) throws Exception {
		return (BaseAnnotation) page(bean).getAnnotations().get(0);
	}

	private static PdfPage page(PDFNotesBean bean) throws Exception {
		return ((PdfResources) bean.getDocument()).getPdfPage(0);
	}

	/**
	 * Right-clicks the note, then chooses the item of its menu, as a click on it does: the menu
	 * closes, then the item acts.
	 */
	private static void choose(PDFNotesBean bean, Function<AnnotationContextMenu, JMenuItem> item) throws Exception {
		Component note = note(bean).getComponent();
		SwingUtilities.invokeAndWait(() -> {
			// A BUTTON3 press flagged as popup trigger at 5, 5 inside the note's own component
			// opens its menu, which is read right after within the same EDT task.
			note.dispatchEvent(new MouseEvent(note, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
			AnnotationContextMenu menu = ((AnnotationContextMenuController) bean.getClientProperty("AnnotationContextMenu")).getContextMenu(); //$NON-NLS-1$
			menu.getPopupMenu().setVisible(false);
			item.apply(menu).doClick();
		});
	}

	/**
	 * The annotations of the saved file's page, with their replies joined.
	 */
	private static Vector<Annotation> saved(PDFNotesBean bean, Path dir, String name) throws Exception {
		String file = dir.resolve(name).toString();
		bean.saveDocument(file);
		Vector<Annotation> annotations = new PdfResources(file, null).getPdfPage(0).getAnnotations();
		// The state reply is an annotation of its own on the page; linking is what lets
		// getStateAnnotation reach it from the note.
		AnnotationNodes.linkReplies(annotations);
		return annotations;
	}

	@Test
	void reviewStateIsSavedAsAStateReply(@TempDir Path dir) throws Exception {
		JFrame frame = new JFrame();
		try {
			PDFNotesBean bean = show(frame, dir);
			// Status > Accepted
			choose(bean, menu -> menu.getReviewMenu().getItem(1));

			Vector<Annotation> read = saved(bean, dir, "accepted.pdf");
			// The list holds the note and its state reply, with the reply second and the very
			// object that getStateAnnotation returns.
			assertEquals(2, read.size());
			BaseAnnotation note = (BaseAnnotation) read.get(0);
			NoteAnnotation state = (NoteAnnotation) note.getStateAnnotation("Review");
			assertSame(read.get(1), state);
			assertEquals("Accepted", state.getState());
			assertEquals("Review", state.getStateModel());

			bean.getUndoManager().undo();
			// Undo takes away the reply and leaves just the note.
			assertEquals(1, saved(bean, dir, "none.pdf").size());
			bean.getUndoManager().redo();
			assertEquals("Accepted", ((NoteAnnotation) ((BaseAnnotation) saved(bean, dir, "again.pdf").get(0)).getStateAnnotation("Review")).getState());
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	private static Component findType(Container c, Class<?> type) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				return k;
			if (k instanceof Container) {
				Component f = findType((Container) k, type);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	@Test
	void deletedNoteComesBackOnUndoAndTheDeleteKeyDeletesToo(@TempDir Path dir) throws Exception {
		JFrame frame = new JFrame();
		try {
			PDFNotesBean bean = show(frame, dir);
			// The note object is kept so the test can show that undo puts back this same instance.
			BaseAnnotation note = note(bean);
			choose(bean, AnnotationContextMenu::getDeleteMenuItem);
			assertEquals(0, page(bean).getAnnotations().size());
			assertEquals(0, saved(bean, dir, "deleted.pdf").size());

			bean.getUndoManager().undo();
			// Back on the page and shown again.
			assertSame(note, note(bean));
			assertNotNull(note.getComponent().getParent());
			assertEquals("Check this", saved(bean, dir, "back.pdf").get(0).getContents());
			bean.getUndoManager().redo();
			assertEquals(0, saved(bean, dir, "again.pdf").size());
			// Undone once more so that the note is present for the Delete key check.
			bean.getUndoManager().undo();

			SwingUtilities.invokeAndWait(() -> {
				// Selecting the component through the annotation manager gives the key event a
				// target.
				bean.getAnnotationManager().selectAnnotationComponent((com.solvalio.pdf.annotations.AnnotationComponent) note.getComponent());
				Component pages = bean.getRootPane().getContentPane();
				// A KEY_TYPED event must have VK_UNDEFINED as its key code, so the Delete key
				// travels as the event's key char.
				pages.dispatchEvent(new KeyEvent(pages, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, (char) KeyEvent.VK_DELETE));
			});
			// Read from the live page: the key alone removed the note.
			assertEquals(0, page(bean).getAnnotations().size());
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
