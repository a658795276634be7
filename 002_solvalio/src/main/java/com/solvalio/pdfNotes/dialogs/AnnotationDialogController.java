/*
 * Drives the properties dialog for circle, square, cloud and polygon annotations in two modes.
 * editAnnotation fills the controls from an existing annotation, and openForTool fills them from
 * the static defaults of the matching tool settings class. Both modes record a tool name, plus an
 * area-highlight flag for squares and an intent for polygons, and those fields later decide which
 * settings class saveDefaults and saveStickyState write to. On Ok, actionPerformed compares each
 * control with the annotation, puts only the changed properties into a map and applies them
 * through an AnnotationPropertiesEdit, which may also go to the undo manager. It then stores
 * defaults and sticky state and closes the dialog, leaving 0 in result for the open method to
 * return.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.Layer;
import com.solvalio.pdf.annotations.ShapeAnnotation;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.text.BaseShapeAnnotation;
import com.solvalio.pdf.annotations.appearance.CircleAnnotation;
import com.solvalio.pdf.annotations.text.CloudAnnotation;
import com.solvalio.pdf.annotations.appearance.PolygonAnnotation;
import com.solvalio.pdf.annotations.appearance.SquareAnnotation;
import com.solvalio.pdf.dialogs.IndexedStroke;
import com.solvalio.pdf.common.PDFDialogs;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.resources.strings.NotesStringResources;
import com.solvalio.pdfNotes.undo.UndoManager;
import com.solvalio.pdfNotes.settings.AreaHighlightTool;
import com.solvalio.pdfNotes.settings.AreaTool;
import com.solvalio.pdfNotes.settings.CircleTool;
import com.solvalio.pdfNotes.settings.CloudTool;
import com.solvalio.pdfNotes.settings.PolygonTool;
import com.solvalio.pdfNotes.settings.SquareTool;
import com.solvalio.pdfNotes.edit.AnnotationPropertiesEdit;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.layers.VisibilityGroup;

import java.awt.BasicStroke;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;

/**
 * Adds the border style combo, border width spinner and the two colour choosers to the base
 * controller. One instance keeps its fields between calls, so toolName, areaHighlight and intent
 * from the last open call decide where defaults are saved.
 */
public class AnnotationDialogController extends AnnotationDialogBase implements ActionListener {
	/**
	 * Outcome handed back by both open methods: it stays -1 unless Ok completes, where it becomes
	 * 0, and Cancel sets it back to -1.
	 */
	private int result = -1;

	/**
	 * Page of the edited annotation, passed unchanged to the properties edit built on Ok.
	 */
	private int pageIndex = 0;
	/**
	 * When true, the applied edit is also added to the viewer's undo manager, but only if the
	 * viewer is a PDFNotesBean.
	 */
	private boolean recordUndo = false;
	/**
	 * Selects AreaHighlightTool settings instead of SquareTool; it is read only when toolName is
	 * the square constant.
	 */
	private boolean areaHighlight;
	/**
	 * Holds one of the four constants below; every branch tests it with ==, so callers pass the
	 * constants themselves rather than equal strings.
	 */
	private String toolName;
	/**
	 * Annotation intent; the value PolygonDimension routes polygons to AreaTool settings instead
	 * of PolygonTool, both when loading and when saving.
	 */
	private String intent;

	/**
	 * Tool names that select the settings class in each per-tool branch of this controller.
	 */
	public static final String CIRCLE_TOOL = "Circle"; //$NON-NLS-1$
	public static final String SQUARE_TOOL = "Square"; //$NON-NLS-1$
	public static final String POLYGON_TOOL = "Polygon"; //$NON-NLS-1$
	public static final String CLOUD_TOOL = "Cloud"; //$NON-NLS-1$

	/**
	 * Nothing is set up here; the dialog is attached by whichever open method runs first.
	 */
	public AnnotationDialogController() {
		super();
	}
	
