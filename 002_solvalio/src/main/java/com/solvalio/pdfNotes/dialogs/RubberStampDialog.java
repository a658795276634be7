/*
 * Runs a rubber stamp properties dialog in two modes: editing an existing stamp annotation, or
 * setting defaults for new stamps. Both show methods build a StampPropertiesDialog, fill its
 * controls, add listeners and show it, then return the result field that actionPerformed sets on
 * Ok or Cancel. On Ok, the changed properties of an existing annotation are gathered into one map
 * and applied as a single AnnotationPropertiesEdit, which may be recorded for undo. Tool defaults
 * in RubberStampTool are then updated.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.Layer;
import com.solvalio.pdf.annotations.appearance.RubberStampAnnotation;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.edit.AnnotationPropertiesEdit;
import com.solvalio.pdfNotes.settings.RubberStampTool;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.layers.VisibilityGroup;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

public class RubberStampDialog extends AnnotationDialogBase implements ActionListener {
	/**
	 * Stays CLOSED_OPTION until Ok sets OK_OPTION; Cancel sets it back to CLOSED_OPTION.
	 */
	private int result = JOptionPane.CLOSED_OPTION;
	/**
	 * Set only by showForNewStamp, so it is null while an existing stamp is edited and compression
	 * defaults are then left alone.
	 */
	private ImageCompressionControl imageCompression;
	/**
	 * Page of the edited annotation. It is passed to the edit, and withUndo decides whether that
	 * edit reaches the undo manager.
	 */
	private int pageIndex = 0;
	private boolean withUndo = false;

	/**
	 * Shows the dialog for an existing rubber stamp annotation.
	 * 
	 * @param frame the current frame calling the annotation
	 * @param viewer current viewer
	 * @param pageIndex index of the page annotation is from
	 * @param undo if the changes should be in an undo object
	 * @param annot the annotation to modify
	 * @param title the title for the dialog 
	 * @return the result
	 */
	public int showForAnnotation(Window frame, PDFViewerBean viewer, int pageIndex, boolean undo, RubberStampAnnotation annot, String title) {
		// The annotation, dialog and viewer must all be set before loadFromAnnotation, which reads
		// the annotation into the dialog's controls.
		setAnnotation(annot);
		setDialog(StampPropertiesDialog.forWindow(frame));
		getDialog().setTitle(title);
		
		setViewer(viewer);
		
		this.pageIndex = pageIndex;
		this.withUndo = undo;
		
		loadFromAnnotation();
		addListeners();

		updateControls();

		// pack sizes the dialog to the controls that loadFromAnnotation left visible.
		getDialog().pack();
		// Position relative to the parent
		getDialog().setLocationRelativeTo(frame);
		// Show the dialog
		getDialog().setVisible(true);

		return result;
	}

	public int showForNewStamp(Window owner, String title, boolean showValues) {
		setDialog(StampPropertiesDialog.forWindow(owner));

		getDialog().setTitle(title);
		imageCompression = new ImageCompressionControl(((StampPropertiesDialog) getDialog()).getCompressionCombo(), ((StampPropertiesDialog) getDialog()).getQualitySlider(),
				((StampPropertiesDialog) getDialog()).getQualityLabel(), false);
		// The quality slider further down shows the stored quality times ten, rounded: a quality
		// of 0.75 gives 7.5, which rounds to 8.
		imageCompression.setCompression(RubberStampTool.getImageCompression());

		((StampPropertiesDialog) getDialog()).getTransparencySpinner().setValue(new Integer(RubberStampTool.getDefaultTransparency()));
		// Both check boxes start from the stored tool settings and are written back on Ok.
		getDialog().getToolSelectionCheckBox().setSelected(RubberStampTool.isToolSticky());
		getDialog().getShowPropDialogCheckBox().setSelected(RubberStampTool.isShowPropDialog());
		((StampPropertiesDialog) getDialog()).getColorButton().setColor(RubberStampTool.getDefaultColor());

		((StampPropertiesDialog) getDialog()).getCompressionCombo().setSelectedItem(new Integer(RubberStampTool.getImageCompression().getCompression()));
		((StampPropertiesDialog) getDialog()).getQualitySlider().getSlider().setValue(Math.round(RubberStampTool.getImageCompression().getQuality() * 10f));

		((StampPropertiesDialog) getDialog()).getColorLabel().setVisible(showValues);
		((StampPropertiesDialog) getDialog()).getColorButton().setVisible(showValues);
		((StampPropertiesDialog) getDialog()).getTitleLabel().setVisible(showValues);
		((StampPropertiesDialog) getDialog()).getRotationLabel().setVisible(false);
		((StampPropertiesDialog) getDialog()).getRotationSpinner().setVisible(false);

		
		// Color and title rows show only when showValues is true; rotation is always hidden in
		// this mode.
		addListeners();
		
		// Create main layout
		getDialog().showMinimalLayout();
		// showMinimalLayout runs before pack so the size fits the reduced layout.
		getDialog().pack();

		// Position relative to the parent

		getDialog().setLocationRelativeTo(owner);

		// Show the dialog
		getDialog().setVisible(true);

		return result;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand() == "Ok") { //$NON-NLS-1$

			// A transparency of 95 percent or more asks for confirmation. Any answer but OK
			// returns here, so the dialog stays open and nothing is applied or saved.
			if (PdfUtil.toFloat(((StampPropertiesDialog) getDialog()).getTransparencySpinner().getValue()) >= 95) {
				if (MessageDialog.showConfirm(getDialog(), Resources.Messages.getString("transparencywarning"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
					return;
			}

			// Only the edit mode has an annotation; in new-stamp mode the code goes straight to
			// saving defaults.
			if (getAnnotation() != null) {
				// Only properties that differ from the annotation go into the map, so an unchanged
				// dialog creates no edit at all.
				Map<String, Object> hsAnnotPops = new HashMap<String, Object>();
				collectLockChange(hsAnnotPops);

				// The comment counts as changed only if the two texts differ and at least one of
				// them is not empty.
				if (!PdfUtil.areEqual(getAnnotation().getContents(), getDialog().getCommentArea().getText()) && (!PdfUtil.isEmpty((Object) getAnnotation().getContents()) || !PdfUtil.isEmpty((Object) getDialog().getCommentArea().getText()))) {
					hsAnnotPops.put("Contens", getDialog().getCommentArea().getText());
				}

				if (!PdfUtil.areEqual(getAnnotation().getCreator(), getDialog().getAuthorField().getText())) {
					hsAnnotPops.put("Creator", getDialog().getAuthorField().getText());
				}

				if (!PdfUtil.areEqual(getAnnotation().getSubject(), getDialog().getSubjectField().getText())) {
					hsAnnotPops.put("Subject", getDialog().getSubjectField().getText());
				}


				// The spinner shows transparency in percent, and opacity is its complement as a
				// fraction: 30 percent gives (100 - 30) / 100 = 0.7.
				if (((StampPropertiesDialog) getDialog()).getTransparencySpinner().isEnabled()) {
					float opacity = (100f - PdfUtil.toFloat(((StampPropertiesDialog) getDialog()).getTransparencySpinner().getValue())) / 100f;
					if (getAnnotation().getOpacity() != opacity) {
						hsAnnotPops.put("Transparency", new Float((100f - PdfUtil.toFloat(((StampPropertiesDialog) getDialog()).getTransparencySpinner().getValue())) / 100f));
					}
				}

				// The spinner holds the negated rotation, so -90 in the spinner is compared with,
				// and stored as, an annotation rotation of 90.
				if (((StampPropertiesDialog) getDialog()).getRotationSpinner().isEnabled() && ((RubberStampAnnotation) getAnnotation()).getRotation() != ((Integer)((StampPropertiesDialog)getDialog()).getRotationSpinner().getValue()).intValue() * -1) {
					int rotation = ((Integer) ((StampPropertiesDialog) getDialog()).getRotationSpinner().getValue()).intValue() * -1; 
					hsAnnotPops.put("Rotation", new Integer(rotation));
				}
				
				// A selection that is neither of these two markers nor a Layer adds no entry.
				Object selObj = getDialog().getLayerCombo().getSelectedItem();
				// layerNone clears the layer with a null value, while zoomNoChange leaves it
				// untouched.
				if (selObj == layerNone) {
					hsAnnotPops.put("LayerVisibility", null);
				} else if (selObj != zoomNoChange && selObj instanceof Layer) {
					hsAnnotPops.put("LayerVisibility", new VisibilityGroup((Layer)selObj));
				}
				
				if (hsAnnotPops.size() != 0) {
					// redoEdit applies the map at once. The same edit object then goes to the undo
					// manager, so an undo can reverse it.
					AnnotationPropertiesEdit annotEdit = new AnnotationPropertiesEdit(getAnnotation(), getViewer(), pageIndex, withUndo, hsAnnotPops);
					annotEdit.redoEdit();

					// The edit is recorded only when the viewer is a PDFNotesBean and withUndo is
					// set.
					if (getViewer() instanceof PDFNotesBean && withUndo) {
						((PDFNotesBean) getViewer()).getUndoManager().addEdit(annotEdit);
					}
				}
			}

			// A hidden save-as-default box counts as ticked.
			if ((getDialog().getSaveAsDefaultCheckBox().isSelected() || !getDialog().getSaveAsDefaultCheckBox().isVisible())) {
				// Transparency and color defaults are saved only while the transparency spinner is
				// enabled.
				if (((StampPropertiesDialog) getDialog()).getTransparencySpinner().isEnabled()) {
					RubberStampTool.setDefaultTransparency(PdfUtil.toInt(((StampPropertiesDialog) getDialog()).getTransparencySpinner().getValue()));
					RubberStampTool.setDefaultColor(((StampPropertiesDialog) getDialog()).getColorButton().getColor());
				}

				// Compression is saved only in new-stamp mode, the one mode where imageCompression
				// exists.
				if (imageCompression != null)
					RubberStampTool.setImageCompression(imageCompression.getCompression());
			}
			
			// Stickiness and the show-properties flag are saved on every Ok, whatever the
			// save-as-default box says.
			RubberStampTool.setToolSticky(getDialog().getToolSelectionCheckBox().isSelected());
			RubberStampTool.setShowPropDialog(getDialog().getShowPropDialogCheckBox().isSelected());

			result = JOptionPane.OK_OPTION;

			getDialog().dispose();
		} else if (e.getActionCommand() == "Cancel") {
			result = JOptionPane.CLOSED_OPTION;

			getDialog().dispose();
		}
	}	
	
	/**
	 * Adds the two stamp-only spinners to the base enabling. Their enabled state decides whether
	 * actionPerformed handles transparency and rotation.
	 */
	@Override
	public void setControlsEnabled(boolean state) {
		super.setControlsEnabled(state);
		((StampPropertiesDialog) getDialog()).getTransparencySpinner().setEnabled(state);
		((StampPropertiesDialog) getDialog()).getRotationSpinner().setEnabled(state);
	}
	
	@Override
	protected void collectLockChange(Map<String, Object> hsAnnotPops) {
		super.collectLockChange(hsAnnotPops);
	}	

	/**
	 * Turns opacity back into a percent: 0.7 gives round(0.3 * 100) = 30. The controls used only
	 * for defaults (color, title, compression, quality) are hidden while an existing stamp is
	 * edited.
	 */
	@Override
	protected void loadFromAnnotation() {
		super.loadFromAnnotation();
		getDialog().getToolSelectionCheckBox().setSelected(RubberStampTool.isToolSticky());
		getDialog().getShowPropDialogCheckBox().setSelected(RubberStampTool.isShowPropDialog());
		((StampPropertiesDialog) getDialog()).getTransparencySpinner().setValue(new Integer(Math.round((1f - getAnnotation().getOpacity()) * 100)));
		((StampPropertiesDialog) getDialog()).getColorLabel().setVisible(false);
		((StampPropertiesDialog) getDialog()).getColorButton().setVisible(false);
		((StampPropertiesDialog) getDialog()).getTitleLabel().setVisible(false);
		((StampPropertiesDialog) getDialog()).getCompressionLabel().setVisible(false);
		((StampPropertiesDialog) getDialog()).getCompressionCombo().setVisible(false);
		((StampPropertiesDialog) getDialog()).getQualityLabel().setVisible(false);
		((StampPropertiesDialog) getDialog()).getQualitySlider().setVisible(false);

		getDialog().getCommentArea().setText(getAnnotation().getContents());

		// The rotation is reduced modulo 360 first and then negated, keeping it inside the
		// spinner's range of -360 to 360: 450 gives 90, then -90.
		int rotation = ((RubberStampAnnotation) getAnnotation()).getRotation() % 360 * -1;
		((StampPropertiesDialog) getDialog()).getRotationSpinner().setValue(new Integer(rotation));
    }
}
