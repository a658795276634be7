package com.solvalio.pdfNotes.undo;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.TriggerActions;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.text.Annotation2;
import com.solvalio.pdf.annotations.text.PopupAnnotation;
import com.solvalio.pdf.annotations.text.WidgetAnnotation;
import com.solvalio.pdf.form.impl.FieldImpl;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.dialogs.MeasurementSink;
import com.solvalio.pdfNotes.resources.strings.NotesStringResources;
import com.solvalio.pdfViewer.pages.PageView;
import com.solvalio.pdfViewer.undo.UndoRecord;

import java.text.MessageFormat;
import java.util.List;
import java.util.Vector;

/**
 * Undo/Redo record that captures an annotation delete operation and supports both undo and redo operations.
 *
 */
public class AnnotationDeleteEdit extends UndoRecord {
	/**
	 * redo removes from this list any sub-annotation it finds listed here, so a child is then
	 * handled only through its parent.
	 */
	private List<Annotation> annotations = null; 
	private PDFNotesBean notesBean = null;
	
	/**
	 * When pageIndexes is given, it is parallel to annotations. Otherwise pageIndex is used for
	 * every annotation.
	 */
	private Vector<Integer> pageIndexes = null;
	int pageIndex = 0;
	
	/**
	 * Holds the AcroForm positions of the fields removed during redo, in the order they were
	 * removed. undo takes them from the front in the same order.
	 */
	private Vector<Integer> removedFieldIndexes = null; 
	
	/**
	 * Class constructor initializes the specified PDF Notes bean, annotations 
	 * and the page index of each annotation.
	 */
	public AnnotationDeleteEdit(List<Annotation> annotations, PDFNotesBean notesBean, Vector<Integer> pageIndexes){
		this.notesBean = notesBean;
		this.pageIndexes = pageIndexes;
		this.annotations = annotations;
	}
	
	/**
	 * Class constructor initializes the specified PDF Notes bean, annotations 
	 * and the page index shared by all annotations.
	 */
	public AnnotationDeleteEdit(List<Annotation> annotations, PDFNotesBean notesBean, int pageIndex){
		this.notesBean = notesBean;
		this.pageIndex = pageIndex;
		this.annotations = annotations;
	}

	/**
	 * @see com.solvalio.pdfViewer.undo.UndoRecord#redo()
	 */
	@Override
	public void redo() throws PDFException {
		for (int i=0; i<annotations.size(); i++){
			Annotation2 annotation = (Annotation2)annotations.get(i);
			if (pageIndexes != null)
				pageIndex = PdfUtil.toInt(pageIndexes.get(i));
			
			//remove annotations
			annotation.getDictionary().removeKey("P");
			annotation.setPageView((PageView) null);
			
			//remove popup annotations
			if (annotation.getSubAnnotationMap() != null) {
				for (String key : annotation.getSubAnnotationMap().keySet()){
					Vector<Annotation2> v = annotation.getSubAnnotations(key);
					for (int j = 0; j < v.size(); j++){
						Annotation2 child = v.get(j);
						// Only popups that have a parent annotation are detached along with it.
						if (child instanceof PopupAnnotation && ((PopupAnnotation) child).getParentAnnotation() != null){
							//remove popup annotation
							child.getDictionary().removeKey("P");
							child.setPageView((PageView)null);
						}
						
						int childIndex = annotations.indexOf(child);
						if (childIndex != -1){
							annotations.remove(childIndex);
							if (pageIndexes != null)
								pageIndexes.remove(childIndex);
							if (childIndex < i)
								i--;
						}
					}
				}
			}
			
			//If the annotation is a form field, remove it from the acroform fields
			if (annotation instanceof WidgetAnnotation){
				// A field leaves the AcroForm only once it has no widgets left. An index of -1 is
				// not recorded.
				if (((WidgetAnnotation)annotation).getField().getWidgets().size() == 0){
					int index = ((FieldImpl)((WidgetAnnotation)annotation).getField()).getAcroForm().setFieldRemoved(
										(FieldImpl)((WidgetAnnotation)annotation).getField(), true, -1);
					if (index != -1){
						if (removedFieldIndexes == null)
							removedFieldIndexes = new Vector<Integer>();
						removedFieldIndexes.add(index);
					}
				}
			}
			
			//If this annotation is in an IRT group, notify the group members to remove the IRT references
			if (annotation.hasIRTGroup()){
				//Use the IRT parent annotation if there is one
				Annotation2 irtParent = (annotation.getIRTAnnotation() != null)?annotation.getIRTAnnotation():annotation;
				
				for (int j=0; j<irtParent.getIRTGroup().size(); j++){
					((Annotation2)irtParent.getIRTGroup().get(j)).setIRTAnnotation(null, false);
				}
				irtParent.getIRTGroup().clear();
			}
			
			//Clear annotation from the PDFPage
			if (pageIndex >= 0){
				notesBean.removeAnnotation(annotation, pageIndex);
			}
		}
	}