	/**
	 * Shows the dialog for an existing annotation and returns result as it stands once setVisible
	 * returns. The annotation must also be a BaseAnnotation, or the cast below throws
	 * ClassCastException.
	 */
	public int editAnnotation(Window parent, PDFViewerBean viewer, int pageIndex, boolean recordUndo, BaseShapeAnnotation annotation, String title) {

		setAnnotation((BaseAnnotation) annotation);
		// The dialog is attached before any control is touched, since every later step reaches the
		// controls through getDialog.
		setDialog(AnnotationDialog.getInstance(parent));
		getDialog().setTitle(title);

		setViewer(viewer);
		this.pageIndex = pageIndex;
		this.recordUndo = recordUndo;

		// Per-type setup fixes toolName and the sticky box from the matching settings class. An
		// annotation of none of these four types leaves toolName and intent as they were from the
		// previous call.
		if (annotation instanceof CircleAnnotation) {
			getDialog().getStickyCheckBox().setSelected(CircleTool.isToolSticky());
			toolName = CIRCLE_TOOL;
		} else if (annotation instanceof SquareAnnotation) {
			toolName = SQUARE_TOOL;
			// Area highlights are squares too; the flag read here also decides which settings
			// class saveDefaults and saveStickyState write later.
			areaHighlight = ((SquareAnnotation) annotation).isAreaHighlight();
			if (areaHighlight)
				getDialog().getStickyCheckBox().setSelected(AreaHighlightTool.isToolSticky());
			else
				getDialog().getStickyCheckBox().setSelected(SquareTool.isToolSticky());
		} else if (annotation instanceof CloudAnnotation) {
			toolName = CLOUD_TOOL;
			intent = ((CloudAnnotation) annotation).getIntent();
			getDialog().getStickyCheckBox().setSelected(CloudTool.isToolSticky());
		} else if (annotation instanceof PolygonAnnotation) {
			// The intent chooses between AreaTool and PolygonTool here and again when the dialog
			// is confirmed.
			toolName = POLYGON_TOOL;
			intent = ((PolygonAnnotation) annotation).getIntent();
			// Dimension polygons keep their measurement in a separate field. The contents field is
			// disabled, and the dimension field is shown with the label text, which the Ok handler
			// later writes back joined with the contents.
			if (PdfUtil.isEqual(intent, "PolygonDimension")) { //$NON-NLS-1$
				getDialog().getStickyCheckBox().setSelected(AreaTool.isToolSticky());
				getDialog().getContentsField().setEnabled(false);
				getDialog().getDimensionField().setVisible(true);
				getDialog().getDimensionField().setText(((PolygonAnnotation)annotation).getLabelText());
			} else
				getDialog().getStickyCheckBox().setSelected(PolygonTool.isToolSticky());
		}

		((AnnotationDialog) getDialog()).getBorderStyleCombo().setModel(new DefaultComboBoxModel<DashStyleRenderer.StrokeStyle>(DashStyleRenderer.createStrokeStyles(toolName == SQUARE_TOOL, true)));
		((AnnotationDialog) getDialog()).getBorderStyleCombo().setRenderer(new DashStyleRenderer());

		((AnnotationDialog) getDialog()).getBorderWidthSpinner().setValue((double) annotation.getStroke().getLineWidth());
		((AnnotationDialog) getDialog()).getOuterColorChooser().setColor(annotation.getColor());
		((AnnotationDialog) getDialog()).getInnerColorChooser().setColor(annotation.getInternalColor());

		// For polygons, setContentsText shows getPrecedingText rather than the full contents, so
		// the contents field and dimension field hold separate parts.
		setContentsText(annotation);
		// The spinner shows transparency as a percentage, the inverse of opacity: an opacity of
		// 0.75 gives round(0.25 * 100) = 25.
		getDialog().getTransparencySpinner().setValue(Math.round((1 - annotation.getOpacity()) * 100f));

		((AnnotationDialog) getDialog()).getBorderStyleCombo().setEditable(true);
		// The combo is made editable around these calls because a non-editable JComboBox only
		// accepts an item that is already in its model, and the style built here may not match
		// one. Cloud style 'C' carries the cloud intensity, a bordered annotation gets a style
		// with no stroke, and otherwise the annotation's own stroke is copied.
		if (annotation.getBorderStyle() == 'C') {
			((AnnotationDialog) getDialog()).getBorderStyleCombo()
					.setSelectedItem(new DashStyleRenderer.StrokeStyle(annotation.getCloudIntensity(), annotation.getBorderStyle()));
		} else if (annotation.hasBorder()) {
			((AnnotationDialog) getDialog()).getBorderStyleCombo().setSelectedItem(new DashStyleRenderer.StrokeStyle(null, annotation.getBorderStyle()));
		} else {
			// The width is reset to 1 because the spinner holds the real width. For example, a
			// 3-point dashed stroke becomes a 1-point stroke with the same dash array and phase.
			BasicStroke normalisedStroke = new BasicStroke(1f, annotation.getStroke().getEndCap(), annotation.getStroke().getLineJoin(), annotation.getStroke().getMiterLimit(),
					annotation.getStroke().getDashArray(), annotation.getStroke().getDashPhase());
			((AnnotationDialog) getDialog()).getBorderStyleCombo().setSelectedItem(new DashStyleRenderer.StrokeStyle(normalisedStroke, annotation.getBorderStyle()));
		}
		((AnnotationDialog) getDialog()).getBorderStyleCombo().setEditable(false);

		// Runs only after every control above has its value. The layer combo filled by
		// populateLayers is read again by the Ok handler, and listeners are added last.
		loadFromAnnotation();
		populateLayers();
		addListeners();

		// pack sizes the dialog after the dimension field's visibility is settled above, so the
		// layout matches the annotation type.
		getDialog().pack();
		getDialog().setLocationRelativeTo(parent);
		// result is read only after setVisible returns, so it reflects the button pressed only if
		// showing the dialog blocks until it closes.
		getDialog().setVisible(true);

		return result;
	}

	/**
	 * Polygon annotations show getPrecedingText instead of getContents; other shapes show their
	 * contents unchanged.
	 */
	private void setContentsText(BaseShapeAnnotation annotation) {
		if (annotation instanceof PolygonAnnotation)
			getDialog().getContentsField().setText(((PolygonAnnotation)annotation).getPrecedingText());
		else
			getDialog().getContentsField().setText(annotation.getContents());
	}

