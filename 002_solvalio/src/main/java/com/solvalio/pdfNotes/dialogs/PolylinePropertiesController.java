/*
 * Shows and handles a properties dialog for polyline annotations, serving both plain polylines and
 * perimeter measurements, which are polylines whose intent is dimension. showEditDialog fills the
 * dialog from an existing annotation, while showNewDialog fills it from the static defaults of
 * PerimeterTool or PolylineTool, chosen by a type string. Both return the result field once
 * setVisible(true) returns. Ok runs actionPerformed, which gathers only the changed properties
 * into one map, applies it as a single AnnotationPropertiesEdit, and stores defaults and tool
 * state for whichever tool annotationType names.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.Layer;
import com.solvalio.pdf.annotations.ShapeAnnotation;
import com.solvalio.pdf.annotations.appearance.PolyLineAnnotation;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.print.LabelRenderer;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdfNotes.edit.AnnotationPropertiesEdit;
import com.solvalio.pdfNotes.settings.PerimeterTool;
import com.solvalio.pdfNotes.settings.PolylineTool;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.layers.VisibilityGroup;

import java.awt.BasicStroke;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

/**
 * Acts as its own ActionListener, reacting to the "Ok" and "Cancel" action commands; all widget
 * access casts the base dialog to PolylinePropertiesDialog.
 */
