/*
 * Drives a properties dialog for line annotations in three variants: arrow, dimension and plain
 * line. editAnnotation fills a LinePropertiesDialog from an existing LineAnnotation, and
 * showNewAnnotation fills it from the stored defaults of a named tool type. When Ok is pressed,
 * actionPerformed compares each control with the annotation and puts only the differences into a
 * property map. It applies that map through an AnnotationPropertiesEdit, then writes defaults and
 * sticky flags back to whichever of ArrowTool, DistanceTool or LineTool matches toolType. The
 * fields toolType, pageIndex, undoable and result carry state from the show methods to
 * actionPerformed, and each show method returns whatever result holds once setVisible returns.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.Layer;
import com.solvalio.pdf.annotations.ShapeAnnotation;
import com.solvalio.pdf.annotations.appearance.LineAnnotation;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.print.LabelRenderer;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.dialogs.DashStyleRenderer.StrokeStyle;
import com.solvalio.pdfNotes.edit.AnnotationPropertiesEdit;
import com.solvalio.pdfNotes.settings.ArrowTool;
import com.solvalio.pdfNotes.settings.DistanceTool;
import com.solvalio.pdfNotes.settings.LineTool;
import com.solvalio.pdfNotes.resources.Resources;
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

/**
 * AnnotationEditDialog provides a dialog for editing the properties of an annotation.
 * 
 */
public class AnnotationEditDialog extends AnnotationDialogBase implements ActionListener {
	
	/**
	 * Tool Type
	 */
	private String toolType;
	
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
	 * @param title The title of the dialog
	 * @return OK or Cancel
	 */
	public int editAnnotation(Window parent, PDFViewerBean viewer, int pageIndex, boolean undoable, LineAnnotation annotation, String title) {
		// Stored first so that loadFromAnnotation and actionPerformed can read the annotation back
		// through getAnnotation.
		setAnnotation(annotation);
		
		// Every later cast to LinePropertiesDialog depends on this being the dialog type created
		// here.
		setDialog(LinePropertiesDialog.forWindow(parent));
		getDialog().setTitle(title);
		// The viewer is kept for actionPerformed, which passes it to AnnotationPropertiesEdit and
		// checks whether it is a PDFNotesBean that has an undo manager.
		setViewer(viewer);
		
		// pageIndex and undoable are only read later, when actionPerformed builds the edit.
		this.pageIndex = pageIndex;
		this.undoable = undoable;
		
		// The annotation's intent selects the tool type. If neither the arrow nor the dimension
		// intent is set, toolType keeps its previous value, and saveDefaults and saveToolSticky
		// then use their LineTool branches unless that value happens to name one of the two other
		// tools.
		if ( annotation.isIntentArrow() ) {
			toolType = "LineArrow";
			getDialog().getStickyCheckBox().setSelected(ArrowTool.isToolSticky());
			getDialog().getPropDialogCheckBox().setSelected(ArrowTool.isShowPropDialog());
		} else if ( annotation.isIntentDimension() ){
			toolType = "LineDimension";
			getDialog().getStickyCheckBox().setSelected(DistanceTool.isToolSticky());
			getDialog().getPropDialogCheckBox().setSelected(DistanceTool.isShowPropDialog());
			// Only the dimension variant shows the single-line comment field, loaded with the
			// annotation's prefix text. actionPerformed checks this visibility to decide whether
			// the prefix is combined into the contents.
			getDialog().getCommentField().setVisible(true);
			getDialog().getCommentField().setText(annotation.getPrefixText());
			getDialog().getCommentArea().setEnabled(false);
		} else {
			getDialog().getStickyCheckBox().setSelected(LineTool.isToolSticky());
			getDialog().getPropDialogCheckBox().setSelected(LineTool.isShowPropDialog());
		}
		// Must run before the line start and end indexes are selected below, because
		// setSelectedIndex needs the ten-entry models that populateChoices installs.
		populateChoices();

		((LinePropertiesDialog) getDialog()).getOpacitySpinner().setValue(new Integer(Math.round((1.0f - annotation.getOpacity()) * 100.0f)));
		((LinePropertiesDialog) getDialog()).getWidthSpinner().setValue(new Double(annotation.getStroke().getLineWidth()));
		((LinePropertiesDialog) getDialog()).getBorderColorButton().setColor(annotation.getColor());
		((LinePropertiesDialog) getDialog()).getFillColorButton().setColor(annotation.getInternalColor());
		// The opacity spinner set above shows transparency as a percentage, so an opacity of 0.75
		// appears as round((1 - 0.75) * 100) = 25.
		getDialog().getCommentArea().setText(annotation.getCaptionText());
		((LinePropertiesDialog) getDialog()).getLineStartCombo().setSelectedIndex(annotation.getLineStartStyle());
		((LinePropertiesDialog) getDialog()).getLineEndCombo().setSelectedIndex(annotation.getLineEndStyle());

		((LinePropertiesDialog) getDialog()).getStrokeStyleCombo().setEditable(true);
		// The sample stroke has width 1, so only the caps, join, miter limit and dash pattern are
		// taken from the annotation; the real width goes to the width spinner. The combo is made
		// editable around setSelectedItem because a non-editable Swing combo only accepts an item
		// that is already in its model.
		BasicStroke bs = new BasicStroke(1, annotation.getStroke().getEndCap(), annotation.getStroke().getLineJoin(), annotation.getStroke().getMiterLimit(), annotation.getStroke()
				.getDashArray(), annotation.getStroke().getDashPhase());
		((LinePropertiesDialog) getDialog()).getStrokeStyleCombo().setSelectedItem(new DashStyleRenderer.StrokeStyle(bs, annotation.getBorderStyle()));
		((LinePropertiesDialog) getDialog()).getStrokeStyleCombo().setEditable(false);

		// The base class fills the remaining shared fields from the annotation set at the start of
		// this method.
		loadFromAnnotation();
		// The layer combo is filled here; actionPerformed later compares its selection against the
		// layerNone and zoomNoChange entries.
		populateLayers();
		addListeners();
		
		// The dialog is packed after every control has its content, so its size fits the final
		// layout before it is centred on the parent.
		getDialog().pack();
		getDialog().setLocationRelativeTo(parent);
		
		getDialog().setVisible(true);
		
		// 0 after Ok and -1 after Cancel. Because the field starts at -1, closing the dialog
		// without pressing either button also gives -1.
		return result;
	}
	