	/**
	 * Opens the dialog to edit a drawing tool's defaults rather than an annotation, so no
	 * annotation is set on this path. The Ok handler builds an edit only when getAnnotation is
	 * non-null. _areaHighlight matters only for squares and _intent only for polygons.
	 */
	public int openForTool(Window parent, String title, String _toolName, boolean _areaHighlight, String _intent) {
		this.areaHighlight = _areaHighlight;
		this.toolName = _toolName;
		intent = _intent;

		setDialog(AnnotationDialog.getInstance(parent));
		
		getDialog().setTitle(title);

		((AnnotationDialog) getDialog()).getBorderStyleCombo().setModel(new DefaultComboBoxModel<DashStyleRenderer.StrokeStyle>(DashStyleRenderer.createStrokeStyles(this.toolName == SQUARE_TOOL, true)));
		((AnnotationDialog) getDialog()).getBorderStyleCombo().setRenderer(new DashStyleRenderer());
		
		// Stays 0 for a tool name that matches none of the constants; the check below compares it
		// with the SquareTool option constants.
		int showOption = 0;
		// Each branch loads transparency, width, colours, sticky state, show option and default
		// stroke from its own settings class. Only the class differs, apart from an extra
		// solid-stroke case in the two square variants.
		if (_toolName == CIRCLE_TOOL) {
			getDialog().getTransparencySpinner().setValue(CircleTool.getDefaultTransparency());
			((AnnotationDialog) getDialog()).getBorderWidthSpinner().setValue(CircleTool.getDefaultBorderWidth2D());
			((AnnotationDialog) getDialog()).getOuterColorChooser().setColor(CircleTool.getDefaultBorderColor());
			((AnnotationDialog) getDialog()).getInnerColorChooser().setColor(CircleTool.getDefaultFillColor());
			// Sticky box and show option start from the tool's saved values, which saveStickyState
			// writes back when the dialog is confirmed.
			getDialog().getStickyCheckBox().setSelected(CircleTool.isToolSticky());
			
			showOption = CircleTool.getShowOption();

			((AnnotationDialog) getDialog()).getBorderStyleCombo().setEditable(true);
			BasicStroke tempBasicStroke = CircleTool.getDefaultBasicStroke();

			// Stroke mapping: an IndexedStroke with a nonzero tag becomes a cloud style whose
			// intensity is the tag. Any other stroke is reduced to width 1 and marked 'S' with no
			// dash array or 'D' with one. For example, a width-2 stroke with dashes 4,2 selects a
			// width-1 'D' style.
			if (tempBasicStroke instanceof IndexedStroke && ((IndexedStroke) tempBasicStroke).getTag() != 0) {
				((AnnotationDialog) getDialog()).getBorderStyleCombo()
						.setSelectedItem(new DashStyleRenderer.StrokeStyle(((IndexedStroke) tempBasicStroke).getTag(), 'C'));
			} else {
				//The width is kept in the border width spinner, so the combo box gets a stroke of width 1
				tempBasicStroke = new BasicStroke(1, tempBasicStroke.getEndCap(), tempBasicStroke.getLineJoin(), tempBasicStroke.getMiterLimit(),
						tempBasicStroke.getDashArray(), tempBasicStroke.getDashPhase());
				((AnnotationDialog) getDialog()).getBorderStyleCombo()
						.setSelectedItem(new DashStyleRenderer.StrokeStyle(tempBasicStroke, tempBasicStroke.getDashArray() == null ? 'S' : 'D'));
			}

			((AnnotationDialog) getDialog()).getBorderStyleCombo().setEditable(false);

		} else if (_toolName == SQUARE_TOOL) {
			// Area-highlight squares read AreaHighlightTool. A solid IndexedStroke with tag 0 maps
			// to an 'S' entry with no stroke, which the Ok handler counts as rounded corners.
			if (_areaHighlight) {
				getDialog().getTransparencySpinner().setValue(AreaHighlightTool.getDefaultTransparency());
				((AnnotationDialog) getDialog()).getBorderWidthSpinner().setValue(AreaHighlightTool.getDefaultBorderWidth2D());
				((AnnotationDialog) getDialog()).getOuterColorChooser().setColor(AreaHighlightTool.getDefaultBorderColor());
				((AnnotationDialog) getDialog()).getInnerColorChooser().setColor(AreaHighlightTool.getDefaultFillColor());
				getDialog().getStickyCheckBox().setSelected(AreaHighlightTool.isToolSticky());
				showOption = AreaHighlightTool.getShowOption();

				((AnnotationDialog) getDialog()).getBorderStyleCombo().setEditable(true);
				BasicStroke tempBasicStroke = AreaHighlightTool.getDefaultBasicStroke();
				if (tempBasicStroke instanceof IndexedStroke && ((IndexedStroke) tempBasicStroke).getTag() != 0) {
					((AnnotationDialog) getDialog()).getBorderStyleCombo()
							.setSelectedItem(new DashStyleRenderer.StrokeStyle(((IndexedStroke) tempBasicStroke).getTag(), 'C'));
				} else if (tempBasicStroke instanceof IndexedStroke && ((IndexedStroke) tempBasicStroke).isSolid()){
					((AnnotationDialog) getDialog()).getBorderStyleCombo().setSelectedItem(new DashStyleRenderer.StrokeStyle(null, 'S'));
				} else {
					//The width is kept in the border width spinner, so the combo box gets a stroke of width 1
					tempBasicStroke = new BasicStroke(1, tempBasicStroke.getEndCap(), tempBasicStroke.getLineJoin(), tempBasicStroke.getMiterLimit(),
							tempBasicStroke.getDashArray(), tempBasicStroke.getDashPhase());
					((AnnotationDialog) getDialog()).getBorderStyleCombo()
							.setSelectedItem(new DashStyleRenderer.StrokeStyle(tempBasicStroke, tempBasicStroke.getDashArray() == null ? 'S' : 'D'));
				}
				((AnnotationDialog) getDialog()).getBorderStyleCombo().setEditable(false);

			} else {
				// Plain squares mirror the area-highlight branch, reading SquareTool settings
				// instead.
				getDialog().getTransparencySpinner().setValue(SquareTool.getDefaultTransparency());
				((AnnotationDialog) getDialog()).getBorderWidthSpinner().setValue(SquareTool.getDefaultBorderWidth2D());
				((AnnotationDialog) getDialog()).getOuterColorChooser().setColor(SquareTool.getDefaultBorderColor());
				((AnnotationDialog) getDialog()).getInnerColorChooser().setColor(SquareTool.getDefaultFillColor());
				getDialog().getStickyCheckBox().setSelected(SquareTool.isToolSticky());
				
				showOption = SquareTool.getShowOption();
				((AnnotationDialog) getDialog()).getBorderStyleCombo().setEditable(true);
				BasicStroke tempBasicStroke = SquareTool.getDefaultBasicStroke();
				if (tempBasicStroke instanceof IndexedStroke && ((IndexedStroke) tempBasicStroke).getTag() != 0) {
					((AnnotationDialog) getDialog()).getBorderStyleCombo()
							.setSelectedItem(new DashStyleRenderer.StrokeStyle(((IndexedStroke) tempBasicStroke).getTag(), 'C'));
				} else if (tempBasicStroke instanceof IndexedStroke && ((IndexedStroke) tempBasicStroke).isSolid()){
					((AnnotationDialog) getDialog()).getBorderStyleCombo().setSelectedItem(new DashStyleRenderer.StrokeStyle(null, 'S'));
				} else {
					//The width is kept in the border width spinner, so the combo box gets a stroke of width 1
					tempBasicStroke = new BasicStroke(1, tempBasicStroke.getEndCap(), tempBasicStroke.getLineJoin(), tempBasicStroke.getMiterLimit(),
							tempBasicStroke.getDashArray(), tempBasicStroke.getDashPhase());
					((AnnotationDialog) getDialog()).getBorderStyleCombo()
							.setSelectedItem(new DashStyleRenderer.StrokeStyle(tempBasicStroke, tempBasicStroke.getDashArray() == null ? 'S' : 'D'));
				}
				((AnnotationDialog) getDialog()).getBorderStyleCombo().setEditable(false);
			}
		} else if (_toolName == CLOUD_TOOL) {
			// Cloud and the two polygon branches have no solid case, so an untagged IndexedStroke
			// falls through to the width-1 copy.
			getDialog().getTransparencySpinner().setValue(CloudTool.getDefaultTransparency());
			((AnnotationDialog) getDialog()).getBorderWidthSpinner().setValue(CloudTool.getDefaultBorderWidth2D());
			((AnnotationDialog) getDialog()).getOuterColorChooser().setColor(CloudTool.getDefaultBorderColor());
			((AnnotationDialog) getDialog()).getInnerColorChooser().setColor(CloudTool.getDefaultFillColor());
			getDialog().getStickyCheckBox().setSelected(CloudTool.isToolSticky());
			
			showOption = CloudTool.getShowOption();
			((AnnotationDialog) getDialog()).getBorderStyleCombo().setEditable(true);

			BasicStroke tempBasicStroke = CloudTool.getDefaultBasicStroke();
			if (tempBasicStroke instanceof IndexedStroke && ((IndexedStroke) tempBasicStroke).getTag() != 0) {
				((AnnotationDialog) getDialog()).getBorderStyleCombo()
						.setSelectedItem(new DashStyleRenderer.StrokeStyle(((IndexedStroke) tempBasicStroke).getTag(), 'C'));
			} else {
				//The width is kept in the border width spinner, so the combo box gets a stroke of width 1
				tempBasicStroke = new BasicStroke(1, tempBasicStroke.getEndCap(), tempBasicStroke.getLineJoin(), tempBasicStroke.getMiterLimit(),
						tempBasicStroke.getDashArray(), tempBasicStroke.getDashPhase());
				((AnnotationDialog) getDialog()).getBorderStyleCombo()
						.setSelectedItem(new DashStyleRenderer.StrokeStyle(tempBasicStroke, tempBasicStroke.getDashArray() == null ? 'S' : 'D'));
			}
			((AnnotationDialog) getDialog()).getBorderStyleCombo().setEditable(false);

		} else if (_toolName == POLYGON_TOOL) {
			// Dimension polygons take AreaTool defaults; intent was stored from _intent at the
			// start of this method.
			if (PdfUtil.isEqual(this.intent, "PolygonDimension")) { //$NON-NLS-1$
				getDialog().getTransparencySpinner().setValue(AreaTool.getDefaultTransparency());
				((AnnotationDialog) getDialog()).getBorderWidthSpinner().setValue(AreaTool.getDefaultBorderWidth2D());
				((AnnotationDialog) getDialog()).getOuterColorChooser().setColor(AreaTool.getDefaultBorderColor());
				((AnnotationDialog) getDialog()).getInnerColorChooser().setColor(AreaTool.getDefaultFillColor());
				getDialog().getStickyCheckBox().setSelected(AreaTool.isToolSticky());
				
				showOption = AreaTool.getShowOption();
				((AnnotationDialog) getDialog()).getBorderStyleCombo().setEditable(true);
				
				BasicStroke tempBasicStroke = AreaTool.getDefaultBasicStroke();
				
				if (tempBasicStroke instanceof IndexedStroke && ((IndexedStroke) tempBasicStroke).getTag() != 0) {
					((AnnotationDialog) getDialog()).getBorderStyleCombo()
							.setSelectedItem(new DashStyleRenderer.StrokeStyle(((IndexedStroke) tempBasicStroke).getTag(), 'C'));
				} else {
					//The width is kept in the border width spinner, so the combo box gets a stroke of width 1
					tempBasicStroke = new BasicStroke(1, tempBasicStroke.getEndCap(), tempBasicStroke.getLineJoin(), tempBasicStroke.getMiterLimit(),
							tempBasicStroke.getDashArray(), tempBasicStroke.getDashPhase());
					((AnnotationDialog) getDialog()).getBorderStyleCombo()
							.setSelectedItem(new DashStyleRenderer.StrokeStyle(tempBasicStroke, tempBasicStroke.getDashArray() == null ? 'S' : 'D'));
				}
				((AnnotationDialog) getDialog()).getBorderStyleCombo().setEditable(false);
			} else {
				// Ordinary polygons take PolygonTool defaults.
				getDialog().getTransparencySpinner().setValue(PolygonTool.getDefaultTransparency());
				((AnnotationDialog) getDialog()).getBorderWidthSpinner().setValue(PolygonTool.getDefaultBorderWidth2D());
				((AnnotationDialog) getDialog()).getOuterColorChooser().setColor(PolygonTool.getDefaultBorderColor());
				((AnnotationDialog) getDialog()).getInnerColorChooser().setColor(PolygonTool.getDefaultFillColor());
				getDialog().getStickyCheckBox().setSelected(PolygonTool.isToolSticky());
				
				showOption = PolygonTool.getShowOption();
				((AnnotationDialog) getDialog()).getBorderStyleCombo().setEditable(true);
				BasicStroke tempBasicStroke = PolygonTool.getDefaultBasicStroke();
				
				if (tempBasicStroke instanceof IndexedStroke && ((IndexedStroke) tempBasicStroke).getTag() != 0) {
					((AnnotationDialog) getDialog()).getBorderStyleCombo()
							.setSelectedItem(new DashStyleRenderer.StrokeStyle(((IndexedStroke) tempBasicStroke).getTag(), 'C'));
				} else {
					//The width is kept in the border width spinner, so the combo box gets a stroke of width 1
					tempBasicStroke = new BasicStroke(1, tempBasicStroke.getEndCap(), tempBasicStroke.getLineJoin(), tempBasicStroke.getMiterLimit(),
							tempBasicStroke.getDashArray(), tempBasicStroke.getDashPhase());
					((AnnotationDialog) getDialog()).getBorderStyleCombo()
							.setSelectedItem(new DashStyleRenderer.StrokeStyle(tempBasicStroke, tempBasicStroke.getDashArray() == null ? 'S' : 'D'));
				}
				((AnnotationDialog) getDialog()).getBorderStyleCombo().setEditable(false);
			}
		}
		
		// The SquareTool option constants serve every tool here and in saveStickyState. When the
		// value matches neither named option, the none box is selected.
		if (showOption == SquareTool.SHOW_PROPS_DIALOG)
			getDialog().getPropsDialogCheck().setSelected(true);
		else if (showOption == SquareTool.SHOW_POPUP)
			getDialog().getPopupCheck().setSelected(true);
		else
			getDialog().getNoneCheck().setSelected(true);

		// Unlike editAnnotation, this path calls refreshLayout before pack and adds no listeners.
		populateLayers();

		getDialog().refreshLayout();
		getDialog().pack();
		getDialog().setLocationRelativeTo(parent);
		getDialog().setVisible(true);

		return result;
	}

