package com.solvalio.pdfNotes;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfNotes.undo.AddAnnotationEdit;
import com.solvalio.pdfNotes.undo.AnnotationChangeListener;
import com.solvalio.pdfNotes.undo.UndoManager;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.util.Vector;

/**
 * PDFNotesBean is the viewer (see PDFViewerBean) with the tools that annotate the document: it
 * keeps the undo history of the changes made to the document, adds and removes annotations on
 * its pages, pastes annotations copied to the clipboard and tells its listeners of annotations
 * deleted or changed.
 */
public class PDFNotesBean extends PDFViewerBean {

	/**
	 * The undo history of the changes made to the document
	 */
	private UndoManager undoManager = new UndoManager();

	/**
	 * Listeners told of annotations deleted or changed
	 */
	private Vector<AnnotationChangeListener> annotationListeners = new Vector<AnnotationChangeListener>();

	public PDFNotesBean() {
		super();
	}

	/**
	 * The undo history of the document's changes: the tools and dialogs record their edits in it.
	 */
	public UndoManager getUndoManager() {
		return undoManager;
	}

	/**
	 * Adds a listener told of annotations deleted or changed; a listener is added once.
	 */
	public void addPDFListener(AnnotationChangeListener listener) {
		if (!annotationListeners.contains(listener))
			annotationListeners.add(listener);
	}

	/**
	 * Adds the annotation to the page pageIndex (0 based) and selects it.
	 */
	public void addAnnotation(BaseAnnotation annot, int pageIndex) throws PDFException {
		addAnnotation(annot, pageIndex, true);
	}

	/**
	 * Adds the annotation to the page pageIndex (0 based) of the document; the page tells the
	 * viewer, which shows it. The annotation is selected when select is true (a new annotation),
	 * not when an undo puts a removed one back.
	 */
	public void addAnnotation(BaseAnnotation annot, int pageIndex, boolean select) throws PDFException {
		PdfPage page = (PdfPage) getDocument().getIPage(pageIndex);
		page.addAnnotation(annot);
		if (select)
			selectAnnotation(annot);
	}

	/**
	 * Takes the annotation off the page pageIndex (0 based), out of the selection first, and
	 * tells the listeners.
	 */
	public void removeAnnotation(BaseAnnotation annot, int pageIndex) throws PDFException {
		deselectAnnotation(annot);
		PdfPage page = (PdfPage) getDocument().getIPage(pageIndex);
		page.removeAnnotation(annot);
		// A listener may remove itself meanwhile.
		Vector<AnnotationChangeListener> listeners = new Vector<AnnotationChangeListener>(annotationListeners);
		for (AnnotationChangeListener listener : listeners)
			listener.annotDeleted(this, annot, pageIndex);
	}

	/**
	 * Whether the clipboard holds annotations copied from a document, which paste can add.
	 */
	public boolean canPaste() {
		try {
			Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
			return getDocument() != null && contents != null && contents.isDataFlavorSupported(BaseAnnotation.AnnotationTransfer.FLAVOR);
		} catch (IllegalStateException e) {
			// The clipboard is in use by another program.
			return false;
		}
	}

	/**
	 * Adds copies of the annotations on the clipboard to the current page, where the originals
	 * stood on theirs, and selects them. The paste is one undoable edit; each paste adds new
	 * copies. Nothing happens when the clipboard holds no annotations.
	 */
	public void paste() {
		// The page shown (1 based), 0 when none is.
		int pageIndex = getPageNumber() - 1;
		if (pageIndex < 0 || !canPaste())
			return;
		try {
			Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
			// The transfer data is the annotations array followed by the offsets of their centres.
			Object[] data = (Object[]) contents.getTransferData(BaseAnnotation.AnnotationTransfer.FLAVOR);
			BaseAnnotation[] annotations = (BaseAnnotation[]) data[0];

			Vector<BaseAnnotation> copies = new Vector<BaseAnnotation>();
			for (int i = 0; i < annotations.length; i++) {
				BaseAnnotation copy = annotations[i].copy();
				if (copy != null)
					copies.add(copy);
			}
			if (copies.isEmpty())
				return;

			AddAnnotationEdit edit = new AddAnnotationEdit(copies, this, pageIndex, true);
			edit.setPresentationName(Messages.getString("Paste")); //$NON-NLS-1$
			undoManager.performEdit(edit);
		} catch (Exception e) {
			showError(Messages.getString("Paste"), e); //$NON-NLS-1$
		}
	}
}
