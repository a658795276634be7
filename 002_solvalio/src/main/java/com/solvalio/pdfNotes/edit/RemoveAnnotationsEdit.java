package com.solvalio.pdfNotes.edit;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.TriggerActions;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.annotations.appearance.NoteAnnotation;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.form.field.AbstractFormField;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdf.annotations.appearance.CaretAnnotation;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;
import com.solvalio.pdfViewer.page.PDFPage;
import com.solvalio.pdfViewer.undo.BaseEdit;

import java.text.MessageFormat;
import java.util.Vector;

/**
 * Undoable removal of annotations. The annotations either come with a parallel pageIndexes vector,
 * because they may sit on different pages, or all share one pageIndex.
 */
public class RemoveAnnotationsEdit extends BaseEdit {

	private Vector<Annotation> annotations;
	private PDFNotesBean bean;

	// It is possible that we are dealing with annotations from different pages
	private Vector<Integer> pageIndexes = null;
	/**
	 * When pageIndexes is set, this is overwritten for each annotation and ends up holding the
	 * last index used.
	 */
	int pageIndex = 0;

	/**
	 * Calculation-order positions of fields whose last widget was removed, kept in removal order.
	 * Undo takes them from the front in the same order.
	 */
	private Vector<Integer> removedFieldIndexes = null;

	public RemoveAnnotationsEdit(Vector<Annotation> annotations, PDFNotesBean bean, Vector<Integer> pageIndexes) {
		this.bean = bean;
		this.pageIndexes = pageIndexes;
		this.annotations = annotations;
	}

	public RemoveAnnotationsEdit(Vector<Annotation> annotations, PDFNotesBean bean, int pageIndex) {
		this.bean = bean;
		this.pageIndex = pageIndex;
		this.annotations = annotations;
	}

	@Override
	public void redoEdit() throws PDFException {
		for (int i = 0; i < annotations.size(); i++) {
			BaseAnnotation annotation = (BaseAnnotation) annotations.get(i);

			if (pageIndexes != null) {
				pageIndex = PdfUtil.toInt(pageIndexes.get(i));
			}

			// The page link is cleared both in the dictionary entry and on the object.
			annotation.getDictionary().removeEntry("P"); //$NON-NLS-1$
			annotation.setPage((PDFPage) null);

			// Replies that are state notes, meaning they have a state model, are detached from the
			// page as well. Replies that also appear in the list are dropped from it, so they are
			// handled through their parent.
			if (annotation.getRepliesByType() != null) {
				for (String type : annotation.getRepliesByType().keySet()) {
					Vector replies = annotation.getRepliesOfType(type);
					for (int j = 0; j < replies.size(); j++) {

						BaseAnnotation childAnnotation = (BaseAnnotation) replies.get(j);

						if (childAnnotation instanceof NoteAnnotation && ((NoteAnnotation) childAnnotation).getStateModel() != null) {
							childAnnotation.getDictionary().removeEntry("P"); //$NON-NLS-1$
							childAnnotation.setPage((PDFPage) null);
						}

						int childIndex = annotations.indexOf(childAnnotation);
						if (childIndex != -1) {
							annotations.remove(childIndex);
							if (pageIndexes != null) {
								pageIndexes.remove(childIndex);
							}
							if (childIndex < i) {
								i--;
							}
						}
					}
				}
			}

			// A field that has no widgets left once this one is removed below is taken out of the
			// calculation order. For a field with calculate actions its position is recorded, -1
			// when it had none, as undo takes one position for each such field.
			if (annotation instanceof FormWidget && ((FormWidget) annotation).getField().getWidgets().size() == 1) {
				int fieldIndex = ((AbstractFormField) ((FormWidget) annotation).getField()).getAcroForm()
						.updateCalculationOrder((AbstractFormField) ((FormWidget) annotation).getField(), true, -1);
				TriggerActions triggers = ((FormWidget) annotation).getField().getTriggerActions();
				if (triggers != null && triggers.getCalculateActions() != null && triggers.getCalculateActions().size() != 0) {
					if (removedFieldIndexes == null) {
						removedFieldIndexes = new Vector<Integer>();
					}
					removedFieldIndexes.add(new Integer(fieldIndex));
				}
			}

			// Thread links are cut at the thread root, which is the in-reply-to annotation if
			// there is one, otherwise this annotation. The root's reply list is then cleared.
			if (annotation.isThreaded()) {
				BaseAnnotation irt = (annotation.getIRTAnnotation() != null) ? annotation.getIRTAnnotation() : annotation;
				for (int x = 0; x < irt.getReplies().size(); x++) {
					irt.getReplies().get(x).setInReplyTo(null, false);
				}
				irt.getReplies().clear();
			}

			bean.removeAnnotation(annotation, pageIndex);
		}
		// The pages' /Annots arrays were changed in place, so the next save writes them.
		((PDFDocumentImpl) bean.getDocument()).markChanged();
	}

