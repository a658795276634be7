/*
 * Drives the markup properties dialog. It fills the controls from an existing annotation or from
 * the stored per-type defaults, shows the dialog modally, and on OK turns the changed controls
 * into one attribute map applied as an AnnotationPropertiesEdit. The subtype string and
 * replacementMode pick which TextMarkupTools defaults, sticky flag and show-dialog flag each read
 * and write uses. The combo's item listener reloads a type's defaults on every selection change,
 * so the order of setting values and adding listeners decides what the user sees.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.Layer;
import com.solvalio.pdf.annotations.appearance.AbstractAnnotation;
import com.solvalio.pdf.annotations.appearance.TextMarkupAnnotation;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.print.LabelRenderer;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.edit.AnnotationPropertiesEdit;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdfNotes.settings.TextMarkupTools;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.layers.VisibilityGroup;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;

/**
 * Modal properties dialog for text markup annotations: highlight, underline, strike-out, squiggly
 * and the strike-out replacement edit. Per-type defaults, the sticky flag and the show-dialog flag
 * are kept in TextMarkupTools.
 */
public class MarkupPropertiesController extends AnnotationDialogBase implements ActionListener, ItemListener {

	/**
	 * Stays CLOSED_OPTION unless OK is pressed, so closing the window counts as a cancel.
	 */
	private int result = JOptionPane.CLOSED_OPTION;
	/**
	 * Passed unchanged to the edit on OK; it stays 0 until showForAnnotation sets it.
	 */
	private int pageNumber = 0;
	private boolean undoable = false;
	private String subtype;
	/**
	 * A replacement is a strike-out flagged as a text edit. Every per-type dispatch tests this
	 * after Highlight and Squiggly but before StrikeOut, so a replacement never uses the cross-out
	 * settings.
	 */
	private boolean replacementMode = false;
	
	/**
	 * Show a modal dialog to edit the properties of the given annotation
	 */
	public int showForAnnotation(Window parent, PDFViewerBean viewer,
			int pageNumber, boolean undoable, AbstractAnnotation ann, String title) {

		// The annotation must be a TextMarkupAnnotation, because it is cast to that type further
		// down to read isStrikeOutEdit().
		setAnnotation(ann);
		// Read before the panel exists, because populateSubtypes, updateShowPropDialog and
		// isSticky all branch on it.
		subtype= ann.getSubtype();
		
		// A new dialog on each call. The controller keeps it as its panel, and every later
		// getPanel() call reaches this one.
		setPanel(MarkupPropertiesDialog.forWindow(parent));
		getPanel().setTitle(title);

		setViewer(viewer);
		this.pageNumber = pageNumber;
		this.undoable = undoable;

		//set the controls values
		((MarkupPropertiesDialog) getPanel()).getColorButton().setColor(ann.getColor());
		// Colour, contents and transparency are copied from the annotation. Transparency is shown
		// as a percent, the inverse of opacity, so opacity 0.75 gives round((1 - 0.75) * 100) =
		// 25.
		getPanel().getContentsArea().setText(ann.getContents());
		((MarkupPropertiesDialog) getPanel()).getTransparencySpinner().setValue(new Integer(Math.round((1-ann.getOpacity())*100)));
		loadFromAnnotation();
		
		// Must be set before updateShowPropDialog and populateSubtypes, because both branch on it.
		replacementMode = ((TextMarkupAnnotation) getAnnotation()).isStrikeOutEdit();
		// Runs before the combo listener is attached, so selecting the subtype below does not
		// replace the flag loaded here.
		updateShowPropDialog();
		
		// Rebuilds the combo model. It must come before the subtype is selected, because only
		// items in the model can be selected.
		populateSubtypes();
		((MarkupPropertiesDialog) getPanel()).getMarkupTypeCombo().setSelectedItem(ann.getSubtype());

		// Listeners are added only after the annotation's subtype is selected. Otherwise
		// itemStateChanged would overwrite the annotation's color and transparency with the stored
		// defaults.
		addListeners();
		updateControls();
		
		// Read after replacementMode is set, so a replacement shows its own sticky flag rather
		// than the cross-out one.
		getPanel().getStickyCheckBox().setSelected(isSticky());
		
		//show the dialog
		getPanel().pack();
		// Centered over the parent after pack(), so the final size is used.
		getPanel().setLocationRelativeTo(parent);
		// Blocks here while the modal dialog is open. actionPerformed sets result and disposes the
		// dialog before this call returns.
		getPanel().setVisible(true);

		return result;
	}
	
