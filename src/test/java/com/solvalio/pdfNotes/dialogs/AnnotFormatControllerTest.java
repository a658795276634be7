/*
 * Drives a PDFNotesBean shown in a frame through its annotation property tool bars with synthetic
 * mouse and key events, each dispatched on the event thread. Each test first calls show to write
 * and load a one-page document, then adds annotations through add as undoable edits and selects
 * them. It then sets values through pick, find or the tool bar buttons and checks both the
 * annotation and the bean's undo history. The tests share no state beyond the frame each one
 * creates and disposes in its finally block. The bean must be in a visible frame before anything
 * is found, because find only accepts showing components.
 */
package com.solvalio.pdfNotes.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.FreeTextAnnotation;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.editors.ColorButton;
import com.solvalio.pdfNotes.editors.LabeledItem;
import com.solvalio.pdfNotes.editors.ValueSpinner;
import com.solvalio.pdfNotes.undo.AddAnnotationEdit;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.swing.Edt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The editor's property tool bars as a user works them: a selected square shows its line width
 * and colour, a width picked from the list and a colour picked from the palette change it, undo
 * restores it; Bold and Underline on a selected free text make its rich text so. A selection
 * whose widths differ shows none, and a width picked then changes all of them in one edit.
 */
public class AnnotFormatControllerTest {

