/*
 * Drives the properties dialog for circle, square, polygon and cloud shape annotations in two
 * modes. showForAnnotation fills the controls from an existing annotation, and showForTool fills
 * them from a drawing tool's static defaults. Both set toolType, highlight and intent, which later
 * choose the tool settings class that saveDefaultStyle and saveStickyFlags write to. On Ok,
 * actionPerformed compares each control with the annotation, puts only the changed values into a
 * property map, and applies them through an AnnotationPropertiesEdit. Each show method returns the
 * result field as it stands when setVisible returns: 0 after Ok, -1 otherwise.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.Layer;
import com.solvalio.pdf.annotations.ShapeAnnotation;
import com.solvalio.pdf.annotations.appearance.CircleAnnotation;
import com.solvalio.pdf.annotations.appearance.MeasuredLineAnnotation;
import com.solvalio.pdf.annotations.appearance.PolygonAnnotation;
import com.solvalio.pdf.annotations.appearance.PolygonCloudAnnotation;
import com.solvalio.pdf.annotations.appearance.SquareAnnotation;
import com.solvalio.pdf.dialogs.IndexedStroke;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.dialogs.DashStyleRenderer.StrokeStyle;
import com.solvalio.pdfNotes.edit.AnnotationPropertiesEdit;
import com.solvalio.pdfNotes.settings.AreaHighlightTool;
import com.solvalio.pdfNotes.settings.AreaTool;
import com.solvalio.pdfNotes.settings.CircleTool;
import com.solvalio.pdfNotes.settings.CloudTool;
import com.solvalio.pdfNotes.settings.PolygonTool;
import com.solvalio.pdfNotes.settings.SquareTool;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.layers.VisibilityGroup;

import java.awt.BasicStroke;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;

/**
 * The annotation, dialog and viewer live in AnnotationDialogBase and are read through
 * getAnnotation, getDialog and getViewer. The type constants are compared with ==, so callers must
 * pass these exact constant objects as the tool type, not equal strings built elsewhere.
 */
public class AnnotationPropertiesController extends AnnotationDialogBase implements ActionListener {
	/**
	 * Whether the square tool draws area highlights
	 */
	private boolean highlight;

	/**
	 * The tool type shown in the dialog
	 */
	private String toolType;

	/**
	 * The intent of the polygon or cloud annotation
	 */
	private String intent;

	/**
	 * Circle Type
	 */
	public static final String CIRCLE_TYPE = "Circle";

	/**
	 * Square Type
	 */
	public static final String SQUARE_TYPE = "Square";

	/**
	 * Polygon Type
	 */
	public static final String POLYGON_TYPE = "Polygon";

	/**
	 * Cloud Type
	 */
	public static final String CLOUD_TYPE = "Cloud";
	
	/**
	 * The result of the Dialog
	 */
	private int result = -1;
	
	/**
	 * The page where this annotation exist (to support undo).
	 */
	private int pageIndex = 0;
	
	/**
	 * Flag if the undo operation should be recorded or not when added.
	 */
	private boolean recordUndo = false;
	