	/**
	 * Handles the two dialog buttons by action command; any other command leaves the dialog open
	 * and result unchanged.
	 */
	@Override
	public void actionPerformed(ActionEvent arg) {
		// Ok first guards against an almost invisible shape. At 95 percent transparency or more
		// the user is asked to confirm, and any answer other than 0 returns with the dialog still
		// open and nothing applied.
		if (arg.getActionCommand() == "Ok") { //$NON-NLS-1$
			if (PdfUtil.toFloat(getDialog().getTransparencySpinner().getValue()) >= 95
					&& PDFDialogs.confirm(getDialog(), NotesStringResources.strings.getString("transparencywarning"), 2) != 0) //$NON-NLS-1$
				return;
			
			// Create an edit undo object and apply it
			if (getAnnotation() != null) {
				
				// Holds only the changed properties, keyed by the names AnnotationPropertiesEdit
				// receives; collectLockChange adds its own entries to the same map first.
				Map<String, Object> values = new HashMap<String, Object>();
				collectLockChange(values);
				
				// The selection is cast and used without a null check, so the combo must hold a
				// selection; both open methods set one.
				DashStyleRenderer.StrokeStyle borderItem = ((DashStyleRenderer.StrokeStyle)((AnnotationDialog) getDialog()).getBorderStyleCombo().getSelectedItem());
				
				// RoundedCorners is derived from the selection: it is true for a non-cloud style
				// with no stroke, and it is written only when it differs from hasBorder. For
				// example, hasBorder false with an 'S' entry that has no stroke yields true, so
				// the map gets RoundedCorners = true.
				if ((borderItem.getStyle() != 'C' && borderItem.getStroke() == null) != getAnnotation().hasBorder())
					values.put("RoundedCorners", borderItem.getStyle() != 'C' && borderItem.getStroke() == null); //$NON-NLS-1$

				// Style and cloud intensity are compared separately, so switching between two
				// cloud entries that differ only in scale writes only BEIntensity.
				if (getAnnotation().getBorderStyle() != borderItem.getStyle())
					values.put("BorderStyle", borderItem.getStyle()); //$NON-NLS-1$

				if (borderItem.getScale() != getAnnotation().getCloudIntensity())
					values.put("BEIntensity", borderItem.getScale()); //$NON-NLS-1$

				// The spinner supplies the width and the combo entry supplies cap, join, miter and
				// dashes. For example, a width of 2.5 with a dashed entry gives a 2.5-point stroke
				// with that entry's dashes, while an entry with no stroke gives a plain 2.5-point
				// BasicStroke.
				float borderStrokeWidth = PdfUtil.toFloat(((AnnotationDialog) getDialog()).getBorderWidthSpinner().getValue());
				BasicStroke newStroke;
				if (borderItem.getStroke() == null)
					newStroke = new BasicStroke(borderStrokeWidth);
				else
					newStroke = new BasicStroke(borderStrokeWidth, borderItem.getStroke().getEndCap(), borderItem.getStroke().getLineJoin(), borderItem.getStroke().getMiterLimit(), borderItem.getStroke().getDashArray(), borderItem.getStroke().getDashPhase());
				
				// Casts to ShapeAnnotation, so the annotation must be one; the stroke is written
				// only when PdfUtil.isEqual reports a difference.
				if (!PdfUtil.isEqual(((ShapeAnnotation) getAnnotation()).getStroke(), newStroke)) {
					values.put("Stroke", newStroke); //$NON-NLS-1$
				}

				// The outer colour is skipped for read-only annotations even when it was changed;
				// the inner colour below has no such check.
				if (!PdfUtil.sameColor(((AnnotationDialog) getDialog()).getOuterColorChooser().getColor(), getAnnotation().getColor()) && !getAnnotation().isReadOnly()) {
					values.put("OuterColor", ((AnnotationDialog) getDialog()).getOuterColorChooser().getColor()); //$NON-NLS-1$
				}

				if (!PdfUtil.sameColor(((AnnotationDialog) getDialog()).getInnerColorChooser().getColor(), getAnnotation().getInternalColor())) {
					values.put("InnerColor", ((AnnotationDialog) getDialog()).getInnerColorChooser().getColor()); //$NON-NLS-1$
				}
				
				// Contents are written only when the field is editable, no dimension field is shown,
				// and the text changed. A null and an empty value on both sides count as no change.
				if (getDialog().getContentsField().isEditable() && !getDialog().getDimensionField().isVisible() && !PdfUtil.isEqual(getAnnotation().getContents(), getDialog().getContentsField().getText()) && 
						!(PdfUtil.isEmpty((Object) getAnnotation().getContents()) && PdfUtil.isEmpty((Object) getDialog().getContentsField().getText()))) 
					values.put("Contens", getDialog().getContentsField().getText()); //$NON-NLS-1$
								
				// The dimension field is visible only for dimension polygons. This write joins the
				// dimension text, a newline and the contents. For example, "A" and "B" become "A\nB",
				// and an empty dimension leaves just the contents.
				if (getDialog().getDimensionField().isVisible() && !PdfUtil.isEqual(getDialog().getDimensionField().getText(), ((PolygonAnnotation)getAnnotation()).getLabelText()) &&
						!(PdfUtil.isEmpty((Object) ((PolygonAnnotation)getAnnotation()).getLabelText()) && PdfUtil.isEmpty((Object) getDialog().getDimensionField().getText())))
					values.put("Contens", (PdfUtil.isEmpty((Object) getDialog().getDimensionField().getText()) ? "" : getDialog().getDimensionField().getText() + "\n") + getDialog().getContentsField().getText()); //$NON-NLS-1$

				// layerNone writes a null visibility and a real Layer writes a new
				// VisibilityGroup. The zoomNoChange marker, or any item that is not a Layer,
				// writes nothing.
				Object layer = getDialog().getLayerCombo().getSelectedItem();
				if (layer == layerNone) {
					values.put("LayerVisibility", null); //$NON-NLS-1$
				} else if (layer != zoomNoChange && layer instanceof Layer) {
					values.put("LayerVisibility", new VisibilityGroup((Layer)layer)); //$NON-NLS-1$
				}

				
				// A dialog with no changes creates no edit at all. redoEdit applies the values at
				// once, and the edit reaches the undo manager only when recordUndo is set and the
				// viewer is a PDFNotesBean.
				if (values.size() != 0) {
					// fire the undo
					AnnotationPropertiesEdit undo = new AnnotationPropertiesEdit(getAnnotation(), getViewer(), pageIndex, recordUndo, values);
					undo.redoEdit();
					if (getViewer() instanceof PDFNotesBean && recordUndo) {
						((UndoManager) ((PDFNotesBean) getViewer()).getUndoManager()).addEdit(undo);
					}
				}
			
			}

			// Defaults are saved when the remember box is ticked or hidden. This also runs when no
			// annotation was edited, which is how openForTool stores tool settings.
			if (getDialog().getRememberCheck().isSelected() || !getDialog().getRememberCheck().isVisible())
				saveDefaults();

			// Sticky state and show option are saved only when isSaveDefaultsChecked reports true.
			if (getDialog().isSaveDefaultsChecked())
				saveStickyState();

			// Set before dispose so the open method returns 0.
			result = 0;
			getDialog().dispose();
		} else if (arg.getActionCommand() == "Cancel") { //$NON-NLS-1$
			// Cancel writes nothing to the annotation or to any settings class.
			result = -1;
			getDialog().dispose();
		}
	}