	/**
	 * Branch order matters: Highlight, then Squiggly, then replacementMode, then StrikeOut. Any
	 * other subtype reads the underline flag.
	 */
	private boolean isSticky () {
		// Example: a strike-out replacement has the subtype StrikeOut with replacementMode true,
		// so it reaches the third branch and reads the replacement flag.
		if (subtype.equals ("Highlight")) {
			return TextMarkupTools.isHighlightSticky();
		} else if (subtype.equals ("Squiggly")) {
			return TextMarkupTools.isSquigglySticky();
		} else if (replacementMode) {
			return TextMarkupTools.isReplacementSticky();
		} else if (subtype.equals ("StrikeOut")) {
			return TextMarkupTools.isCrossoutSticky();
		} else {
			return TextMarkupTools.isUnderlineSticky();
		}
	}
	
	/**
	 * Writes the sticky flag for the current type, using the same branch precedence as the
	 * readers. Unmatched types write the underline flag.
	 */
	private void setSticky (boolean b) {
		if (subtype.equals ("Highlight")) {
			TextMarkupTools.setHighlightSticky(b);
		} else if (subtype.equals ("Squiggly")) {
			TextMarkupTools.setSquigglySticky(b);
		} else if (replacementMode) {
			TextMarkupTools.setReplacementSticky(b);
		} else if (subtype.equals ("StrikeOut")) {
			TextMarkupTools.setCrossoutSticky(b);
		} else {
			TextMarkupTools.setUnderlineSticky(b);
		}
	}

	/**
	 * Shows the dialog for an annotation that is not yet created. With no annotation set, OK only
	 * saves the defaults and flags for the chosen type. The subtype "StrikeOutTextEdit" turns on
	 * replacement mode.
	 */
	public int showForNewAnnotation(Window parent, String title, String subtype) {

		// Here subtype is a type name from the caller. This method never calls setAnnotation, so
		// the OK branch works from whatever annotation the controller holds.
		this.subtype = subtype;
		setPanel(MarkupPropertiesDialog.forWindow(parent));
		getPanel().setTitle(title);

		// "StrikeOutTextEdit" is the only name that turns on replacementMode; the combo then holds
		// just that entry.
		if (this.subtype.equals ("StrikeOutTextEdit")) {
			replacementMode = true;
		} else {
			replacementMode = false;
		}

		// Depends on replacementMode, which is set just above.
		populateSubtypes();
		// Listeners go on before the selection below. DefaultComboBoxModel preselects its first
		// item, so the type is first set to null to force a real change, which loads that type's
		// defaults. The combo is then locked, so a new annotation keeps its type.
		addListeners();

		// Make sure itemStateChanged() is called.
		((MarkupPropertiesDialog) getPanel()).getMarkupTypeCombo().setSelectedItem(null);
		((MarkupPropertiesDialog) getPanel()).getMarkupTypeCombo().setSelectedItem(subtype);
		((MarkupPropertiesDialog) getPanel()).getMarkupTypeCombo().setEnabled(false);
		
		// If previously, we chose sticky annotations, let's pick it now,
		getPanel().getStickyCheckBox().setSelected(isSticky());
		
		// For a replacement, the name "StrikeOutTextEdit" matches no earlier branch, so
		// replacementMode picks the replacement flag.
		updateShowPropDialog ();
		getPanel().showMinimalLayout();

		//show the dialog
		getPanel().pack();
		getPanel().setLocationRelativeTo(parent);
		getPanel().setVisible(true);

		return result;
	}

	/**
	 * Reads the show-dialog flag for the current type, with the same precedence: replacementMode
	 * is checked before StrikeOut.
	 */
	private void updateShowPropDialog() {
		if (subtype.equals("Highlight")) {
			getPanel().getShowPropCheckBox().setSelected (TextMarkupTools.isShowPropDialogHighlight());
		} else if (subtype.equals("Squiggly")) {
			getPanel().getShowPropCheckBox().setSelected (TextMarkupTools.isShowPropDialogSquiggly());
		} else if (replacementMode) {
			getPanel().getShowPropCheckBox().setSelected (TextMarkupTools.isShowPropDialogReplacement());
		} else if (subtype.equals("StrikeOut")) {
			getPanel().getShowPropCheckBox().setSelected (TextMarkupTools.isShowPropDialogCrossout());
		} else {
			getPanel().getShowPropCheckBox().setSelected (TextMarkupTools.isShowPropDialogUnderline());
		}
	}

