package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.Layer;
import com.solvalio.pdf.annotations.appearance.FreeTextAnnotation;
import com.solvalio.pdf.annotations.appearance.MarkupComponent;
import com.solvalio.pdf.dialogs.FontInfo;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.edit.AnnotationPropertiesEdit;
import com.solvalio.pdfNotes.editors.AnnotationEditor;
import com.solvalio.pdfNotes.settings.TypewriterTool;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.layers.VisibilityGroup;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * TypewriterDialog provides a dialog for editing the properties of a typewriter annotation.
 * 
 */
public class TypewriterDialog extends AnnotationEditorBase implements ActionListener {
	
	/**
	 * The result of the dialog (OK or Cancel)
	 */
	private int result = - 1;
	
	/**
	 * The page index of the annotation
	 */
	private int pageIndex = 0;
	
	/**
	 * Indicate if the property change is undoable
	 */
	private boolean undoable = false;
	
	/**
	 * Shows the dialog and allows the user to make changes to the annotation.
	 * 
	 * @param parent The owner window for the dialog
	 * @param viewer The PDFViewerBean
	 * @param pageIndex The page index the annotation is on
	 * @param undoable Whether or not to add property change to the undo manager
	 * @param annotation The annotation to change the properties for
	 * @param editor The AnnotationEditor providing text editing functionality
	 * @param title The title of the dialog
	 * @return OK or Cancel
	 */
	public int editAnnotation(Window parent, PDFViewerBean viewer, int pageIndex, boolean undoable, FreeTextAnnotation annotation, AnnotationEditor editor, String title) {
		setAnnotation(annotation);
		setTextPane(editor);
		
		setDialog(ImagePropertiesDialog.forWindow(parent));
		getDialog().setTitle(title);
		setViewer(viewer);
		
		this.pageIndex = pageIndex;
		this.undoable = undoable;

		getDialog().getStickyCheckBox().setSelected(TypewriterTool.isToolSticky());
		((ImagePropertiesDialog) getDialog()).getOpacitySpinner().setValue(new Integer(Math.round((1.0f - annotation.getOpacity()) * 100.0f)));

		loadFromAnnotation();
		
		Vector<MarkupComponent> comps = new Vector<MarkupComponent>();
		// The editor's component is cast to MarkupComponent. An editor returning any other
		// component type throws here.
		comps.add((MarkupComponent)editor.getAnnotation());
		
		loadTextAttributes(comps);
		
		((ImagePropertiesDialog) getDialog()).getTextColorButton().setColor(annotation.getTextColor());
		populateLayers();
		addListeners();
		
		// The show-dialog checkbox is removed before pack so no space is laid out for it. For this
		// tool only the sticky setting is saved on OK.
		getDialog().getOptionsPanel().remove(getDialog().getPropDialogCheckBox());
		
		getDialog().pack();
		getDialog().setLocationRelativeTo(parent);
		getDialog().setVisible(true);
		return result;
	}
	