	/**
	 * Writes the current controls into the static defaults of the settings class chosen by
	 * toolName, and for squares and polygons also by areaHighlight or intent. In each branch the
	 * width is stored first and then read back to build the stroke, so that order must stay.
	 */
	private void saveDefaults() {
		if (toolName == CIRCLE_TOOL) {
			// Spinner values go through PdfUtil conversions: transparency is stored as an int and
			// border width as a double.
			CircleTool.setDefaultTransparency(PdfUtil.toInt(getDialog().getTransparencySpinner().getValue()));
			CircleTool.setDefaultBorderWidth2D(PdfUtil.toDouble(((AnnotationDialog) getDialog()).getBorderWidthSpinner().getValue()));
			CircleTool.setDefaultBorderColor(getDialog().getOuterColorChooser().getColor());
			CircleTool.setDefaultFillColor(((AnnotationDialog) getDialog()).getInnerColorChooser().getColor());
			DashStyleRenderer.StrokeStyle borderItem = ((DashStyleRenderer.StrokeStyle)((AnnotationDialog) getDialog()).getBorderStyleCombo().getSelectedItem());
			// A cloud entry has no stroke, so it becomes an IndexedStroke carrying the saved width
			// and the entry's scale. Otherwise the entry's stroke shape is copied at the saved
			// width, reversing the mapping done in openForTool.
			if (borderItem.getStroke() == null && borderItem.getStyle() == 'C') {
				CircleTool.setDefaultBasicStroke(new IndexedStroke((float) CircleTool.getDefaultBorderWidth2D(), borderItem.getScale()));
			} else {
				CircleTool.setDefaultBasicStroke(new BasicStroke((float) CircleTool.getDefaultBorderWidth2D(), borderItem.getStroke().getEndCap(),
						borderItem.getStroke().getLineJoin(), borderItem.getStroke().getMiterLimit(), borderItem.getStroke().getDashArray(),
						borderItem.getStroke().getDashPhase()));
			}
		} else if (toolName == SQUARE_TOOL) {
			// Square variants add the solid case, an 'S' entry with no stroke, next to the cloud
			// case.
			if (areaHighlight) {
				AreaHighlightTool.setDefaultTransparency(PdfUtil.toInt(getDialog().getTransparencySpinner().getValue()));
				AreaHighlightTool.setDefaultBorderWidth2D(PdfUtil.toDouble(((AnnotationDialog) getDialog()).getBorderWidthSpinner().getValue()));
				AreaHighlightTool.setDefaultBorderColor(getDialog().getOuterColorChooser().getColor());
				AreaHighlightTool.setDefaultFillColor(((AnnotationDialog) getDialog()).getInnerColorChooser().getColor());
				DashStyleRenderer.StrokeStyle borderItem = ((DashStyleRenderer.StrokeStyle)((AnnotationDialog) getDialog()).getBorderStyleCombo().getSelectedItem());
				// A null stroke means either a cloud entry or a solid entry, and the style
				// separates the two.
				if (borderItem.getStroke() == null) {
					if (borderItem.getStyle() == 'C') {
						AreaHighlightTool.setDefaultBasicStroke(new IndexedStroke((float) AreaHighlightTool.getDefaultBorderWidth2D(), borderItem.getScale()));
					} else {
						// A solid style without a stroke is saved as a solid intensity stroke
						IndexedStroke tempBIS = new IndexedStroke((float) AreaHighlightTool.getDefaultBorderWidth2D(), 0);
						tempBIS.setSolid(true);
						AreaHighlightTool.setDefaultBasicStroke(tempBIS);
					}
				} else {
					AreaHighlightTool.setDefaultBasicStroke(new BasicStroke((float) AreaHighlightTool.getDefaultBorderWidth2D(), borderItem.getStroke().getEndCap(),
							borderItem.getStroke().getLineJoin(), borderItem.getStroke().getMiterLimit(), borderItem.getStroke().getDashArray(),
							borderItem.getStroke().getDashPhase()));
				}
			} else {
				// Same rules as the area-highlight branch, written to SquareTool.
				SquareTool.setDefaultTransparency(PdfUtil.toInt(getDialog().getTransparencySpinner().getValue()));
				SquareTool.setDefaultBorderWidth2D(PdfUtil.toDouble(((AnnotationDialog) getDialog()).getBorderWidthSpinner().getValue()));
				SquareTool.setDefaultBorderColor(getDialog().getOuterColorChooser().getColor());
				SquareTool.setDefaultFillColor(((AnnotationDialog) getDialog()).getInnerColorChooser().getColor());
				DashStyleRenderer.StrokeStyle borderItem = ((DashStyleRenderer.StrokeStyle)((AnnotationDialog) getDialog()).getBorderStyleCombo().getSelectedItem());
				if (borderItem.getStroke() == null) {
					if (borderItem.getStyle() == 'C') {
						SquareTool.setDefaultBasicStroke(new IndexedStroke((float) SquareTool.getDefaultBorderWidth2D(), borderItem.getScale()));
					} else {
						// A solid style without a stroke is saved as a solid intensity stroke
						IndexedStroke tempBIS = new IndexedStroke((float) SquareTool.getDefaultBorderWidth2D(), 0);
						tempBIS.setSolid(true);
						SquareTool.setDefaultBasicStroke(tempBIS);
					}
				} else {
					SquareTool.setDefaultBasicStroke(new BasicStroke((float) SquareTool.getDefaultBorderWidth2D(), borderItem.getStroke().getEndCap(),
							borderItem.getStroke().getLineJoin(), borderItem.getStroke().getMiterLimit(), borderItem.getStroke().getDashArray(),
							borderItem.getStroke().getDashPhase()));
				}
			}
		} else if (toolName == CLOUD_TOOL) {
			// Cloud and both polygon branches follow the circle rules with their own settings
			// class.
			CloudTool.setDefaultTransparency(PdfUtil.toInt(getDialog().getTransparencySpinner().getValue()));
			CloudTool.setDefaultBorderWidth2D(PdfUtil.toDouble(((AnnotationDialog) getDialog()).getBorderWidthSpinner().getValue()));
			CloudTool.setDefaultBorderColor(getDialog().getOuterColorChooser().getColor());
			CloudTool.setDefaultFillColor(((AnnotationDialog) getDialog()).getInnerColorChooser().getColor());
			DashStyleRenderer.StrokeStyle borderItem = ((DashStyleRenderer.StrokeStyle)((AnnotationDialog) getDialog()).getBorderStyleCombo().getSelectedItem());
			if (borderItem.getStroke() == null && borderItem.getStyle() == 'C') {
				CloudTool.setDefaultBasicStroke(new IndexedStroke((float) CloudTool.getDefaultBorderWidth2D(), borderItem.getScale()));
			} else {
				CloudTool.setDefaultBasicStroke(new BasicStroke((float) CloudTool.getDefaultBorderWidth2D(), borderItem.getStroke().getEndCap(),
						borderItem.getStroke().getLineJoin(), borderItem.getStroke().getMiterLimit(), borderItem.getStroke().getDashArray(),
						borderItem.getStroke().getDashPhase()));
			}
		} else if (toolName == POLYGON_TOOL) {
			// The same intent test used when loading decides between AreaTool and PolygonTool.
			if (PdfUtil.isEqual(intent, "PolygonDimension")) { //$NON-NLS-1$
				AreaTool.setDefaultTransparency(PdfUtil.toInt(getDialog().getTransparencySpinner().getValue()));
				AreaTool.setDefaultBorderWidth2D(PdfUtil.toDouble(((AnnotationDialog) getDialog()).getBorderWidthSpinner().getValue()));
				AreaTool.setDefaultBorderColor(getDialog().getOuterColorChooser().getColor());
				AreaTool.setDefaultFillColor(((AnnotationDialog) getDialog()).getInnerColorChooser().getColor());
				DashStyleRenderer.StrokeStyle borderItem = ((DashStyleRenderer.StrokeStyle)((AnnotationDialog) getDialog()).getBorderStyleCombo().getSelectedItem());
				if (borderItem.getStroke() == null && borderItem.getStyle() == 'C') {
					AreaTool.setDefaultBasicStroke(new IndexedStroke((float) AreaTool.getDefaultBorderWidth2D(), borderItem.getScale()));
				} else {
					AreaTool.setDefaultBasicStroke(new BasicStroke((float) AreaTool.getDefaultBorderWidth2D(), borderItem.getStroke().getEndCap(),
							borderItem.getStroke().getLineJoin(), borderItem.getStroke().getMiterLimit(), borderItem.getStroke().getDashArray(),
							borderItem.getStroke().getDashPhase()));
				}
			} else {
				PolygonTool.setDefaultTransparency(PdfUtil.toInt(getDialog().getTransparencySpinner().getValue()));
				PolygonTool.setDefaultBorderWidth2D(PdfUtil.toDouble(((AnnotationDialog) getDialog()).getBorderWidthSpinner().getValue()));
				PolygonTool.setDefaultBorderColor(getDialog().getOuterColorChooser().getColor());
				PolygonTool.setDefaultFillColor(((AnnotationDialog) getDialog()).getInnerColorChooser().getColor());
				DashStyleRenderer.StrokeStyle borderItem = ((DashStyleRenderer.StrokeStyle)((AnnotationDialog) getDialog()).getBorderStyleCombo().getSelectedItem());
				if (borderItem.getStroke() == null && borderItem.getStyle() == 'C') {
					PolygonTool.setDefaultBasicStroke(new IndexedStroke((float) PolygonTool.getDefaultBorderWidth2D(), borderItem.getScale()));
				} else {
					PolygonTool.setDefaultBasicStroke(new BasicStroke((float) PolygonTool.getDefaultBorderWidth2D(), borderItem.getStroke().getEndCap(),
							borderItem.getStroke().getLineJoin(), borderItem.getStroke().getMiterLimit(), borderItem.getStroke().getDashArray(),
							borderItem.getStroke().getDashPhase()));
				}
			}
		}
	}

