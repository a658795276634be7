/*
 * Builds a one-page file from given annotation dictionaries, shows it in a PDFNotesBean inside a
 * visible frame, and drives the editor's properties dialogs on the Swing event thread. The shown
 * helper writes the file, waits until the page view has made a component for every annotation, and
 * returns the first annotation. Modal dialogs are opened with invokeLater, which leaves the test
 * thread free to find them with Edt.find and answer them. Every check that touches Swing runs
 * inside invokeAndWait, which rethrows a failed assertion on the test thread. Each test disposes
 * its frame in finally.
 */
package com.solvalio.pdfNotes.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.PolygonAnnotation;
import com.solvalio.pdf.annotations.appearance.SquareAnnotation;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.settings.RubberStampTool;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.swing.Edt;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A square on a page of the editor: a double click shows its note with the Properties link, which
 * opens the square's properties dialog with its values; the fill colour and transparency changed
 * there apply on OK as one edit, which undo takes back. OK on an area's dialog, with nothing
 * changed, keeps the note before its measurement; OK on a stamp's dialog with Save as default
 * closes it. The dialog of two lines ending in a butt opens with that ending.
 */
class PropertiesPopupTest {

	@Test
	void doubleClickOpensTheDialogWhoseChangesApplyAndUndo(@TempDir Path dir) throws Exception {
		JFrame frame = new JFrame();
		try {
			// Red border (/C) and yellow fill (/IC); the dialog is expected to show the fill.
			SquareAnnotation square = (SquareAnnotation) shown(frame, dir,
					"<< /Type /Annot /Subtype /Square /Rect [20 20 120 90] /C [1 0 0] /IC [1 1 0] /Contents (Box) >>");
			PDFNotesBean bean = (PDFNotesBean) frame.getContentPane().getComponent(0);
			JComponent view = square.getComponent();
			assertNotNull(view);

			// A MOUSE_CLICKED with click count 2 at the view's centre is the double click.
			// invokeAndWait returns once the click has been handled, so the popup can be looked
			// for next.
			SwingUtilities.invokeAndWait(() -> view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
					InputEvent.BUTTON1_DOWN_MASK, view.getWidth() / 2, view.getHeight() / 2, 2, false, MouseEvent.BUTTON1)));
			PropertiesPopup popup = (PropertiesPopup) Edt.find(PropertiesPopup.class);
			assertNotNull(popup);
			// The Properties link of the note opens the modal dialog; it is answered once it shows.
			SwingUtilities.invokeLater(() -> popup.getPropertiesLabel().dispatchEvent(new MouseEvent(popup.getPropertiesLabel(),
					MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1)));
			AnnotationDialog dialog = (AnnotationDialog) Edt.find(AnnotationDialog.class);
			assertNotNull(dialog);
			SwingUtilities.invokeAndWait(() -> {
				// The fill starts as the annotation's yellow /IC and the transparency at 0, which
				// matches the opacity of 1 checked after undo.
				assertEquals(Color.yellow, dialog.getFillColorButton().getColor());
				assertEquals(0, dialog.getTransparencySpinner().getValue());
				dialog.getFillColorButton().setColor(Color.blue);
				dialog.getTransparencySpinner().setValue(Integer.valueOf(40));
				dialog.getOkButton().doClick();
			});
			SwingUtilities.invokeAndWait(() -> assertTrue(!dialog.isShowing()));

