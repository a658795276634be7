/*
 * Edits the properties of a callout annotation, or the tool defaults for new callouts, through a
 * FreeTextPropertiesDialog. showForEdit fills the dialog controls from the annotation and its
 * editor's text, and showForNew fills them from the CalloutTool settings; each then attaches
 * listeners and shows the dialog. actionPerformed handles the Ok and Cancel commands. On Ok it
 * compares each control with the annotation and puts only the changed values into a property map,
 * which it applies through one AnnotationPropertiesEdit that may go onto the undo stack. It can
 * also write the values back as CalloutTool defaults, and the result field carries the outcome
 * back to the caller of either show method.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.Layer;
import com.solvalio.pdf.annotations.ShapeAnnotation;
import com.solvalio.pdf.annotations.appearance.FreeTextCallout;
import com.solvalio.pdf.annotations.appearance.MarkupComponent;
import com.solvalio.pdf.dialogs.FontInfo;
import com.solvalio.pdf.dialogs.IndexedStroke;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfNotes.dialogs.DashStyleRenderer.StrokeStyle;
import com.solvalio.pdfNotes.edit.AnnotationPropertiesEdit;
import com.solvalio.pdfNotes.editors.AnnotationEditor;
import com.solvalio.pdfNotes.settings.CalloutTool;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.layers.VisibilityGroup;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

/**
 * Relies on the dialog, annotation, viewer and text pane kept by AnnotationEditorBase, and adds
 * the callout-only border, fill, transparency and alignment handling.
 */
public class CalloutDialog extends AnnotationEditorBase implements ActionListener {
	// 0 when confirmed, -1 when canceled
	private int result = -1;

	/**
	 * Page and undo flag given to showForEdit; they are passed unchanged to the
	 * AnnotationPropertiesEdit built on Ok.
	 */
	private int pageIndex = 0;
	private boolean undoable = false;
	
	public CalloutDialog() {
	}
	
	/**
	 * Loads the annotation into the controls and shows the dialog. It returns whatever result
	 * holds once setVisible returns: 0 if Ok was handled, otherwise the initial -1.
	 */
	public int showForEdit(Window owner, PDFViewerBean viewer, int pageIndex, boolean undoable, FreeTextCallout annotation, AnnotationEditor annotEditor, String i18n_titleName) {
		setAnnotation(annotation);
		setTextPane(annotEditor);
		setDialog(FreeTextPropertiesDialog.forWindow(owner));

		getDialog().setTitle(i18n_titleName);

		setViewer(viewer);

		this.pageIndex = pageIndex;
		this.undoable = undoable;

		getDialog().getStickyCheckBox().setSelected(CalloutTool.isToolSticky());
		getDialog().getShowDialogCheckBox().setSelected(CalloutTool.isShowPropDialog());
		
		((FreeTextPropertiesDialog)getDialog()).getBorderWidthSpinner().setValue(new Double(annotation.getBorderWidth()));
		// Contents go here, and transparency on the next line: the spinner shows percent
		// transparency, so an opacity of 0.75 is shown as round((1 - 0.75) * 100) = 25.
		getDialog().getContentsArea().setText(annotation.getContents());

		((FreeTextPropertiesDialog)getDialog()).getTransparencySpinner().setValue(new Integer(Math.round((1.0f - annotation.getOpacity()) * 100.0f)));
		// The text controls are loaded from the editor's component below (loadTextAttributes).

		((FreeTextPropertiesDialog)getDialog()).getFillColorPicker().setColor(annotation.getColor());
		// A missing border colour is shown as black in the picker.
		if (annotation.getBorderColor() == null)
			((FreeTextPropertiesDialog)getDialog()).getBorderColorPicker().setColor(Color.black);
		else
			((FreeTextPropertiesDialog)getDialog()).getBorderColorPicker().setColor(annotation.getBorderColor());
		
		((FreeTextPropertiesDialog)getDialog()).getBorderStyleCombo().setModel(new DefaultComboBoxModel<StrokeStyle>(DashStyleRenderer.createStrokeStyles(true, true)));
		((FreeTextPropertiesDialog)getDialog()).getBorderStyleCombo().setRenderer(new DashStyleRenderer());
		
		((FreeTextPropertiesDialog)getDialog()).getBorderStyleCombo().setEditable(true);
		// The combo is editable only around this selection because a non-editable JComboBox
		// selects only items found in its model, while an editable one accepts the StrokeStyle
		// built here even when no entry equals it. Style 'C' is keyed by cloud intensity, a
		// bordered annotation by its style alone, and anything else by a copy of its dash pattern.
		if (annotation.getBorderStyle() == 'C') {
			((FreeTextPropertiesDialog)getDialog()).getBorderStyleCombo().setSelectedItem(new StrokeStyle(annotation.getCloudIntensity(), annotation.getBorderStyle()));
		} else if (annotation.hasBorder()) {
			((FreeTextPropertiesDialog)getDialog()).getBorderStyleCombo().setSelectedItem(new StrokeStyle(null, annotation.getBorderStyle()));
		} else {
			// Width is fixed at 1 so the combo entry carries only the dash pattern; the real width
			// lives in the border width spinner.
			BasicStroke stroke = new BasicStroke(1f, annotation.getStroke().getEndCap(), annotation.getStroke().getLineJoin(), 
					annotation.getStroke().getMiterLimit(), annotation.getStroke().getDashArray(), 
					annotation.getStroke().getDashPhase());
			
			((FreeTextPropertiesDialog)getDialog()).getBorderStyleCombo().setSelectedItem(new StrokeStyle(stroke, annotation.getBorderStyle()));
		}
		((FreeTextPropertiesDialog)getDialog()).getBorderStyleCombo().setEditable(false);
		

		// The alignment combos must hold their items before one can be selected in them.
		populateAlignmentCombos();

		((FreeTextPropertiesDialog)getDialog()).getVerticalAlignCombo().setSelectedItem(new Integer(annotation.getAlignVertical()));

		// loadTextAttributes takes a list; here it has one entry, the annotation held by the
		// annotation editor.
		Vector<MarkupComponent> vecAnnots = new Vector<MarkupComponent>();
		vecAnnots.add((MarkupComponent) annotEditor.getAnnotation());
		loadTextAttributes(vecAnnots);
		
		// Listeners are attached only after every control holds its value, so loading the values
		// does not trigger change handling.
		populateLayers();
		loadFromAnnotation();
		addListeners();

		getDialog().pack();

		getDialog().setLocationRelativeTo(owner);

		getDialog().setVisible(true);

		return result;
	}