	@Override
	protected void addListeners() {
		// The base listeners come first. The combo listener added here is what makes a type change
		// reload that type's defaults.
		super.addListeners();
		((MarkupPropertiesDialog) getPanel()).getMarkupTypeCombo().addItemListener(this);
	}

	/**
	 * The model holds subtype names and the renderer shows the matching description. The two
	 * vectors must stay index-aligned. In replacement mode there is a single entry and the combo
	 * is disabled.
	 */
	private void populateSubtypes() {
		Vector<String> subtypesValues= new Vector<String>();
		Vector<String> subtypesDescriptions= new Vector<String>();
		
		if (replacementMode) {
			subtypesValues.add("StrikeOutTextEdit");
			subtypesDescriptions.add(Resources.Messages.get("ReplaceText")); //$NON-NLS-1$
			((MarkupPropertiesDialog) getPanel()).getMarkupTypeCombo().setEnabled(false);
		} else {
			// The order here is the order in which the combo lists the types.
			subtypesValues.add("Highlight");
			subtypesValues.add("Underline");
			subtypesValues.add("StrikeOut");
			subtypesValues.add("Squiggly");

			// Same order as the values above.
			subtypesDescriptions.add(TextMarkupAnnotation.highlightText);
			subtypesDescriptions.add(TextMarkupAnnotation.underlineText);
			subtypesDescriptions.add(TextMarkupAnnotation.crossOutText);
			subtypesDescriptions.add(TextMarkupAnnotation.squigglyText);

			((MarkupPropertiesDialog) getPanel()).getMarkupTypeCombo().setEnabled(true);
		}
		
		((MarkupPropertiesDialog) getPanel()).getMarkupTypeCombo().setModel(new DefaultComboBoxModel<String>(subtypesValues));
		((MarkupPropertiesDialog) getPanel()).getMarkupTypeCombo().setRenderer(new LabelRenderer(subtypesValues, subtypesDescriptions));
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// OK: only attributes that differ from the annotation are put in the map. The per-type
		// defaults and flags below are saved even when no annotation exists.
		if (ae.getActionCommand() == "Ok"){ //this is the ok button //$NON-NLS-1$
			// With no annotation, only the defaults and flags below are saved, and subtype keeps
			// the value the dialog was opened with.
			if (getAnnotation() != null) {
				//create a map with the attributes that were changed
				Map<String, Object> attributes= new HashMap<String, Object>();

				collectLockChange(attributes);

				// Taken from the combo, so the default-saving branch below follows the type the
				// user chose.
				subtype = (String) ((MarkupPropertiesDialog) getPanel()).getMarkupTypeCombo().getSelectedItem();

				if (!PdfUtil.areEqual((Object) subtype, (Object) getAnnotation().getSubtype())){
					attributes.put("Subtype", subtype);
				}
				if (!((MarkupPropertiesDialog) getPanel()).getColorButton().getColor().equals(getAnnotation().getColor())){
					attributes.put("OuterColor", ((MarkupPropertiesDialog) getPanel()).getColorButton().getColor());
				}
				if (!PdfUtil.areEqualStrings(getAnnotation().getContents(), getPanel().getContentsArea().getText())){
					// Skipped when both old and new contents are empty, so null and "" do not
					// count as a change.
					if (!PdfUtil.isEmpty((Object) getAnnotation().getContents()) || !PdfUtil.isEmpty((Object) getPanel().getContentsArea().getText())){
						attributes.put("Contens", getPanel().getContentsArea().getText());
					}
				}
				if (!PdfUtil.areEqualStrings(getAnnotation().getCreator(), getPanel().getCreatorField().getText()))
				{
					attributes.put("Creator", getPanel().getCreatorField().getText());
				}
				if (!PdfUtil.areEqualStrings(getAnnotation().getSubject(), getPanel().getSubjectField().getText()))
				{
					attributes.put("Subject", getPanel().getSubjectField().getText());
				}

				// The spinner holds transparency as a percent. For example, 25 gives an opacity of
				// (100 - 25) / 100 = 0.75. The comparison is exact.
				if (getAnnotation().getOpacity() != (100-PdfUtil.toFloat(((MarkupPropertiesDialog) getPanel()).getTransparencySpinner().getValue()))/100){
					attributes.put("Transparency", new Float((100-PdfUtil.toFloat(((MarkupPropertiesDialog) getPanel()).getTransparencySpinner().getValue()))/100));
				}

				// Set the layer visibility
				Object selectedLayer = getPanel().getLayerCombo().getSelectedItem();
				// "None" stores a null visibility. The no-change entry, or any item that is not a
				// Layer, leaves the attribute out.
				if (selectedLayer == layerNone) {
					// A null value still adds the key, so choosing None alone makes the map
					// non-empty and creates an edit.
					attributes.put("LayerVisibility", null);
				} else if (selectedLayer != zoomNoChange && selectedLayer instanceof Layer) {
					attributes.put("LayerVisibility", new VisibilityGroup((Layer)selectedLayer));
				}

				// No edit is applied or registered when nothing changed, so no empty undo step is
				// created.
				if (attributes.size () != 0) {
					//create the edit action to modify the attributes
					AnnotationPropertiesEdit edit = new AnnotationPropertiesEdit(getAnnotation(), getViewer(), pageNumber, undoable, attributes);
					// Applied at once through redoEdit; the edit is then handed to the undo
					// manager already applied.
					edit.redoEdit();

					// Undo is recorded only on a PDFNotesBean viewer and only when the caller
					// asked for it.
					if (getViewer() instanceof PDFNotesBean && undoable) {
						((PDFNotesBean)getViewer()).getUndoManager().addEdit(edit);
					}
				}
				
			}
			
			if (subtype.equals("Highlight")) {
				// A hidden default checkbox counts as checked, so the color and transparency
				// become the new defaults.
				if (getPanel().getDefaultCheckBox().isSelected() || !getPanel().getDefaultCheckBox().isVisible()) {
					TextMarkupTools.setDefaultHighlightColor(((MarkupPropertiesDialog) getPanel()).getColorButton().getColor());
					// The default is stored as the spinner's integer percent parsed from its text,
					// for example 25, not as an opacity.
					TextMarkupTools.setDefaultHighlightTransparency(Integer.parseInt (((MarkupPropertiesDialog) getPanel()).getTransparencySpinner().getValue().toString()));
				}
				
				// The show-dialog flag is saved on every OK, whether or not the defaults were
				// saved.
				TextMarkupTools.setShowPropDialogHighlight(getPanel().getShowPropCheckBox().isSelected());
			} else if (subtype.equals("Squiggly")) {
				if (getPanel().getDefaultCheckBox().isSelected() || !getPanel().getDefaultCheckBox().isVisible()) {
					TextMarkupTools.setDefaultSquigglyColor(((MarkupPropertiesDialog) getPanel()).getColorButton().getColor());
					TextMarkupTools.setDefaultSquigglyTransparency(Integer.parseInt (((MarkupPropertiesDialog) getPanel()).getTransparencySpinner().getValue().toString()));
				}
				
				TextMarkupTools.setShowPropDialogSquiggly(getPanel().getShowPropCheckBox().isSelected());
			} else if (replacementMode) {
				if (getPanel().getDefaultCheckBox().isSelected() || !getPanel().getDefaultCheckBox().isVisible()) {
					TextMarkupTools.setDefaultReplacementColor(((MarkupPropertiesDialog) getPanel()).getColorButton().getColor());
					TextMarkupTools.setDefaultReplacementTransparency(Integer.parseInt (((MarkupPropertiesDialog) getPanel()).getTransparencySpinner().getValue().toString()));
				}
				
				TextMarkupTools.setShowPropDialogReplacement(getPanel().getShowPropCheckBox().isSelected());
			} else if (subtype.equals("StrikeOut")) {
				if (getPanel().getDefaultCheckBox().isSelected() || !getPanel().getDefaultCheckBox().isVisible()) {
					TextMarkupTools.setDefaultCrossoutColor(((MarkupPropertiesDialog) getPanel()).getColorButton().getColor());
					TextMarkupTools.setDefaultCrossoutTransparency(Integer.parseInt (((MarkupPropertiesDialog) getPanel()).getTransparencySpinner().getValue().toString()));
				}
				
				TextMarkupTools.setShowPropDialogCrossout(getPanel().getShowPropCheckBox().isSelected());
			} else {
				if (getPanel().getDefaultCheckBox().isSelected() || !getPanel().getDefaultCheckBox().isVisible()) {
					TextMarkupTools.setDefaultUnderlineColor(((MarkupPropertiesDialog) getPanel()).getColorButton().getColor());
					TextMarkupTools.setDefaultUnderlineTransparency(Integer.parseInt (((MarkupPropertiesDialog) getPanel()).getTransparencySpinner().getValue().toString()));
				}
				
				TextMarkupTools.setShowPropDialogUnderline(getPanel().getShowPropCheckBox().isSelected());
			}
			
			// Uses the subtype read from the combo above.
			setSticky (getPanel().getStickyCheckBox().isSelected());

			// Set before dispose, so showForAnnotation and showForNewAnnotation return it once the
			// modal dialog closes.
			result = JOptionPane.OK_OPTION;
			getPanel().dispose();
		} else if (ae.getActionCommand() == "Cancel") { //$NON-NLS-1$ //this is the cancel button
			// Cancel changes neither the annotation nor any stored default.
			result = JOptionPane.CLOSED_OPTION;
			getPanel().dispose();
		}
	}

