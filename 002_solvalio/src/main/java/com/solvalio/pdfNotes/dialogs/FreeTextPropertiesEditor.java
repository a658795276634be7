/*
 * Drives the free text properties dialog in two modes: editing one annotation, or changing the
 * tool defaults kept in FreeTextTool. Each show method builds a fresh dialog with
 * FreeTextPropertiesDialog.forWindow, fills its controls from the annotation or from the defaults,
 * registers listeners and shows it. It then returns dialogResult, which actionPerformed sets to 0
 * on Ok or -1 on Cancel before disposing the dialog. On Ok in edit mode, only the properties that
 * differ from the annotation go into a map that is applied as one AnnotationPropertiesEdit and, if
 * asked, added to the undo manager. Defaults and the tool flags are written after that.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.Layer;
import com.solvalio.pdf.annotations.ShapeAnnotation;
import com.solvalio.pdf.annotations.appearance.MarkupComponent;
import com.solvalio.pdf.annotations.appearance.FreeTextAnnotation;
import com.solvalio.pdf.dialogs.FontInfo;
import com.solvalio.pdf.dialogs.IndexedStroke;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.editors.AnnotationEditor;
import com.solvalio.pdfNotes.dialogs.DashStyleRenderer.StrokeStyle;
import com.solvalio.pdfNotes.edit.AnnotationPropertiesEdit;
import com.solvalio.pdfNotes.settings.FreeTextTool;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.layers.VisibilityGroup;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;

public class FreeTextPropertiesEditor extends AnnotationEditorBase implements ActionListener {
	/**
	 * The result of the user interaction with the properties dialog
	 */
	private int dialogResult = -1;

	/**
	 * Index of the page being edited
	 */
	private int pageIndex = 0;

	/**
	 * Should the changes performed by the dialog should be added to the undo
	 * manager?
	 */
	private boolean addToUndo = false;

	/**
	 * Invoke the dialog in edit mode
	 * 
	 * @param parent the parent window
	 * @param viewer the viewer bean
	 * @param pageIndex index of the page holding the annotation
	 * @param addToUndo whether the changes are added to the undo manager
	 * @param annot the annotation to edit
	 * @param editor the annotation editor component
	 * @param title the dialog title
	 * @return 0 when the dialog was confirmed, -1 when it was cancelled
	 */
	public int showEditDialog(Window parent, PDFViewerBean viewer, int pageIndex, boolean addToUndo, FreeTextAnnotation annot, AnnotationEditor editor,
			String title) {
		// The dialog must be set before any getDialog() call below, because every later step reads
		// or fills its controls.
		setAnnotation(annot);
		setTextPane(editor);
		setDialog(FreeTextPropertiesDialog.forWindow(parent));
		getDialog().setTitle(title);
		setViewer(viewer);
		// Kept for actionPerformed, which passes both values on to AnnotationPropertiesEdit.
		this.pageIndex = pageIndex;
		this.addToUndo = addToUndo;

		// Update tool state
		getDialog().getStickyCheckBox().setSelected(FreeTextTool.isToolSticky());
		getDialog().getShowDialogCheckBox().setSelected(FreeTextTool.isShowPropDialog());

		// Update annotation properties
		((FreeTextPropertiesDialog) getDialog()).getBorderWidthSpinner().setValue(new Double(annot.getBorderWidth()));
		getDialog().getContentsField().setText(annot.getContents());
		((FreeTextPropertiesDialog) getDialog()).getFillColorButton().setColor(annot.getColor());
		((FreeTextPropertiesDialog) getDialog()).getTransparencySpinner().setValue(new Integer(Math.round((1 - annot.getOpacity()) * 100)));
		// The editor's own markup component, not annot, is wrapped in a one-element vector, so
		// loadTextAttributes fills the font, size, style and text colour controls from the text
		// the editor holds.
		Vector<MarkupComponent> markup = new Vector<MarkupComponent>();
		markup.add((MarkupComponent) editor.getAnnotation());
		loadTextAttributes(markup);
		// A missing border colour is shown as black in the picker.
		if (annot.getBorderColor() == null) {
			((FreeTextPropertiesDialog) getDialog()).getBorderColorPicker().setColor(Color.black);
		} else {
			((FreeTextPropertiesDialog) getDialog()).getBorderColorPicker().setColor(annot.getBorderColor());
		}
		// The combos are filled before an alignment is selected, because a non-editable JComboBox
		// ignores setSelectedItem for an item that is not in its model. Alignments are selected by
		// equal Integer values.
		populateAlignmentCombos();

		((FreeTextPropertiesDialog) getDialog()).getVerticalAlignCombo().setSelectedItem(new Integer(annot.getAlignVertical()));
		((FreeTextPropertiesDialog) getDialog()).getStyleCombo().setModel(new DefaultComboBoxModel<>(DashStyleRenderer.createStrokeStyles(true, true)));
		((FreeTextPropertiesDialog) getDialog()).getStyleCombo().setRenderer(new DashStyleRenderer());
		((FreeTextPropertiesDialog) getDialog()).getStyleCombo().setEditable(true);
		// The style combo is made editable around this selection so that a StrokeStyle not found
		// in the model is still accepted; it is made non-editable again afterwards. A 'C' style
		// carries the annotation's cloud intensity.
		if (annot.getBorderStyle() == 'C') {
			((FreeTextPropertiesDialog) getDialog()).getStyleCombo()
					.setSelectedItem(new StrokeStyle(annot.getCloudIntensity(), annot.getBorderStyle()));
		} else {
			// A bordered annotation maps to a StrokeStyle with a null stroke. In actionPerformed,
			// a non-'C' style with a null stroke is compared against hasBorder in the same way.
			if (annot.hasBorder()) {
				((FreeTextPropertiesDialog) getDialog()).getStyleCombo().setSelectedItem(new StrokeStyle(null, annot.getBorderStyle()));
			} else {
				// The width is fixed at 1 because the width is edited in the border width spinner.
				// The style entry carries only the cap, join, miter limit and dash pattern.
				BasicStroke nullStroke = new BasicStroke(1, annot.getStroke().getEndCap(), annot.getStroke().getLineJoin(),
						annot.getStroke().getMiterLimit(), annot.getStroke().getDashArray(), annot.getStroke().getDashPhase());
				((FreeTextPropertiesDialog) getDialog()).getStyleCombo().setSelectedItem(new StrokeStyle(nullStroke, annot.getBorderStyle()));
			}
		}
		((FreeTextPropertiesDialog) getDialog()).getStyleCombo().setEditable(false);

		// Author, subject, lock and layer from the annotation; Ok and Cancel answer here.
		loadFromAnnotation();
		addListeners();
		updateControls();
		
		// Show the dialog box
		updateControls();
		// pack runs before setLocationRelativeTo so that the final size is used for positioning.
		getDialog().pack();
		getDialog().setLocationRelativeTo(parent);
		getDialog().setVisible(true);
		// If the dialog closes without Ok or Cancel, dialogResult keeps its previous value, which
		// starts at -1.
		return dialogResult;
	}
	
	/**
	 * Display the properties dialog to update default values
	 * 
	 * @param parent the parent window
	 * @param title the dialog title
	 * @return 0 when the dialog was confirmed, -1 when it was cancelled
	 */
	public int showDefaultsDialog(Window parent, String title) {
		// Only the dialog is set here. The edit branch of actionPerformed runs only when
		// getAnnotation() is non-null.
		setDialog(FreeTextPropertiesDialog.forWindow(parent));
		getDialog().setTitle(title);

		((FreeTextPropertiesDialog) getDialog()).getBorderWidthSpinner().setValue(new Double(FreeTextTool.getDefaultBorderWidth2D()));
		((FreeTextPropertiesDialog) getDialog()).getFillColorButton().setColor(FreeTextTool.getDefaultFillColor());
		((FreeTextPropertiesDialog) getDialog()).getTextColorButton().setColor(FreeTextTool.getDefaultColor());
		((FreeTextPropertiesDialog) getDialog()).getBorderColorPicker().setColor(FreeTextTool.getDefaultBorderColor());
		getDialog().getStickyCheckBox().setSelected(FreeTextTool.isToolSticky());
		getDialog().getShowDialogCheckBox().setSelected(FreeTextTool.isShowPropDialog());
		((FreeTextPropertiesDialog) getDialog()).getTransparencySpinner().setValue(new Integer(FreeTextTool.getDefaultTransparency()));
		// The alignment combos are filled before the default alignments are selected, for the same
		// reason as in edit mode.
		populateAlignmentCombos();
		((FreeTextPropertiesDialog) getDialog()).getHorizontalAlignCombo().setSelectedItem(new Integer(FreeTextTool.getDefaultHorizontalAlign()));
		((FreeTextPropertiesDialog) getDialog()).getVerticalAlignCombo().setSelectedItem(new Integer(FreeTextTool.getDefaultVerticalAlign()));
		((FreeTextPropertiesDialog) getDialog()).getStyleCombo().setModel(new DefaultComboBoxModel<>(DashStyleRenderer.createStrokeStyles(true, true)));
		((FreeTextPropertiesDialog) getDialog()).getStyleCombo().setRenderer(new DashStyleRenderer());
		((FreeTextPropertiesDialog) getDialog()).getStyleCombo().setEditable(true);
		// Decodes the default stroke into a style entry. An IndexedStroke with a nonzero tag
		// becomes a 'C' style whose scale is the tag, so tag 2 gives StrokeStyle(2, 'C'). A
		// flagged IndexedStroke becomes a solid 'S' with a null stroke. Any other stroke becomes a
		// width-1 copy, labelled 'D' when it has a dash array and 'S' otherwise. This reverses the
		// encoding written at the end of actionPerformed.
		BasicStroke stroke = FreeTextTool.getDefaultBasicStroke();
		if (stroke instanceof IndexedStroke && ((IndexedStroke) stroke).getTag() != 0) {
			((FreeTextPropertiesDialog) getDialog()).getStyleCombo()
					.setSelectedItem(new StrokeStyle(((IndexedStroke) stroke).getTag(), 'C'));
		} else if (stroke instanceof IndexedStroke && ((IndexedStroke) stroke).isFlagged()) {
			((FreeTextPropertiesDialog) getDialog()).getStyleCombo().setSelectedItem(new StrokeStyle(null, 'S'));
		} else {
			BasicStroke nullStroke = new BasicStroke(1f, stroke.getEndCap(), stroke.getLineJoin(), stroke.getMiterLimit(),
					stroke.getDashArray(), stroke.getDashPhase());

			((FreeTextPropertiesDialog) getDialog()).getStyleCombo()
					.setSelectedItem(new StrokeStyle(nullStroke, stroke.getDashArray() == null ? 'S' : 'D'));
		}
		
		((FreeTextPropertiesDialog) getDialog()).getStyleCombo().setEditable(false);
		
		// Fills the font name, size, underline and strikethrough controls from the tool defaults.
		applyFontSettings(new FontInfo(FreeTextTool.getDefaultFontName(), FreeTextTool.getDefaultFontSize(), 0),
				FreeTextTool.getDefaultUnderline(), FreeTextTool.getDefaultStrikethrough());
		addListeners();
		updateControls();
		// prepareForDefaults runs before pack, so the packed size reflects the defaults layout.
		getDialog().prepareForDefaults();
		getDialog().pack();
		getDialog().setLocationRelativeTo(parent);
		getDialog().setVisible(true);
		return dialogResult;
	}

	/**
	 * Called when the user interacts with the dialog
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// At 95 percent transparency or more, Ok first asks for confirmation. Any answer other
		// than 0 returns early, which leaves the dialog open and changes nothing.
		if (e.getActionCommand() == "Ok") {
			if (PdfUtil.toFloat(((FreeTextPropertiesDialog) getDialog()).getTransparencySpinner().getValue()) >= 95) {
				if (MessageDialog.showConfirm(getDialog(), Messages.getString("transparencywarning"), JOptionPane.OK_CANCEL_OPTION) != 0) {
					return;
				}
			}

			// Alignment is read once here and reused when the defaults are written. The casts rely
			// on the combos holding Integer items.
			Integer halign = (Integer) ((FreeTextPropertiesDialog) getDialog()).getHorizontalAlignCombo().getSelectedItem();
			Integer valign = (Integer) ((FreeTextPropertiesDialog) getDialog()).getVerticalAlignCombo().getSelectedItem();

			// Update in edit mode
			if (getAnnotation() != null) {
				// Maps property names to new values. Each check below adds an entry only when the
				// dialog differs from the annotation, so an unchanged dialog leaves the map empty
				// and no edit is made.
				Map<String, Object> props = new HashMap<String, Object>();

				collectLockChange(props);
				// Font, size, style, text colour and alignment, compared with the editor's text.
				collectTextChanges(props, getTextPane());

				// RoundedCorners is true for a non-'C' style without a stroke, and it is recorded
				// only when it differs from hasBorder(). For example, if the annotation has no
				// border and the user picks the null-stroke 'S' entry, true differs from false, so
				// RoundedCorners=true is recorded.
				StrokeStyle style = (StrokeStyle) ((FreeTextPropertiesDialog) getDialog()).getStyleCombo().getSelectedItem();
				if ((style.getStyle() != 'C' && style.getStroke() == null) != getAnnotation().hasBorder()) {
					props.put("RoundedCorners", new Boolean(style.getStyle() != 'C' && style.getStroke() == null));
				}
				if (getAnnotation().getBorderStyle() != style.getStyle()) {
					props.put("BorderStyle", new Character(style.getStyle()));
				}
				// The style's scale is compared with the current cloud intensity, and a different
				// scale is stored as BEIntensity.
				if (style.getScale() != getAnnotation().getCloudIntensity()) {
					props.put("BEIntensity", new Integer(style.getScale()));
				}

				// Starts as a solid stroke of the spinner width. If the chosen style carries a
				// stroke, it becomes that stroke's cap, join, miter limit and dash pattern at the
				// spinner width, so a width of 2.5 with a dashed entry gives a dash at 2.5.
				BasicStroke stroke = new BasicStroke(PdfUtil.toFloat(((FreeTextPropertiesDialog) getDialog()).getBorderWidthSpinner().getValue()));

				if (style.getStroke() != null) {
					stroke = new BasicStroke(PdfUtil.toFloat(((FreeTextPropertiesDialog) getDialog()).getBorderWidthSpinner().getValue()),
							style.getStroke().getEndCap(), style.getStroke().getLineJoin(), style.getStroke().getMiterLimit(),
							style.getStroke().getDashArray(), style.getStroke().getDashPhase());
				}

				if (!PdfUtil.isEqual(((ShapeAnnotation) getAnnotation()).getStroke(), stroke)) {
					props.put("Stroke", stroke);
				}

				// Colours go through PdfUtil.isSameColor rather than a direct comparison, and the
				// fill and border colours are stored under InnerColor and OuterColor.
				if (!PdfUtil.isSameColor(((FreeTextPropertiesDialog) getDialog()).getFillColorButton().getColor(), getAnnotation().getColor())) {
					props.put("InnerColor", ((FreeTextPropertiesDialog) getDialog()).getFillColorButton().getColor());
				}
				if (!PdfUtil.isSameColor(((FreeTextPropertiesDialog) getDialog()).getBorderColorPicker().getColor(), getAnnotation().getBorderColor())) {
					props.put("OuterColor", ((FreeTextPropertiesDialog) getDialog()).getBorderColorPicker().getColor());
				}
				// Contents are recorded only when the text differs and at least one side is
				// non-empty according to PdfUtil.isEmpty.
				if (!PdfUtil.isEqual(getAnnotation().getContents(), getDialog().getContentsField().getText())
						&& (!PdfUtil.isEmpty((Object) getAnnotation().getContents())
								|| !PdfUtil.isEmpty((Object) getDialog().getContentsField().getText()))) {
					props.put("Contens", getDialog().getContentsField().getText());
				}
				// Opacity is (100 - transparency) / 100, so a spinner value of 30 gives 0.7. It is
				// compared exactly with the annotation's float opacity.
				if (getAnnotation().getOpacity() != (100 - PdfUtil.toFloat(
						((FreeTextPropertiesDialog) getDialog()).getTransparencySpinner().getValue())) / 100f) {
					props.put("Transparency", new Float((100 - PdfUtil.toFloat(
							((FreeTextPropertiesDialog) getDialog()).getTransparencySpinner().getValue())) / 100f));
				}
				if (!PdfUtil.isEqual(getAnnotation().getCreator(), getDialog().getCreatorField().getText())) {
					props.put("Creator", getDialog().getCreatorField().getText());
				}
				if (!PdfUtil.isEqual(getAnnotation().getSubject(), getDialog().getSubjectField().getText())) {
					props.put("Subject", getDialog().getSubjectField().getText());
				}

				// The layer combo mixes two marker entries with Layer objects. layerNone clears
				// the visibility, zoomNoChange leaves it as it is, and a Layer is wrapped in a
				// VisibilityGroup.
				Object layer = getDialog().getLayerCombo().getSelectedItem();
				if (layer == layerNone) {
					props.put("LayerVisibility", null);
				} else if (layer != zoomNoChange && layer instanceof Layer) {
					props.put("LayerVisibility", new VisibilityGroup((Layer) layer));
				}

				// redoEdit applies the change at once. The same edit object goes to the undo
				// manager only when the viewer is a PDFNotesBean and addToUndo was requested.
				if (props.size() != 0) {
					AnnotationPropertiesEdit pe = new AnnotationPropertiesEdit(getAnnotation(), getViewer(), pageIndex, addToUndo, props);
					pe.redoEdit();
					
					if (getViewer() instanceof PDFNotesBean && addToUndo) {
						((PDFNotesBean) getViewer()).getUndoManager().addEdit(pe);
					}
				}
			}

			// A hidden set-as-default check box counts as checked.
			if (getDialog().getSetAsDefaultCheckBox().isSelected() || !getDialog().getSetAsDefaultCheckBox().isVisible()) {

				// Update defaults
				FreeTextTool.setDefaultBorderWidth2D(PdfUtil.toDouble(((FreeTextPropertiesDialog) getDialog()).getBorderWidthSpinner().getValue()));
				FreeTextTool.setDefaultBorderColor(((FreeTextPropertiesDialog) getDialog()).getBorderColorPicker().getColor());
				FreeTextTool.setDefaultFillColor(((FreeTextPropertiesDialog) getDialog()).getFillColorButton().getColor());
				FreeTextTool.setDefaultColor(((FreeTextPropertiesDialog) getDialog()).getTextColorButton().getColor());
				FreeTextTool.setDefaultTransparency(PdfUtil.toInt(((FreeTextPropertiesDialog) getDialog()).getTransparencySpinner().getValue()));
				FreeTextTool.setDefaultFontName((String) ((AnnotationPropertiesDialog) getDialog()).getFontCombo().getSelectedItem());
				// Font size comes from the inherited getFontSize rather than directly from the
				// size combo.
				FreeTextTool.setDefaultFontSize(getFontSize());
				FreeTextTool.setDefaultUnderline(((AnnotationPropertiesDialog) getDialog()).getUnderlineButton().isSelected());
				FreeTextTool.setDefaultStrikethrough(((AnnotationPropertiesDialog) getDialog()).getStrikeButton().isSelected());
				FreeTextTool.setDefaultVerticalAlign(valign);
				FreeTextTool.setDefaultHorizontalAlign(halign);
				// Encodes the chosen style as the default stroke, using the border width just
				// stored. A 'C' style without a stroke becomes an IndexedStroke tagged with its
				// scale. Any other style without a stroke becomes a flagged IndexedStroke with tag
				// 0. A style with a stroke becomes a BasicStroke with that stroke's pattern.
				StrokeStyle style = (StrokeStyle) ((FreeTextPropertiesDialog) getDialog()).getStyleCombo().getSelectedItem();
				if (style.getStroke() == null) {
					if (style.getStyle() == 'C') {
						FreeTextTool.setDefaultBasicStroke(new IndexedStroke((float) FreeTextTool.getDefaultBorderWidth2D(),
								style.getScale()));
					} else {
						IndexedStroke s = new IndexedStroke((float) FreeTextTool.getDefaultBorderWidth2D(), 0);
						s.setFlagged(true);
						FreeTextTool.setDefaultBasicStroke(s);
					}
				} else {
					FreeTextTool.setDefaultBasicStroke(new BasicStroke((float) FreeTextTool.getDefaultBorderWidth2D(),
							style.getStroke().getEndCap(), style.getStroke().getLineJoin(), style.getStroke().getMiterLimit(),
							style.getStroke().getDashArray(), style.getStroke().getDashPhase()));
				}
			}

			// The sticky and show-dialog flags are saved on every confirmed Ok, whether or not
			// defaults are written.
			FreeTextTool.setToolSticky(getDialog().getStickyCheckBox().isSelected());
			FreeTextTool.setShowPropDialog(getDialog().getShowDialogCheckBox().isSelected());

			// Set before dispose so the show method returns 0.
			dialogResult = 0;
			getDialog().dispose();
		} else if (e.getActionCommand() == "Cancel") {
			dialogResult = -1;
			getDialog().dispose();
		}
	}

	/**
	 * Extends the base enabling with the free-text-specific controls, so all of them follow the
	 * same flag.
	 */
	@Override
	public void setControlsEnabled(boolean bEnabled){
		super.setControlsEnabled(bEnabled);

		((FreeTextPropertiesDialog) getDialog()).getHorizontalAlignCombo().setEnabled(bEnabled);
		((FreeTextPropertiesDialog) getDialog()).getVerticalAlignCombo().setEnabled(bEnabled);
		((FreeTextPropertiesDialog) getDialog()).getFontCombo().setEnabled(bEnabled);
		((FreeTextPropertiesDialog) getDialog()).getSizeCombo().setEnabled(bEnabled);
		((FreeTextPropertiesDialog) getDialog()).getBorderWidthSpinner().setEnabled(bEnabled);
		((FreeTextPropertiesDialog) getDialog()).getBorderColorPicker().setEnabled(bEnabled);
		((FreeTextPropertiesDialog) getDialog()).getFillColorButton().setEnabled(bEnabled);
		((FreeTextPropertiesDialog) getDialog()).getTextColorButton().setEnabled(bEnabled);
		((FreeTextPropertiesDialog) getDialog()).getBoldButton().setEnabled(bEnabled);
		((FreeTextPropertiesDialog) getDialog()).getItalicButton().setEnabled(bEnabled);
		((FreeTextPropertiesDialog) getDialog()).getStyleCombo().setEnabled(bEnabled);
		((FreeTextPropertiesDialog) getDialog()).getTransparencySpinner().setEnabled(bEnabled);
	}
}
