/*
 * Adds a note that records a review state as a reply to an annotation, as an undoable edit built
 * on AddAnnotationEdit. Redo adds the note through the superclass, links it after the annotation's
 * last reply under the key, and sets its state and contents. Undo unlinks and removes it. Both
 * directions fire a document event for the reviewed annotation and swap its modified date with the
 * one saved by the other direction.
 */
package com.solvalio.pdfNotes.edit;

import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.NoteAnnotation;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.settings.AnnotationTools;
import com.solvalio.pdfNotes.undo.AddAnnotationEdit;

import java.awt.Component;
import java.awt.Container;
import java.util.Date;
import java.util.Vector;

public class ReviewStatusEdit extends AddAnnotationEdit {

	/**
	 * The Annotation that is being reviewed.
	 */
	BaseAnnotation annotation = null;

	String key = null;
	String newContents = null;

	/**
	 * Refernce to the comment annotation that is to be added.
	 */
	NoteAnnotation comment = null;
	/**
	 * Set by each redo before the contents are replaced, and put back by undo.
	 */
	String oldContents = null;

	boolean firstApply = true;

	Date oldModifiedDate = null;

	public ReviewStatusEdit(Vector<Annotation> annotations, PDFNotesBean bean, int pageIndex, boolean firstExecution,
			BaseAnnotation annotation, String key, String newContents) {
		super(annotations, bean, pageIndex, firstExecution);

		this.annotation = annotation;
		this.key = key;
		this.newContents = newContents;

		if (annotations.size() > 0) {
			// The note is the first entry of the list; with an empty list it stays null.
			this.comment = (NoteAnnotation) annotations.get(0);
		}

		dirty = false;
	}

	@Override
	public void redoEdit() throws PDFException {

		Date tempModifiedDate = annotation.getModifiedDate();

		// Known as a reply before it is on the page, so the comment panel takes it as a state of
		// the annotation, not as a comment of its own to list and select.
		comment.setReplyParent(annotation.getLastReply(key), true);
		super.redoEdit();

		try {

			// getLastReply is read before addReply, so the note replies to the previous last reply
			// under this key.
			comment.setInReplyTo(annotation.getLastReply(key), true);

			annotation.addReply(key, comment);

			comment.setCreator(AnnotationTools.getDefaultAuthor());
			comment.setState(newContents);

			oldContents = comment.getContents();
			comment.setContents(newContents + " set by " + AnnotationTools.getDefaultAuthor()); //$NON-NLS-1$

			if (!firstApply) {
				Component ac = annotation.getComponent();
				Container contentPane = ac.getParent();
				if (contentPane != null) {
					contentPane.repaint(ac.getX(), ac.getY(), ac.getWidth(), ac.getHeight());
				}
			}

			annotation.setVisible(false);
			bean.documentChanged(new DocumentEvent(null, 19, pageIndex, annotation));

			annotation.setVisible(true);

			// For example, the first redo leaves the date D0 unchanged and saves D0. Undo then
			// sets D0 back and saves the current date D1, and the next redo sets D1 and saves D0
			// again.
			if (oldModifiedDate != null) {
				annotation.setModifiedDate(oldModifiedDate);
			}

			oldModifiedDate = tempModifiedDate;

		} catch (Exception e) {
			MessageDialog.showErrorWithException(bean, getEditName(), e.getMessage(), e);
		}

		firstApply = false;

	}

	@Override
	public void undoEdit() throws PDFException {
		Date tempModifiedDate = annotation.getModifiedDate();

		super.undoEdit();

		comment.setContents(oldContents);

		comment.clearInReplyTo();
		annotation.removeReply(key, comment);

		annotation.setVisible(false);

		bean.documentChanged(new DocumentEvent(null, 12, pageIndex, annotation));
		annotation.setVisible(true);

		annotation.setModifiedDate(oldModifiedDate);

		oldModifiedDate = tempModifiedDate;
	}

}