	/**
	 * Set the choice values for each combo box
	 */
	private void populateChoices() {
		// The position of each value is the line-ending style number. editAnnotation selects by
		// the annotation's style index and actionPerformed writes back getSelectedIndex, so for
		// example index 0 is None and index 5 is ClosedArrow. Reordering this list changes the
		// meaning of the stored numbers.
		Vector<Object> values = new Vector<Object>();
		values.add("None");
		values.add("Square");
		values.add("Circle");
		values.add("Diamond");
		values.add("OpenArrow");
		values.add("ClosedArrow");
		values.add("Butt");
		values.add("ROpenArrow");
		values.add("RClosedArrow");
		values.add("Slash");
		
		// Must match the values list entry for entry, because LabelRenderer pairs the two lists.
		// Some bundle keys differ from the value names: ClosedArrow uses the key CloseArrow, and
		// ROpenArrow uses ReverseOpenArrow.
		Vector<String> labels = new Vector<String>();
		labels.add(LocalizedStrings.bundle.getString("None"));
		labels.add(LocalizedStrings.bundle.getString("Square"));
		labels.add(LocalizedStrings.bundle.getString("Circle"));
		labels.add(Resources.bundle.getString("Diamond"));
		labels.add(Resources.bundle.getString("OpenArrow"));
		labels.add(Resources.bundle.getString("CloseArrow"));
		labels.add(Resources.bundle.getString("Butt"));
		labels.add(Resources.bundle.getString("ReverseOpenArrow"));
		labels.add(Resources.bundle.getString("ReverseClosedArrow"));
		labels.add(Resources.bundle.getString("Slash"));
		
		((LinePropertiesDialog) getDialog()).getLineStartCombo().setModel(new DefaultComboBoxModel<Object>(values));
		((LinePropertiesDialog) getDialog()).getLineStartCombo().setRenderer(new LabelRenderer(values, labels));
		
		((LinePropertiesDialog) getDialog()).getLineEndCombo().setModel(new DefaultComboBoxModel<Object>(values));
		((LinePropertiesDialog) getDialog()).getLineEndCombo().setRenderer(new LabelRenderer(values, labels));

		((LinePropertiesDialog) getDialog()).getStrokeStyleCombo().setModel(new DefaultComboBoxModel<StrokeStyle>(DashStyleRenderer.createStrokeStyles(false, false)));
		((LinePropertiesDialog) getDialog()).getStrokeStyleCombo().setRenderer(new DashStyleRenderer());
	}
	