	@Override
	public void undoEdit() throws PDFException {
		for (int i = 0; i < annotations.size(); i++) {
			BaseAnnotation annotation = (BaseAnnotation) annotations.get(i);

			annotation.setVisible(false);

			if (pageIndexes != null) {
				pageIndex = PdfUtil.toInt(pageIndexes.get(i));
			}
			bean.addAnnotation(annotation, pageIndex, false);

			if (annotation.getRepliesByType() != null) {
				for (String type : annotation.getRepliesByType().keySet()) {
					Vector replies = annotation.getRepliesOfType(type);
					for (int j = 0; j < replies.size(); j++) {
						BaseAnnotation childAnnotation = (BaseAnnotation) replies.get(j);
						if (childAnnotation instanceof NoteAnnotation && ((NoteAnnotation) childAnnotation).getStateModel() != null) {
							// State-note replies are re-added on the same page as their parent.
							bean.addAnnotation(childAnnotation, pageIndex);
						}
					}
				}
			}

			// A count of 1 after re-adding matches a count of 1 before removal. Each such field that
			// has calculate actions takes the next saved position, so these line up with the
			// fields recorded on redo; one that had no position (-1) is not put in the order.
			if (annotation instanceof FormWidget && ((FormWidget) annotation).getField().getWidgets().size() == 1) {

				TriggerActions triggers = ((FormWidget) annotation).getField().getTriggerActions();
				if (triggers != null && triggers.getCalculateActions() != null && triggers.getCalculateActions().size() != 0) {
					int fieldIndex = PdfUtil.toInt(removedFieldIndexes.remove(0));
					if (fieldIndex != -1) {
						((AbstractFormField) ((FormWidget) annotation).getField()).getAcroForm()
								.updateCalculationOrder((AbstractFormField) ((FormWidget) annotation).getField(), false,
										fieldIndex);
					}
				}
			}
		}

		// The selection is cleared once everything is back.
		bean.getAnnotationManager().clearSelection();
		((PDFDocumentImpl) bean.getDocument()).markChanged();
	}

	@Override
	public String getEditName() {
		// The name is computed once and cached with setEditName. A name that was already set takes
		// precedence.
		if (super.getEditName() == null) {
			String what = Messages.getString("DeleteAnnotations"); //$NON-NLS-1$
			// A replacement caret whose only reply is the second entry (the struck-out text) is named as a single
			// replace-text deletion.
			if (annotations.size() == 2 && annotations.get(0) instanceof CaretAnnotation) {
				Vector replies = ((BaseAnnotation) annotations.get(0)).getReplies();
				if (replies.size() == 1 && replies.get(0) == annotations.get(1)) {
					what = MessageFormat.format(Messages.getString("DeleteAnnotation"), Messages.getString("ReplaceText")); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else if (annotations.size() != 1) {
				boolean foundField = false;
				boolean foundAnnot = false;

				// The loop stops once an annotation has been found after a field. The result is
				// "Fields" when nothing but fields was found (an empty list included), "Objects"
				// for a mix, and the generic text otherwise.
				for (int i = 0; i < annotations.size(); i++) {
					if (annotations.get(i) instanceof FormWidget) {
						foundField = true;
					} else {
						foundAnnot = true;
						if (foundField) {
							break;
						}
					}
				}

				if (!foundAnnot) {
					what = MessageFormat.format(Messages.getString("DeleteAnnotation"), Messages.getString("Fields")); //$NON-NLS-1$ //$NON-NLS-2$
				} else if (foundField) {
					what = MessageFormat.format(Messages.getString("DeleteAnnotation"), Messages.getString("Objects")); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else {
				// A single annotation is named by its default subject.
				what = MessageFormat.format(Messages.getString("DeleteAnnotation"), //$NON-NLS-1$
						((BaseAnnotation) annotations.get(0)).getDefaultSubject());
			}

			setEditName(what);
		}
		return super.getEditName();
	}

}