	/**
	 * A catalog and one page of 400 x 300 with no annotations, so whatever a test adds is the
	 * page's first or second annotation.
	 */
	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 400 300] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R >>");

	/**
	 * Builds the bean on the event thread through Edt.make, shows it in a 1200 x 700 frame, then
	 * loads the file written to the test's temporary directory. The frame is made visible before
	 * loading so that the tool bars and popups the tests look for are showing.
	 */
	private static PDFNotesBean show(JFrame frame, Path dir) throws Exception {
		Path file = dir.resolve("in.pdf");
		Files.write(file, DOC.bytes());
		PDFNotesBean bean = Edt.make(PDFNotesBean::new);
		SwingUtilities.invokeAndWait(() -> {
			frame.add(bean);
			frame.setSize(1200, 700);
			frame.setVisible(true);
		});
		bean.loadPDF(file.toString());
		// The comment panel, filled after the pages, clears the selection when it is filled.
		for (int i = 0; i < 5; i++)
			SwingUtilities.invokeAndWait(() -> {});
		return bean;
	}

	/**
	 * Gives the annotation a 100 x 50 rectangle whose corner is at (x, 60) and adds it to page 0
	 * as an undoable edit. Tests use x of 40 and 220, so two annotations never overlap, because 40
	 * + 100 = 140 < 220. The tests undo only as many steps as they make property changes, so these
	 * adds stay in place.
	 */
	private static BaseAnnotation add(PDFNotesBean bean, BaseAnnotation annotation, double x) throws Exception {
		annotation.setRectangle(new Rectangle2D.Double(x, 60, 100, 50));
		Vector<BaseAnnotation> added = new Vector<BaseAnnotation>();
		added.add(annotation);
		bean.getUndoManager().performEdit(new AddAnnotationEdit(added, bean, 0, false));
		return annotation;
	}

	/**
	 * As a user does: a press on the spinner opens its list, a press on an item picks it.
	 */
	private static void pick(ValueSpinner spinner, double value) throws Exception {
		// Both presses run in one event-thread task, so the list opened by the first press is
		// already in the window when find looks for it.
		SwingUtilities.invokeAndWait(() -> {
			spinner.dispatchEvent(new MouseEvent(spinner, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
			// The search starts at the spinner's window, which reaches the popup list through the
			// frame's layered pane.
			JList<?> list = find(SwingUtilities.getWindowAncestor(spinner), JList.class, null);
			for (int i = 0; i < list.getModel().getSize(); i++) {
				// The item values are compared with == on doubles, so the value must be exactly
				// one of the list's entries, such as 5, 2 or 10; a value not in the list sends no
				// press and changes nothing.
				if (((Number) ((LabeledItem) list.getModel().getElementAt(i)).getValue()).doubleValue() == value) {
					Rectangle cell = list.getCellBounds(i, i);
					// The press lands at 5 and 2 pixels inside the item's cell, so the list maps
					// it to that item.
					list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, cell.x + 5, cell.y + 2, 1, false, MouseEvent.BUTTON1));
				}
			}
		});
	}

	/**
	 * The showing component of the type (with the tool tip, when one is given) in the window; of
	 * the lists, the one of labelled items (the comments panel shows a list too).
	 */
	@SuppressWarnings("unchecked")
	private static <T> T find(Component c, Class<T> type, String tip) {
		// A match must be of the type and showing. When a tip is given, it must also be a JButton
		// with that tool tip, and the cast means a tip may only be given when searching for
		// buttons. A JList must also be non-empty with a LabeledItem first, which skips the
		// comment panel's list.
		if (type.isInstance(c) && c.isShowing() && (tip == null || tip.equals(((JButton) c).getToolTipText()))
				&& (!(c instanceof JList) || ((JList<?>) c).getModel().getSize() > 0 && ((JList<?>) c).getModel().getElementAt(0) instanceof LabeledItem))
			return (T) c;
		// A JFrame is searched only through its layered pane, which holds both the content pane
		// and lightweight popups; other containers give their children and plain components give
		// none.
		Component[] children = c instanceof JFrame ? new Component[] { ((JFrame) c).getLayeredPane() } : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		for (Component child : children) {
			T found = find(child, type, tip);
			if (found != null)
				return found;
		}
		// The search is depth first and the first match wins; null means nothing matched, and
		// callers use the result without checking it.
		return null;
	}

	/**
	 * The tool bar shows a new square's width of 1 and black colour, and a picked width of 5
	 * changes the square. The palette button with tool tip "0, 0, 255" makes it blue, and two
	 * undos reverse both changes, newest first.
	 */
	@Test
	void toolBarsShowAndChangeTheSelectionAndUndoRestoresIt(@TempDir Path dir) throws Exception {
		JFrame frame = new JFrame();
		try {
			PDFNotesBean bean = show(frame, dir);
			PdfResources doc = (PdfResources) bean.getDocument();
			BaseAnnotation square = add(bean, (BaseAnnotation) doc.getAnnotationFactory().createSquare("Check"), 40);
			FreeTextAnnotation text = (FreeTextAnnotation) add(bean, (BaseAnnotation) doc.getAnnotationFactory().createFreeText("Sales rose"), 220);
			ValueSpinner width = (ValueSpinner) bean.getAnnotPropertiesToolBar().getJbLineWidth();
			ColorButton color = (ColorButton) bean.getAnnotPropertiesToolBar().getJbColor();

			// The assertions just after this read the tool bars straight away, so selecting an
			// annotation must update them within this task.
			SwingUtilities.invokeAndWait(() -> bean.selectAnnotation(square));
			assertTrue(width.isEnabled());
			assertEquals(1.0, ((Number) width.getValue()).doubleValue());
			assertEquals(Color.black, color.getColor());

			pick(width, 5);
			assertEquals(5.0, square.getBorderWidth());
			// The colour button and the palette button are clicked in one task, so the palette
			// opened by the first click is showing when find searches the frame.
			SwingUtilities.invokeAndWait(() -> {
				color.doClick();
				find(frame, JButton.class, "0, 0, 255").doClick();
			});
			assertEquals(Color.blue, square.getColor());

			// The first undo takes back only the colour and the second only the width, so each
			// pick and each palette click is exactly one edit.
			bean.getUndoManager().undo();
			assertEquals(Color.black, square.getColor());
			bean.getUndoManager().undo();
			assertEquals(1.0, square.getBorderWidth());
			// The spinner shows the undone width too, so the tool bar follows changes made by undo
			// and not only changes of selection.
			assertEquals(1.0, ((Number) width.getValue()).doubleValue());

			// Selecting the free text enables the text tool bar's Bold button.
			SwingUtilities.invokeAndWait(() -> bean.selectAnnotation(text));
			AbstractButton bold = bean.getTextAnnotPropertiesToolBar().getJbBold();
			assertTrue(bold.isEnabled());
			SwingUtilities.invokeAndWait(bold::doClick);
			// One click on Bold sets both the font's bold flag and a bold style in the rich
			// contents.
			assertTrue(text.getFont().getBold());
			assertTrue(text.getRichContents().contains("font-weight:bold"));
			// Underline is told from the annotation, not from the editor's text it has just styled.
			SwingUtilities.invokeAndWait(bean.getTextAnnotPropertiesToolBar().getJbUnderline()::doClick);
			assertTrue(text.isUnderline());
			// Underline was the later edit, so it is undone first; the second undo then removes
			// the bold style.
			bean.getUndoManager().undo();
			assertFalse(text.isUnderline());
			bean.getUndoManager().undo();
			assertFalse(text.getRichContents().contains("font-weight:bold"));
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	/**
	 * Two annotations of widths 1 and 3 selected together show no width in the spinner. A pick of
	 * 2 sets both, and one undo gives each its own width back.
	 */
	@Test
	void mixedWidthsShowNoneAndOnePickSetsAllInOneEdit(@TempDir Path dir) throws Exception {
		JFrame frame = new JFrame();
		try {
			PDFNotesBean bean = show(frame, dir);
			PdfResources doc = (PdfResources) bean.getDocument();
			BaseAnnotation thin = add(bean, (BaseAnnotation) doc.getAnnotationFactory().createSquare("Thin"), 40);
			BaseAnnotation thick = add(bean, (BaseAnnotation) doc.getAnnotationFactory().createCircle("Thick"), 220);
			// The width is set directly rather than as an edit, so undo later goes back to 3 and
			// does not go back to the square's default.
			thick.setBorderWidth(3);
			ValueSpinner width = (ValueSpinner) bean.getAnnotPropertiesToolBar().getJbLineWidth();

			// The annotation manager selects both views at once; with widths 1 and 3, the
			// spinner's value is null.
			SwingUtilities.invokeAndWait(() -> bean.getAnnotationManager().selectAnnotationComponents(new AnnotationComponent[] { (AnnotationComponent) thin.getComponent(), (AnnotationComponent) thick.getComponent() }));
			assertNull(width.getValue());

			// One pick sets both widths, and the single undo at 180 restores 1 and 3, so the pick
			// made one edit covering both annotations.
			pick(width, 2);
			assertEquals(2.0, thin.getBorderWidth());
			assertEquals(2.0, thick.getBorderWidth());
			bean.getUndoManager().undo();
			assertEquals(1.0, thin.getBorderWidth());
			assertEquals(3.0, thick.getBorderWidth());

			// Nothing selected: the tool bars are off.
			SwingUtilities.invokeAndWait(() -> bean.getAnnotationManager().clearSelection());
			// With no selection, both the line-width spinner and the text tool bar's Bold button
			// are disabled.
			assertFalse(width.isEnabled());
			assertFalse(bean.getTextAnnotPropertiesToolBar().getJbBold().isEnabled());
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	/**
	 * A horizontal line from (40, 150) to (300, 150) whose width goes up to 10 gets a taller
	 * rectangle. Its view's bounds already match what laying out that rectangle gives.
	 */
	@Test
	void aWiderLineKeepsItsViewOverItsRectangle(@TempDir Path dir) throws Exception {
		JFrame frame = new JFrame();
		try {
			PDFNotesBean bean = show(frame, dir);
			PdfResources doc = (PdfResources) bean.getDocument();
			BaseAnnotation line = (BaseAnnotation) doc.getAnnotationFactory().createLine("Line", 40, 150, 300, 150);
			Vector<BaseAnnotation> added = new Vector<BaseAnnotation>();
			added.add(line);
			// The line is added here rather than through add, because add would replace the
			// rectangle the factory derived from the end points.
			bean.getUndoManager().performEdit(new AddAnnotationEdit(added, bean, 0, false));
			// This is the rectangle's height at the default width, used to compare against after
			// the pick.
			double height = line.getRectangle().getHeight();
			SwingUtilities.invokeAndWait(() -> bean.selectAnnotation(line));

			pick((ValueSpinner) bean.getAnnotPropertiesToolBar().getJbLineWidth(), 10);
			assertTrue(line.getRectangle().getHeight() > height);
			// The view stands where its rectangle lays it out.
			SelectableAnnotationComponent view = (SelectableAnnotationComponent) line.getComponent();
			// These are the bounds after the width change. If recomputing the offsets from the
			// rectangle leaves them unchanged, the view was already placed over the grown
			// rectangle.
			Rectangle shown = view.getBounds();
			SwingUtilities.invokeAndWait(view::recomputeOffsets);
			assertEquals(view.getBounds(), shown);
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	/**
	 * A font size typed as 24 and Enter in the text tool bar's editable size box becomes the free
	 * text's font size.
	 */
	@Test
	void aSizeTypedInTheSizeBoxIsApplied(@TempDir Path dir) throws Exception {
		JFrame frame = new JFrame();
		try {
			PDFNotesBean bean = show(frame, dir);
			PdfResources doc = (PdfResources) bean.getDocument();
			FreeTextAnnotation text = (FreeTextAnnotation) add(bean, (BaseAnnotation) doc.getAnnotationFactory().createFreeText("Sales rose"), 220);
			SwingUtilities.invokeAndWait(() -> bean.selectAnnotation(text));
			// A click in the box gives it the keyboard; 24 and Enter are typed there.
			JTextField box = (JTextField) bean.getTextAnnotPropertiesToolBar().getJcbTextFontSize().getEditor().getEditorComponent();
			// Focus moves asynchronously, so the loop waits up to 50 × 100 ms, that is 5 seconds,
			// for the box to own it.
			SwingUtilities.invokeAndWait(box::requestFocusInWindow);
			for (int i = 0; i < 50 && !box.isFocusOwner(); i++)
				Thread.sleep(100);
			assertTrue(box.isFocusOwner());
			SwingUtilities.invokeAndWait(() -> {
				// All the current text is selected, so the typed 24 replaces the old size instead
				// of being added to it.
				box.selectAll();
				for (char c : "24\n".toCharArray()) {
					// Each character gets a press and then a typed event. Only the newline's press
					// carries VK_ENTER, which makes the field commit, and the typed events insert
					// "2" and "4".
					box.dispatchEvent(new KeyEvent(box, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.VK_UNDEFINED, c));
					box.dispatchEvent(new KeyEvent(box, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
				}
			});
			// The size is read from the annotation, so the typed value went all the way through
			// the box to the free text.
			assertEquals(24f, text.getFontSize());
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