	/**
	 * Create the properties dialog for viewing an annotation
	 * @param owner the owner window
	 * @param bean the viewer bean
	 * @param pageIndex the page of the annotation
	 * @param recordUndo whether the change is added to the undo manager
	 * @param annot the annotation
	 * @param title the dialog title
	 * @return 0 if dialog was accepted; -1 otherwise
	 */
	public int showForAnnotation(Window owner, PDFViewerBean bean, int pageIndex, boolean recordUndo, MeasuredLineAnnotation annot, String title){
		// The annotation and viewer are stored in the base before any control is filled, because
		// later steps such as loadFromAnnotation and the Ok handler read them from there.
		setAnnotation(annot);
		// A new dialog is created on each call, so no control keeps a value from an earlier show.
		setDialog(AnnotationDialog.create(owner));
		getDialog().setTitle(title);
		setViewer(bean);
		
		// pageIndex and recordUndo go into the AnnotationPropertiesEdit built on Ok. recordUndo
		// also decides whether that edit is added to the undo manager.
		this.pageIndex = pageIndex;
		this.recordUndo = recordUndo;
		
		// The instanceof chain sets toolType and loads the matching tool's sticky and show-dialog
		// flags. PolygonCloudAnnotation is tested before PolygonAnnotation, so the first matching
		// branch decides whose flags appear. An annotation of none of these types leaves toolType
		// unchanged and sets no flags.
		if (annot instanceof CircleAnnotation) {
			getDialog().getStickyToolCheckBox().setSelected(CircleTool.isToolSticky());
			getDialog().getShowPropDialogCheckBox().setSelected(CircleTool.isShowPropDialog());		
			toolType = CIRCLE_TYPE;
		} else if (annot instanceof SquareAnnotation) {
			toolType = SQUARE_TYPE;
			// A square that is an area highlight uses AreaHighlightTool's flags instead of
			// SquareTool's. The same highlight field later decides where saving goes.
			highlight = ((SquareAnnotation)annot).isAreaHighlight();
			if (highlight) {
				getDialog().getStickyToolCheckBox().setSelected(AreaHighlightTool.isToolSticky());
				getDialog().getShowPropDialogCheckBox().setSelected(AreaHighlightTool.isShowPropDialog());					
			} else {
				getDialog().getStickyToolCheckBox().setSelected(SquareTool.isToolSticky());
				getDialog().getShowPropDialogCheckBox().setSelected(SquareTool.isShowPropDialog());				
			}			
		} else if (annot instanceof PolygonCloudAnnotation) {
			toolType = CLOUD_TYPE;
			intent = ((PolygonCloudAnnotation)annot).getIntent(); 
			getDialog().getStickyToolCheckBox().setSelected(CloudTool.isToolSticky());
			getDialog().getShowPropDialogCheckBox().setSelected(CloudTool.isShowPropDialog());
			
		} else if (annot instanceof PolygonAnnotation) {			
			toolType = POLYGON_TYPE;
			intent = ((PolygonAnnotation)annot).getIntent(); 
			// The "PolygonDimension" intent marks an area measurement. The contents area is
			// disabled and the measurement field is shown with the label text, which
			// actionPerformed later joins back onto the contents.
			if (PdfUtil.areEqual(intent, "PolygonDimension")){
				getDialog().getStickyToolCheckBox().setSelected(AreaTool.isToolSticky());
				getDialog().getShowPropDialogCheckBox().setSelected(AreaTool.isShowPropDialog());
				getDialog().getContentsArea().setEnabled(false);
				getDialog().getMeasurementField().setVisible(true);
				getDialog().getMeasurementField().setText(((PolygonAnnotation)annot).getLabelText());				
			} else {
				getDialog().getStickyToolCheckBox().setSelected(PolygonTool.isToolSticky());
				getDialog().getShowPropDialogCheckBox().setSelected(PolygonTool.isShowPropDialog());	
			}
		}

		((AnnotationDialog)getDialog()).getBorderStyleComboBox().setModel(new DefaultComboBoxModel<>(
				DashStyleRenderer.createStrokeStyles(toolType == SQUARE_TYPE, true)));
		((AnnotationDialog)getDialog()).getBorderStyleComboBox().setRenderer(new DashStyleRenderer());

		((AnnotationDialog)getDialog()).getLineWidthSpinner().setValue(new Double(annot.getStroke().getLineWidth()));
		((AnnotationDialog)getDialog()).getBorderColorButton().setColor(annot.getColor());
		((AnnotationDialog)getDialog()).getFillColorButton().setColor(annot.getInternalColor());
		// The transparency spinner set next shows the rounded percentage that is not opaque, so an
		// opacity of 0.75 gives (1 - 0.75) * 100 = 25. The border style list above is built with
		// its first flag true only when toolType is the SQUARE_TYPE constant.
		setContentText(annot);
		((AnnotationDialog)getDialog()).getTransparencySpinner().setValue(new Integer(Math.round((1.0f - annot.getOpacity()) * 100.0f)));
		
		((AnnotationDialog)getDialog()).getBorderStyleComboBox().setEditable(true);
		
		// The combo box is made editable around these selections because a non-editable JComboBox
		// selects only objects found in its model, and each StrokeStyle here is a new object. A
		// cloud border ('C') carries the annotation's cloud intensity. A border reported by
		// hasBorder carries no stroke, and any other border copies the annotation's dash settings.
		if (annot.getBorderStyle() == 'C') {
			((AnnotationDialog)getDialog()).getBorderStyleComboBox().setSelectedItem(new StrokeStyle(annot.getCloudIntensity(), annot.getBorderStyle()));
		} else if (annot.hasBorder()){
			((AnnotationDialog)getDialog()).getBorderStyleComboBox().setSelectedItem(new StrokeStyle(null, annot.getBorderStyle()));
		} else {
			// The copy fixes the width at 1.0 and keeps only cap, join, miter and dash to describe
			// the style. The real width is already in the line width spinner.
			BasicStroke stroke = new BasicStroke(1.0f, annot.getStroke().getEndCap(), annot.getStroke().getLineJoin(), annot.getStroke().getMiterLimit(), annot.getStroke().getDashArray(), annot.getStroke().getDashPhase());
			((AnnotationDialog)getDialog()).getBorderStyleComboBox().setSelectedItem(new StrokeStyle(stroke, annot.getBorderStyle()));
		}
		
		((AnnotationDialog)getDialog()).getBorderStyleComboBox().setEditable(false);
		
		// loadFromAnnotation, addListeners and updateControls come from the base. Listeners are
		// attached only after the controls above hold their starting values.
		loadFromAnnotation();
		addListeners();
		updateControls();
		getDialog().pack();
	    getDialog().setLocationRelativeTo(owner);
	    getDialog().setVisible(true);
	    
	    // result stays at its initial -1 unless the Ok branch of actionPerformed has run, so any
	    // close other than Ok returns -1.
	    return result;
	}
	
	/**
	 * Sets the contents text field from the annotation
	 * @param annot the annotation
	 */
	private void setContentText(MeasuredLineAnnotation annot) {
		if (annot instanceof PolygonAnnotation && ((PolygonAnnotation)annot).isIntentDimension()){
			// Area contents are shown without the measurement text, which has its own field.
			getDialog().getContentsArea().setText(((PolygonAnnotation)annot).getPrecedingText());
		} else {
			// Every other annotation, including a polygon without a dimension intent, shows its
			// full contents. On Ok this text is compared again, with null and empty counted as
			// equal.
			getDialog().getContentsArea().setText(annot.getContents());
		}
	}