	/**
	 * Shows the dialog with the default settings of the given tool type.
	 * 
	 * @param parent The owner window for the dialog
	 * @param title The title of the dialog
	 * @param tooltype The tool type whose defaults are shown
	 * @return OK or Cancel
	 */
	public int showNewAnnotation(Window parent, String title, String tooltype) {
		// Set the tool type
		this.toolType = tooltype;
		
		// No annotation is set on this path. On an instance where none was set before,
		// actionPerformed skips the property comparison and only saves defaults and sticky flags.
		setDialog(LinePropertiesDialog.forWindow(parent));
		getDialog().setTitle(title);
		// Populates the combos before the default line styles are selected in them.
		populateChoices();
		
		// The tool type selects whose defaults are shown. Any value other than LineArrow or
		// LineDimension falls through to the LineTool branch, matching the branches in
		// saveDefaults and saveToolSticky.
		if ( PdfUtil.equalStrings(tooltype, "LineArrow")) {
			
			((LinePropertiesDialog) getDialog()).getOpacitySpinner().setValue(new Integer(ArrowTool.getDefaultTransparency()));
			((LinePropertiesDialog) getDialog()).getWidthSpinner().setValue(new Double(ArrowTool.getDefaultBorderWidth2D()));
			((LinePropertiesDialog) getDialog()).getBorderColorButton().setColor(ArrowTool.getDefaultBorderColor());
			((LinePropertiesDialog) getDialog()).getFillColorButton().setColor(ArrowTool.getDefaultFillColor());
			((LinePropertiesDialog) getDialog()).getLineStartCombo().setSelectedItem(ArrowTool.getDefaultLineStartStyle());
			((LinePropertiesDialog) getDialog()).getLineEndCombo().setSelectedItem(ArrowTool.getDefaultLineEndStyle());
			// The sticky and show-dialog checkboxes reflect the tool's current flags, and
			// saveToolSticky writes them back on Ok.
			getDialog().getStickyCheckBox().setSelected(ArrowTool.isToolSticky());
			getDialog().getPropDialogCheckBox().setSelected(ArrowTool.isShowPropDialog());
			
			((LinePropertiesDialog) getDialog()).getStrokeStyleCombo().setEditable(true);
			// As in editAnnotation, the sample stroke is normalised to width 1. The border style
			// is derived from the dash array: no dash array gives 'S', and any dash array gives
			// 'D'.
			BasicStroke bs = new BasicStroke(1, ArrowTool.getDefaultBasicStroke().getEndCap(), ArrowTool.getDefaultBasicStroke().getLineJoin(), ArrowTool.getDefaultBasicStroke().getMiterLimit(), ArrowTool.getDefaultBasicStroke().getDashArray(), ArrowTool.getDefaultBasicStroke().getDashPhase());
			((LinePropertiesDialog) getDialog()).getStrokeStyleCombo().setSelectedItem(new DashStyleRenderer.StrokeStyle(bs, ArrowTool.getDefaultBasicStroke().getDashArray() == null ? 'S' : 'D'));
			((LinePropertiesDialog) getDialog()).getStrokeStyleCombo().setEditable(false);
			
		} else if ( PdfUtil.equalStrings(tooltype, "LineDimension")) {
			
			((LinePropertiesDialog) getDialog()).getOpacitySpinner().setValue(new Integer(DistanceTool.getDefaultTransparency()));
			((LinePropertiesDialog) getDialog()).getWidthSpinner().setValue(new Double(DistanceTool.getDefaultBorderWidth2D()));
			((LinePropertiesDialog) getDialog()).getBorderColorButton().setColor(DistanceTool.getDefaultBorderColor());
			((LinePropertiesDialog) getDialog()).getFillColorButton().setColor(DistanceTool.getDefaultFillColor());
			((LinePropertiesDialog) getDialog()).getLineStartCombo().setSelectedItem(DistanceTool.getDefaultLineStartStyle());
			((LinePropertiesDialog) getDialog()).getLineEndCombo().setSelectedItem(DistanceTool.getDefaultLineEndStyle());
			// Same pattern as the arrow branch, reading the checkbox states from DistanceTool.
			getDialog().getStickyCheckBox().setSelected(DistanceTool.isToolSticky());
			getDialog().getPropDialogCheckBox().setSelected(DistanceTool.isShowPropDialog());
		
			((LinePropertiesDialog) getDialog()).getStrokeStyleCombo().setEditable(true);
			// The width-1 stroke and the 'S'/'D' choice are derived in the same way from
			// DistanceTool's default stroke.
			BasicStroke bs = new BasicStroke(1, DistanceTool.getDefaultBasicStroke().getEndCap(), DistanceTool.getDefaultBasicStroke().getLineJoin(), DistanceTool.getDefaultBasicStroke().getMiterLimit(), DistanceTool.getDefaultBasicStroke().getDashArray(), DistanceTool.getDefaultBasicStroke().getDashPhase());
			((LinePropertiesDialog) getDialog()).getStrokeStyleCombo().setSelectedItem(new DashStyleRenderer.StrokeStyle(bs, DistanceTool.getDefaultBasicStroke().getDashArray() == null ? 'S' : 'D'));
			((LinePropertiesDialog) getDialog()).getStrokeStyleCombo().setEditable(false);

		} else {
			
			((LinePropertiesDialog) getDialog()).getOpacitySpinner().setValue(new Integer(LineTool.getDefaultTransparency()));
			((LinePropertiesDialog) getDialog()).getWidthSpinner().setValue(new Double(LineTool.getDefaultBorderWidth2D()));
			((LinePropertiesDialog) getDialog()).getBorderColorButton().setColor(LineTool.getDefaultBorderColor());
			((LinePropertiesDialog) getDialog()).getFillColorButton().setColor(LineTool.getDefaultFillColor());
			((LinePropertiesDialog) getDialog()).getLineStartCombo().setSelectedItem(LineTool.getDefaultLineStartStyle());
			((LinePropertiesDialog) getDialog()).getLineEndCombo().setSelectedItem(LineTool.getDefaultLineEndStyle());
			// Same pattern as the arrow branch, reading the checkbox states from LineTool.
			getDialog().getStickyCheckBox().setSelected(LineTool.isToolSticky());
			getDialog().getPropDialogCheckBox().setSelected(LineTool.isShowPropDialog());
			
			((LinePropertiesDialog) getDialog()).getStrokeStyleCombo().setEditable(true);
			// The width-1 stroke and the 'S'/'D' choice are derived in the same way from
			// LineTool's default stroke.
			BasicStroke bs = new BasicStroke(1, LineTool.getDefaultBasicStroke().getEndCap(), LineTool.getDefaultBasicStroke().getLineJoin(), LineTool.getDefaultBasicStroke().getMiterLimit(), LineTool.getDefaultBasicStroke().getDashArray(), LineTool.getDefaultBasicStroke().getDashPhase());
			((LinePropertiesDialog) getDialog()).getStrokeStyleCombo().setSelectedItem(new DashStyleRenderer.StrokeStyle(bs, LineTool.getDefaultBasicStroke().getDashArray() == null ? 'S' : 'D'));
			((LinePropertiesDialog) getDialog()).getStrokeStyleCombo().setEditable(false);
			
		}
		
		// Unlike editAnnotation, this path also shows the minimal (tool defaults) layout.
		populateLayers();
		// Listeners are added only after every control has its default value.
		addListeners();
		getDialog().showMinimalLayout();	
		
		// The dialog is packed after the minimal layout is applied, so the window is sized for
		// that layout.
		getDialog().pack();
		getDialog().setLocationRelativeTo(parent);
		
		getDialog().setVisible(true);
		
		// 0 after Ok, otherwise -1, as in editAnnotation.
		return result;
	}
	