	/**
	 * @see com.solvalio.pdfViewer.undo.UndoRecord#undo()
	 */
	@Override
	public void undo() throws PDFException {
		for (int i=0; i<annotations.size(); i++){
			Annotation2 annotation = (Annotation2)annotations.get(i);
			// The deleted flag is cleared before the annotation is added back to its page.
			annotation.setDeleted(false);
			if (pageIndexes != null)
				pageIndex = PdfUtil.toInt(pageIndexes.get(i));
			
			//Notify viewer to add annotations back to page
			notesBean.addAnnotation(annotation, pageIndex, false);
			
			//add popup annotation
			if (annotation.getSubAnnotationMap() != null) {
				for (String key : annotation.getSubAnnotationMap().keySet()){
					Vector<Annotation2> v = annotation.getSubAnnotations(key);
					
					for (int j=0; j<v.size(); j++){
						Annotation2 child = v.get(j);
						if (child instanceof PopupAnnotation && ((PopupAnnotation) child).getParentAnnotation() != null){
							notesBean.addAnnotation(child, pageIndex);
						}
					}
				}
			}
			
			//If the annotation is the only widget of a form field with calculate actions, restore the field
			if (annotation instanceof WidgetAnnotation){
				// The field is put back only when this is its single widget and it has calculate
				// actions. Each restore takes the next recorded AcroForm index.
				if (((WidgetAnnotation)annotation).getField().getWidgets().size() == 1){
					TriggerActions ta = ((WidgetAnnotation)annotation).getField().getTriggerActions();
					if (ta != null && ta.getCalculateActions() != null && ta.getCalculateActions().size() != 0){
						//Put the field back into the acroform at its previous index
						((FieldImpl)((WidgetAnnotation)annotation).getField()).getAcroForm().setFieldRemoved(
								(FieldImpl)((WidgetAnnotation)annotation).getField(), false, PdfUtil.toInt(removedFieldIndexes.remove(0)));
					}
				}
			}
		}
		
		// The selection is cleared so that no restored or removed annotation stays selected.
		notesBean.getAnnotationManager().clearSelection();
	}
	
	/**
	 * Retrieves a name describing the undo/redo state, suitable for display in the end-user interface.
	 */
	@Override
	public String getPresentationName(){
		// The name is built once and stored through setPresentationName, so later calls return the
		// stored value.
		if(super.getPresentationName() == null){
			String prettyName = NotesStringResources.getString("DeleteAnnotations");
			
			// Two annotations where the first is a measurement sink whose IRT group is exactly the
			// second get the "ReplaceText" name.
			if (annotations.size() == 2 && ((Annotation2) annotations.get(0)).getComponent() instanceof MeasurementSink) {
				Vector<Annotation2> irtGroup = ((Annotation2) annotations.get(0)).getIRTGroup();
				if (irtGroup.size() == 1 && irtGroup.get(0) == annotations.get(1)) {
					prettyName = MessageFormat.format(NotesStringResources.getString("DeleteAnnotation"), NotesStringResources.getString("ReplaceText"));
				}
			} else if (annotations.size() != 1){
				boolean containsFields = false;
				boolean allFields = true;
				// The loop can stop once a field and a non-field have both been seen, since the
				// result is then fixed as "Objects". With no widgets the default name stays. An
				// empty list leaves allFields true and gives "Fields".
				for (int i = 0; i < annotations.size(); i++){
					if (annotations.get(i) instanceof WidgetAnnotation)
						containsFields = true;
					else {
						allFields = false;
						if (containsFields == true)
							break;
					}
				}

				if (allFields)
					prettyName = MessageFormat.format(NotesStringResources.getString("DeleteAnnotation"), NotesStringResources.getString("Fields"));
				else if (containsFields)
					prettyName = MessageFormat.format(NotesStringResources.getString("DeleteAnnotation"), NotesStringResources.getString("Objects"));
				
			} else{
				// A single annotation is named by its own type.
				prettyName = MessageFormat.format(NotesStringResources.getString("DeleteAnnotation"), ((Annotation2)annotations.get(0)).getTypeName());
			}
			
			setPresentationName(prettyName);
		}
		
		return super.getPresentationName();
	}
}