	/**
	 * Show the dialog for setting tool defaults
	 * @param owner the owner window
	 * @param title the dialog title
	 * @param annot the tool type
	 * @param highlight whether the square tool draws area highlights
	 * @param intent the annotation intent
	 * @return 0 to continue drawing; -1 to cancel
	 */
	public int showForTool(Window owner, String title, String annot, boolean highlight, String intent){
		// No annotation is set in this mode, so the property map in actionPerformed is built only
		// if the base already holds one. Ok then mainly saves tool defaults and sticky flags.
		this.highlight = highlight;
		// Despite its name, annot is a type name and not an annotation. It must be one of the type
		// constants itself, because every later branch compares with ==. Any other value fills no
		// tool values, and saveDefaultStyle and saveStickyFlags then save nothing.
		this.toolType = annot;
		this.intent = intent;

		setDialog(AnnotationDialog.create(owner));
		getDialog().setTitle(title);
		
		((AnnotationDialog)getDialog()).getBorderStyleComboBox().setModel(new DefaultComboBoxModel<>(
				DashStyleRenderer.createStrokeStyles(toolType == SQUARE_TYPE, true)));
		((AnnotationDialog)getDialog()).getBorderStyleComboBox().setRenderer(new DashStyleRenderer());

		// Each branch copies the tool's default transparency, border width, colors and both flags
		// into the controls. It then picks the border style from the tool's default stroke, with
		// the combo box made editable so the new StrokeStyle can be selected.
		if (annot == CIRCLE_TYPE) {
			((AnnotationDialog)getDialog()).getTransparencySpinner().setValue(new Integer(CircleTool.getDefaultTransparency()));
			((AnnotationDialog)getDialog()).getLineWidthSpinner().setValue(new Double(CircleTool.getDefaultBorderWidth2D()));
			((AnnotationDialog)getDialog()).getBorderColorButton().setColor(CircleTool.getDefaultBorderColor());
			((AnnotationDialog)getDialog()).getFillColorButton().setColor(CircleTool.getDefaultFillColor());
			getDialog().getStickyToolCheckBox().setSelected(CircleTool.isToolSticky());
			getDialog().getShowPropDialogCheckBox().setSelected(CircleTool.isShowPropDialog());
		
			((AnnotationDialog)getDialog()).getBorderStyleComboBox().setEditable(true);
			
			BasicStroke stroke = CircleTool.getDefaultBasicStroke();
			// An IndexedStroke with a non-zero tag is a cloud border whose tag becomes the
			// intensity. Any other stroke is copied at width 1.0 and shown as solid ('S') when it
			// has no dash array, or dashed ('D') when it has one. For example, a default dash
			// array of {4, 2} selects a 'D' style with that pattern.
			if (stroke instanceof IndexedStroke && ((IndexedStroke)stroke).getTag() != 0){
				((AnnotationDialog)getDialog()).getBorderStyleComboBox().setSelectedItem(new StrokeStyle(((IndexedStroke)stroke).getTag(), 'C'));
			} else {			
				BasicStroke nstroke = new BasicStroke(1.0f, stroke.getEndCap(), stroke.getLineJoin(), stroke.getMiterLimit(), stroke.getDashArray(), stroke.getDashPhase());
				((AnnotationDialog)getDialog()).getBorderStyleComboBox().setSelectedItem(new StrokeStyle(nstroke, (stroke.getDashArray() == null ? 'S' : 'D')));
			}
			((AnnotationDialog)getDialog()).getBorderStyleComboBox().setEditable(false);
		} else if (annot == SQUARE_TYPE) {
			// Area highlights and plain squares keep separate defaults. Both square branches also
			// accept a flagged IndexedStroke, which the other tool types do not check.
			if (this.highlight) {
				((AnnotationDialog)getDialog()).getTransparencySpinner().setValue(new Integer(AreaHighlightTool.getDefaultTransparency()));
				((AnnotationDialog)getDialog()).getLineWidthSpinner().setValue(new Double(AreaHighlightTool.getDefaultBorderWidth2D()));
				((AnnotationDialog)getDialog()).getBorderColorButton().setColor(AreaHighlightTool.getDefaultBorderColor());
				((AnnotationDialog)getDialog()).getFillColorButton().setColor(AreaHighlightTool.getDefaultFillColor());
				getDialog().getStickyToolCheckBox().setSelected(AreaHighlightTool.isToolSticky());
				getDialog().getShowPropDialogCheckBox().setSelected(AreaHighlightTool.isShowPropDialog());
			
				((AnnotationDialog)getDialog()).getBorderStyleComboBox().setEditable(true);
				BasicStroke stroke = AreaHighlightTool.getDefaultBasicStroke();

				// A flagged IndexedStroke with tag 0 is what saveDefaultStyle writes for a square
				// style that has no stroke and is not a cloud. It is shown again as
				// StrokeStyle(null, 'S'), the entry actionPerformed treats as rounded corners.
				if (stroke instanceof IndexedStroke && ((IndexedStroke)stroke).getTag() != 0){
					((AnnotationDialog)getDialog()).getBorderStyleComboBox().setSelectedItem(new StrokeStyle(((IndexedStroke)stroke).getTag(), 'C'));
				} else if (stroke instanceof IndexedStroke && ((IndexedStroke)stroke).isFlagged()){
					((AnnotationDialog)getDialog()).getBorderStyleComboBox().setSelectedItem(new StrokeStyle(null, 'S'));
				} else {			
					BasicStroke nstroke = new BasicStroke(1.0f, stroke.getEndCap(), stroke.getLineJoin(), stroke.getMiterLimit(), stroke.getDashArray(), stroke.getDashPhase());
					((AnnotationDialog)getDialog()).getBorderStyleComboBox().setSelectedItem(new StrokeStyle(nstroke, (stroke.getDashArray() == null ? 'S' : 'D')));
				}
				((AnnotationDialog)getDialog()).getBorderStyleComboBox().setEditable(false);
			} else {
				((AnnotationDialog)getDialog()).getTransparencySpinner().setValue(new Integer(SquareTool.getDefaultTransparency()));
				((AnnotationDialog)getDialog()).getLineWidthSpinner().setValue(new Double(SquareTool.getDefaultBorderWidth2D()));
				((AnnotationDialog)getDialog()).getBorderColorButton().setColor(SquareTool.getDefaultBorderColor());
				((AnnotationDialog)getDialog()).getFillColorButton().setColor(SquareTool.getDefaultFillColor());
				getDialog().getStickyToolCheckBox().setSelected(SquareTool.isToolSticky());
				getDialog().getShowPropDialogCheckBox().setSelected(SquareTool.isShowPropDialog());
				
				((AnnotationDialog)getDialog()).getBorderStyleComboBox().setEditable(true);
				
				BasicStroke stroke = SquareTool.getDefaultBasicStroke();
				// Same three-way choice as the area highlight branch, read from SquareTool's
				// defaults.
				if (stroke instanceof IndexedStroke && ((IndexedStroke)stroke).getTag() != 0){
					((AnnotationDialog)getDialog()).getBorderStyleComboBox().setSelectedItem(new StrokeStyle(((IndexedStroke)stroke).getTag(), 'C'));
				} else if (stroke instanceof IndexedStroke && ((IndexedStroke)stroke).isFlagged()){
					((AnnotationDialog)getDialog()).getBorderStyleComboBox().setSelectedItem(new StrokeStyle(null, 'S'));
				} else {			
					BasicStroke nstroke = new BasicStroke(1.0f, stroke.getEndCap(), stroke.getLineJoin(), stroke.getMiterLimit(), stroke.getDashArray(), stroke.getDashPhase());
					((AnnotationDialog)getDialog()).getBorderStyleComboBox().setSelectedItem(new StrokeStyle(nstroke, (stroke.getDashArray() == null ? 'S' : 'D')));
				}
				((AnnotationDialog)getDialog()).getBorderStyleComboBox().setEditable(false);
			}
		} else if (annot == CLOUD_TYPE) {
			((AnnotationDialog)getDialog()).getTransparencySpinner().setValue(new Integer(CloudTool.getDefaultTransparency()));
			((AnnotationDialog)getDialog()).getLineWidthSpinner().setValue(new Double(CloudTool.getDefaultBorderWidth2D()));
			((AnnotationDialog)getDialog()).getBorderColorButton().setColor(CloudTool.getDefaultBorderColor());
			((AnnotationDialog)getDialog()).getFillColorButton().setColor(CloudTool.getDefaultFillColor());
			getDialog().getStickyToolCheckBox().setSelected(CloudTool.isToolSticky());
			getDialog().getShowPropDialogCheckBox().setSelected(CloudTool.isShowPropDialog());
	
			((AnnotationDialog)getDialog()).getBorderStyleComboBox().setEditable(true);
			
			// Cloud defaults use the same two-way choice as the circle: either a tagged
			// IndexedStroke or a stroke copied at width 1.0.
			BasicStroke stroke = CloudTool.getDefaultBasicStroke();
			if (stroke instanceof IndexedStroke && ((IndexedStroke)stroke).getTag() != 0){
				((AnnotationDialog)getDialog()).getBorderStyleComboBox().setSelectedItem(new StrokeStyle(((IndexedStroke)stroke).getTag(), 'C'));
			} else {			
				BasicStroke nstroke = new BasicStroke(1.0f, stroke.getEndCap(), stroke.getLineJoin(), stroke.getMiterLimit(), stroke.getDashArray(), stroke.getDashPhase());
				((AnnotationDialog)getDialog()).getBorderStyleComboBox().setSelectedItem(new StrokeStyle(nstroke, (stroke.getDashArray() == null ? 'S' : 'D')));
			}
			((AnnotationDialog)getDialog()).getBorderStyleComboBox().setEditable(false);
		} else if (annot == POLYGON_TYPE) {
			// Polygons split on intent. "PolygonDimension" reads AreaTool's defaults, and any
			// other intent reads PolygonTool's.
			if (PdfUtil.areEqual(intent, "PolygonDimension")){
				((AnnotationDialog)getDialog()).getTransparencySpinner().setValue(new Integer(AreaTool.getDefaultTransparency()));
				((AnnotationDialog)getDialog()).getLineWidthSpinner().setValue(new Double(AreaTool.getDefaultBorderWidth2D()));
				((AnnotationDialog)getDialog()).getBorderColorButton().setColor(AreaTool.getDefaultBorderColor());
				((AnnotationDialog)getDialog()).getFillColorButton().setColor(AreaTool.getDefaultFillColor());
				getDialog().getStickyToolCheckBox().setSelected(AreaTool.isToolSticky());
				getDialog().getShowPropDialogCheckBox().setSelected(AreaTool.isShowPropDialog());
			
				((AnnotationDialog)getDialog()).getBorderStyleComboBox().setEditable(true);
				
				BasicStroke stroke = AreaTool.getDefaultBasicStroke();
				if (stroke instanceof IndexedStroke && ((IndexedStroke)stroke).getTag() != 0){
					((AnnotationDialog)getDialog()).getBorderStyleComboBox().setSelectedItem(new StrokeStyle(((IndexedStroke)stroke).getTag(), 'C'));
				} else {			
					BasicStroke nstroke = new BasicStroke(1.0f, stroke.getEndCap(), stroke.getLineJoin(), stroke.getMiterLimit(), stroke.getDashArray(), stroke.getDashPhase());
					((AnnotationDialog)getDialog()).getBorderStyleComboBox().setSelectedItem(new StrokeStyle(nstroke, (stroke.getDashArray() == null ? 'S' : 'D')));
				}
				((AnnotationDialog)getDialog()).getBorderStyleComboBox().setEditable(false);
			} else {
				((AnnotationDialog)getDialog()).getTransparencySpinner().setValue(new Integer(PolygonTool.getDefaultTransparency()));
				((AnnotationDialog)getDialog()).getLineWidthSpinner().setValue(new Double(PolygonTool.getDefaultBorderWidth2D()));
				((AnnotationDialog)getDialog()).getBorderColorButton().setColor(PolygonTool.getDefaultBorderColor());
				((AnnotationDialog)getDialog()).getFillColorButton().setColor(PolygonTool.getDefaultFillColor());
				getDialog().getStickyToolCheckBox().setSelected(PolygonTool.isToolSticky());
				getDialog().getShowPropDialogCheckBox().setSelected(PolygonTool.isShowPropDialog());
			
				((AnnotationDialog)getDialog()).getBorderStyleComboBox().setEditable(true);
				
				BasicStroke stroke = PolygonTool.getDefaultBasicStroke();
				if (stroke instanceof IndexedStroke && ((IndexedStroke)stroke).getTag() != 0){
					((AnnotationDialog)getDialog()).getBorderStyleComboBox().setSelectedItem(new StrokeStyle(((IndexedStroke)stroke).getTag(), 'C'));
				} else {			
					BasicStroke nstroke = new BasicStroke(1.0f, stroke.getEndCap(), stroke.getLineJoin(), stroke.getMiterLimit(), stroke.getDashArray(), stroke.getDashPhase());
					((AnnotationDialog)getDialog()).getBorderStyleComboBox().setSelectedItem(new StrokeStyle(nstroke, (stroke.getDashArray() == null ? 'S' : 'D')));
				}
				((AnnotationDialog)getDialog()).getBorderStyleComboBox().setEditable(false);
			}
		}
		// This mode makes no loadFromAnnotation or updateControls call. Listeners are attached
		// after the defaults are loaded, and setToolDefaultsMode runs before pack and setVisible.
		addListeners();
		getDialog().setToolDefaultsMode();
		getDialog().pack();
	    getDialog().setLocationRelativeTo(owner);
	    getDialog().setVisible(true);
		// The value is 0 after Ok, and -1 after Cancel or any other close.
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Commands are compared by reference, so only the interned "Ok" and "Cancel" literals
		// match. Any other command is ignored.
		if (e.getActionCommand() == "Ok"){
	    	// A transparency of 95 percent or more asks for confirmation first. Any answer but yes
	    	// returns with the dialog still open and result unchanged.
	    	if (PdfUtil.toFloat(((AnnotationDialog)getDialog()).getTransparencySpinner().getValue()) >= 95){
	    		if (MessageDialog.showConfirm(getDialog(), Resources.messages.getString("transparencywarning"), MessageDialog.OK_CANCEL) != JOptionPane.YES_OPTION)
	    			return;
	    	}
	    	
			// Only changed values go into props, keyed by property name. An empty map at the end
			// means no edit is created.
			if (getAnnotation() != null){
				Map<String, Object> props = new HashMap<String, Object>();
				collectLockChange(props);
				
				//Check rounded corners, border style, intensity and stroke
				StrokeStyle strokeStyle = (StrokeStyle) ((AnnotationDialog)getDialog()).getBorderStyleComboBox().getSelectedItem();
				// A style that has no stroke and is not a cloud ('C') stands for rounded corners.
				// showForAnnotation selects that kind of entry when hasBorder is true, so this key
				// is added only when the user switches between the two kinds.
				boolean isRoundedCorners = strokeStyle.getStyle() != 'C' && strokeStyle.getStroke() == null;
				if (isRoundedCorners != getAnnotation().hasBorder()){
					props.put("RoundedCorners", new Boolean(isRoundedCorners));
				}
				
				// The style character is stored whenever it differs from the annotation's, for
				// example a change from 'S' to 'D'.
				if (getAnnotation().getBorderStyle() != strokeStyle.getStyle()){
					props.put("BorderStyle", new Character(strokeStyle.getStyle()));
				}
				
				// The selected style's scale is compared with the annotation's cloud intensity and
				// recorded under "BEIntensity" when the two differ.
				if (strokeStyle.getScale() != getAnnotation().getCloudIntensity()){
					props.put("BEIntensity", new Integer(strokeStyle.getScale()));
				}
				
				// The stroke combines the spinner width with the selected style's cap, join, miter
				// and dash settings. A style without a stroke gives a plain BasicStroke of that
				// width. For example, a width of 2.5 with a dash array of {3, 3} gives a dashed
				// stroke 2.5 wide.
				float width = PdfUtil.toFloat(((AnnotationDialog)getDialog()).getLineWidthSpinner().getValue());
				BasicStroke stroke;
				if (strokeStyle.getStroke() == null) {
					stroke = new BasicStroke(width);
				} else {
					stroke = new BasicStroke(width, strokeStyle.getStroke().getEndCap(), strokeStyle.getStroke().getLineJoin(), strokeStyle.getStroke().getMiterLimit(), strokeStyle.getStroke().getDashArray(), strokeStyle.getStroke().getDashPhase());
				}

				// PdfUtil.areEqual decides whether the new stroke differs from the annotation's,
				// and only a different stroke goes into the map.
				if (!PdfUtil.areEqual(((ShapeAnnotation)getAnnotation()).getStroke(), stroke)) {
					props.put("Stroke", stroke);
				}

				// The border and fill colors are each recorded only when PdfUtil.sameColor reports
				// a difference from the annotation's colors.
				if (!PdfUtil.sameColor(((AnnotationDialog)getDialog()).getBorderColorButton().getColor(), getAnnotation().getColor()))
					props.put("OuterColor", ((AnnotationDialog)getDialog()).getBorderColorButton().getColor());
				if (!PdfUtil.sameColor(((AnnotationDialog)getDialog()).getFillColorButton().getColor(), getAnnotation().getInternalColor()))
					props.put("InnerColor", ((AnnotationDialog)getDialog()).getFillColorButton().getColor());
				
				// A change is recorded only if the contents area is editable, no measurement field
				// is shown, and the text differs.
				// Null and empty text count as equal, so opening and closing the dialog does not
				// create an edit.
				if (getDialog().getContentsArea().isEditable() && !getDialog().getMeasurementField().isVisible() && !PdfUtil.areEqual(getAnnotation().getContents(), getDialog().getContentsArea().getText()) && (!(PdfUtil.isEmpty((Object) getAnnotation().getContents()) && PdfUtil.isEmpty((Object) getDialog().getContentsArea().getText()))))
					props.put("Contens", getDialog().getContentsArea().getText());

				// The measurement field is shown only for "PolygonDimension" polygons. Its text is
				// joined after the contents with a newline, as the annotation reads it back, for
				// example "note" and "12 sq in" become "note\n12 sq in". An empty measurement leaves
				// the contents alone.
				if (getDialog().getMeasurementField().isVisible() && !PdfUtil.areEqual(getDialog().getMeasurementField().getText(),((PolygonAnnotation)getAnnotation()).getLabelText()) && (!(PdfUtil.isEmpty((Object) ((PolygonAnnotation)getAnnotation()).getLabelText()) && PdfUtil.isEmpty((Object) getDialog().getMeasurementField().getText()))))
					props.put("Contens", getDialog().getContentsArea().getText()+(PdfUtil.isEmpty((Object) getDialog().getMeasurementField().getText())? "" : "\n"+getDialog().getMeasurementField().getText()));
				
				// Transparency converts back to opacity as (100 - t) / 100, so a spinner value of
				// 30 gives 0.7. The float comparison is exact, so any difference records a change.
				if (getAnnotation().getOpacity() != ((100.0f - PdfUtil.toFloat(((AnnotationDialog)getDialog()).getTransparencySpinner().getValue())) / 100.0f))
					props.put("Transparency", new Float((100.0f - PdfUtil.toFloat(((AnnotationDialog)getDialog()).getTransparencySpinner().getValue())) / 100.0f));

				// Creator and subject come from the base dialog's text fields and are recorded
				// when PdfUtil.areEqual finds them different from the annotation.
				if (!PdfUtil.areEqual(getAnnotation().getCreator(), getDialog().getCreatorField().getText()))
					props.put("Creator", getDialog().getCreatorField().getText());

				if (!PdfUtil.areEqual(getAnnotation().getSubject(), getDialog().getSubjectField().getText()))
					props.put("Subject", getDialog().getSubjectField().getText());
				
				// Set new Layer properties
				Object selectedItem = getDialog().getLayerComboBox().getSelectedItem();
				// The layer box has three cases. layerNone puts a null LayerVisibility, and the
				// key still counts toward props.size. zoomNoChange adds nothing, and any other
				// Layer is wrapped in a new VisibilityGroup.
				if (selectedItem == layerNone) {
					props.put("LayerVisibility", null);
				} else if (selectedItem != zoomNoChange && selectedItem instanceof Layer) {
					props.put("LayerVisibility", new VisibilityGroup((Layer)selectedItem));
				}

				// redoEdit applies the change at once. The edit is added to the undo manager only
				// for a PDFNotesBean viewer with recordUndo set; otherwise the change is applied
				// without an undo entry.
				if (props.size() != 0){
					AnnotationPropertiesEdit edit = new AnnotationPropertiesEdit(getAnnotation(), 
							getViewer(), pageIndex, recordUndo, props);
					edit.redoEdit();				
					if (getViewer() instanceof PDFNotesBean && recordUndo) {
						((PDFNotesBean)getViewer()).getUndoManager().addEdit(edit);
					}
				}
			}
			
			// Defaults are saved when the save-as-default box is checked, and always when that box
			// is hidden.
			if (getDialog().getSaveAsDefaultCheckBox().isSelected() || !getDialog().getSaveAsDefaultCheckBox().isVisible()){
				// Save the default appearance
				saveDefaultStyle();
			}
			
			//Save sticky flags
			saveStickyFlags();
			
			// result is set before dispose, so it is already 0 by the time the dialog closes.
			result = 0;
			getDialog().dispose();
		} else if (e.getActionCommand() == "Cancel"){
			// Cancel leaves the annotation and all tool settings untouched.
			result = -1;			
			getDialog().dispose();
		}
	}
	