public class PolylinePropertiesController extends AnnotationDialogBase implements
		ActionListener {
	/**
	 * Set by both show methods; the value "PolyLineDimension" routes saveDefaults and
	 * saveToolState to PerimeterTool, and any other value routes them to PolylineTool.
	 */
	private String annotationType;
	/**
	 * 0 after Ok, -1 after Cancel; a dialog closed without either command leaves the previous
	 * value, which is -1 for a fresh controller.
	 */
	private int result = -1;
	/**
	 * Page of the edited annotation, passed on to AnnotationPropertiesEdit; showNewDialog leaves
	 * it unchanged.
	 */
	private int pageIndex = 0;

	// Whether or not edit is undoable.
	private boolean undoable = false;

	/**
	 * Fills the dialog from the given annotation and returns result as it stands when
	 * setVisible(true) returns. A dimension-intent annotation is treated as a perimeter: its line
	 * ending controls are hidden and its label text goes to the dimension field. A plain polyline
	 * gets the line ending combos filled and then selected by index from getLineStartStyle and
	 * getLineEndStyle. The sticky and show-dialog boxes come from the matching tool's static
	 * settings, not from the annotation.
	 */
	public int showEditDialog(Window owner, PDFViewerBean viewerBean,
			int pageIndex, boolean undoable, PolyLineAnnotation plan,
			String strTitle) {
		setAnnotation(plan);

		setDialog(PolylinePropertiesDialog.create(owner));
		getDialog().setTitle(strTitle);

		setViewer(viewerBean);
		this.pageIndex = pageIndex;
		this.undoable = undoable;

		//We are either editing a Polyline Annotation or a Perimeter Annotation using the same class
		if (plan.isIntentDimension()) {
			// Recorded so the Ok handler saves defaults and tool state to PerimeterTool.
			annotationType = "PolyLineDimension";
			getDialog().getStickyCheckBox().setSelected(
					PerimeterTool.isToolSticky());
			getDialog().getShowDialogCheckBox()
					.setSelected(
							PerimeterTool.isShowPropDialog());

			getDialog().getDimensionField().setVisible(true);
			// The measurement text is kept apart from the comments; the Ok handler rebuilds the
			// contents from both fields.
			getDialog().getDimensionField().setText(plan.getLabelText());
			getDialog().getCommentsField().setEnabled(false);
			((PolylinePropertiesDialog) getDialog()).getLineStartLabel()
			.setVisible(false);
			((PolylinePropertiesDialog) getDialog()).getLineStartComboBox()
					.setVisible(false);
			((PolylinePropertiesDialog) getDialog()).getLineEndLabel()
					.setVisible(false);
			((PolylinePropertiesDialog) getDialog()).getLineEndComboBox()
					.setVisible(false);			
		} else {
			getDialog().getStickyCheckBox().setSelected(
					PolylineTool.isToolSticky());
			getDialog().getShowDialogCheckBox()
					.setSelected(
							PolylineTool.isShowPropDialog());

			
			// The index selections below need the ten-entry model this installs; an index outside
			// the model's range makes JComboBox.setSelectedIndex throw.
			populateStyleCombos();

			((PolylinePropertiesDialog) getDialog()).getLineStartComboBox()
					.setSelectedIndex(plan.getLineStartStyle());
			((PolylinePropertiesDialog) getDialog()).getLineEndComboBox()
					.setSelectedIndex(plan.getLineEndStyle());
		}
		((PolylinePropertiesDialog) getDialog()).getStrokeStyleComboBox()
				.setModel(
						new DefaultComboBoxModel<>(DashStyleRenderer
								.createStrokeStyles(false, false)));
		((PolylinePropertiesDialog) getDialog()).getStrokeStyleComboBox()
				.setRenderer(new DashStyleRenderer());
		
		// Set the values for the controls based on the annotation's current settings.
		((PolylinePropertiesDialog) getDialog()).getTransparencySpinner().setValue(
				new Integer(Math.round((1 - plan.getOpacity()) * 100)));
		
		((PolylinePropertiesDialog) getDialog()).getLineWidthSpinner().setValue(
				new Double(plan.getStroke().getLineWidth()));

		((PolylinePropertiesDialog) getDialog()).getColorButton().setColor(
				plan.getColor());

		// A perimeter's measurement has its own field; a plain polyline shows all its contents.
		getDialog().getCommentsField().setText(plan.isIntentDimension() ? plan.getPrecedingText() : plan.getContents());

		((PolylinePropertiesDialog) getDialog()).getStrokeStyleComboBox().setEditable(true);
		// The width is fixed at 1, so the item carries only the pattern of the stroke; the real
		// width goes to the line width spinner above. The combo is editable only around
		// setSelectedItem because a non-editable JComboBox ignores an item not found in its model,
		// while an editable one takes it as the selection.
		BasicStroke stroke = new BasicStroke(1,
				plan.getStroke().getEndCap(),
				plan.getStroke().getLineJoin(),
				plan.getStroke().getMiterLimit(),
				plan.getStroke().getDashArray(),
				plan.getStroke().getDashPhase());
		((PolylinePropertiesDialog) getDialog()).getStrokeStyleComboBox().setSelectedItem(new DashStyleRenderer.StrokeStyle(stroke,
				plan.getBorderStyle()));
		((PolylinePropertiesDialog) getDialog()).getStrokeStyleComboBox().setEditable(false);

		loadFromAnnotation();
		addListeners();
		updateControls();

		// Pack the dialog and center it on the parent component.
		getDialog().pack();
		getDialog().setLocationRelativeTo(owner);
		// Both show methods return result as it stands once setVisible(true) returns, so
		// actionPerformed must have set it by then.
		getDialog().setVisible(true);

		return result;
	}

	/**
	 * Show a dialog with the proper properties for a new annotation.
	 * 
	 * @param owner
	 *            Component that owns this dialog, used to center this dialog.
	 * @param strTitle
	 *            Title for the dialog.
	 * @return The result, either OK or Cancel.
	 */
	public int showNewDialog(Window owner, String strTitle, String type) {
		// Decides, here and again in actionPerformed, whether PerimeterTool or PolylineTool
		// defaults are read and written.
		annotationType = type;
		setDialog(PolylinePropertiesDialog.create(owner));
		getDialog().setTitle(strTitle);

		((PolylinePropertiesDialog) getDialog()).getStrokeStyleComboBox()
				.setModel(
						new DefaultComboBoxModel<>(DashStyleRenderer
								.createStrokeStyles(false, false)));
		((PolylinePropertiesDialog) getDialog()).getStrokeStyleComboBox()
				.setRenderer(new DashStyleRenderer());

		// Only the string "PolyLineDimension" selects the perimeter defaults; any other type falls
		// to the polyline branch.
		if (PdfUtil.areEqual(type, "PolyLineDimension")) {
			((PolylinePropertiesDialog) getDialog()).getTransparencySpinner().setValue(
					new Integer(PerimeterTool
							.getDefaultTransparency()));

			((PolylinePropertiesDialog) getDialog()).getLineWidthSpinner().setValue(
					new Double(PerimeterTool
							.getDefaultBorderWidth2D()));
			((PolylinePropertiesDialog) getDialog()).getColorButton().setColor(
					(PerimeterTool.getDefaultBorderColor()));
			((PolylinePropertiesDialog) getDialog()).getStrokeStyleComboBox()
					.setEditable(true);
			// Same width-1 stroke as in the edit path, built here from the tool's default stroke.
			// The border style char comes from the dash array: a default stroke with no dash array
			// gives 'S', and one with a dash array gives 'D'.
			BasicStroke stroke = new BasicStroke(
					1,
					PerimeterTool.getDefaultBasicStroke()
							.getEndCap(),
					PerimeterTool.getDefaultBasicStroke()
							.getLineJoin(),
					PerimeterTool.getDefaultBasicStroke()
							.getMiterLimit(),
					PerimeterTool.getDefaultBasicStroke()
							.getDashArray(),
					PerimeterTool.getDefaultBasicStroke()
							.getDashPhase());
			((PolylinePropertiesDialog) getDialog()).getStrokeStyleComboBox()
					.setSelectedItem(
							new DashStyleRenderer.StrokeStyle(
									stroke,
									PerimeterTool.getDefaultBasicStroke()
											.getDashArray() == null ? 'S'
											: 'D'));
			((PolylinePropertiesDialog) getDialog()).getStrokeStyleComboBox()
					.setEditable(false);
			
			getDialog().getStickyCheckBox()
					.setSelected(
							PerimeterTool.isToolSticky());
			getDialog().getShowDialogCheckBox()
					.setSelected(
							PerimeterTool.isShowPropDialog());						
			((PolylinePropertiesDialog) getDialog()).getLineStartLabel()
				.setVisible(false);
			((PolylinePropertiesDialog) getDialog()).getLineStartComboBox()
					.setVisible(false);
			((PolylinePropertiesDialog) getDialog()).getLineEndLabel()
					.setVisible(false);
			((PolylinePropertiesDialog) getDialog()).getLineEndComboBox()
					.setVisible(false);
		} else {
			// Fills the line ending combos before the stroke style is selected below, as it also
			// replaces the stroke style model.
			populateStyleCombos();

			((PolylinePropertiesDialog) getDialog()).getTransparencySpinner().setValue(
					new Integer(PolylineTool
							.getDefaultTransparency()));

			((PolylinePropertiesDialog) getDialog()).getLineWidthSpinner().setValue(
					new Double(PolylineTool
							.getDefaultBorderWidth2D()));
			((PolylinePropertiesDialog) getDialog()).getColorButton().setColor(
					(PolylineTool.getDefaultBorderColor()));
			((PolylinePropertiesDialog) getDialog()).getStrokeStyleComboBox()
					.setEditable(true);
			BasicStroke stroke = new BasicStroke(
					1,
					PolylineTool.getDefaultBasicStroke()
							.getEndCap(),
					PolylineTool.getDefaultBasicStroke()
							.getLineJoin(),
					PolylineTool.getDefaultBasicStroke()
							.getMiterLimit(),
					PolylineTool.getDefaultBasicStroke()
							.getDashArray(),
					PolylineTool.getDefaultBasicStroke()
							.getDashPhase());
			((PolylinePropertiesDialog) getDialog()).getStrokeStyleComboBox()
					.setSelectedItem(
							new DashStyleRenderer.StrokeStyle(
									stroke,
									PolylineTool.getDefaultBasicStroke()
											.getDashArray() == null ? 'S'
											: 'D'));
			((PolylinePropertiesDialog) getDialog()).getStrokeStyleComboBox()
					.setEditable(false);
			
			getDialog().getStickyCheckBox()
					.setSelected(
							PolylineTool.isToolSticky());
			getDialog().getShowDialogCheckBox()
					.setSelected(
							PolylineTool.isShowPropDialog());
			
			((PolylinePropertiesDialog) getDialog()).getLineStartComboBox()
					.setSelectedItem(
							PolylineTool.getDefaultLineStartStyle());
			((PolylinePropertiesDialog) getDialog()).getLineEndComboBox()
					.setSelectedItem(
							PolylineTool.getDefaultLineEndStyle());
		}


		addListeners();
		getDialog().prepareForNewAnnotation();

		// Pack the dialog and center it on the parent component.
		getDialog().pack();
		getDialog().setLocationRelativeTo(owner);
		getDialog().setVisible(true);

		return result;
	}

	/**
	 * Ok validates, applies any changes to an existing annotation, saves defaults and tool state,
	 * then sets result to 0 and disposes; Cancel sets -1 and disposes. Any other command is
	 * ignored.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand() == "Ok") {
			// Before doing any more processing, check to see if the transparency
			// value is 95% or greater.
			if (PdfUtil.toFloat(((PolylinePropertiesDialog) getDialog()).getTransparencySpinner()
					.getValue()) >= 95f) {
				// A transparency of 95 or more asks for confirmation. Any answer other than 0
				// returns with the dialog still open and nothing applied, so the value can be
				// lowered.
				if (MessageDialog
						.showConfirmDialog(
								getDialog(),
								Resources.Messages
										.getString("transparencywarning"),
								MessageDialog.OK_CANCEL) != 0) {
					return;
				}
			}

			// If this an existing annotation that we are changing,
			// make changes to that annotation and perform
			// the actual edit on the screen.
			if (getAnnotation() != null) {
				// This is an existing annotation, collect the changes common
				// to all annotations first. The key is the value to change,
				// the value is the new value.
				HashMap hmChanges = new HashMap();
				// Lets the base class add its own entries to the same map before the entries
				// below.
				collectLockChange(hmChanges);
				
				// Make sure the border style is set correctly.
				DashStyleRenderer.StrokeStyle dss = (DashStyleRenderer.StrokeStyle) ((PolylinePropertiesDialog) getDialog()).getStrokeStyleComboBox()
						.getSelectedItem();
				// Each entry is put only when the dialog value differs from the annotation, so an
				// unchanged dialog leaves the map empty and no edit is made.
				if (getAnnotation().getBorderStyle() != dss.getStyle()) {
					hmChanges.put("BorderStyle", new Character(dss
							.getStyle()));
				}

				// Make sure the stroke is set correctly.
				float fStrokeWidth = PdfUtil.toFloat(((PolylinePropertiesDialog) getDialog()).getLineWidthSpinner().getValue());
				// Combines the pattern of the selected style entry with the width from the
				// spinner, since the entries carry width 1; for example, a dashed entry and a
				// spinner value of 2.5 give a 2.5-wide dashed stroke.
				BasicStroke bs = new BasicStroke(fStrokeWidth, dss.getStroke().getEndCap(),
						dss.getStroke().getLineJoin(), dss.getStroke()
								.getMiterLimit(), dss.getStroke()
								.getDashArray(), dss.getStroke()
								.getDashPhase());
				if (!PdfUtil.areEqual(((ShapeAnnotation)getAnnotation()).getStroke(), bs)) {
					hmChanges.put("Stroke", bs);
				}
				
				// Check if annotation color has changed
				if (!((PolylinePropertiesDialog) getDialog()).getColorButton().getColor().equals(
						getAnnotation().getColor())) {
					hmChanges.put("OuterColor", ((PolylinePropertiesDialog) getDialog()).getColorButton().getColor());
				}
				
				// Check if the comments have changed (a perimeter's comments are the lines before its
				// measurement, which stays the last line)
				String oldComments = getDialog().getDimensionField().isVisible() ? ((PolyLineAnnotation) getAnnotation()).getPrecedingText() : getAnnotation().getContents();
				// For a perimeter, the old comments are the preceding text, and the new contents
				// are the comments, a newline and the dimension text. The change is recorded only
				// when the comments field is editable, the text differs, and old and new are not
				// both empty per PdfUtil.isEmpty.
				if (getDialog().getCommentsField().isEditable()
						&& !PdfUtil.areEqual(oldComments, getDialog().getCommentsField().getText())
						&& (!PdfUtil.isEmpty((Object) oldComments) || !PdfUtil.isEmpty((Object) getDialog().getCommentsField().getText()))) {
					hmChanges.put("Contens", getDialog().getCommentsField()
							.getText() + (getDialog().getDimensionField().isVisible() ? "\n" + getDialog().getDimensionField().getText() : ""));
				}
				// Indexes follow the name order in populateStyleCombos, so 0 is "None" and 4 is
				// "OpenArrow"; an index of -1 means nothing is selected and records no change.
				if (getAnnotation().getLineStartStyle() != ((PolylinePropertiesDialog) getDialog()).getLineStartComboBox().getSelectedIndex() && ((PolylinePropertiesDialog) getDialog()).getLineStartComboBox().getSelectedIndex() != -1) {
					hmChanges.put("LineStart", new Integer(((PolylinePropertiesDialog) getDialog()).getLineStartComboBox().getSelectedIndex()));
				}
				if (getAnnotation().getLineEndStyle() != ((PolylinePropertiesDialog) getDialog()).getLineEndComboBox().getSelectedIndex() && ((PolylinePropertiesDialog) getDialog()).getLineStartComboBox().getSelectedIndex() != -1) {
					hmChanges.put("LineEnd", new Integer(((PolylinePropertiesDialog) getDialog()).getLineEndComboBox().getSelectedIndex()));
				}
				
				// Check if the dimension have changed
				if (getDialog().getDimensionField().isVisible()
						&& !PdfUtil.areEqual(getDialog().getDimensionField().getText(), ((PolyLineAnnotation) getAnnotation()).getLabelText())
						&& (!PdfUtil.isEmpty((Object) ((PolyLineAnnotation) getAnnotation()).getLabelText()) || !PdfUtil.isEmpty((Object) getDialog().getDimensionField().getText()))) {
					// Overwrites the comment change above. The contents become the comments, a
					// newline, then the dimension text, as the annotation reads them back; for
					// example "note" and "12 ft" give "note\n12 ft". An empty dimension leaves only
					// the comments.
					hmChanges.put("Contens", getDialog().getCommentsField().getText()
							+ (PdfUtil.isEmpty((Object) getDialog().getDimensionField().getText()) ? ""
							: "\n" + getDialog().getDimensionField().getText()));
				}
				// A transparency of 25 in the spinner gives (100 - 25) / 100 = 0.75, which is
				// stored when it differs from the current opacity; this is the inverse of the edit
				// path, where an opacity of 0.75 showed as 25.
				if (getAnnotation().getOpacity() != (100f - PdfUtil.toFloat(((PolylinePropertiesDialog) getDialog()).getTransparencySpinner().getValue()))/100f) {
					hmChanges.put("Transparency", new Float((100f - PdfUtil.toFloat(((PolylinePropertiesDialog) getDialog()).getTransparencySpinner().getValue()))/100f));
				} 
				if (!PdfUtil.areEqual(getAnnotation().getCreator(), getDialog().getCreatorField()
						.getText())) {
					hmChanges.put("Creator", getDialog().getCreatorField()
							.getText());
				}
				if (!PdfUtil.areEqual(getAnnotation().getSubject(), getDialog().getSubjectField()
						.getText())) {
					hmChanges.put("Subject", getDialog().getSubjectField()
							.getText());
				}		
				
				// Layer Visibility
				Object LayerState = getDialog().getLayerComboBox()
						.getSelectedItem();
				// layerNone maps to null, which clears the layer visibility. zoomNoChange, or any
				// item that is not a Layer, leaves this key out of the map, so visibility stays as
				// it is.
				if (LayerState == layerNone) {
					hmChanges.put("LayerVisibility", null);
				} else if (LayerState != zoomNoChange
						&& LayerState instanceof Layer) {
					hmChanges.put("LayerVisibility",
							new VisibilityGroup((Layer) LayerState));
				}
				
				// redoEdit applies the map at once; the same edit goes to the undo manager only
				// when the viewer is a PDFNotesBean and the caller asked for an undoable edit.
				if (hmChanges.size() != 0) {
					// Apply all changes as a single edit.
					AnnotationPropertiesEdit edit = new AnnotationPropertiesEdit(
							getAnnotation(), getViewer(), pageIndex, undoable,
							hmChanges);
					edit.redoEdit();
					
					if (getViewer() instanceof PDFNotesBean && undoable) {
						(((PDFNotesBean) getViewer())
								.getUndoManager()).addEdit(edit);
					}
				}
			}

			// See if the annotation defaults should be saved
			if (getDialog().getSaveDefaultsCheckBox().isSelected()
					|| !getDialog().getSaveDefaultsCheckBox().isVisible()) {
				saveDefaults(annotationType);
			}

			// The sticky and show-dialog choices are stored on every Ok, whether or not defaults
			// are saved.
			saveToolState(annotationType);

			// Set the result to OK.
			result = 0;
			getDialog().dispose();
		} else if (e.getActionCommand() == "Cancel") {
			// Cancel changes nothing on the annotation or in the tool settings.
			result = -1;
			getDialog().dispose();
		}
	}

	/**
	 * Writes the dialog's current values into the static defaults of PerimeterTool or
	 * PolylineTool, by type. The default stroke takes its width from the border width just saved,
	 * so setDefaultBorderWidth2D must run before setDefaultBasicStroke; the stroke's other
	 * settings come from the selected style entry.
	 */
	private void saveDefaults(String type) {
		
		if (PdfUtil.areEqual(type,
				"PolyLineDimension")) {
			PerimeterTool.setDefaultTransparency(PdfUtil.toInt(((PolylinePropertiesDialog) getDialog()).getTransparencySpinner()
							.getValue()));
			PerimeterTool.setDefaultBorderWidth2D(PdfUtil.toDouble(((PolylinePropertiesDialog) getDialog()).getLineWidthSpinner().getValue()));
			PerimeterTool.setDefaultBorderColor(((PolylinePropertiesDialog) getDialog()).getColorButton()
					.getColor());
			DashStyleRenderer.StrokeStyle dss = (DashStyleRenderer.StrokeStyle) ((PolylinePropertiesDialog) getDialog()).getStrokeStyleComboBox()
					.getSelectedItem();
			PerimeterTool
					.setDefaultBasicStroke(new BasicStroke(
							(float) PerimeterTool
									.getDefaultBorderWidth2D(), dss
									.getStroke().getEndCap(), dss
									.getStroke().getLineJoin(), dss
									.getStroke().getMiterLimit(), dss
									.getStroke().getDashArray(), dss
									.getStroke().getDashPhase()));		
		} else {
			PolylineTool.setDefaultTransparency(PdfUtil.toInt(((PolylinePropertiesDialog) getDialog()).getTransparencySpinner()
					.getValue()));
			PolylineTool.setDefaultBorderWidth2D(PdfUtil.toDouble(((PolylinePropertiesDialog) getDialog()).getLineWidthSpinner().getValue()));
			PolylineTool.setDefaultBorderColor(((PolylinePropertiesDialog) getDialog()).getColorButton()
					.getColor());
			DashStyleRenderer.StrokeStyle dss = (DashStyleRenderer.StrokeStyle) ((PolylinePropertiesDialog) getDialog()).getStrokeStyleComboBox()
					.getSelectedItem();
			PolylineTool
					.setDefaultBasicStroke(new BasicStroke(
							(float) PolylineTool
									.getDefaultBorderWidth2D(), dss
									.getStroke().getEndCap(), dss
									.getStroke().getLineJoin(), dss
									.getStroke().getMiterLimit(), dss
									.getStroke().getDashArray(), dss
									.getStroke().getDashPhase()));
			
			// The line endings are stored as model names such as "OpenArrow", not as indexes or
			// localized labels; showNewDialog selects them again with setSelectedItem.
			PolylineTool.setDefaultLineStartStyle(PdfUtil.toStringValue((((PolylinePropertiesDialog) getDialog()).getLineStartComboBox()
					.getSelectedItem())));
			PolylineTool.setDefaultLineEndStyle(PdfUtil.toStringValue((((PolylinePropertiesDialog) getDialog()).getLineEndComboBox()
					.getSelectedItem())));
		}		
	}

	/**
	 * Stores the sticky and show-dialog check boxes for the tool the type selects; both show
	 * methods read these settings back into the boxes.
	 */
	private void saveToolState(String type) {
		if (PdfUtil.areEqual(type,
				"PolyLineDimension")) {
			PerimeterTool.setToolSticky(getDialog().getStickyCheckBox()
					.isSelected());
			PerimeterTool.setShowPropDialog(getDialog().getShowDialogCheckBox()
					.isSelected());
		} else {
			PolylineTool.setToolSticky(getDialog().getStickyCheckBox()
					.isSelected());
			PolylineTool.setShowPropDialog(getDialog().getShowDialogCheckBox()
					.isSelected());
		}		
	}

	/**
	 * Enables or disables the controls.
	 * 
	 * @param enabled
	 *            True if the properties can be modified.
	 */
	@Override
	public void setControlsEnabled(boolean enabled) {
		// Enable the common controls.
		super.setControlsEnabled(enabled);

		// Enable the remaining controls specific to this dialog.
		((PolylinePropertiesDialog) getDialog()).getLineWidthSpinner()
				.setEnabled(enabled);
		((PolylinePropertiesDialog) getDialog()).getTransparencySpinner()
				.setEnabled(enabled);
		((PolylinePropertiesDialog) getDialog()).getColorButton()
				.setEnabled(enabled);
		((PolylinePropertiesDialog) getDialog()).getStrokeStyleComboBox()
				.setEnabled(enabled);
		((PolylinePropertiesDialog) getDialog()).getLineEndComboBox()
				.setEnabled(enabled);
		((PolylinePropertiesDialog) getDialog()).getLineStartComboBox()
				.setEnabled(enabled);
	}
	
	/**
	 * Installs the same ten line-ending names as the model of both combos, with a LabelRenderer
	 * given the names and a parallel list of localized labels. The order matters: the edit path
	 * and the Ok handler use the combo index as the annotation's line style code, so inserting or
	 * reordering names changes which style each code means. This also replaces the stroke style
	 * model and renderer, which drops any selection made in that combo beforehand.
	 */
	private void populateStyleCombos() {
		Vector<String> v = new Vector<String>();

		v.add("None");
		v.add("Square");
		v.add("Circle");
		v.add("Diamond");
		v.add("OpenArrow");
		v.add("ClosedArrow");
		v.add("Butt");
		v.add("ROpenArrow");
		v.add("RClosedArrow");
		v.add("Slash");

		Vector<String> v2 = new Vector<String>();

		// Labels come partly from LocalizedStrings and partly from Resources.Messages, and some
		// keys differ from the names ("CloseArrow", "ReverseOpenArrow"), so each label must stay
		// at the index of its name.
		v2.add(LocalizedStrings.instance.getString("None"));
		v2.add(LocalizedStrings.instance.getString("Square"));
		v2.add(LocalizedStrings.instance.getString("Circle"));
		v2.add(Resources.Messages.getString("Diamond"));
		v2.add(Resources.Messages.getString("OpenArrow"));
		v2.add(Resources.Messages.getString("CloseArrow"));
		v2.add(Resources.Messages.getString("Butt"));
		v2.add(Resources.Messages.getString("ReverseOpenArrow"));
		v2.add(Resources.Messages.getString("ReverseClosedArrow"));
		v2.add(Resources.Messages.getString("Slash"));
		((PolylinePropertiesDialog) getDialog()).getLineStartComboBox().setModel(new DefaultComboBoxModel<String>(v));
		((PolylinePropertiesDialog) getDialog()).getLineStartComboBox().setRenderer(new LabelRenderer(v, v2));
		((PolylinePropertiesDialog) getDialog()).getLineEndComboBox().setModel(new DefaultComboBoxModel<String>(v));
		((PolylinePropertiesDialog) getDialog()).getLineEndComboBox().setRenderer(new LabelRenderer(v, v2));
		
		((PolylinePropertiesDialog) getDialog()).getStrokeStyleComboBox().setModel(new DefaultComboBoxModel<>(DashStyleRenderer.createStrokeStyles(false, false)));
		((PolylinePropertiesDialog) getDialog()).getStrokeStyleComboBox().setRenderer(new DashStyleRenderer());		
	}
}