	@Override
	public void itemStateChanged(ItemEvent ie) {
		// Fires on both deselect and select. It reads the current selection, so both calls load
		// the same thing. Any type switch discards edited color and transparency and loads that
		// type's stored defaults.
		Object newSelection = ((MarkupPropertiesDialog) getPanel()).getMarkupTypeCombo().getSelectedItem();

		// Unlike isSticky, this dispatch goes by the combo's item name alone. "StrikeOutTextEdit"
		// gets the replacement defaults, and any other selection falls to the underline branch.
		if (PdfUtil.areEqualStrings(newSelection, "Highlight")) {
			((MarkupPropertiesDialog) getPanel()).getColorButton().setColor(TextMarkupTools.getDefaultHighlightColor());
			((MarkupPropertiesDialog) getPanel()).getTransparencySpinner().setValue(new Integer(TextMarkupTools.getDefaultHighlightTransparency()));
			getPanel().getShowPropCheckBox().setSelected(TextMarkupTools.isShowPropDialogHighlight());
		} else if (PdfUtil.areEqualStrings(newSelection, "StrikeOut")) {
			((MarkupPropertiesDialog) getPanel()).getColorButton().setColor(TextMarkupTools.getDefaultCrossoutColor());
			((MarkupPropertiesDialog) getPanel()).getTransparencySpinner().setValue(new Integer(TextMarkupTools.getDefaultCrossoutTransparency()));
			getPanel().getShowPropCheckBox().setSelected(TextMarkupTools.isShowPropDialogCrossout());
		} else if (PdfUtil.areEqualStrings(newSelection, "Squiggly")) {
			((MarkupPropertiesDialog) getPanel()).getColorButton().setColor(TextMarkupTools.getDefaultSquigglyColor());
			((MarkupPropertiesDialog) getPanel()).getTransparencySpinner().setValue(new Integer(TextMarkupTools.getDefaultSquigglyTransparency()));
			getPanel().getShowPropCheckBox().setSelected(TextMarkupTools.isShowPropDialogSquiggly());
		} else if (PdfUtil.areEqualStrings(newSelection, "StrikeOutTextEdit")) {
			((MarkupPropertiesDialog) getPanel()).getColorButton().setColor(TextMarkupTools.getDefaultReplacementColor());
			((MarkupPropertiesDialog) getPanel()).getTransparencySpinner().setValue(new Integer(TextMarkupTools.getDefaultReplacementTransparency()));
			getPanel().getShowPropCheckBox().setSelected(TextMarkupTools.isShowPropDialogReplacement());
		} else {
			((MarkupPropertiesDialog) getPanel()).getColorButton().setColor(TextMarkupTools.getDefaultUnderlineColor());
			((MarkupPropertiesDialog) getPanel()).getTransparencySpinner().setValue(new Integer(TextMarkupTools.getDefaultUnderlineTransparency()));
			getPanel().getShowPropCheckBox().setSelected(TextMarkupTools.isShowPropDialogUnderline());
		}
	}
	
	@Override
	public void setControlsEnabled(boolean b) {
		// The base class switches its own controls; the three markup-only controls are switched
		// here.
		super.setControlsEnabled(b);
		((MarkupPropertiesDialog) getPanel()).getMarkupTypeCombo().setEnabled(b);
		((MarkupPropertiesDialog) getPanel()).getTransparencySpinner().setEnabled(b);
		((MarkupPropertiesDialog) getPanel()).getColorButton().setEnabled(b);
	}
}