	/**
	 * Saves the dialog values as the defaults of the current tool.
	 */
	private void saveDefaultStyle() {
		// Dispatches on toolType, and on highlight or intent, the same way the show methods do, so
		// values go back to the tool they were read from. Each branch stores the width first and
		// reads it back through getDefaultBorderWidth2D to build the stroke, so the stroke width
		// matches the saved width cast to float.
		if (toolType == CIRCLE_TYPE) {
			CircleTool.setDefaultTransparency(PdfUtil.toInt(((AnnotationDialog)getDialog()).getTransparencySpinner().getValue()));
			CircleTool.setDefaultBorderWidth2D(PdfUtil.toDouble(((AnnotationDialog)getDialog()).getLineWidthSpinner().getValue()));
			CircleTool.setDefaultBorderColor(((AnnotationDialog)getDialog()).getBorderColorButton().getColor());
			CircleTool.setDefaultFillColor(((AnnotationDialog)getDialog()).getFillColorButton().getColor());
			StrokeStyle strokeStyle = (StrokeStyle) ((AnnotationDialog)getDialog()).getBorderStyleComboBox().getSelectedItem();
			// A cloud style with no stroke becomes an IndexedStroke tagged with the cloud scale,
			// which showForTool recognizes by its non-zero tag; a scale of 0 would read back as an
			// ordinary stroke. Every other choice takes the else branch, which reads cap, join,
			// miter and dash from the style's stroke, so it relies on that stroke being present.
			if (strokeStyle.getStroke() == null && strokeStyle.getStyle() == 'C'){
				CircleTool.setDefaultBasicStroke(new IndexedStroke((float) CircleTool.getDefaultBorderWidth2D(), strokeStyle.getScale()));
			} else {			
				CircleTool.setDefaultBasicStroke(new BasicStroke((float) CircleTool.getDefaultBorderWidth2D(), strokeStyle.getStroke().getEndCap(), strokeStyle.getStroke().getLineJoin(),
						strokeStyle.getStroke().getMiterLimit(), strokeStyle.getStroke().getDashArray(), strokeStyle.getStroke().getDashPhase()));
			}
		} else if (toolType == SQUARE_TYPE) {	
			// Area highlight defaults are written here, apart from the plain square defaults
			// below.
			if (highlight){
				AreaHighlightTool.setDefaultTransparency(PdfUtil.toInt(((AnnotationDialog)getDialog()).getTransparencySpinner().getValue()));
				AreaHighlightTool.setDefaultBorderWidth2D(PdfUtil.toDouble(((AnnotationDialog)getDialog()).getLineWidthSpinner().getValue()));
				AreaHighlightTool.setDefaultBorderColor(((AnnotationDialog)getDialog()).getBorderColorButton().getColor());
				AreaHighlightTool.setDefaultFillColor(((AnnotationDialog)getDialog()).getFillColorButton().getColor());
				StrokeStyle strokeStyle = (StrokeStyle) ((AnnotationDialog)getDialog()).getBorderStyleComboBox().getSelectedItem();

				// When there is no stroke, a cloud style stores an IndexedStroke tagged with its
				// scale. Any other style stores a flagged IndexedStroke with tag 0, which
				// showForTool turns back into the rounded-corner entry.
				if (strokeStyle.getStroke() == null){
					if (strokeStyle.getStyle() == 'C'){
						AreaHighlightTool.setDefaultBasicStroke(new IndexedStroke((float) AreaHighlightTool.getDefaultBorderWidth2D(),  strokeStyle.getScale()));
					} else {
						IndexedStroke stroke = new IndexedStroke((float) AreaHighlightTool.getDefaultBorderWidth2D(), 0);
						stroke.setFlagged(true);
						AreaHighlightTool.setDefaultBasicStroke(stroke);	
					}
				} else {					
					AreaHighlightTool.setDefaultBasicStroke(new BasicStroke((float) AreaHighlightTool.getDefaultBorderWidth2D(), strokeStyle.getStroke().getEndCap(), strokeStyle.getStroke().getLineJoin(),
							strokeStyle.getStroke().getMiterLimit(), strokeStyle.getStroke().getDashArray(), strokeStyle.getStroke().getDashPhase()));
				}
			} else {
				// Plain square defaults mirror the area highlight branch, written to SquareTool
				// instead.
				SquareTool.setDefaultTransparency(PdfUtil.toInt(((AnnotationDialog)getDialog()).getTransparencySpinner().getValue()));
				SquareTool.setDefaultBorderWidth2D(PdfUtil.toDouble(((AnnotationDialog)getDialog()).getLineWidthSpinner().getValue()));
				SquareTool.setDefaultBorderColor(((AnnotationDialog)getDialog()).getBorderColorButton().getColor());
				SquareTool.setDefaultFillColor(((AnnotationDialog)getDialog()).getFillColorButton().getColor());
				StrokeStyle strokeStyle = (StrokeStyle) ((AnnotationDialog)getDialog()).getBorderStyleComboBox().getSelectedItem();

				if (strokeStyle.getStroke() == null){
					if (strokeStyle.getStyle() == 'C'){
						SquareTool.setDefaultBasicStroke(new IndexedStroke((float) SquareTool.getDefaultBorderWidth2D(), strokeStyle.getScale()));
					} else {
						IndexedStroke stroke = new IndexedStroke((float) SquareTool.getDefaultBorderWidth2D(), 0);
						stroke.setFlagged(true);
						SquareTool.setDefaultBasicStroke(stroke);	
					}
				} else {					
					SquareTool.setDefaultBasicStroke(new BasicStroke((float) SquareTool.getDefaultBorderWidth2D(), strokeStyle.getStroke().getEndCap(), strokeStyle.getStroke().getLineJoin(),
							strokeStyle.getStroke().getMiterLimit(), strokeStyle.getStroke().getDashArray(), strokeStyle.getStroke().getDashPhase()));
				}
			}
		} else if (toolType == CLOUD_TYPE) {
			CloudTool.setDefaultTransparency(PdfUtil.toInt(((AnnotationDialog)getDialog()).getTransparencySpinner().getValue()));
			CloudTool.setDefaultBorderWidth2D(PdfUtil.toDouble(((AnnotationDialog)getDialog()).getLineWidthSpinner().getValue()));
			CloudTool.setDefaultBorderColor(((AnnotationDialog)getDialog()).getBorderColorButton().getColor());
			CloudTool.setDefaultFillColor(((AnnotationDialog)getDialog()).getFillColorButton().getColor());
			StrokeStyle strokeStyle = (StrokeStyle) ((AnnotationDialog)getDialog()).getBorderStyleComboBox().getSelectedItem();
			// Same rule as the circle, written to CloudTool.
			if (strokeStyle.getStroke() == null && strokeStyle.getStyle() == 'C'){
				CloudTool.setDefaultBasicStroke(new IndexedStroke((float) CloudTool.getDefaultBorderWidth2D(), strokeStyle.getScale()));
			} else {			
				CloudTool.setDefaultBasicStroke(new BasicStroke((float) CloudTool.getDefaultBorderWidth2D(), strokeStyle.getStroke().getEndCap(), strokeStyle.getStroke().getLineJoin(),
						strokeStyle.getStroke().getMiterLimit(), strokeStyle.getStroke().getDashArray(), strokeStyle.getStroke().getDashPhase()));
			}
		} else if (toolType == POLYGON_TYPE) {
			// The intent chooses AreaTool for "PolygonDimension" and PolygonTool otherwise,
			// matching showForTool and saveStickyFlags.
			if (PdfUtil.areEqual(intent, "PolygonDimension")){
				AreaTool.setDefaultTransparency(PdfUtil.toInt(((AnnotationDialog)getDialog()).getTransparencySpinner().getValue()));
				AreaTool.setDefaultBorderWidth2D(PdfUtil.toDouble(((AnnotationDialog)getDialog()).getLineWidthSpinner().getValue()));
				AreaTool.setDefaultBorderColor(((AnnotationDialog)getDialog()).getBorderColorButton().getColor());
				AreaTool.setDefaultFillColor(((AnnotationDialog)getDialog()).getFillColorButton().getColor());
				StrokeStyle strokeStyle = (StrokeStyle) ((AnnotationDialog)getDialog()).getBorderStyleComboBox().getSelectedItem();
				if (strokeStyle.getStroke() == null && strokeStyle.getStyle() == 'C'){
					AreaTool.setDefaultBasicStroke(new IndexedStroke((float) AreaTool.getDefaultBorderWidth2D(), strokeStyle.getScale()));
				} else {			
					AreaTool.setDefaultBasicStroke(new BasicStroke((float) AreaTool.getDefaultBorderWidth2D(), strokeStyle.getStroke().getEndCap(), strokeStyle.getStroke().getLineJoin(),
							strokeStyle.getStroke().getMiterLimit(), strokeStyle.getStroke().getDashArray(), strokeStyle.getStroke().getDashPhase()));
				}	
			} else {
				PolygonTool.setDefaultTransparency(PdfUtil.toInt(((AnnotationDialog)getDialog()).getTransparencySpinner().getValue()));
				PolygonTool.setDefaultBorderWidth2D(PdfUtil.toDouble(((AnnotationDialog)getDialog()).getLineWidthSpinner().getValue()));
				PolygonTool.setDefaultBorderColor(((AnnotationDialog)getDialog()).getBorderColorButton().getColor());
				PolygonTool.setDefaultFillColor(((AnnotationDialog)getDialog()).getFillColorButton().getColor());
				StrokeStyle strokeStyle = (StrokeStyle) ((AnnotationDialog)getDialog()).getBorderStyleComboBox().getSelectedItem();
				if (strokeStyle.getStroke() == null && strokeStyle.getStyle() == 'C'){
					PolygonTool.setDefaultBasicStroke(new IndexedStroke((float) PolygonTool.getDefaultBorderWidth2D(), strokeStyle.getScale()));
				} else {			
					PolygonTool.setDefaultBasicStroke(new BasicStroke((float) PolygonTool.getDefaultBorderWidth2D(), strokeStyle.getStroke().getEndCap(), strokeStyle.getStroke().getLineJoin(),
							strokeStyle.getStroke().getMiterLimit(), strokeStyle.getStroke().getDashArray(), strokeStyle.getStroke().getDashPhase()));
				}	
			}
		}
	}

