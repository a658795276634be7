/*
 * Loads a one-page document whose only field is an unsigned signature widget into a shown bean,
 * opens the signatures pane and, on the Swing thread, presses the field's row in the pane's tree
 * and fires Delete from the pane's context menu. The button states are read before and after the
 * press, the page annotations and AcroForm fields after the delete, and the tree's row count after
 * the delete and again after one undo, so the steps must run in this order.
 */
package com.solvalio.pdfNotes.panels.sidebar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.contextmenus.SignatureContextMenuNotes;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.swing.Edt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The editor's signatures pane: a click on an unsigned signature enables signing, not clearing,
 * and its context menu's Delete takes the field off the page and the pane as one undoable edit.
 */
public class SignatureActionPanelTest {

	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R] /SigFlags 1 >> >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 200] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /Annots [4 0 R] >>")
			.obj(4, "<< /Type /Annot /Subtype /Widget /FT /Sig /T (Signature1) /F 4 /Rect [20 20 180 70] /P 3 0 R /DA (/Helv 10 Tf 0 g) >>");

	/**
	 * Returns the first JTree found depth first under c, or null; the pane's tree is looked up
	 * afresh each time it is needed.
	 */
	private static JTree treeIn(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTree)
				return (JTree) child;
			if (child instanceof Container && treeIn((Container) child) != null)
				return treeIn((Container) child);
		}
		return null;
	}

	@Test
	void deleteFromThePaneMenuRemovesTheFieldUndoably(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("sig.pdf");
		Files.write(file, DOC.bytes());
		JFrame frame = new JFrame();
		try {
			PDFNotesBean bean = Edt.make(PDFNotesBean::new);
			SwingUtilities.invokeAndWait(() -> {
				frame.add(bean);
				frame.setSize(900, 700);
				frame.setVisible(true);
			});
			bean.loadPDF(file.toString());
			SignatureActionPanel pane = (SignatureActionPanel) bean.getSignaturePanel();
			PdfResources doc = (PdfResources) bean.getDocument();
			SwingUtilities.invokeAndWait(() -> {
				pane.setPaneVisible(true);
				JTree tree = treeIn(pane);
				// Nothing is selected yet, so signing starts disabled.
				assertFalse(pane.getJbApplySignature().isEnabled());
				// The rows: the "Unsigned" heading, then the field.
				Rectangle row = tree.getRowBounds(1);
				// A left press 5 pixels inside row 1 selects the field.
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, row.x + 5, row.y + 5, 1, false, MouseEvent.BUTTON1));
				assertTrue(pane.getJbApplySignature().isEnabled());
				assertTrue(pane.getJbApplyCertSignature().isEnabled());
				assertFalse(pane.getJbClearSignature().isEnabled());

				SignatureContextMenuNotes menu = pane.getSignatureContextMenuNotes();
				// The menu is shown at the row and hidden before Delete is clicked, in the order a
				// real choice takes.
				menu.getPopupMenu().show(tree, row.x + 5, row.y + 5);
				menu.getPopupMenu().setVisible(false);
				menu.getDeleteMenuItem().doClick();
			});
			assertEquals(0, doc.getPdfPage(0).getAnnotations().size());
			// Delete clears both the page's annotation and the AcroForm's field list.
			assertTrue(doc.getAcroForm().getFieldList().isEmpty());
			// The pane lists it no more, and again after the undo.
			SwingUtilities.invokeAndWait(() -> assertEquals(0, treeIn(pane).getRowCount()));
			bean.getUndoManager().undo();
			assertEquals(1, doc.getPdfPage(0).getAnnotations().size());
			// One undo brings back both rows, the heading and the field.
			SwingUtilities.invokeAndWait(() -> assertEquals(2, treeIn(pane).getRowCount()));
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