	/**
	 * Same flow as showForEdit, but fed from CalloutTool defaults. No annotation, viewer or page
	 * is set, so Ok only stores defaults and tool flags.
	 */
	public int showForNew(Window owner, String i18n_titleName) {
		setDialog(FreeTextPropertiesDialog.forWindow(owner));

		getDialog().setTitle(i18n_titleName);

		((FreeTextPropertiesDialog)getDialog()).getBorderWidthSpinner().setValue(new Double(CalloutTool.getDefaultBorderWidth2D()));
		((FreeTextPropertiesDialog)getDialog()).getFillColorPicker().setColor(CalloutTool.getDefaultFillColor());
		((FreeTextPropertiesDialog)getDialog()).getTextColorButton().setColor(CalloutTool.getDefaultColor());
		((FreeTextPropertiesDialog)getDialog()).getBorderColorPicker().setColor(CalloutTool.getDefaultBorderColor());
		getDialog().getStickyCheckBox().setSelected(CalloutTool.isToolSticky());
		getDialog().getShowDialogCheckBox().setSelected(CalloutTool.isShowPropDialog());
		((FreeTextPropertiesDialog)getDialog()).getTransparencySpinner().setValue(new Integer(CalloutTool.getDefaultTransparency()));
		populateAlignmentCombos();

		((FreeTextPropertiesDialog)getDialog()).getVerticalAlignCombo().setSelectedItem(new Integer(CalloutTool.getDefaultVerticalAlign()));
		((FreeTextPropertiesDialog)getDialog()).getHorizontalAlignCombo().setSelectedItem(new Integer(CalloutTool.getDefaultHorizontalAlign()));

		
		((FreeTextPropertiesDialog)getDialog()).getBorderStyleCombo().setModel(new DefaultComboBoxModel<StrokeStyle>(DashStyleRenderer.createStrokeStyles(true, true)));
		((FreeTextPropertiesDialog)getDialog()).getBorderStyleCombo().setRenderer(new DashStyleRenderer());
		
		((FreeTextPropertiesDialog)getDialog()).getBorderStyleCombo().setEditable(true);
		// Reverses the encoding written on Ok. An IndexedStroke with a non-zero tag is read as
		// style 'C' with that tag as intensity, and a flagged IndexedStroke as style 'S' with no
		// dash stroke. Any other stroke is read as its dash pattern at width 1, styled 'D' when it
		// has a dash array and 'S' when not.
		BasicStroke defaultStroke = CalloutTool.getDefaultBasicStroke();
		if (defaultStroke instanceof IndexedStroke && ((IndexedStroke)(defaultStroke)).getTag() != 0) {
			((FreeTextPropertiesDialog)getDialog()).getBorderStyleCombo().setSelectedItem(new StrokeStyle(((IndexedStroke)(defaultStroke)).getTag(), 'C'));
		} else if (defaultStroke instanceof IndexedStroke && ((IndexedStroke)(defaultStroke)).isFlagged()) {
			((FreeTextPropertiesDialog)getDialog()).getBorderStyleCombo().setSelectedItem(new StrokeStyle(null, 'S'));
		} else {
			BasicStroke stroke = new BasicStroke(1f, defaultStroke.getEndCap(), defaultStroke.getLineJoin(), 
					defaultStroke.getMiterLimit(), defaultStroke.getDashArray(), 
					defaultStroke.getDashPhase());
			((FreeTextPropertiesDialog)getDialog()).getBorderStyleCombo().setSelectedItem(new StrokeStyle(stroke, (defaultStroke.getDashArray() == null ? 'S' : 'D')));
		}
		((FreeTextPropertiesDialog)getDialog()).getBorderStyleCombo().setEditable(false);
		

		// The default font always starts plain; only name, size, underline and strikethrough come
		// from the tool settings.
		applyFontSettings(new FontInfo(CalloutTool.getDefaultFontName(), CalloutTool.getDefaultFontSize(), Font.PLAIN),
			CalloutTool.getDefaultUnderline(), CalloutTool.getDefaultStrikethrough());
		populateLayers();
		addListeners();

		getDialog().prepareForDefaults();
		
		getDialog().pack();

		getDialog().setLocationRelativeTo(owner);

		getDialog().setVisible(true);

		return result;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// The transparency check runs first: at 95 percent or more, declining the confirmation
		// returns without applying anything or closing the dialog.
		if (ae.getActionCommand() == "Ok") { // make modifications //$NON-NLS-1$
			if (PdfUtil.toFloat(((FreeTextPropertiesDialog)getDialog()).getTransparencySpinner().getValue()) >= 95.0f && MessageDialog.showConfirm(getDialog(), Messages.bundle.getString("transparencywarning"), MessageDialog.OK_CANCEL) != 0) { //$NON-NLS-1$
				return;
			}
			
			// Alignments are read before the annotation branch because the default-saving block
			// below needs them even when no annotation is set.
			Integer horzAlignment = (Integer) ((FreeTextPropertiesDialog)getDialog()).getHorizontalAlignCombo().getSelectedItem();
			Integer vertAlignmnent = (Integer) ((FreeTextPropertiesDialog)getDialog()).getVerticalAlignCombo().getSelectedItem();

			// Skipped when no annotation is set, as after showForNew; then only defaults and tool
			// flags are saved.
			if (getAnnotation() != null) {
				// Collects only properties whose control value differs from the annotation; the
				// whole map goes into one AnnotationPropertiesEdit.
				Map<String, Object> chgProps = new HashMap<String, Object>();

				collectLockChange(chgProps);
				// Font, size, style, text colour and alignment, compared with the editor's text.
				collectTextChanges(chgProps, getTextPane());

				StrokeStyle strokeStyle = (StrokeStyle) ((FreeTextPropertiesDialog)getDialog()).getBorderStyleCombo().getSelectedItem();
				
				// A selection counts as rounded corners when its style is not 'C' and it carries
				// no dash stroke. The flag is recorded only when that differs from hasBorder();
				// for example, choosing a dashed entry on a bordered annotation records false.
				if ((strokeStyle.getStyle() != 'C' && strokeStyle.getStroke() == null) != getAnnotation().hasBorder()) {
					chgProps.put("RoundedCorners", new Boolean(strokeStyle.getStyle() != 'C' && strokeStyle.getStroke() == null)); //$NON-NLS-1$
				}
				if (getAnnotation().getBorderStyle() != strokeStyle.getStyle()) {
					chgProps.put("BorderStyle", new Character(strokeStyle.getStyle())); //$NON-NLS-1$
				}
				if (strokeStyle.getScale() != getAnnotation().getCloudIntensity()) {
					chgProps.put("BEIntensity", new Integer(strokeStyle.getScale())); //$NON-NLS-1$
				}
				// The spinner width is combined with the chosen dash pattern; with no pattern a
				// solid stroke of that width is built. The stroke is recorded only if
				// PdfUtil.areEqual finds it different from the annotation's.
				float width = PdfUtil.toFloat(((FreeTextPropertiesDialog)getDialog()).getBorderWidthSpinner().getValue());
			
				BasicStroke stroke;
				if (strokeStyle.getStroke() == null) {
					stroke = new BasicStroke(width);
				} else {
					stroke = new BasicStroke(width, strokeStyle.getStroke().getEndCap(),
							strokeStyle.getStroke().getLineJoin(),
							strokeStyle.getStroke().getMiterLimit(),
							strokeStyle.getStroke().getDashArray(),
							strokeStyle.getStroke().getDashPhase());
				}
				
				if (!PdfUtil.areEqual(((ShapeAnnotation)getAnnotation()).getStroke(), stroke)) {
					chgProps.put("Stroke", stroke); //$NON-NLS-1$
				}
				// The fill picker maps to InnerColor and the border picker to OuterColor, each
				// compared with colorsEqual.
				if (!PdfUtil.colorsEqual(((FreeTextPropertiesDialog)getDialog()).getFillColorPicker().getColor(), getAnnotation().getColor())) {
					chgProps.put("InnerColor", ((FreeTextPropertiesDialog)getDialog()).getFillColorPicker().getColor()); //$NON-NLS-1$
				}
				if (!PdfUtil.colorsEqual(((FreeTextPropertiesDialog)getDialog()).getBorderColorPicker().getColor(), getAnnotation().getBorderColor())) {
					chgProps.put("OuterColor", ((FreeTextPropertiesDialog)getDialog()).getBorderColorPicker().getColor()); //$NON-NLS-1$
				}
				// Contents count as changed only if they differ and are not both null or empty, so
				// a null value against an empty text area records nothing.
				if (!PdfUtil.areEqual(getAnnotation().getContents(), getDialog().getContentsArea().getText())
						&& (!PdfUtil.isNullOrEmpty((Object) getAnnotation().getContents())
								|| !PdfUtil.isNullOrEmpty((Object) getDialog().getContentsArea().getText()))) {
					chgProps.put("Contens", getDialog().getContentsArea().getText()); //$NON-NLS-1$
				}

				// The spinner percent is turned back into opacity, for example 25 becomes (100 -
				// 25) / 100 = 0.75; any float difference from the stored opacity records the new
				// value.
				if (getAnnotation().getOpacity() != (100.0f - PdfUtil.toFloat(((FreeTextPropertiesDialog)getDialog()).getTransparencySpinner().getValue())) / 100.0f) {
					chgProps.put("Transparency", new Float((100.0f - PdfUtil.toFloat(((FreeTextPropertiesDialog)getDialog()).getTransparencySpinner().getValue())) / 100.0f)); //$NON-NLS-1$
				}

				if (!PdfUtil.areEqual(getAnnotation().getCreator(), getDialog().getCreatorField().getText())) {
					chgProps.put("Creator", getDialog().getCreatorField().getText()); //$NON-NLS-1$
				}
				if (!PdfUtil.areEqual(getAnnotation().getSubject(), getDialog().getSubjectField().getText())) {
					chgProps.put("Subject", getDialog().getSubjectField().getText()); //$NON-NLS-1$
				}

				// layerNone clears the visibility group, zoomNoChange leaves it untouched, and a
				// chosen Layer is wrapped in a new VisibilityGroup.
				Object selItem = getDialog().getLayerCombo().getSelectedItem();
				if (selItem == layerNone) {
					chgProps.put("LayerVisibility", null); //$NON-NLS-1$
				} else if (selItem != zoomNoChange && selItem instanceof Layer) {
					chgProps.put("LayerVisibility", new VisibilityGroup((Layer) selItem)); //$NON-NLS-1$
				}


				// With no changes nothing happens. Otherwise the edit is applied at once with
				// redoEdit, and it is added to the undo manager only for a PDFNotesBean viewer
				// with undoable set.
				if (chgProps.size() != 0) {
					AnnotationPropertiesEdit ape = new AnnotationPropertiesEdit(getAnnotation(), getViewer(), pageIndex, undoable, chgProps);
					ape.redoEdit();
					if (getViewer() instanceof PDFNotesBean && undoable) {
						((PDFNotesBean) getViewer()).getUndoManager().addEdit(ape);
					}
				}
			}

			// Defaults are saved when the checkbox is ticked or when it is hidden.
			if (getDialog().getSetDefaultCheckBox().isSelected() || !getDialog().getSetDefaultCheckBox().isVisible()) {
				CalloutTool.setDefaultBorderWidth2D(PdfUtil.toDouble(((FreeTextPropertiesDialog)getDialog()).getBorderWidthSpinner().getValue()));
				CalloutTool.setDefaultBorderColor(((FreeTextPropertiesDialog)getDialog()).getBorderColorPicker().getColor());
				CalloutTool.setDefaultFillColor(((FreeTextPropertiesDialog)getDialog()).getFillColorPicker().getColor());
				CalloutTool.setDefaultColor(((FreeTextPropertiesDialog)getDialog()).getTextColorButton().getColor());

				CalloutTool.setDefaultTransparency(PdfUtil.toInt(((FreeTextPropertiesDialog)getDialog()).getTransparencySpinner().getValue()));
				CalloutTool.setDefaultFontName((String) ((AnnotationPropertiesDialog) getDialog()).getFontCombo().getSelectedItem());
				CalloutTool.setDefaultFontSize(getFontSize());
				CalloutTool.setDefaultUnderline(((AnnotationPropertiesDialog)getDialog()).getUnderlineButton().isSelected());
				CalloutTool.setDefaultStrikethrough(((AnnotationPropertiesDialog)getDialog()).getStrikeButton().isSelected());
				CalloutTool.setDefaultVerticalAlign(vertAlignmnent);
				CalloutTool.setDefaultHorizontalAlign(horzAlignment);
				
				// Encodes the border style so showForNew can read it back. Style 'C' becomes an
				// IndexedStroke tagged with the intensity, another style without a dash stroke
				// becomes a flagged IndexedStroke tagged 0, and a dash pattern becomes a
				// BasicStroke at the saved default width.
				StrokeStyle strokeStyle = (StrokeStyle) ((FreeTextPropertiesDialog)getDialog()).getBorderStyleCombo().getSelectedItem();
				if (strokeStyle.getStroke() == null) {
					if (strokeStyle.getStyle() == 'C') {
						CalloutTool.setDefaultBasicStroke(new IndexedStroke((float) CalloutTool.getDefaultBorderWidth2D(), strokeStyle.getScale()));
					} else {
						IndexedStroke cl = new IndexedStroke((float) CalloutTool.getDefaultBorderWidth2D(), 0);
						cl.setFlagged(true);
						CalloutTool.setDefaultBasicStroke(cl);
					}
				} else {
					CalloutTool.setDefaultBasicStroke(new BasicStroke((float)CalloutTool.getDefaultBorderWidth2D(), strokeStyle.getStroke().getEndCap(), 
							strokeStyle.getStroke().getLineJoin(), strokeStyle.getStroke().getMiterLimit(), 
							strokeStyle.getStroke().getDashArray(), strokeStyle.getStroke().getDashPhase()));
				}
			}

			// Sticky and show-dialog flags are stored on every Ok, even when defaults are not.
			CalloutTool.setToolSticky(getDialog().getStickyCheckBox().isSelected());
			CalloutTool.setShowPropDialog(getDialog().getShowDialogCheckBox().isSelected());

			// result is set before dispose so the waiting show method returns 0.
			result = 0;
			getDialog().dispose();
		} else if (ae.getActionCommand() == "Cancel") { //$NON-NLS-1$
			result = -1;
			getDialog().dispose();
		}

	}

