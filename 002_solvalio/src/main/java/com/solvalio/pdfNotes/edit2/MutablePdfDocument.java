/*
 * Wraps one PdfResources document for the notes bean and offers page edits, annotation flattening
 * and FDF/XFDF import and export, mostly by passing calls straight to the document. Page rotation
 * and flattening first check whether the wrapped document is the one the bean currently holds. If
 * it is, the change goes to the bean's undo manager as an edit. If not, rotation is applied
 * directly and flattening performs no edit. Page indices passed in are zero-based, and the bean's
 * page views are looked up with the page index plus one.
 */
package com.solvalio.pdfNotes.edit2;

import com.solvalio.graphics.PdfPage;
import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.IAnnotationFactory;
import com.solvalio.pdfNotes.MutableDocument;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.DocumentFactory;
import com.solvalio.pdfNotes.edit.FlattenEdit;
import com.solvalio.pdfNotes.edit.PageRotation;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdfViewer.undo.CompoundEdit;
import com.solvalio.pdfViewer.undo.BaseEdit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Set;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class MutablePdfDocument implements MutableDocument {

	/**
	 * Supplies the current document, the undo manager and the page views, and is handed to
	 * DocumentFactory when other documents are opened or created.
	 */
	private PDFNotesBean notesBean;
	/**
	 * The document every edit acts on; it need not be the one the bean currently displays.
	 */
	private PdfResources document;

	public MutablePdfDocument(PDFNotesBean notesBean, PdfResources doc) {
		this.notesBean = notesBean;
		this.document = doc;

	}

	/**
	 * Compares by identity, so this is true only when the bean's current document is this very
	 * PdfResources object; this decides whether edits go through the undo manager.
	 */
	private boolean isDocumentCurrent() {
		if (document == notesBean.getDocument())
			return true;
		return false;
	}

	public void deletePage(int pageIndex) throws PDFException {
		document.removePage(pageIndex);
	}

	/**
	 * Removes the inclusive range from the end backwards, so each removal leaves the indices of
	 * the pages still to be removed unchanged; for startPage 2 and endPage 4 it removes 4, then 3,
	 * then 2. No undo edit is recorded.
	 */
	public void deletePages(int startPage, int endPage) throws PDFException {
		for (int i = endPage; i >= startPage; i--) {
			document.removePage(i);
		}
	}

	/**
	 * Opens insDoc and inserts its pages startPage..endPage inclusive, stopping early at its last
	 * page; for startPage 0, endPage 2 and insertPage 5 the pages land at 5, 6 and 7 in their
	 * original order.
	 */
	public void insertPages(String insDoc, int startPage, int endPage, int insertPage) throws PDFException {
		PdfResources doc = DocumentFactory.openDocument(notesBean, insDoc, null);
		for (int i = startPage; i <= endPage && i < doc.getPageCount(); i++) {
			document.insertPageAt(doc.getPdfPage(i), insertPage);
			insertPage++;
		}
	}

	/**
	 * Inserts every page of the document at path, keeping their order, starting at insertPage.
	 */
	public void insertPage(String path, int insertPage) throws PDFException {

		PdfResources doc = DocumentFactory.openDocument(notesBean, path, null);
		for (int i = 0; i < doc.getPageCount(); i++) {
			document.insertPageAt(doc.getPdfPage(i), insertPage);
			insertPage++;
		}
	}

	/**
	 * Copies the inclusive range into a new document from DocumentFactory and saves it to path;
	 * unlike insertPages, the range is not clipped to the page count.
	 */
	public void extractPages(int startPage, int endPage, String path) throws IOException, PDFException {
		PdfResources extractDoc = DocumentFactory.newDocument(notesBean);
		for (int i = startPage; i <= endPage; i++) {
			extractDoc.appendPage(document.getPdfPage(i));
		}
		extractDoc.saveToFile(path);
	}

	/**
	 * Same copy as the path variant, but the new document is saved to the caller's stream.
	 */
	public void extractPages(int startPage, int endPage, OutputStream os) throws IOException, PDFException {
		PdfResources extractDoc = DocumentFactory.newDocument(notesBean);
		for (int i = startPage; i <= endPage; i++) {
			extractDoc.appendPage(document.getPdfPage(i));
		}
		extractDoc.saveToStream(os);
	}

	public void movePage(int pageIntex, int insertIndex) throws PDFException {
		document.movePageTo(pageIntex, insertIndex);
	}

	public int getPageRotation(int page) throws PDFException {
		return document.getPdfPage(page).getPageRotation();
	}

	/**
	 * When this document is current, the change becomes a PageRotation edit built from one-element
	 * arrays holding the page, its present rotation and the new one, so it can be undone;
	 * otherwise the rotation is set on the page directly and leaves no undo entry.
	 */
	public void setPageRotation(int page, int pageRotation) throws PDFException {
		if (isDocumentCurrent()) {
			PdfPage p = document.getPdfPage(page);
			PdfPage[] pages = { p };
			int[] oldRotation = { p.getPageRotation() };
			int[] newRotation = { pageRotation };
			PageRotation pageRot = new PageRotation(notesBean, pages, oldRotation, newRotation);
			notesBean.getUndoManager().performEdit(pageRot);
		} else {
			document.getPdfPage(page).setRotation(pageRotation);
		}

	}

	public void flattenAnnotations() throws PDFException {
		// After loadPDF returns, the bean still reads the pages' annotations and makes their
		// components on the event thread, a page a turn (IncrementalLoader): flattening takes a
		// turn there too, so that both work on one list of annotations a page.
		if (!SwingUtilities.isEventDispatchThread()) {
			// Runnable.run cannot throw a checked exception, so a PDFException raised on the event
			// thread is stored in this one-slot array and rethrown here after invokeAndWait
			// returns.
			final PDFException[] failure = new PDFException[1];
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						try {
							flattenAnnotations();
						} catch (PDFException e) {
							failure[0] = e;
						}
					}
				});
			} catch (InterruptedException | InvocationTargetException e) {
				// An interrupt, or an unchecked exception from the event-thread call, becomes a
				// PDFException that carries only its message.
				throw new PDFException(e.getMessage());
			}
			if (failure[0] != null)
				throw failure[0];
			// The work has already run on the event thread, so the calling thread has nothing left
			// to do.
			return;
		}

		// Collects one FlattenEdit per page that yields edits, so all pages are done, and undone,
		// as a single compound edit.
		Vector editVector = new Vector();

		for (int i = 0; i < document.getPageCount(); i++) {
			PdfPage p = document.getPdfPage(i);
			// createPrintCommand(false) is called on every page even when the document is not
			// current; its result is used only when the document is current and the vector is
			// non-empty.
			Vector edits = (Vector) p.createPrintCommand(false);
			if (isDocumentCurrent() && edits != null && edits.size() > 0) {
				editVector.add(new FlattenEdit(new CompoundEdit(edits), notesBean.getPageView(p.getPageIndex() + 1)));
			}
		}

		// When no page yielded edits, nothing reaches the undo manager.
		if (editVector.size() > 0) {
			CompoundEdit complexEdit = new CompoundEdit(editVector);
			complexEdit.setEditName(Resources.Messages.getString("Flatten")); //$NON-NLS-1$
			notesBean.getUndoManager().performEdit(complexEdit);
		}
	}

	public void flattenFields(boolean nameExport, boolean selectedExport) throws PDFException {
		// Empties the undo history before the form fields are flattened directly on the document,
		// which records no edit of its own.
		notesBean.getUndoManager().clearUndoList();
		document.flattenFormFields(nameExport, selectedExport);
	}

	/**
	 * Flattens the annotations of one zero-based page as a single named FlattenEdit; if the
	 * document is not current or the page yields no edits, nothing is performed.
	 */
	public void flattenAnnotations(int pageNo) throws PDFException {
		PdfPage p = document.getPdfPage(pageNo);

		Vector edits = (Vector) p.createPrintCommand(false);
		if (isDocumentCurrent() && edits != null && edits.size() > 0) {
			BaseEdit newFlatten = new FlattenEdit(new CompoundEdit(edits), notesBean.getPageView(pageNo + 1));
			newFlatten.setEditName(Resources.Messages.getString("Flatten")); //$NON-NLS-1$
			notesBean.getUndoManager().performEdit(newFlatten);
		}
	}

	public void flattenAnnotation(Annotation a, int pageNo) throws PDFException {
		PdfPage p = document.getPdfPage(pageNo);
		// The cast requires createAnnotationCommand to return a BaseEdit or null; the command is
		// then wrapped in a one-element CompoundEdit inside a FlattenEdit, forming one undo step.
		BaseEdit flattenAnnotation = ((BaseEdit) p.createAnnotationCommand(a));

		if (isDocumentCurrent() && flattenAnnotation != null) {
			Vector editVector = new Vector();
			editVector.add(flattenAnnotation);
			BaseEdit complexEdit = new FlattenEdit(new CompoundEdit(editVector), notesBean.getPageView(pageNo + 1));
			complexEdit.setEditName(Resources.Messages.getString("Flatten")); //$NON-NLS-1$
			notesBean.getUndoManager().performEdit(complexEdit);
		}
	}

	/**
	 * The stream variants write through writeFDF or writeXFDF with the stream and file name; the
	 * overloads without an annotation set pass null in its place.
	 */
	public void exportAnnotsAsFDF(OutputStream xfdfOs, String file) throws PDFException, IOException {
		document.writeFDF(xfdfOs, file, null);
	}

	public void exportAnnotsAsFDF(OutputStream xfdfOs, String file, Set<Annotation> annotsToUse) throws PDFException, IOException {
		document.writeFDF(xfdfOs, file, annotsToUse);

	}

	public void exportAnnotsAsXFDF(OutputStream xfdfOs, String file) throws PDFException, IOException {
		document.writeXFDF(xfdfOs, file, null);
	}

	public void exportAnnotsAsXFDF(OutputStream xfdfOs, String file, Set<Annotation> annotsToUse) throws PDFException, IOException {
		document.writeXFDF(xfdfOs, file, annotsToUse);
	}

	/**
	 * The path variants save through saveFDF or saveXFDF instead of writing to a stream the caller
	 * provides.
	 */
	public void exportAnnotsAsFDF(String file) throws PDFException {
		document.saveFDF(file, null);
	}

	public void exportAnnotsAsFDF(String file, Set<Annotation> annotsToUse) throws PDFException {
		document.saveFDF(file, annotsToUse);
	}

	public void exportAnnotsAsXFDF(String xfdfFile) throws PDFException {
		// The cast gives null the static type Set<Annotation> when saveXFDF is selected.
		document.saveXFDF(xfdfFile, (Set<Annotation>) null);
	}

	public void exportAnnotsAsXFDF(String xfdfFile, Set<Annotation> annotsToUse) throws PDFException {
		document.saveXFDF(xfdfFile, annotsToUse);
	}

	/**
	 * Imports read annotations straight into the document without creating any undo edit.
	 */
	public void importAnnotsFromFDF(InputStream fdfIs) throws PDFException {
		document.readFDF(fdfIs);
	}

	public void importAnnotsFromFDF(String fdfFile) throws PDFException {
		document.readFDFFile(fdfFile);
	}

	public void importAnnotsFromXFDF(InputStream xfdfIs) throws PDFException {
		document.readXFDF((xfdfIs));
	}

	public void importAnnotsFromXFDF(String xfdfFile) throws PDFException {
		document.readXFDFFile((xfdfFile));
	}

	public IAnnotationFactory getAnnotationFactory() {
		return document.getAnnotationFactory();
	}
}