	/**
	 * Listen for events from the OK/Cancel buttons
	 */
	public void actionPerformed(ActionEvent e) {
		// Only the Ok and Cancel commands are handled; any other action command leaves the dialog
		// open and unchanged.
		if (e.getActionCommand() == "Ok") { //$NON-NLS-1$	
			
			// The spinner holds transparency in percent, so a value of 95 or more produces a
			// nearly invisible line. For example, at 97 a confirmation appears, and any answer
			// other than 0 returns without closing the dialog or applying anything.
			if ( PdfUtil.toFloat(((LinePropertiesDialog) getDialog()).getOpacitySpinner().getValue()) >= 95.0f && 
					MessageDialog.showConfirm(getDialog(),Resources.bundle.getString("transparencywarning"),MessageDialog.OK_CANCEL) != 0) //$NON-NLS-1$
				return;
			
			// Without an annotation there is nothing to compare against, so only the defaults and
			// sticky flags below are saved.
			if ( getAnnotation() != null ) {
				// Maps property names to new values. Only properties that differ from the
				// annotation are added, so unchanged properties are left untouched by the edit.
				Map<String, Object> changedProperties = new HashMap<String, Object>();
				
				// The base class adds a lock-state change to the map if there is one.
				collectLockChange(changedProperties);
				
				// The selected stroke style supplies both the border style character and the dash
				// pattern used for the new stroke below.
				StrokeStyle ss = (StrokeStyle)((LinePropertiesDialog) getDialog()).getStrokeStyleCombo().getSelectedItem();			
				// The border style is compared as a single character, such as the 'S' or 'D'
				// chosen when the dialog was filled.
				if ( getAnnotation().getBorderStyle() != ss.getStyle() ) {
					changedProperties.put("BorderStyle", new Character(((StrokeStyle)((LinePropertiesDialog) getDialog()).getStrokeStyleCombo().getSelectedItem()).getStyle()));
				}
				
				// The spinner width is combined with the chosen style's caps, join and dash
				// pattern. For example, a width of 2.5 with a dashed style gives a 2.5-wide dashed
				// stroke, which is then compared with the annotation's current stroke.
				float width = PdfUtil.toFloat(((LinePropertiesDialog) getDialog()).getWidthSpinner().getValue());				
				BasicStroke stroke = new BasicStroke(width, ss.getStroke().getEndCap(), ss.getStroke().getLineJoin(), ss.getStroke().getMiterLimit(), ss.getStroke().getDashArray(), ss.getStroke().getDashPhase());			
				if ( !PdfUtil.equalStrokes(((ShapeAnnotation)getAnnotation()).getStroke(),stroke) ) {
					changedProperties.put("Stroke", stroke);
				}
					
				// equals is called on the button's colour, so this comparison expects the border
				// colour button to hold a colour.
				if ( ! ((LinePropertiesDialog) getDialog()).getBorderColorButton().getColor().equals(getAnnotation().getColor()) ) {
					changedProperties.put("OuterColor", ((LinePropertiesDialog) getDialog()).getBorderColorButton().getColor());
				}
				
				// A change is recorded only if the comment area is editable, its text differs from
				// the contents, and at least one of the two is non-empty. This rule keeps a null
				// versus empty-string difference from counting as an edit.
				if ( getDialog().getCommentArea().isEditable() && 
						!PdfUtil.equalStrings(getAnnotation().getContents(), getDialog().getCommentArea().getText()) &&
						(!PdfUtil.isEmpty((Object) getAnnotation().getContents()) || !PdfUtil.isEmpty((Object) getDialog().getCommentArea().getText())) ) {
					changedProperties.put("Contens", getDialog().getCommentArea().getText());
				}
				
				// When the prefix field is visible, the contents are rebuilt as the prefix, a
				// newline and the comment area text. For example, "Length" and "note" give
				// "Length\nnote"; with an empty prefix only the area text remains. This put
				// replaces any Contens entry added just above.
				if ( getDialog().getCommentField().isVisible() && 
						(!PdfUtil.equalStrings(getDialog().getCommentField().getText(), ((LineAnnotation)getAnnotation()).getPrefixText())) &&
						( !PdfUtil.isEmpty((Object) ((LineAnnotation)getAnnotation()).getPrefixText()) || !PdfUtil.isEmpty((Object) getDialog().getCommentField().getText()) )) {
					changedProperties.put("Contens", 
							(PdfUtil.isEmpty((Object) getDialog().getCommentField().getText()) ? "" : getDialog().getCommentField().getText() + "\n")  + getDialog().getCommentArea().getText());				
				}
				
				
				
				// Compares the style number with the combo index, which relies on the value order
				// set in populateChoices.
				if ( getAnnotation().getLineStartStyle() != ((LinePropertiesDialog) getDialog()).getLineStartCombo().getSelectedIndex() ) {
					changedProperties.put("LineStart", new Integer(((LinePropertiesDialog) getDialog()).getLineStartCombo().getSelectedIndex()));
				}
				
				if ( getAnnotation().getLineEndStyle() != ((LinePropertiesDialog) getDialog()).getLineEndCombo().getSelectedIndex() ) {
					changedProperties.put("LineEnd", new Integer(((LinePropertiesDialog) getDialog()).getLineEndCombo().getSelectedIndex()));
				}
				
				// Converts the transparency percentage back to opacity. A spinner value of 25
				// gives (100 - 25) / 100 = 0.75, and a value of 0 gives full opacity 1.0.
				if ( getAnnotation().getOpacity() != (100 - PdfUtil.toFloat(((LinePropertiesDialog) getDialog()).getOpacitySpinner().getValue())) / 100.0f ) {
					changedProperties.put("Transparency", new Float((100 - PdfUtil.toFloat(((LinePropertiesDialog) getDialog()).getOpacitySpinner().getValue())) / 100.0f));
				}
				
				// Creator and subject are compared with PdfUtil.equalStrings, and only a differing
				// value is recorded.
				if ( !PdfUtil.equalStrings(getAnnotation().getCreator(), getDialog().getCreatorField().getText()) ) {
					changedProperties.put("Creator", getDialog().getCreatorField().getText());
				}
				
				if ( !PdfUtil.equalStrings(getAnnotation().getSubject(), getDialog().getSubjectField().getText()) ) {
					changedProperties.put("Subject", getDialog().getSubjectField().getText());
				}
				
				// The fill colour is compared with PdfUtil.equalColors, not with equals as the
				// border colour is.
				Color color = ((LinePropertiesDialog) getDialog()).getFillColorButton().getColor();
				if ( !PdfUtil.equalColors(color, getAnnotation().getInternalColor()) ) {
					changedProperties.put("InnerColor", ((LinePropertiesDialog) getDialog()).getFillColorButton().getColor());
				}
				
				//Layer combo
				Object o = getDialog().getLayerCombo().getSelectedItem();
				// The layer combo has two special entries. layerNone stores null to clear the
				// layer visibility, and zoomNoChange stores nothing, leaving it as it is. Any
				// other Layer is wrapped in a VisibilityGroup.
				if ( o == layerNone ){
					changedProperties.put("LayerVisibility", null);
				} else if ( o != zoomNoChange && o instanceof Layer) {
					changedProperties.put("LayerVisibility", new VisibilityGroup((Layer)o));
				}
				
				// redoEdit applies the collected changes immediately. The same edit object is then
				// registered for undo only when the viewer is a PDFNotesBean and undoable was
				// requested.
				if ( changedProperties.size() != 0 ) {
					AnnotationPropertiesEdit annotationPropertiesEdit = new AnnotationPropertiesEdit(getAnnotation(), getViewer(), pageIndex, undoable, changedProperties);
					annotationPropertiesEdit.redoEdit();
					
					if ( getViewer() instanceof PDFNotesBean && undoable ) {
						((PDFNotesBean)getViewer()).getUndoManager().addEdit(annotationPropertiesEdit);
					}
				}				
			}
			
			// Defaults are saved when the save-as-default box is ticked, and also whenever that
			// box is hidden.
			if ( getDialog().getSaveAsDefaultCheckBox().isSelected() || !getDialog().getSaveAsDefaultCheckBox().isVisible() ) {
				saveDefaults(toolType);
			}
			// The sticky and show-dialog flags are saved on every Ok, whether or not defaults are
			// saved.
			saveToolSticky(toolType);
			result = 0;
			getDialog().dispose();
		} else if (e.getActionCommand() == "Cancel") { //$NON-NLS-1$
			// Cancel applies nothing and saves no defaults or flags.
			result = -1;
			getDialog().dispose();
		}
	}
	