	@Override
	public void setControlsEnabled(boolean enabled) {
		// The base class handles its shared controls; this adds the callout-only ones.
		super.setControlsEnabled(enabled);
		
		((FreeTextPropertiesDialog)getDialog()).getHorizontalAlignCombo().setEnabled(enabled);
		((FreeTextPropertiesDialog)getDialog()).getVerticalAlignCombo().setEnabled(enabled);
		((FreeTextPropertiesDialog)getDialog()).getFontCombo().setEnabled(enabled);
		((FreeTextPropertiesDialog)getDialog()).getSizeCombo().setEnabled(enabled);
		((FreeTextPropertiesDialog)getDialog()).getBorderWidthSpinner().setEnabled(enabled);
		((FreeTextPropertiesDialog)getDialog()).getBorderColorPicker().setEnabled(enabled);
		((FreeTextPropertiesDialog)getDialog()).getFillColorPicker().setEnabled(enabled);
		((FreeTextPropertiesDialog)getDialog()).getTextColorButton().setEnabled(enabled);
		((FreeTextPropertiesDialog)getDialog()).getBoldButton().setEnabled(enabled);
		((FreeTextPropertiesDialog)getDialog()).getItalicButton().setEnabled(enabled);
		((FreeTextPropertiesDialog)getDialog()).getBorderStyleCombo().setEnabled(enabled);
		((FreeTextPropertiesDialog)getDialog()).getBorderStyleCombo().setEnabled(enabled);
		((FreeTextPropertiesDialog)getDialog()).getTransparencySpinner().setEnabled(enabled);
	}
}
