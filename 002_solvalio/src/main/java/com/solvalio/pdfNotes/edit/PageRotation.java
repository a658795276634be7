/*
 * Sets rotations on a set of pages from parallel arrays, where index i of each array belongs to
 * pages[i]. Both directions first note the current view location and deactivate an active loupe
 * tool. They then apply the rotations and go back to the noted location through handleAction.
 */
package com.solvalio.pdfNotes.edit;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.GotoPageAction;
import com.solvalio.pdf.print.AnnotationLayer;
import com.solvalio.pdf.print.AnnotationTool;
import com.solvalio.pdf.print.LoupeTool;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfViewer.undo.BaseEdit;

/**
 * Apply a page rotation as an undoable edit.
 */
public class PageRotation extends BaseEdit {

	private final PDFNotesBean pdfNotes;
	private final PdfPage[] pages;
	private final int[] originalRotations;
	private final int[] newRotations;

	public PageRotation(PDFNotesBean pdfNotes, PdfPage[] pages, int[] originalRotations, int[] newRotations) {
		this.pdfNotes = pdfNotes;
		this.pages = pages;
		this.originalRotations = originalRotations;
		this.newRotations = newRotations;
	}

	@Override
	public void redoEdit() throws PDFException {
		// Taken before rotating so that the view can be returned to the same place afterwards.
		GotoPageAction gotoAction = pdfNotes.getCurrentLocation();

		clearPendingEdit();

		for (int i = 0; i < pages.length; i++)
			pages[i].setRotation(newRotations[i]);

		pdfNotes.handleAction(gotoAction);
	}

	@Override
	public void undoEdit() throws PDFException {
		GotoPageAction gotoAction = pdfNotes.getCurrentLocation();

		clearPendingEdit();

		for (int i = pages.length - 1; i >= 0; i--)
			pages[i].setRotation(originalRotations[i]);

		pdfNotes.handleAction(gotoAction);
	}

	@Override
	public String getEditName() {
		return Messages.getString("RotatePage"); //$NON-NLS-1$
	}

	/**
	 * Reads the active tool from the AnnotationLayer installed as the glass pane; only a LoupeTool
	 * is deactivated, and other tools stay as they are.
	 */
	private void clearPendingEdit() {
		AnnotationLayer annotationLayer = ((AnnotationLayer) pdfNotes.getRootPane().getGlassPane());
		AnnotationTool activeTool = annotationLayer.getTool();
		if (activeTool instanceof LoupeTool) {
			activeTool.deactivate();
		}
	}

}