	/**
	 * Saves the sticky and show-dialog flags of the current tool.
	 */
	private void saveStickyFlags() {
		// Copies the two checkboxes into the tool chosen by the same dispatch as saveDefaultStyle.
		// A toolType outside the four constants saves nothing.
		if (toolType == CIRCLE_TYPE) {
			CircleTool.setToolSticky(getDialog().getStickyToolCheckBox().isSelected());
			CircleTool.setShowPropDialog(getDialog().getShowPropDialogCheckBox().isSelected());
		} else if (toolType == SQUARE_TYPE) {
			if (highlight) {
				AreaHighlightTool.setToolSticky(getDialog().getStickyToolCheckBox().isSelected());
				AreaHighlightTool.setShowPropDialog(getDialog().getShowPropDialogCheckBox().isSelected());
			} else {
				SquareTool.setToolSticky(getDialog().getStickyToolCheckBox().isSelected());
				SquareTool.setShowPropDialog(getDialog().getShowPropDialogCheckBox().isSelected());
			}					
		} else if (toolType == CLOUD_TYPE) {
			CloudTool.setToolSticky(getDialog().getStickyToolCheckBox().isSelected());
			CloudTool.setShowPropDialog(getDialog().getShowPropDialogCheckBox().isSelected());
		} else if (toolType == POLYGON_TYPE) {
			if (PdfUtil.areEqual(intent, "PolygonDimension")){
				AreaTool.setToolSticky(getDialog().getStickyToolCheckBox().isSelected());
				AreaTool.setShowPropDialog(getDialog().getShowPropDialogCheckBox().isSelected());
			} else {
				PolygonTool.setToolSticky(getDialog().getStickyToolCheckBox().isSelected());
				PolygonTool.setShowPropDialog(getDialog().getShowPropDialogCheckBox().isSelected());
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.solvalio.pdfNotes.dialogs.AnnotationDialogBase#setEditingEnabled(boolean)
	 */
	@Override
	public void setControlsEnabled(boolean enabled){
		// The base applies the flag to its own controls first. The line width, transparency, both
		// color buttons and the border style box then follow the same flag.
		super.setControlsEnabled(enabled);
		((AnnotationDialog)getDialog()).getLineWidthSpinner().setEnabled(enabled);
		((AnnotationDialog)getDialog()).getTransparencySpinner().setEnabled(enabled);
		((AnnotationDialog)getDialog()).getBorderColorButton().setEnabled(enabled);
		((AnnotationDialog)getDialog()).getFillColorButton().setEnabled(enabled);
		((AnnotationDialog)getDialog()).getBorderStyleComboBox().setEnabled(enabled);
	}
}