	/**
	 * Shows the dialog and allows the user to make new changes to the annotation.
	 * 
	 * @param parent The owner window for the dialog
	 * @param title The title of the dialog
	 * @return OK or Cancel
	 */
	public int showNewAnnotation(Window parent, String title) {
		
		setDialog(ImagePropertiesDialog.forWindow(parent));
		getDialog().setTitle(title);
		getDialog().getStickyCheckBox().setSelected(TypewriterTool.isToolSticky());
		
		
		applyFontSettings( new FontInfo(TypewriterTool.getDefaultFontName(), TypewriterTool.getDefaultFontSize(), 0), TypewriterTool.getDefaultUnderline(), TypewriterTool.getDefaultStrikethrough());

		((ImagePropertiesDialog) getDialog()).getTextColorButton().setColor(TypewriterTool.getDefaultColor());
		((ImagePropertiesDialog) getDialog()).getOpacitySpinner().setValue(new Integer(TypewriterTool.getDefaultTransparency()));
		
		populateLayers();
		addListeners();
		getDialog().showMinimalLayout();
		
		getDialog().getOptionsPanel().remove(getDialog().getPropDialogCheckBox());
		
		getDialog().pack();
		getDialog().setLocationRelativeTo(parent);
		
		getDialog().setVisible(true);
		
		return result;
	}
	
	
	/**
	 * Listen for events from the OK/Cancel buttons
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand() == "Ok") { //$NON-NLS-1$	
			
			// A spinner value of 95 or more leaves the text at most 5% opaque. Any answer other
			// than 0 returns early with nothing applied.
			if ( PdfUtil.toFloat(((ImagePropertiesDialog) getDialog()).getOpacitySpinner().getValue()) >= 95.0f && 
					MessageDialog.showConfirm(getDialog(),Resources.bundle.getString("transparencywarning"),MessageDialog.OK_CANCEL) != 0) //$NON-NLS-1$
				return;
			
			if ( getAnnotation() != null ) {
				Map<String, Object> changedProperties = new HashMap<String, Object>();
				
				collectLockChange(changedProperties);
				// Font changes are collected on top of the base changes, into the same map.
				collectTextChanges(changedProperties, getTextPane());
				
				if ( !PdfUtil.equalStrings(getAnnotation().getCreator(), getDialog().getCreatorField().getText()) ) {
					changedProperties.put("Creator", getDialog().getCreatorField().getText());
				}
				
				if ( !PdfUtil.equalStrings(getAnnotation().getSubject(), getDialog().getSubjectField().getText()) ) {
					changedProperties.put("Subject", getDialog().getSubjectField().getText());
				}

				// Opacity = (100 - spinner) / 100, so 25 gives 0.75, compared exactly against the
				// stored float.
				if ( getAnnotation().getOpacity() != (100 - PdfUtil.toFloat(((ImagePropertiesDialog) getDialog()).getOpacitySpinner().getValue())) / 100.0f ) {
					changedProperties.put("Transparency", new Float((100 - PdfUtil.toFloat(((ImagePropertiesDialog) getDialog()).getOpacitySpinner().getValue())) / 100.0f));
				}
				
				Object o = getDialog().getLayerCombo().getSelectedItem();
				// Choosing no layer stores the key with a null value. The unchanged item adds
				// nothing.
				if ( o == layerNone ){
					changedProperties.put("LayerVisibility", null);
				} else if ( o != zoomNoChange && o instanceof Layer ) {
					changedProperties.put("LayerVisibility", new VisibilityGroup((Layer)o));
				}
				
				// Applied at once through redo(). It is pushed on the undo stack only for a
				// PDFNotesBean viewer with undoable set.
				if ( changedProperties.size() != 0 ) {
					AnnotationPropertiesEdit annotationPropertiesEdit = new AnnotationPropertiesEdit(getAnnotation(), getViewer(), pageIndex, undoable, changedProperties);
					annotationPropertiesEdit.redoEdit();
					
					if ( getViewer() instanceof PDFNotesBean && undoable) {
						((PDFNotesBean)getViewer()).getUndoManager().addEdit(annotationPropertiesEdit);
					}
				}				
			}
			
			// Defaults are saved when keep-open is ticked or that checkbox is hidden. Stickiness
			// is saved on every OK.
			if ( getDialog().getSaveAsDefaultCheckBox().isSelected() || !getDialog().getSaveAsDefaultCheckBox().isVisible() ) {
				TypewriterTool.setDefaultFontName((String) ((AnnotationPropertiesDialog) getDialog()).getFontCombo().getSelectedItem());
				TypewriterTool.setDefaultFontSize(getFontSize());
				TypewriterTool.setDefaultColor(((ImagePropertiesDialog) getDialog()).getTextColorButton().getColor());
				TypewriterTool.setDefaultTransparency(PdfUtil.toInt(((ImagePropertiesDialog) getDialog()).getOpacitySpinner().getValue()));
				TypewriterTool.setDefaultUnderline(((AnnotationPropertiesDialog) getDialog()).getUnderlineButton().isSelected());
				TypewriterTool.setDefaultStrikethrough(((AnnotationPropertiesDialog) getDialog()).getStrikeButton().isSelected());
			}
			
			TypewriterTool.setToolSticky(getDialog().getStickyCheckBox().isSelected());
			
			// 0 marks OK and -1 marks Cancel, and this is what the show methods return.
			result = 0;
			getDialog().dispose();
		} else if (e.getActionCommand() == "Cancel") { //$NON-NLS-1$
			result = -1;
			getDialog().dispose();
		}
	}
	
	@Override
	public void setControlsEnabled(boolean enabled) {
		super.setControlsEnabled(enabled);
		((ImagePropertiesDialog) getDialog()).getFontCombo().setEnabled(enabled);
		((ImagePropertiesDialog) getDialog()).getSizeCombo().setEnabled(enabled);
		((ImagePropertiesDialog) getDialog()).getTextColorButton().setEnabled(enabled);
		((ImagePropertiesDialog) getDialog()).getBoldButton().setEnabled(enabled);
		((ImagePropertiesDialog) getDialog()).getItalicButton().setEnabled(enabled);
		((ImagePropertiesDialog) getDialog()).getOpacitySpinner().setEnabled(enabled);
	}
}
