package com.solvalio.pdfNotes.undo;

import com.solvalio.document.DocumentPage;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.GotoPageAction;
import com.solvalio.pdf.tools.EditingTool;
import com.solvalio.pdf.tools.Tool;
import com.solvalio.pdf.tools.ToolGlassPane;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.resources.strings.NotesStringResources;
import com.solvalio.pdfViewer.undo.UndoRecord;

/**
 * Undo/Redo record that captures a page rotation edit and supports
 * both undo and redo operations.
 *
 */
public class RotatePageEdit extends UndoRecord {
	private final PDFNotesBean notesBean;
	/**
	 * pages, originalRotations and newRotations are parallel arrays. Index i of each rotation
	 * array belongs to pages[i], so both arrays need at least pages.length entries.
	 */
	private final DocumentPage[] pages;
	private final int[] originalRotations;
	private final int[] newRotations;

	/**
	 * Class constructor initialize the specified PDF Notes bean, pages,
	 * original rotations and new rotations. Each rotation in the specified
	 * array of orignal and new rotations corresponds to the page at the
	 * same index in the specified pages array.
	 */
	public RotatePageEdit(PDFNotesBean notesBean, DocumentPage[] pages, int[] originalRotations, int[] newRotations) {
		this.notesBean = notesBean;
		this.pages = pages;
		this.originalRotations = originalRotations;
		this.newRotations = newRotations;
	}

	@Override
	/**
	 * @see com.solvalio.pdfViewer.undo.UndoRecord#redo()
	 */
	public void redo() throws PDFException {
		// The current location is captured before any page rotates and handled again afterwards,
		// so the view goes back to the same place.
		GotoPageAction location = notesBean.getCurrentLocation();
		
		// revert the active tool.
		clearGlassPaneState();
		
		for (int i=0; i<pages.length; i++) {
			pages[i].setPageRotation(newRotations[i]);
		}
		
		notesBean.handleAction(location);
	}

	@Override
	/**
	 * @see com.solvalio.pdfViewer.undo.UndoRecord#undo()
	 */
	public void undo() throws PDFException {
		GotoPageAction location = notesBean.getCurrentLocation();
		
		// revert the active tool.
		clearGlassPaneState();
		
		// Undo restores the pages in reverse order. Each page's value is independent of the
		// others.
		for (int i=pages.length - 1; i>=0; i--) {
			pages[i].setPageRotation(originalRotations[i]);
		}
		
		notesBean.handleAction(location);
	}
	
	/**
	 * @see com.solvalio.pdfViewer.undo.UndoRecord#getPresentationName()
	 */
	@Override
	public String getPresentationName(){
		return NotesStringResources.getString("RotatePage");
	}
	
	/**
	 * Only an active EditingTool is cancelled, and any other tool stays as it is. The glass pane
	 * must be a ToolGlassPane, or the cast fails.
	 */
	private void clearGlassPaneState() {
		ToolGlassPane glassPane = ((ToolGlassPane) notesBean.getRootPane().getGlassPane());
		Tool tool = glassPane.getTool();
		if (tool instanceof EditingTool)
			tool.cancel();
	}
}