	/**
	 * Stores the sticky flag and show option in the same settings class that saveDefaults chooses.
	 */
	private void saveStickyState() {
		// The properties box wins over the popup box; if neither is ticked the option stays
		// SHOW_NOTHING.
		int showOption = SquareTool.SHOW_NOTHING;
		
		if (getDialog().getPropsDialogCheck().isSelected())
			showOption = SquareTool.SHOW_PROPS_DIALOG;
		else if (getDialog().getPopupCheck().isSelected())
			showOption = SquareTool.SHOW_POPUP;
		
		if (toolName == CIRCLE_TOOL) {
			CircleTool.setToolSticky(getDialog().getStickyCheckBox().isSelected());
			CircleTool.setShowOption(showOption);
		} else if (toolName == SQUARE_TOOL) {
			// As in saveDefaults, areaHighlight splits the square tool into two separate settings
			// classes.
			if (areaHighlight) {
				AreaHighlightTool.setToolSticky(getDialog().getStickyCheckBox().isSelected());
				AreaHighlightTool.setShowOption(showOption);
			}
			else {
				SquareTool.setToolSticky(getDialog().getStickyCheckBox().isSelected());
				SquareTool.setShowOption(showOption);
			}
		} else if (toolName == CLOUD_TOOL) {
			CloudTool.setToolSticky(getDialog().getStickyCheckBox().isSelected());
			CloudTool.setShowOption(showOption);
		} else if (toolName == POLYGON_TOOL) {
			// Dimension polygons keep their sticky state in AreaTool, matching where
			// editAnnotation and openForTool read it.
			if (PdfUtil.isEqual(intent, "PolygonDimension")) { //$NON-NLS-1$
				AreaTool.setToolSticky(getDialog().getStickyCheckBox().isSelected());
				AreaTool.setShowOption(showOption);
			} else { 
				PolygonTool.setToolSticky(getDialog().getStickyCheckBox().isSelected());
				PolygonTool.setShowOption(showOption);
			}
		}
	}

	/**
	 * Also toggles the four controls this subclass adds, after the base class has handled its own
	 * controls.
	 */
	@Override
	public void setControlsEnabled(boolean enabled) {
		super.setControlsEnabled(enabled);

		((AnnotationDialog) getDialog()).getBorderWidthSpinner().setEnabled(enabled);
		((AnnotationDialog) getDialog()).getOuterColorChooser().setEnabled(enabled);
		((AnnotationDialog) getDialog()).getInnerColorChooser().setEnabled(enabled);
		((AnnotationDialog) getDialog()).getBorderStyleCombo().setEnabled(enabled);
	}
}