	/**
	 * Writes the current control values as the defaults of the tool named by toolType. Any value
	 * other than LineArrow or LineDimension updates LineTool.
	 */
	private void saveDefaults(String toolType) {
		if ( PdfUtil.equalStrings(toolType, "LineArrow")) {
			
			ArrowTool.setDefaultTransparency(PdfUtil.toInt(((LinePropertiesDialog) getDialog()).getOpacitySpinner().getValue()));
			ArrowTool.setDefaultBorderWidth2D(PdfUtil.toDouble(((LinePropertiesDialog) getDialog()).getWidthSpinner().getValue()));
			ArrowTool.setDefaultBorderColor(((LinePropertiesDialog) getDialog()).getBorderColorButton().getColor());
			ArrowTool.setDefaultFillColor(((LinePropertiesDialog) getDialog()).getFillColorButton().getColor());
			ArrowTool.setDefaultLineStartStyle(PdfUtil.toIndex(((LinePropertiesDialog) getDialog()).getLineStartCombo().getSelectedItem()));
			ArrowTool.setDefaultLineEndStyle(PdfUtil.toIndex(((LinePropertiesDialog) getDialog()).getLineEndCombo().getSelectedItem()));
			
			StrokeStyle ss = (StrokeStyle)((LinePropertiesDialog) getDialog()).getStrokeStyleCombo().getSelectedItem();
			// The default stroke's width is read back from the border width stored just above. A
			// spinner value of 3, for example, stores width 3.0 and a width-3 stroke with the
			// chosen dash pattern.
			ArrowTool.setDefaultBasicStroke(new BasicStroke((float)ArrowTool.getDefaultBorderWidth2D(), ss.getStroke().getEndCap(), ss.getStroke().getLineJoin(),
					ss.getStroke().getMiterLimit(), ss.getStroke().getDashArray(), ss.getStroke().getDashPhase()));

		} else if ( PdfUtil.equalStrings(toolType, "LineDimension")) {
			
			DistanceTool.setDefaultTransparency(PdfUtil.toInt(((LinePropertiesDialog) getDialog()).getOpacitySpinner().getValue()));
			DistanceTool.setDefaultBorderWidth2D(PdfUtil.toDouble(((LinePropertiesDialog) getDialog()).getWidthSpinner().getValue()));
			DistanceTool.setDefaultBorderColor(((LinePropertiesDialog) getDialog()).getBorderColorButton().getColor());
			DistanceTool.setDefaultFillColor(((LinePropertiesDialog) getDialog()).getFillColorButton().getColor());
			DistanceTool.setDefaultLineStartStyle(PdfUtil.toIndex(((LinePropertiesDialog) getDialog()).getLineStartCombo().getSelectedItem()));
			DistanceTool.setDefaultLineEndStyle(PdfUtil.toIndex(((LinePropertiesDialog) getDialog()).getLineEndCombo().getSelectedItem()));
			
			StrokeStyle ss = (StrokeStyle)((LinePropertiesDialog) getDialog()).getStrokeStyleCombo().getSelectedItem();
			// Same derivation as the arrow branch: the stroke width comes from the DistanceTool
			// border width just stored.
			DistanceTool.setDefaultBasicStroke(new BasicStroke((float)DistanceTool.getDefaultBorderWidth2D(), ss.getStroke().getEndCap(), ss.getStroke().getLineJoin(),
					ss.getStroke().getMiterLimit(), ss.getStroke().getDashArray(), ss.getStroke().getDashPhase()));

		} else {
			
			LineTool.setDefaultTransparency(PdfUtil.toInt(((LinePropertiesDialog) getDialog()).getOpacitySpinner().getValue()));
			LineTool.setDefaultBorderWidth2D(PdfUtil.toDouble(((LinePropertiesDialog) getDialog()).getWidthSpinner().getValue()));
			LineTool.setDefaultBorderColor(((LinePropertiesDialog) getDialog()).getBorderColorButton().getColor());
			LineTool.setDefaultFillColor(((LinePropertiesDialog) getDialog()).getFillColorButton().getColor());
			LineTool.setDefaultLineStartStyle(PdfUtil.toIndex(((LinePropertiesDialog) getDialog()).getLineStartCombo().getSelectedItem()));
			LineTool.setDefaultLineEndStyle(PdfUtil.toIndex(((LinePropertiesDialog) getDialog()).getLineEndCombo().getSelectedItem()));
			
			StrokeStyle ss = (StrokeStyle)((LinePropertiesDialog) getDialog()).getStrokeStyleCombo().getSelectedItem();
			// Same derivation as the arrow branch: the stroke width comes from the LineTool border
			// width just stored.
			LineTool.setDefaultBasicStroke(new BasicStroke((float)LineTool.getDefaultBorderWidth2D(), ss.getStroke().getEndCap(), ss.getStroke().getLineJoin(),
					ss.getStroke().getMiterLimit(), ss.getStroke().getDashArray(), ss.getStroke().getDashPhase()));

		}		
	}
	