			assertEquals(Color.blue, square.getInternalColor());
			// Transparency 40 became opacity 0.6, that is 1 - 40/100.
			assertEquals(0.6f, square.getOpacity(), 1e-6);
			// One undo takes back both the fill and the opacity, so OK recorded them as a single
			// edit.
			bean.getUndoManager().undo();
			assertEquals(Color.yellow, square.getInternalColor());
			assertEquals(1f, square.getOpacity(), 1e-6);
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	void okOnAnAreaKeepsTheNoteBeforeItsMeasurement(@TempDir Path dir) throws Exception {
		JFrame frame = new JFrame();
		try {
			// The PDF string escape \n puts a line break between the note Lot and the measurement
			// 70 sq in.
			PolygonAnnotation area = (PolygonAnnotation) shown(frame, dir, "<< /Type /Annot /Subtype /Polygon /IT /PolygonDimension"
					+ " /Rect [20 20 120 90] /Vertices [20 20 120 20 120 90 20 90] /C [1 0 0] /Contents (Lot\\n70 sq in)"
					+ " /Measure << /Type /Measure /R (1 in = 1 in) /X [<< /U (in) /C 0.1 >>] /A [<< /U (sq in) /C 1 >>] >> >>");
			// OK with nothing changed: the disabled contents area holds only the note before the
			// measurement.
			SwingUtilities.invokeLater(() -> ((AnnotationView) area.getComponent()).showProperties(frame, true));
			AnnotationDialog dialog = (AnnotationDialog) Edt.find(AnnotationDialog.class);
			assertNotNull(dialog);
			SwingUtilities.invokeAndWait(() -> dialog.getOkButton().doClick());
			SwingUtilities.invokeAndWait(() -> assertFalse(dialog.isShowing()));
			assertEquals("Lot", area.getPrecedingText());
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	void okOnAStampWithSaveAsDefaultClosesTheDialog(@TempDir Path dir) throws Exception {
		// Save as default changes the stamp tool's static defaults, so they are kept here and set
		// back in finally.
		int transparency = RubberStampTool.getDefaultTransparency();
		Color color = RubberStampTool.getDefaultColor();
		JFrame frame = new JFrame();
		try {
			BaseAnnotation stamp = shown(frame, dir, "<< /Type /Annot /Subtype /Stamp /Name /Approved /Rect [20 20 140 60] >>");
			SwingUtilities.invokeLater(() -> ((AnnotationView) stamp.getComponent()).showProperties(frame, true));
			StampPropertiesDialog dialog = (StampPropertiesDialog) Edt.find(StampPropertiesDialog.class);
			assertNotNull(dialog);
			SwingUtilities.invokeAndWait(() -> {
				dialog.getSaveAsDefaultCheckBox().setSelected(true);
				dialog.getOkButton().doClick();
			});
			SwingUtilities.invokeAndWait(() -> assertFalse(dialog.isShowing()));
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
			RubberStampTool.setDefaultTransparency(transparency);
			RubberStampTool.setDefaultColor(color);
		}
	}

	@Test
	void propertiesOfTwoLinesEndingInAButtOpen(@TempDir Path dir) throws Exception {
		JFrame frame = new JFrame();
		try {
			// The format takes the /Rect y range, then the /L y values. Each line is horizontal:
			// one at y 25 in a rect from 20 to 30, the other at y 65 in a rect from 60 to 70, and
			// both end in a butt.
			String line = "<< /Type /Annot /Subtype /Line /Rect [20 %d 120 %d] /L [20 %d 120 %d] /LE [/None /Butt] /C [1 0 0] >>";
			shown(frame, dir, String.format(line, 20, 30, 25, 25), String.format(line, 60, 70, 65, 65));
			PDFNotesBean bean = (PDFNotesBean) frame.getContentPane().getComponent(0);
			// The components of every annotation on the page, in page order, form the selection
			// handed to the common dialog.
			Vector<AnnotationComponent> selected = new Vector<AnnotationComponent>();
			for (Annotation a : ((PdfPage) bean.getDocument().getIPage(0)).getAnnotations())
				selected.add((AnnotationComponent) ((BaseAnnotation) a).getComponent());
			// As the menu's Properties shows them when more than one annotation is selected.
			SwingUtilities.invokeLater(() -> new CommonPropertiesDialog().showDialog(frame, bean, selected));
			LinePropertiesDialog dialog = (LinePropertiesDialog) Edt.find(LinePropertiesDialog.class);
			assertNotNull(dialog);
			SwingUtilities.invokeAndWait(() -> {
				// Both lines have the same ending, Butt, and the combo shows it.
				assertEquals("Butt", dialog.getLineEndCombo().getSelectedItem());
				dialog.getCancelButton().doClick();
			});
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	/** The first annotation of a one-page file in the editor, once the views of all are made */
	private static BaseAnnotation shown(JFrame frame, Path dir, String... annotations) throws Exception {
		// The annotations become objects 4, 5 and so on, and refs collects their references, which
		// for two annotations is " 4 0 R 5 0 R". The page object 3 is added after the loop, once
		// refs is complete.
		Path file = dir.resolve("in.pdf");
		MiniPdf doc = new MiniPdf()
				.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 200] >>");
		String refs = "";
		for (int i = 0; i < annotations.length; i++) {
			doc.obj(4 + i, annotations[i]);
			refs += " " + (4 + i) + " 0 R";
		}
		Files.write(file, doc.obj(3, "<< /Type /Page /Parent 2 0 R /Annots [" + refs + " ] >>").bytes());
		PDFNotesBean bean = Edt.make(PDFNotesBean::new);
		// The frame is shown before loading so that the page view gets painted, which makes the
		// annotation views.
		SwingUtilities.invokeAndWait(() -> {
			frame.add(bean);
			frame.setSize(800, 600);
			frame.setVisible(true);
		});
		bean.loadPDF(file.toString());
		// The page view makes the views of its annotations when it is first painted, after it has
		// read them: they are read here only then, not at the same time.
		PageView page = (PageView) bean.getPageView(1);
		BaseAnnotation last = null;
		// Up to 50 tries of 100 ms, waiting on the last annotation's component rather than the
		// first. The list is read only once the page view holds components.
		for (int tries = 0; tries < 50 && (last == null || last.getComponent() == null); tries++) {
			Thread.sleep(100);
			if (page.getComponentCount() > 0)
				last = (BaseAnnotation) ((PdfPage) bean.getDocument().getIPage(0)).getAnnotations().lastElement();
		}
		assertNotNull(last.getComponent());
		// The first annotation is returned, although the wait was on the last.
		return (BaseAnnotation) ((PdfPage) bean.getDocument().getIPage(0)).getAnnotations().get(0);
	}
}