	/**
	 * Stores the sticky and show-dialog checkbox states on the tool named by toolType, with the
	 * same fallback to LineTool as saveDefaults.
	 */
	private void saveToolSticky(String toolType) {
		if ( PdfUtil.equalStrings(toolType, "LineArrow")) {
			
			ArrowTool.setToolSticky(getDialog().getStickyCheckBox().isSelected());
			ArrowTool.setShowPropDialog(getDialog().getPropDialogCheckBox().isSelected());

		} else if ( PdfUtil.equalStrings(toolType, "LineDimension")) {
			
			DistanceTool.setToolSticky(getDialog().getStickyCheckBox().isSelected());
			DistanceTool.setShowPropDialog(getDialog().getPropDialogCheckBox().isSelected());
		
		} else {
			
			LineTool.setToolSticky(getDialog().getStickyCheckBox().isSelected());
			LineTool.setShowPropDialog(getDialog().getPropDialogCheckBox().isSelected());
			
		}		
	}

	/**
	 * Extends the base class toggle to the line-specific controls: the style combos, width and
	 * opacity spinners, and colour buttons.
	 */
	@Override
	public void setControlsEnabled(boolean enabled) {
		super.setControlsEnabled(enabled);
		((LinePropertiesDialog) getDialog()).getLineEndCombo().setEnabled(enabled);
		((LinePropertiesDialog) getDialog()).getLineStartCombo().setEnabled(enabled);
		((LinePropertiesDialog) getDialog()).getWidthSpinner().setEnabled(enabled);
		((LinePropertiesDialog) getDialog()).getOpacitySpinner().setEnabled(enabled);
		((LinePropertiesDialog) getDialog()).getBorderColorButton().setEnabled(enabled);
		((LinePropertiesDialog) getDialog()).getFillColorButton().setEnabled(enabled);
		((LinePropertiesDialog) getDialog()).getStrokeStyleCombo().setEnabled(enabled);		
	}
}
