/*
 * Runs the shared properties dialog for one or more selected annotation components. showDialog
 * first sorts the selection into one category and merges the properties every annotation supports
 * into propertyValues. It then picks a dialog class for that category, builds the combo models,
 * fills the fields and enables the controls before showing the dialog. Values that differ across
 * the selection appear as blank spinner text, null combo selections, marked checkboxes or color
 * buttons the user never touched, and applyChanges skips each of these. On Ok, one properties edit
 * is built for each annotation that differs from the controls, and all of them run as one compound
 * undo step.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.pdf.annotations.Line;
import com.solvalio.pdf.annotations.Polygon;
import com.solvalio.pdf.annotations.Polyline;
import com.solvalio.pdf.annotations.ShapeAnnotation;
import com.solvalio.pdf.annotations.appearance.AnnotationHost;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.CaretAnnotation;
import com.solvalio.pdf.annotations.appearance.FreeTextAnnotation;
import com.solvalio.pdf.annotations.appearance.FreeTextCallout;
import com.solvalio.pdf.annotations.appearance.LineAnnotation;
import com.solvalio.pdf.annotations.appearance.MarkupComponent;
import com.solvalio.pdf.annotations.appearance.NoteAnnotation;
import com.solvalio.pdf.annotations.appearance.OverlayTextAnnotation;
import com.solvalio.pdf.annotations.appearance.PolyLineAnnotation;
import com.solvalio.pdf.annotations.appearance.RubberStampAnnotation;
import com.solvalio.pdf.annotations.appearance.TextMarkupAnnotation;
import com.solvalio.pdf.annotations.appearance.DimensionAnnotation;
import com.solvalio.pdf.dialogs.FontInfo;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdf.print.LabelRenderer;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.edit.AnnotationPropertiesEdit;
import com.solvalio.pdfNotes.editors.AnnotationEditor;
import com.solvalio.pdfNotes.editors.ColorButton;
import com.solvalio.pdfNotes.editors.EditorListener;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfViewer.undo.CompoundEdit;

import java.awt.BasicStroke;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;

/**
 * Listens to the dialog's color buttons, to set the changed flags, and to spinner text fields, to
 * fill blanks on focus.
 */
public class CommonPropertiesDialog extends AnnotationDialogBase implements EditorListener, FocusListener {
	/**
	 * The selected components. The first one supplies every value shown when the selection agrees.
	 */
	private Vector<AnnotationComponent> annotations = null;
	/**
	 * Starts as the first annotation's transferable keys and is passed to
	 * AnnotationMerger.mergeProperties. A key's presence decides whether its control is shown and
	 * whether applyChanges collects that change.
	 */
	private Vector<AnnotationHost.LineEndingType> supportedProperties = null;

	/**
	 * determineAnnotationType assigns only the constants below or null, which is what the ==
	 * comparisons in this class rely on.
	 */
	protected String annotationType = null;
	/**
	 * Merged values keyed by property. Boolean.FALSE under a key is treated as mixed, and named
	 * keys such as "ShowNote", "PropLocked" and "IconName" carry flags and values read by the fill
	 * code.
	 */
	protected Hashtable<Object, Object> propertyValues = null;
	/**
	 * Stays CLOSED_OPTION unless Ok gets past the transparency check, so both Cancel and closing
	 * the window report CLOSED_OPTION.
	 */
	private int result = JOptionPane.CLOSED_OPTION;
	/**
	 * Both flags are read from the merged values in loadProperties. Locked seeds the lock
	 * checkbox. Uneditable disables the options panel, blocks lock changes and makes
	 * canApplyChanges false.
	 */
	private boolean propsLocked = false;
	private boolean propsUneditable = false;

	/**
	 * Set only by onColorChanged. A color row is compared and written in applyChanges only after
	 * its flag is set.
	 */
	private boolean outerColorChanged = false;
	private boolean innerColorChanged = false;
	private boolean textColorChanged = false;

	/**
	 * Category names for determineAnnotationType. The callout category and the plain free text
	 * category both lead to FreeTextPropertiesDialog.
	 */
	private static final String ALL_CALLOUT_TYPE = "AllCallout";//$NON-NLS-1$
	private static final String FREE_TEXT_CALLOUT_TYPE = "FreeTextAndCallout";//$NON-NLS-1$
	private static final String ALL_CARET_TYPE = "AllCaret";//$NON-NLS-1$
	private static final String ALL_LINE_TYPE = "AllLine";//$NON-NLS-1$
	private static final String ALL_STAMP_TYPE = "AllStamp";//$NON-NLS-1$
	private static final String ALL_TEXT_MARKUP_NO_REPLACE_TYPE = "AllTextMarkUpNoReplace";//$NON-NLS-1$
	private static final String ALL_NOTE_TYPE = "AllNote";//$NON-NLS-1$
	private static final String ALL_POLYLINE_TYPE = "AllPolyline";//$NON-NLS-1$
	/**
	 * Protected so that subclasses can test for the redaction category used by the two extension
	 * methods at the end.
	 */
	protected static final String ALL_REDACTION_TYPE = "AllRedaction";//$NON-NLS-1$

	/**
	 * applyChanges leaves alone any text field or area whose text still equals this string.
	 */
	protected final String multipleResultsText = Messages.getString("MultipleResults");//$NON-NLS-1$

	/**
	 * @return OK_OPTION when the dialog ended with Ok, else CLOSED_OPTION
	 */
	public int showDialog(Window parentWindow, PDFNotesBean viewer, Vector<AnnotationComponent> annotations) {
		this.annotations = annotations;

		setViewer(viewer);
		// Order matters: createEditorDialog needs both the category and the merged properties, and
		// configureControls needs the dialog.
		determineAnnotationType();
		loadProperties();
		createEditorDialog(parentWindow);
		getDialog().setTitle(Messages.getString("AnnotationProperties"));

		configureControls();
		// Enabling runs last, once configureControls has set the lock checkbox that updateControls
		// reads.
		updateControls();

		getDialog().pack();
		getDialog().setLocationRelativeTo(parentWindow);
		getDialog().setVisible(true);
		return result;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Compares with == rather than equals, so it matches only when the action command is the
		// same String instance as this literal; an equal string built at runtime falls through
		// both branches.
		if (e.getActionCommand() == "Ok") { //$NON-NLS-1$
			if (supportedProperties.contains(AnnotationHost.opacityKey)) {
				// A blank spinner field means the selected annotations had differing transparency
				// values, so there is nothing to warn about and the check is skipped.
				if (!PdfUtil.isEmpty(((JSpinner.NumberEditor) getPropertiesPanel().getTransparencySpinner().getEditor()).getTextField().getText())) {
					// A transparency of 95 or more leaves opacity at 0.05 or less, so the user
					// confirms first; answering anything but OK returns without applying changes
					// and leaves the dialog open.
					if (PdfUtil.toFloat(getPropertiesPanel().getTransparencySpinner().getValue()) >= 95) {
						if (MessageDialog.showConfirm(getDialog(), Messages.getString("transparencywarning"), //$NON-NLS-1$
								JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
							return;
						}
					}
				}
			}
			// result is set before applyChanges, which disposes the dialog on every path it takes.
			result = JOptionPane.OK_OPTION;
			applyChanges();
		} else if (e.getActionCommand() == "Cancel") { //$NON-NLS-1$
			// Cancel closes the dialog without applying anything, so result keeps CLOSED_OPTION.
			getDialog().dispose();
		}
	}

	private void configureControls() {
		// Set before updateControls runs, because the enabled state of the controls depends on
		// this box.
		getDialog().getLockedCheckBox().setSelected(propsLocked);
		addListeners();
		populateComboBoxes();
		// Removes the third tab unconditionally, so every dialog built here must have at least
		// three tabs at this point.
		getDialog().getTabPane().remove(2);
		getDialog().getCreationDateLabel().setVisible(false);
		getDialog().getCreationDateValueLabel().setVisible(false);
		// Fields are filled after the listeners are added and the combo models are built, so
		// selected items and indices are looked up in the new models.
		populateFields();
		getDialog().getModifiedLabel().setVisible(false);
		getDialog().getModifiedLabel().setVisible(false);
		// (The dialogs have no page number row to hide.)
	}

	private void populateFields() {
		// note contents
		if (PdfUtil.toBoolean(propertyValues.get("ShowNote"), true)) { //$NON-NLS-1$
			// The note text is the merged "Note" value, not the first annotation's contents.
			getDialog().getContentsArea().setText(PdfUtil.asString(propertyValues.get("Note"))); //$NON-NLS-1$
		} else {
			getDialog().setCommentPanelVisible(false);
			// With the note hidden and no shared properties left, the first tab would be empty, so
			// it is removed.
			if (supportedProperties.size() == 0) {
				getDialog().getTabPane().remove(0);
			}
		}
		// Author and subject come from the merged values. applyChanges compares both with
		// multipleResultsText, so a placeholder left unedited is never written back.
		getDialog().getAuthorField().setText(PdfUtil.asString(propertyValues.get("Author"))); //$NON-NLS-1$
		getDialog().getSubjectField().setText(PdfUtil.asString(propertyValues.get("Subject"))); //$NON-NLS-1$
		// The measurement area is shown only when a merged "MeasureNote" exists, and applyChanges
		// checks that visibility before reading it.
		if (propertyValues.get("MeasureNote") != null) { //$NON-NLS-1$
			getDialog().getMeasurementArea().setText(PdfUtil.asString(propertyValues.get("MeasureNote"))); //$NON-NLS-1$
			getDialog().getMeasurementArea().setVisible(true);
		}

		// outer color
		if (supportedProperties.contains(AnnotationHost.colorKey)) {
			// Comparing against Boolean.FALSE by identity matches the marker that the merge leaves
			// for properties with mixed values; any other value means all selected annotations
			// agree, so the first one's color is shown.
			if (propertyValues.get(AnnotationHost.colorKey) != Boolean.FALSE) {
				// Free text annotations keep their outer color as the border color, while the
				// other types use the main color; apply uses the same split when comparing.
				getPropertiesPanel().getColorButton().setColor(
						(getAnnotation() instanceof FreeTextAnnotation) ? getAnnotation().getBorderColor() : getAnnotation().getColor());
			} else {
				// Selecting the button without a color shows that the selection holds mixed outer
				// colors.
				getPropertiesPanel().getColorButton().setSelected(true);
			}
		} else if (getDialog() instanceof AnnotationPropertiesDialog) {
			// Rows are hidden only when the dialog is an AnnotationPropertiesDialog, the type that
			// getPropertiesPanel casts to.
			getPropertiesPanel().getColorButton().setVisible(false);
			getPropertiesPanel().getColorLabel().setVisible(false);
		}

		// border style
		if (supportedProperties.contains(AnnotationHost.borderStyleKey)) {
			// A new model is built each time. Cloud and rounded-corner entries are included only
			// when the selection shares the matching keys.
			getPropertiesPanel().getBorderStyleCombo().setModel(
					new DefaultComboBoxModel<DashStyleRenderer.StrokeStyle>(DashStyleRenderer.createStrokeStyles(supportedProperties.contains(AnnotationHost.canCloudKey), supportedProperties
							.contains(AnnotationHost.roundableCornersKey))));
			getPropertiesPanel().getBorderStyleCombo().setRenderer(new DashStyleRenderer());

			// The combo is made editable only while selecting, so that a StrokeStyle not in the
			// model, built from the first annotation, can still be shown; it is made non-editable
			// again below.
			getPropertiesPanel().getBorderStyleCombo().setEditable(true);

			if (PdfUtil.toBoolean(propertyValues.get(AnnotationHost.borderStyleKey), true)) {
				// Style 'C' carries its cloud intensity, rounded corners carry no stroke, and
				// every other style is rebuilt from the annotation's dash pattern at width 1 so it
				// can match an entry in the model regardless of the real line width.
				if (getAnnotation().getBorderStyle() == 'C') {
					getPropertiesPanel().getBorderStyleCombo().setSelectedItem(
							new DashStyleRenderer.StrokeStyle(getAnnotation().getCloudIntensity(), getAnnotation().getBorderStyle()));
				} else if (getAnnotation().hasBorder()) {
					getPropertiesPanel().getBorderStyleCombo().setSelectedItem(
							new DashStyleRenderer.StrokeStyle(null, getAnnotation().getBorderStyle()));
				} else {
					BasicStroke stroke = new BasicStroke(1, getAnnotation().getStroke().getEndCap(), getAnnotation().getStroke().getLineJoin(), getAnnotation()
							.getStroke().getMiterLimit(), getAnnotation().getStroke().getDashArray(), getAnnotation().getStroke().getDashPhase());
					getPropertiesPanel().getBorderStyleCombo().setSelectedItem(
							new DashStyleRenderer.StrokeStyle(stroke, getAnnotation().getBorderStyle()));
				}
			} else {
				// A null selection marks mixed border styles; apply skips all border style,
				// corner, intensity and stroke changes while it stays null.
				getPropertiesPanel().getBorderStyleCombo().setSelectedItem(null);
			}

			getPropertiesPanel().getBorderStyleCombo().setEditable(false);
		} else if (getDialog() instanceof AnnotationPropertiesDialog) {
			getPropertiesPanel().getBorderStyleCombo().setVisible(false);
			getPropertiesPanel().getStyleLabel().setVisible(false);
		}
		// Unlike the other rows, this one is hidden without an instanceof check, so any dialog
		// reaching it without text color support must be an AnnotationPropertiesDialog.
		if (!supportedProperties.contains(AnnotationHost.textColorKey)) {
			getPropertiesPanel().getTextColorButton().setVisible(false);
			getPropertiesPanel().getTextColorLabel().setVisible(false);
		}

		// border width
		if (supportedProperties.contains(AnnotationHost.lineWidthKey)) {
			if (propertyValues.get(AnnotationHost.lineWidthKey) != Boolean.FALSE) {
				// When widths agree, the first annotation's stroke width is shown, widened from
				// float to Double.
				getPropertiesPanel().getWidthSpinner().setValue(new Double(getAnnotation().getStroke().getLineWidth()));
			} else {
				// Boolean.FALSE in the merged values marks a property that differs across the
				// selection; the spinner is given 0 and its text is blanked so the field shows no
				// value and the apply step leaves widths untouched.
				getPropertiesPanel().getWidthSpinner().setValue(new Double(0));
				((JSpinner.NumberEditor) getPropertiesPanel().getWidthSpinner().getEditor()).getTextField().setText(" ");//$NON-NLS-1$
			}
		} else if (getDialog() instanceof AnnotationPropertiesDialog) {
			getPropertiesPanel().getWidthSpinner().setVisible(false);
			getPropertiesPanel().getLineWidthLabel().setVisible(false);
		}

		// color
		if (supportedProperties.contains(AnnotationHost.internalColorKey)) {
			if (propertyValues.get(AnnotationHost.internalColorKey) != Boolean.FALSE) {
				// When fill colors agree, the first annotation's internal color is shown.
				getPropertiesPanel().getFillColorButton().setColor(getAnnotation().getInternalColor());
			} else {
				getPropertiesPanel().getFillColorButton().setSelected(true);
			}
		} else if (getDialog() instanceof AnnotationPropertiesDialog) {
			getPropertiesPanel().getFillColorButton().setVisible(false);
			getPropertiesPanel().getFillColorLabel().setVisible(false);
		}

		// transparency
		if (supportedProperties.contains(AnnotationHost.opacityKey)) {
			if (propertyValues.get(AnnotationHost.opacityKey) != Boolean.FALSE) {
				// Spinner shows transparency as a percentage, the inverse of opacity: an opacity
				// of 0.25 gives round(100 - 25) = 75.
				getPropertiesPanel().getTransparencySpinner().setValue(new Integer(Math.round(100 - (getAnnotation().getOpacity() * 100))));
			} else {
				getPropertiesPanel().getTransparencySpinner().setValue(new Integer(0));
				((JSpinner.NumberEditor) getPropertiesPanel().getTransparencySpinner().getEditor()).getTextField().setText(" ");//$NON-NLS-1$
			}
		} else if (getDialog() instanceof AnnotationPropertiesDialog) {
			getPropertiesPanel().getTransparencySpinner().setVisible(false);
			getPropertiesPanel().getTransparencyLabel().setVisible(false);
			getPropertiesPanel().getPercentLabel().setVisible(false);
		}

		// markup popup
		if (supportedProperties.contains(AnnotationHost.fontKey) && getAnnotation() instanceof FreeTextAnnotation) {
			// Only components that are MarkupComponents are passed on to load fonts; any others in
			// the selection are skipped.
			Vector<MarkupComponent> markupComponents = new Vector<MarkupComponent>(annotations.size());
			for (AnnotationComponent comp : annotations) {
				if (comp instanceof MarkupComponent) {
					markupComponents.add((MarkupComponent) comp);
				}
			}
			loadTextAttributes(markupComponents);
		} else {
			// Compared by identity because annotationType is only ever set to these constants.
			if (annotationType == ALL_REDACTION_TYPE) {
				// populateRedactionFields is an extension point that fills nothing in this class.
				populateRedactionFields();
			} else if (getDialog() instanceof AnnotationPropertiesDialog)
				getPropertiesPanel().getFontPanel().setVisible(false);
		}

		// createEditorDialog picks ToolOptionsDialog for the caret category, which the
		// CaretAnnotation cast below relies on.
		if (getDialog() instanceof ToolOptionsDialog) {
			// The caret's size in points, as apply writes the spinner value back as its width.
			if (PdfUtil.toBoolean(propertyValues.get("CaretSize"), true)) { //$NON-NLS-1$
				((ToolOptionsDialog) getDialog()).getSizeSpinner().setValue(
						new Integer(((CaretAnnotation) getAnnotation()).getWidth()));
			} else {
				((ToolOptionsDialog) getDialog()).getSizeSpinner().setValue(new Integer(0));
				((JSpinner.NumberEditor) ((ToolOptionsDialog) getDialog()).getSizeSpinner().getEditor()).getTextField().setText(" ");//$NON-NLS-1$
			}
		}
		// Line ending styles are indices into the ten-entry model built in populateComboBoxes.
		// Index -1 leaves the combo with nothing selected to mark mixed endings, and applyChanges
		// skips -1.
		if (getDialog() instanceof LinePropertiesDialog) {
			((LinePropertiesDialog) getDialog()).getLineStartCombo().setSelectedIndex(
					PdfUtil.toBoolean(propertyValues.get(AnnotationHost.lineStartKey), true)
							? getAnnotation().getLineStartStyle()
							: -1);
			((LinePropertiesDialog) getDialog()).getLineEndCombo().setSelectedIndex(
					PdfUtil.toBoolean(propertyValues.get(AnnotationHost.lineEndKey), true)
							? getAnnotation().getLineEndStyle()
							: -1);
		}
		// Same as for lines, using the polyline combos and the same index order.
		if (getDialog() instanceof PolylinePropertiesDialog) {
			((PolylinePropertiesDialog) getDialog()).getPolylineStartCombo().setSelectedIndex(
					PdfUtil.toBoolean(propertyValues.get(AnnotationHost.lineStartKey), true)
							? getAnnotation().getLineStartStyle()
							: -1);
			((PolylinePropertiesDialog) getDialog()).getPolylineEndCombo().setSelectedIndex(
					PdfUtil.toBoolean(propertyValues.get(AnnotationHost.lineEndKey), true)
							? getAnnotation().getLineEndStyle()
							: -1);
		}

		if (getDialog() instanceof StampPropertiesDialog) {
			// The rotation is reduced modulo 360 and then negated, so a stored rotation of 450
			// shows as -90.
			if (PdfUtil.toBoolean(propertyValues.get("Rotation"), true)) { //$NON-NLS-1$
				((StampPropertiesDialog) getDialog()).getRotationSpinner().setValue(
						new Integer((((RubberStampAnnotation) getAnnotation()).getRotation() % 360) * -1));
			} else {
				((StampPropertiesDialog) getDialog()).getRotationSpinner().setValue(new Integer(0));
				((JSpinner.NumberEditor) ((StampPropertiesDialog) getDialog()).getRotationSpinner().getEditor()).getTextField().setText(" ");//$NON-NLS-1$
			}
		}

		// The combo entries are subtype names, so the first annotation's subtype is selected
		// directly; null marks mixed types, and applyChanges then skips the subtype.
		if (getDialog() instanceof MarkupPropertiesDialog) {
			((MarkupPropertiesDialog) getDialog()).getMarkupTypeCombo().setSelectedItem(
					PdfUtil.toBoolean(propertyValues.get("MarkupType"), true) ? getAnnotation().getSubtype() //$NON-NLS-1$
							: null);
		}

		if (getDialog() instanceof IconPropertiesDialog) {
			// mark() puts the checkbox into its mixed state, which applyChanges tests with
			// isMarked. The icon combo below takes the merged "IconName" value instead of reading
			// the first annotation.
			if (PdfUtil.toBoolean(propertyValues.get("InitOpen"), true)) { //$NON-NLS-1$
				((IconPropertiesDialog) getDialog()).getOpenInitiallyCheckBox().setSelected(
						((NoteAnnotation) getAnnotation()).isInitialOpen());
			} else {
				((IconPropertiesDialog) getDialog()).getOpenInitiallyCheckBox().mark();
			}
			((IconPropertiesDialog) getDialog()).getIconComboBox().setSelectedItem(propertyValues.get("IconName")); //$NON-NLS-1$
		}

		// (The dialogs have no reply pane to hide.)
	}

	/**
	 * Compares every control with each annotation in turn and builds one properties edit per
	 * annotation that actually changed; all edits run as one undo group, then the dialog closes.
	 * Fields that show the mixed-values text, blank spinners, unset combos, indeterminate
	 * checkboxes and colors the user never touched are left unchanged.
	 */
	private void applyChanges() {
		BaseAnnotation orig;
		HashMap changes;
		// One map per annotation, from change names such as "Creator" or "Stroke" to new values.
		// Each non-empty map becomes one AnnotationPropertiesEdit.
		Vector edits = new Vector();

		// Each annotation is compared on its own, so in a mixed selection a control's value is
		// written only to the annotations that differ from it.
		for (int annNdx = 0; annNdx < annotations.size(); annNdx++) {
			orig = annotations.get(annNdx).getAnnotation();
			changes = new HashMap();

			// A contents area that still shows the mixed-values placeholder was not edited, so no
			// annotation's contents are overwritten with it.
			if (getDialog().getContentsPanel().isVisible() && !PdfUtil.isEqual(multipleResultsText, getDialog().getContentsArea().getText())) {
				// Null and empty contents count as equal, so opening and applying does not turn a
				// missing note into an empty one.
				if (!isSameOrEmpty(orig.getContents(), getDialog().getContentsArea().getText())) {
					// The key is spelled "Contens"; the measurement branch below writes the same
					// key, so when both apply the measurement text wins.
					changes.put("Contens", getDialog().getContentsArea().getText()); //$NON-NLS-1$
				}
			}
			// The cast below reads a line's prefix text or a dimension annotation's preceding
			// text, so the visible area is expected only for those two types.
			if (getDialog().getMeasurementArea().isVisible() && !PdfUtil.isEqual(multipleResultsText, getDialog().getMeasurementArea().getText())) {
				if (!isSameOrEmpty((orig instanceof LineAnnotation) ? ((LineAnnotation) orig).getPrefixText()
						: ((DimensionAnnotation) orig).getPrecedingText(), getDialog().getMeasurementArea().getText())) {
					// The new measurement text goes first, followed by a newline and then the
					// existing note contents; with an empty measurement text only the note
					// contents remain.
					changes.put("Contens", //$NON-NLS-1$
							(PdfUtil.isEmpty(getDialog().getMeasurementArea().getText()) ? "" : getDialog().getMeasurementArea().getText() + "\n")//$NON-NLS-1$ //$NON-NLS-2$
									+ AnnotationMerger.getNoteContents(orig));
				}
			}
			// Once a field no longer holds the mixed-values text, it is written to every
			// annotation whose value differs from it.
			if (!PdfUtil.isEqual(multipleResultsText, getDialog().getAuthorField().getText())) {
				if (!PdfUtil.isEqual(orig.getCreator(), getDialog().getAuthorField().getText())) {
					changes.put("Creator", getDialog().getAuthorField().getText()); //$NON-NLS-1$
				}
			}
			if (!PdfUtil.isEqual(multipleResultsText, getDialog().getSubjectField().getText())) {
				if (!PdfUtil.isEqual(orig.getSubject(), getDialog().getSubjectField().getText())) {
					changes.put("Subject", getDialog().getSubjectField().getText()); //$NON-NLS-1$
				}
			}
			// Even after the user picks a color, annotations that already hold it get no
			// OuterColor entry.
			if (supportedProperties.contains(AnnotationHost.colorKey) && outerColorChanged) {
				if (!PdfUtil.objectsEqual(getDialog().getColorButton().getColor(), (orig instanceof FreeTextAnnotation) ? orig.getBorderColor() : orig.getColor())) {
					changes.put("OuterColor", getDialog().getColorButton().getColor()); //$NON-NLS-1$
				}
			}

			// A non-null style means either the user picked one or all annotations shared one, and
			// it is then compared against every annotation.
			if (supportedProperties.contains(AnnotationHost.borderStyleKey) && getPropertiesPanel().getBorderStyleCombo().getSelectedItem() != null) {
				DashStyleRenderer.StrokeStyle sty = (DashStyleRenderer.StrokeStyle) getPropertiesPanel().getBorderStyleCombo().getSelectedItem();

				// Rounded corners are on exactly when the chosen style is not cloud and carries no
				// stroke; a change is recorded only when that flag differs from the annotation's.
				if (((sty.getStyle() != 'C') && (sty.getStroke() == null)) != orig.hasBorder()) {
					changes.put("RoundedCorners", new Boolean((sty.getStyle() != 'C') && (sty.getStroke() == null))); //$NON-NLS-1$
				}
				// Styles are character codes compared directly; 'C' is the only code this class
				// names.
				if (orig.getBorderStyle() != sty.getStyle()) {
					changes.put("BorderStyle", new Character(sty.getStyle())); //$NON-NLS-1$
				}
				if (sty.getScale() != orig.getCloudIntensity()) {
					changes.put("BEIntensity", new Integer(sty.getScale())); //$NON-NLS-1$
				}

				// A blank width field keeps this annotation's own line width, so changing only the
				// dash pattern across a mixed selection keeps each annotation's width.
				float width = PdfUtil.isEmpty(((JSpinner.NumberEditor) getPropertiesPanel().getWidthSpinner().getEditor()).getTextField().getText()) ? orig.getStroke().getLineWidth()
						: PdfUtil.toFloat(getPropertiesPanel().getWidthSpinner().getValue());

				// Without a stroke in the style, a solid stroke of the chosen width is built.
				// Otherwise the style's cap, join, miter limit, dash array and phase are kept and
				// only the width is replaced.
				BasicStroke newStroke = null;
				if (sty.getStroke() == null)
					newStroke = new BasicStroke(width);
				else
					newStroke = new BasicStroke(width, sty.getStroke().getEndCap(), sty.getStroke().getLineJoin(), sty.getStroke().getMiterLimit(), sty.getStroke()
							.getDashArray(), sty.getStroke().getDashPhase());

				// The stroke is compared as a whole, so width and dash changes are both recorded
				// under "Stroke" in this branch, and no separate "Width" change is made.
				if (!PdfUtil.isEqual(((ShapeAnnotation) orig).getStroke(), newStroke)) {
					changes.put("Stroke", newStroke); //$NON-NLS-1$
				}
			} else if (supportedProperties.contains(AnnotationHost.lineWidthKey) && !PdfUtil.isEmpty(((JSpinner.NumberEditor) getPropertiesPanel().getWidthSpinner().getEditor()).getTextField().getText())) {
				// Reached when the border style row is absent or shows mixed styles. A non-blank
				// width is compared as a double with the stroke width and written alone under
				// "Width" as a Double.
				if (PdfUtil.toDouble(getPropertiesPanel().getWidthSpinner().getValue()) != orig.getStroke().getLineWidth()) {
					changes.put("Width", new Double(PdfUtil.toDouble(getPropertiesPanel().getWidthSpinner().getValue()))); //$NON-NLS-1$
				}
			}
			// The text color is compared and written only after the user has changed it, like the
			// outer color.
			if (supportedProperties.contains(AnnotationHost.textColorKey) && textColorChanged) {
				if (!PdfUtil.objectsEqual(getPropertiesPanel().getTextColorButton().getColor(), orig.getTextColor())) {
					changes.put("TextColor", getPropertiesPanel().getTextColorButton().getColor()); //$NON-NLS-1$
				}
			}

			// The fill color follows the same rule: only after a change, and only to annotations
			// whose internal color differs.
			if (supportedProperties.contains(AnnotationHost.internalColorKey) && innerColorChanged) {
				if (!PdfUtil.objectsEqual(getPropertiesPanel().getFillColorButton().getColor(), orig.getInternalColor())) {
					changes.put("InnerColor", getPropertiesPanel().getFillColorButton().getColor()); //$NON-NLS-1$
				}
			}
			if (supportedProperties.contains(AnnotationHost.opacityKey)) {
				if (!PdfUtil.isEmpty(((JSpinner.NumberEditor) getPropertiesPanel().getTransparencySpinner().getEditor()).getTextField().getText())) {
					// Converts the spinner percentage back to opacity, for example 75 becomes (100
					// - 75) / 100 = 0.25, and records a change only when it differs from the
					// annotation's current opacity.
					if (orig.getOpacity() != ((100 - PdfUtil.toFloat(getPropertiesPanel().getTransparencySpinner().getValue())) / 100)) {
						changes.put("Transparency", new Float((100 - PdfUtil.toFloat(getPropertiesPanel().getTransparencySpinner().getValue())) / 100)); //$NON-NLS-1$
					}
				}
			}

			if (supportedProperties.contains(AnnotationHost.fontKey)) {
				// Assumes every selected component is a MarkupComponent whenever the editor
				// property is shared; any other type would cause a ClassCastException here.
				collectTextChanges(changes, (AnnotationEditor) ((MarkupComponent) annotations.get(annNdx)).getTextPane());
			}

			// addRedactionChanges adds nothing in this class; the map is passed in so an override
			// can add entries.
			if (annotationType == ALL_REDACTION_TYPE) {
				addRedactionChanges(changes, orig);
			}

			// The caret size is written under "Width" as an Integer, while the line width branch
			// above writes a Double under the same key.
			if (getDialog() instanceof ToolOptionsDialog) {
				if (!PdfUtil.isEmpty(((JSpinner.NumberEditor) ((ToolOptionsDialog) getDialog()).getSizeSpinner().getEditor()).getTextField().getText())) {
					if (PdfUtil.toInt(((ToolOptionsDialog) getDialog()).getSizeSpinner().getValue()) != ((CaretAnnotation) orig).getWidth()) {
						changes.put("Width", new Integer(PdfUtil.toInt(((ToolOptionsDialog) getDialog()).getSizeSpinner().getValue()))); //$NON-NLS-1$
					}
				}
			}

			// The selected index is the style number written back: with the model order, index 4
			// writes OpenArrow as 4. Index -1 leaves the ending unchanged.
			if (getDialog() instanceof LinePropertiesDialog) {
				if ((((LinePropertiesDialog) getDialog()).getLineStartCombo().getSelectedIndex() != -1)
						&& (orig.getLineStartStyle() != ((LinePropertiesDialog) getDialog()).getLineStartCombo().getSelectedIndex())) {
					changes.put("LineStart", new Integer(((LinePropertiesDialog) getDialog()).getLineStartCombo().getSelectedIndex())); //$NON-NLS-1$
				}
				if ((((LinePropertiesDialog) getDialog()).getLineEndCombo().getSelectedIndex() != -1)
						&& (orig.getLineEndStyle() != ((LinePropertiesDialog) getDialog()).getLineEndCombo().getSelectedIndex())) {
					changes.put("LineEnd", new Integer(((LinePropertiesDialog) getDialog()).getLineEndCombo().getSelectedIndex())); //$NON-NLS-1$
				}
			}

			// Same as for lines, using the polyline combos.
			if (getDialog() instanceof PolylinePropertiesDialog) {
				if ((((PolylinePropertiesDialog) getDialog()).getPolylineStartCombo().getSelectedIndex() != -1)
						&& (orig.getLineStartStyle() != ((PolylinePropertiesDialog) getDialog()).getPolylineStartCombo().getSelectedIndex())) {
					changes.put("LineStart", new Integer(((PolylinePropertiesDialog) getDialog()).getPolylineStartCombo().getSelectedIndex())); //$NON-NLS-1$
				}
				if ((((PolylinePropertiesDialog) getDialog()).getPolylineEndCombo().getSelectedIndex() != -1)
						&& (orig.getLineEndStyle() != ((PolylinePropertiesDialog) getDialog()).getPolylineEndCombo().getSelectedIndex())) {
					changes.put("LineEnd", new Integer(((PolylinePropertiesDialog) getDialog()).getPolylineEndCombo().getSelectedIndex())); //$NON-NLS-1$
				}
			}

			if (getDialog() instanceof StampPropertiesDialog) {
				if (!PdfUtil.isEmpty(((JSpinner.NumberEditor) ((StampPropertiesDialog) getDialog()).getRotationSpinner().getEditor()).getTextField().getText())) {
					// The spinner holds the rotation negated, so it is negated back before
					// comparing and storing.
					if (((RubberStampAnnotation) orig).getRotation() != ((Integer) ((StampPropertiesDialog) getDialog()).getRotationSpinner().getValue()).intValue() * -1) {
						// A spinner value of 90 is stored as a rotation of -90.
						int rot = ((Integer) ((StampPropertiesDialog) getDialog()).getRotationSpinner().getValue()).intValue() * -1;
						changes.put("Rotation", new Integer(rot)); //$NON-NLS-1$
					}
				}
			}

			// A null selection means mixed types were left alone; otherwise the subtype name is
			// written where it differs.
			if (getDialog() instanceof MarkupPropertiesDialog) {
				if (((MarkupPropertiesDialog) getDialog()).getMarkupTypeCombo().getSelectedItem() != null) {
					if (!PdfUtil.objectsEqual(orig.getSubtype(), ((MarkupPropertiesDialog) getDialog()).getMarkupTypeCombo().getSelectedItem())) {
						changes.put("Subtype", ((MarkupPropertiesDialog) getDialog()).getMarkupTypeCombo().getSelectedItem()); //$NON-NLS-1$
					}
				}
			}

			// A marked checkbox means the open states differed and the user did not set it, so
			// nothing is written.
			if (getDialog() instanceof IconPropertiesDialog) {
				if (!((IconPropertiesDialog) getDialog()).getOpenInitiallyCheckBox().isMarked()) {
					if (((IconPropertiesDialog) getDialog()).getOpenInitiallyCheckBox().isSelected() != ((NoteAnnotation) orig).isInitialOpen()) {
						changes.put("InitialOpen", new Boolean(((IconPropertiesDialog) getDialog()).getOpenInitiallyCheckBox().isSelected())); //$NON-NLS-1$
					}
				}
			}

			// Any non-null icon selection is compared by name with each note's icon.
			if (getDialog() instanceof IconPropertiesDialog) {
				if (((IconPropertiesDialog) getDialog()).getIconComboBox().getSelectedItem() != null) {
					if (!PdfUtil.isEqual(((NoteAnnotation) orig).getIconName(), ((IconPropertiesDialog) getDialog()).getIconComboBox().getSelectedItem())) {
						changes.put("IconName", ((IconPropertiesDialog) getDialog()).getIconComboBox().getSelectedItem()); //$NON-NLS-1$
					}
				}
			}

			// Lock state is written only when the lock control applies, and only for annotations
			// whose locked flag differs from the checkbox.
			// The lock control applies when the selection is editable (see updateControls).
			if (!propsUneditable) {
				if (getDialog().getLockedCheckBox().isSelected() != orig.isLocked()) {
					changes.put("Locked", new Boolean(getDialog().getLockedCheckBox().isSelected())); //$NON-NLS-1$
				}
			}

			// Annotations with no differences produce no edit, so the undo group holds only real
			// changes.
			if (changes.size() != 0) {
				// Each edit gets the original annotation, the viewer, the component's page index
				// and its change map.
				edits.add(new AnnotationPropertiesEdit(orig, getViewer(), PdfUtil.toInt(annotations.get(annNdx).getPageIndex()), true, changes));
			}
		}

		CompoundEdit comp;
		// With no changes at all, nothing is recorded and the dialog just closes.
		if (edits.size() > 0) {
			// A PDFException during redo is discarded; the group is still added to the undo
			// manager and the dialog still closes.
			try {
				// If building the group throws, the dialog closes and none of the edits are run or
				// recorded.
				comp = new CompoundEdit(edits);
			} catch (PDFException e) {
				getDialog().dispose();
				return;
			}
			// A custom description is given only when several annotations change; a single edit
			// keeps the group's default.
			if (edits.size() > 1) {
				comp.setEditName(MessageFormat.format(Messages.getString("ChangeAnnotation"), LocalizedStrings.getString("Comments"))); //$NON-NLS-1$ //$NON-NLS-2$
			}
			try {
				// The group's redo runs here, before the group is handed to the undo manager.
				comp.redo();
			} catch (PDFException e) {
			}
			// The group is recorded only when the viewer is a PDFNotesBean; otherwise it is not
			// added for undo.
			if (getViewer() instanceof PDFNotesBean) {
				((PDFNotesBean) getViewer()).getUndoManager().addEdit(comp);
			}
		}
		// Every path through this method ends with the dialog disposed.
		getDialog().dispose();
	}

	/**
	 * Collects the font name, the bold and italic buttons and the size into a FontInfo; the casts
	 * require an AnnotationPropertiesDialog.
	 */
	FontInfo getFontSettings(FreeTextAnnotation annotation) {
		String selFont = (String) ((AnnotationPropertiesDialog) getDialog()).getFontCombo().getSelectedItem();
		boolean bold = false;
		if (((AnnotationPropertiesDialog) getDialog()).getBoldButton().isSelected()) {
			bold = true;
		}

		boolean italic = false;
		if (((AnnotationPropertiesDialog) getDialog()).getItalicButton().isSelected()) {
			italic = true;
		}

		// Font size defaults to 12 when the size combo holds no value.
		float size = 12;
		if (!PdfUtil.isEmpty(((AnnotationPropertiesDialog) getDialog()).getFontSizeCombo().getSelectedItem()))
			size = PdfUtil.toFloat(((AnnotationPropertiesDialog) getDialog()).getFontSizeCombo().getSelectedItem());

		return new FontInfo(selFont, bold, italic, size, 0);
	}

	// ***** Event Handling *****//

	@Override
	protected void addListeners() {
		// The base class listeners are attached first. This class then listens to color buttons
		// for its changed flags and to spinner text fields for focusGained.
		super.addListeners();
		getDialog().getColorButton().addListener(this);
		if (getDialog() instanceof AnnotationPropertiesDialog) {
			getPropertiesPanel().getFillColorButton().addListener(this);
			getPropertiesPanel().getTextColorButton().addListener(this);
		}
		if (getDialog() instanceof AnnotationPropertiesDialog) {
			((JSpinner.NumberEditor) getPropertiesPanel().getWidthSpinner().getEditor()).getTextField().addFocusListener(this);
			((JSpinner.NumberEditor) getPropertiesPanel().getTransparencySpinner().getEditor()).getTextField().addFocusListener(this);
			// The size and rotation fields exist only on their own dialog types, so they get focus
			// listeners only there.
			if (getDialog() instanceof ToolOptionsDialog) {
				((JSpinner.NumberEditor) ((ToolOptionsDialog) getDialog()).getSizeSpinner().getEditor()).getTextField().addFocusListener(this);
			}
			if (getDialog() instanceof StampPropertiesDialog) {
				((JSpinner.NumberEditor) ((StampPropertiesDialog) getDialog()).getRotationSpinner().getEditor()).getTextField().addFocusListener(this);
			}
		}
	}

	@Override
	public void focusGained(FocusEvent e) {
		// Focusing a blank spinner field, which marks mixed values, fills in a starting value so
		// that typing begins from a number; size starts at 1 and the others at 0.
		if ((e.getSource() == ((JSpinner.NumberEditor) getPropertiesPanel().getWidthSpinner().getEditor()).getTextField())
				&& (PdfUtil.isEmpty(((JSpinner.NumberEditor) getPropertiesPanel().getWidthSpinner().getEditor()).getTextField().getText()))) {
			((JSpinner.NumberEditor) getPropertiesPanel().getWidthSpinner().getEditor()).getTextField().setText("0"); //$NON-NLS-1$
		} else if ((e.getSource() == ((JSpinner.NumberEditor) getPropertiesPanel().getTransparencySpinner().getEditor()).getTextField())
				&& (PdfUtil.isEmpty(((JSpinner.NumberEditor) getPropertiesPanel().getTransparencySpinner().getEditor()).getTextField().getText()))) {
			((JSpinner.NumberEditor) getPropertiesPanel().getTransparencySpinner().getEditor()).getTextField().setText("0"); //$NON-NLS-1$
		} else if (getDialog() instanceof ToolOptionsDialog
				&& (e.getSource() == ((JSpinner.NumberEditor) ((ToolOptionsDialog) getDialog()).getSizeSpinner().getEditor()).getTextField())
				&& (PdfUtil.isEmpty(((JSpinner.NumberEditor) ((ToolOptionsDialog) getDialog()).getSizeSpinner().getEditor()).getTextField().getText()))) {
			((JSpinner.NumberEditor) ((ToolOptionsDialog) getDialog()).getSizeSpinner().getEditor()).getTextField().setText("1"); //$NON-NLS-1$
		} else if (getDialog() instanceof StampPropertiesDialog
				&& (e.getSource() == ((JSpinner.NumberEditor) ((StampPropertiesDialog) getDialog()).getRotationSpinner().getEditor()).getTextField())
				&& (PdfUtil.isEmpty(((JSpinner.NumberEditor) ((StampPropertiesDialog) getDialog()).getRotationSpinner().getEditor()).getTextField().getText()))) {
			((JSpinner.NumberEditor) ((StampPropertiesDialog) getDialog()).getRotationSpinner().getEditor()).getTextField().setText("0"); //$NON-NLS-1$
		}
	}

	/**
	 * Nothing happens on focus loss; the field keeps whatever text it has.
	 */
	@Override
	public void focusLost(FocusEvent e) {
	}

	// ***** Combo boxes *****//

	protected void populateComboBoxes() {
		// free text opts
		if (getDialog() instanceof PropertiesDialogControls) {
			// horizontal align
			Vector<Integer> entries = new Vector<Integer>();
			// Alignments are stored as 0, 1 and 2 and shown through LabelRenderer, which pairs
			// each entry with the name at the same position.
			entries.add(new Integer(0));
			entries.add(new Integer(1));
			entries.add(new Integer(2));
			Vector<String> names = new Vector<String>();
			names.add(LocalizedStrings.getString("Left")); //$NON-NLS-1$
			names.add(Messages.getString("Center")); //$NON-NLS-1$
			names.add(LocalizedStrings.getString("Right")); //$NON-NLS-1$
			((PropertiesDialogControls) getDialog()).getHorizontalAlignCombo().setModel(new DefaultComboBoxModel<Integer>(entries));
			((PropertiesDialogControls) getDialog()).getHorizontalAlignCombo().setRenderer(new LabelRenderer(entries, names));

			// vertical align
			entries = new Vector<Integer>();
			entries.add(new Integer(0));
			entries.add(new Integer(1));
			entries.add(new Integer(2));
			names = new Vector<String>();
			names.add(Messages.getString("Top")); //$NON-NLS-1$
			names.add(Messages.getString("Middle")); //$NON-NLS-1$
			names.add(Messages.getString("Bottom")); //$NON-NLS-1$
			((PropertiesDialogControls) getDialog()).getVerticalAlignCombo().setModel(new DefaultComboBoxModel<Integer>(entries));
			((PropertiesDialogControls) getDialog()).getVerticalAlignCombo().setRenderer(new LabelRenderer(entries, names));
		}

		// line opts
		if (getDialog() instanceof LinePropertiesDialog) {
			// Entry order is the style index: populateFields selects by getLineStartStyle and
			// applyChanges writes the selected index back, so inserting an entry would shift every
			// stored style.
			Vector<String> entries = new Vector<String>();
			entries.add("None");
			entries.add("Square");
			entries.add("Circle");
			entries.add("Diamond");
			entries.add("OpenArrow");
			entries.add("ClosedArrow");
			entries.add("Butt");
			entries.add("ROpenArrow");
			entries.add("RClosedArrow");
			entries.add("Slash");
			Vector<String> localizedNames = new Vector<String>();
			localizedNames.add(LocalizedStrings.getString("None")); //$NON-NLS-1$
			localizedNames.add(LocalizedStrings.getString("Square")); //$NON-NLS-1$
			localizedNames.add(LocalizedStrings.getString("Circle")); //$NON-NLS-1$
			localizedNames.add(Messages.getString("Diamond")); //$NON-NLS-1$
			localizedNames.add(Messages.getString("OpenArrow")); //$NON-NLS-1$
			localizedNames.add(Messages.getString("CloseArrow")); //$NON-NLS-1$
			localizedNames.add(Messages.getString("Butt")); //$NON-NLS-1$
			localizedNames.add(Messages.getString("ReverseOpenArrow")); //$NON-NLS-1$
			localizedNames.add(Messages.getString("ReverseClosedArrow")); //$NON-NLS-1$
			localizedNames.add(Messages.getString("Slash")); //$NON-NLS-1$
			((LinePropertiesDialog) getDialog()).getLineStartCombo().setModel(new DefaultComboBoxModel(entries));
			((LinePropertiesDialog) getDialog()).getLineStartCombo().setRenderer(new LabelRenderer(entries, localizedNames));
			((LinePropertiesDialog) getDialog()).getLineEndCombo().setModel(new DefaultComboBoxModel(entries));
			((LinePropertiesDialog) getDialog()).getLineEndCombo().setRenderer(new LabelRenderer(entries, localizedNames));
		}

		// markup opts
		if (getDialog() instanceof MarkupPropertiesDialog) {
			// Entries are the subtype names that populateFields selects and applyChanges writes as
			// "Subtype"; the labels shown come from TextMarkupAnnotation.
			Vector<String> entries = new Vector<String>();
			Vector<String> localizedNames = new Vector<String>();
			entries.add("Highlight");
			entries.add("Underline");
			entries.add("StrikeOut");
			entries.add("Squiggly");
			localizedNames.add(TextMarkupAnnotation.highlightText);
			localizedNames.add(TextMarkupAnnotation.underlineText);
			localizedNames.add(TextMarkupAnnotation.crossOutText);
			localizedNames.add(TextMarkupAnnotation.squigglyText);
			((MarkupPropertiesDialog) getDialog()).getMarkupTypeCombo().setModel(new DefaultComboBoxModel<String>(entries));
			((MarkupPropertiesDialog) getDialog()).getMarkupTypeCombo().setRenderer(new LabelRenderer(entries, localizedNames));
		}

		// polyline opts
		if (getDialog() instanceof PolylinePropertiesDialog) {
			// These are the same ten endings in the same order as for lines, since polyline
			// endings are also stored by index. The polyline border style combo also gets a model
			// built with both cloud and rounded-corner options turned off.
			Vector<String> entries = new Vector<String>();
			entries.add("None");
			entries.add("Square");
			entries.add("Circle");
			entries.add("Diamond");
			entries.add("OpenArrow");
			entries.add("ClosedArrow");
			entries.add("Butt");
			entries.add("ROpenArrow");
			entries.add("RClosedArrow");
			entries.add("Slash");
			Vector<String> localizedNames = new Vector<String>();
			localizedNames.add(LocalizedStrings.getString("None")); //$NON-NLS-1$
			localizedNames.add(LocalizedStrings.getString("Square")); //$NON-NLS-1$
			localizedNames.add(LocalizedStrings.getString("Circle")); //$NON-NLS-1$
			localizedNames.add(Messages.getString("Diamond")); //$NON-NLS-1$
			localizedNames.add(Messages.getString("OpenArrow")); //$NON-NLS-1$
			localizedNames.add(Messages.getString("CloseArrow")); //$NON-NLS-1$
			localizedNames.add(Messages.getString("Butt")); //$NON-NLS-1$
			localizedNames.add(Messages.getString("ReverseOpenArrow")); //$NON-NLS-1$
			localizedNames.add(Messages.getString("ReverseClosedArrow")); //$NON-NLS-1$
			localizedNames.add(Messages.getString("Slash")); //$NON-NLS-1$
			((PolylinePropertiesDialog) getDialog()).getPolylineStartCombo().setModel(new DefaultComboBoxModel<String>(entries));
			((PolylinePropertiesDialog) getDialog()).getPolylineStartCombo().setRenderer(new LabelRenderer(entries, localizedNames));
			((PolylinePropertiesDialog) getDialog()).getPolylineEndCombo().setModel(new DefaultComboBoxModel<String>(entries));
			((PolylinePropertiesDialog) getDialog()).getPolylineEndCombo().setRenderer(new LabelRenderer(entries, localizedNames));

			((PolylinePropertiesDialog) getDialog()).getBorderStyleCombo().setModel(
					new DefaultComboBoxModel<DashStyleRenderer.StrokeStyle>(DashStyleRenderer.createStrokeStyles(false, false)));
			((PolylinePropertiesDialog) getDialog()).getBorderStyleCombo().setRenderer(new DashStyleRenderer());
		}

		if (getDialog() instanceof IconPropertiesDialog) {
			// The entries are icon names, matched against the merged "IconName" and written back
			// unchanged; the capacity of 17 fits the list.
			Vector<String> entries = new Vector<String>(17);
			entries.add("Check");
			entries.add("Checkmark");
			entries.add("Circle");
			entries.add("Comment");
			entries.add("Cross");
			entries.add("CrossHairs");
			entries.add("Help");
			entries.add("Insert");
			entries.add("Key");
			entries.add("NewParagraph");
			entries.add("Note");
			entries.add("Paragraph");
			entries.add("RightArrow");
			entries.add("RightPointer");
			entries.add("Star");
			entries.add("UpArrow");
			entries.add("UpLeftArrow");

			Vector<String> localizedNames = new Vector<String>();
			localizedNames.add(Messages.getString("Check")); //$NON-NLS-1$
			localizedNames.add(Messages.getString("Checkmark")); //$NON-NLS-1$
			localizedNames.add(LocalizedStrings.getString("Circle")); //$NON-NLS-1$
			localizedNames.add(Messages.getString("Comment")); //$NON-NLS-1$
			localizedNames.add(Messages.getString("Cross")); //$NON-NLS-1$
			localizedNames.add(Messages.getString("Crosshairs")); //$NON-NLS-1$
			localizedNames.add(Messages.getString("Help")); //$NON-NLS-1$
			localizedNames.add(Messages.getString("Insert")); //$NON-NLS-1$
			localizedNames.add(Messages.getString("Key")); //$NON-NLS-1$
			localizedNames.add(Messages.getString("NewParagraph")); //$NON-NLS-1$
			localizedNames.add(Messages.getString("Note")); //$NON-NLS-1$
			localizedNames.add(Messages.getString("Paragraph")); //$NON-NLS-1$
			localizedNames.add(Messages.getString("RightArrow")); //$NON-NLS-1$
			localizedNames.add(Messages.getString("RightPointer")); //$NON-NLS-1$
			localizedNames.add(Messages.getString("Star")); //$NON-NLS-1$
			localizedNames.add(Messages.getString("UpArrow")); //$NON-NLS-1$
			localizedNames.add(Messages.getString("UpLeftArrow")); //$NON-NLS-1$

			((IconPropertiesDialog) getDialog()).getIconComboBox().setModel(new DefaultComboBoxModel<String>(entries));
			((IconPropertiesDialog) getDialog()).getIconComboBox().setRenderer(new LabelRenderer(entries, localizedNames));
		}

	}

	/**
	 * True when both strings are empty or both are equal, so null and "" count as the same.
	 */
	private boolean isSameOrEmpty(String s1, String s2) {
		return ((PdfUtil.isEmpty(s1) && PdfUtil.isEmpty(s2)) || PdfUtil.isEqual(s1, s2));
	}

	// ***** Helpers *****//

	/*
	 * Assumes the list holds at least one annotation.
	 */
	@Override
	public BaseAnnotation getAnnotation() {
		// Index 0 is the reference annotation for every value shown and for the casts that pick
		// type-specific values.
		return annotations.get(0).getAnnotation();
	}

	/**
	 * Sets annotationType to a single category shared by every selected annotation, or to null as
	 * soon as two categories mix. Plain free text and callouts combine into
	 * FREE_TEXT_CALLOUT_TYPE, while typewriter free text, edit-only carets, strike-out edits and
	 * dimension polylines drop to the last branch and end with null. Overlay text annotations
	 * combine only with each other into ALL_REDACTION_TYPE.
	 */
	private void determineAnnotationType() {
		Annotation an;
		// With no annotations the loop never runs, and annotationType keeps its prior value, null
		// on a new instance.
		for (int i = 0; i < annotations.size(); i++) {
			an = annotations.get(i).getAnnotation();
			// Example: a callout followed by a plain free text gives ALL_CALLOUT_TYPE and then
			// FREE_TEXT_CALLOUT_TYPE. A free text followed by a callout gives
			// FREE_TEXT_CALLOUT_TYPE, which the callout branch keeps.
			if (an instanceof FreeTextCallout) {
				if (annotationType == null) {
					annotationType = ALL_CALLOUT_TYPE;
				} else if (!PdfUtil.objectsEqual(annotationType, ALL_CALLOUT_TYPE) && !PdfUtil.objectsEqual(annotationType, FREE_TEXT_CALLOUT_TYPE)) {
					// A callout after any category other than the two free text ones ends the scan
					// with null.
					annotationType = null;
					return;
				}
			} else if (an instanceof FreeTextAnnotation && !((FreeTextAnnotation) an).isIntentTypeWriter()
					&& ((annotationType == null) || PdfUtil.objectsEqual(annotationType, ALL_CALLOUT_TYPE) || PdfUtil.objectsEqual(annotationType, FREE_TEXT_CALLOUT_TYPE))) {
				annotationType = FREE_TEXT_CALLOUT_TYPE;
			} else if (an instanceof LineAnnotation && ((annotationType == null) || PdfUtil.objectsEqual(annotationType, ALL_LINE_TYPE))) {
				// Each branch also requires the category so far to be its own, so a line after a
				// stamp falls through to the last branch and ends with null.
				annotationType = ALL_LINE_TYPE;
			} else if (an instanceof RubberStampAnnotation && ((annotationType == null) || PdfUtil.objectsEqual(annotationType, ALL_STAMP_TYPE))) {
				annotationType = ALL_STAMP_TYPE;
			} else if (an instanceof NoteAnnotation && ((annotationType == null) || PdfUtil.objectsEqual(annotationType, ALL_NOTE_TYPE))) {
				annotationType = ALL_NOTE_TYPE;
			} else if (an instanceof CaretAnnotation && !((CaretAnnotation) an).isEditOnly()
					&& ((annotationType == null) || PdfUtil.objectsEqual(annotationType, ALL_CARET_TYPE))) {
				annotationType = ALL_CARET_TYPE;
			} else if (an instanceof TextMarkupAnnotation && !((TextMarkupAnnotation) an).isStrikeOutEdit()
					&& ((annotationType == null) || PdfUtil.objectsEqual(annotationType, ALL_TEXT_MARKUP_NO_REPLACE_TYPE))) {
				annotationType = ALL_TEXT_MARKUP_NO_REPLACE_TYPE;
			} else if (an instanceof PolyLineAnnotation && !((PolyLineAnnotation) an).isIntentDimension()
					&& ((annotationType == null) || annotationType == ALL_POLYLINE_TYPE)) {
				annotationType = ALL_POLYLINE_TYPE;
			} else {
				// Reached by anything without its own category or by a category that differs from
				// the one seen so far; only overlay text annotations in a selection that is empty
				// so far or already all redactions continue.
				if (!(an instanceof OverlayTextAnnotation) || annotationType != null && annotationType != ALL_REDACTION_TYPE) {
					annotationType = null;
					return;
				}
				annotationType = ALL_REDACTION_TYPE;
			}
		}
	}

	/**
	 * The transferables of the first annotation seed the shared keys; mergeProperties receives
	 * them along with the selection and fills propertyValues.
	 */
	private void loadProperties() {
		/* Determine the shared properties */
		supportedProperties = new Vector<AnnotationHost.LineEndingType>(
				getAnnotation().getTransferables());

		// Absent lock and edit flags default to false, so a merge that leaves those keys out gives
		// an unlocked, editable dialog.
		propertyValues = new Hashtable<Object, Object>();

		/* merge the common values of the properties */
		AnnotationMerger.mergeProperties(supportedProperties, propertyValues, annotations, getViewer(), true);

		// if locked
		propsLocked = PdfUtil.toBoolean(propertyValues.get("PropLocked"), false); //$NON-NLS-1$

		// if editable
		propsUneditable = PdfUtil.toBoolean(propertyValues.get("PropUneditable"), false); //$NON-NLS-1$
	}

	protected void createEditorDialog(Window parentWindow) {
		// A null type means a mixed or unsupported selection: a plain dialog is used when no
		// properties are shared, otherwise the generic properties dialog. ALL_REDACTION_TYPE
		// matches no branch here, so no dialog is set by this method for it.
		if (annotationType == null) {
			if (supportedProperties.size() == 0) {
				setDialog(BaseAnnotationDialog.create(parentWindow));
			} else {
				setDialog(AnnotationPropertiesDialog.forWindow(parentWindow));
			}
		} else if (annotationType == ALL_CALLOUT_TYPE || annotationType == FREE_TEXT_CALLOUT_TYPE) {
			setDialog(FreeTextPropertiesDialog.forWindow(parentWindow));

		} else if (annotationType == ALL_CARET_TYPE) {
			setDialog(ToolOptionsDialog.forWindow(parentWindow));
		} else if (annotationType == ALL_LINE_TYPE) {
			setDialog(LinePropertiesDialog.forWindow(parentWindow));
		} else if (annotationType == ALL_STAMP_TYPE) {
			// Stamp dialogs lose their outer color label and button here, before any field is
			// filled.
			setDialog(StampPropertiesDialog.forWindow(parentWindow));
			((StampPropertiesDialog) getDialog()).getColorLabel().setVisible(false);
			((StampPropertiesDialog) getDialog()).getOuterColorButton().setVisible(false);
		} else if (annotationType == ALL_TEXT_MARKUP_NO_REPLACE_TYPE) {
			setDialog(MarkupPropertiesDialog.forWindow(parentWindow));
		} else if (annotationType == ALL_NOTE_TYPE) {
			setDialog(IconPropertiesDialog.forWindow(parentWindow));
		} else if (annotationType == ALL_POLYLINE_TYPE) {
			setDialog(PolylinePropertiesDialog.forWindow(parentWindow));
		}

	}

	@Override
	protected void updateControls() {
		getDialog().getOptionsPanel().setEnabled(!propsUneditable);
		// Controls are enabled only when the selection is editable and the lock box is clear; the
		// lock panel itself depends only on editability.
		setControlsEnabled(!propsUneditable && !getDialog().getLockedCheckBox().isSelected());
	}

	@Override
	public boolean isContentsLocked() {

		Annotation an;
		int i = 0, cnt = annotations.size();

		// True as soon as any selected annotation has locked contents.
		while (i < cnt) {
			an = annotations.get(i).getAnnotation();
			if (an.isLockedContents())
				return true;
			i++;
		}
		return false;
	}

	@Override
	public boolean isDimension() {
		// True as soon as one selected annotation is a dimension line, polyline or polygon; false
		// for an empty selection.
		int i = 0, cnt = annotations.size();

		while (i < cnt) {
			if (isDimensionAnnotation(annotations.get(i).getAnnotation()))
				return true;
			i++;
		}
		return false;
	}

	/**
	 * Only lines, polylines and polygons can be dimension annotations; every other type gives
	 * false.
	 */
	public boolean isDimensionAnnotation(Annotation an) {
		if (an instanceof Line) {
			return ((Line) an).isIntentDimension();
		}
		if (an instanceof Polyline) {
			return ((Polyline) an).isIntentDimension();
		}

		if (an instanceof Polygon) {
			return ((Polygon) an).isIntentDimension();
		}

		return false;
	}

	@Override
	protected boolean canApplyChanges() {
		// An uneditable selection cannot apply changes, whatever the lock box shows.
		return !propsUneditable;
	}

	/*
	 * Disables or enables all controls in the dialog
	 */
	@Override
	public void setControlsEnabled(boolean enabled) {
		// The base class handles the shared controls first. Each dialog type then switches its own
		// controls, each checked by instanceof, since one dialog may pass several of these checks.
		super.setControlsEnabled(enabled);

		if (getDialog() instanceof AnnotationPropertiesDialog) {
			getPropertiesPanel().getWidthSpinner().setEnabled(enabled);
			getPropertiesPanel().getTransparencySpinner().setEnabled(enabled);
			getPropertiesPanel().getColorButton().setEnabled(enabled);
			getPropertiesPanel().getFillColorButton().setEnabled(enabled);
			getPropertiesPanel().getBorderStyleCombo().setEnabled(enabled);
			getPropertiesPanel().getFontCombo().setEnabled(enabled);
			getPropertiesPanel().getFontSizeCombo().setEnabled(enabled);
			getPropertiesPanel().getTextColorButton().setEnabled(enabled);
			getPropertiesPanel().getBoldButton().setEnabled(enabled);
			getPropertiesPanel().getItalicButton().setEnabled(enabled);
		}
		if (getDialog() instanceof PropertiesDialogControls) {
			((PropertiesDialogControls) getDialog()).getHorizontalAlignCombo().setEnabled(enabled);
			((PropertiesDialogControls) getDialog()).getVerticalAlignCombo().setEnabled(enabled);
		}
		if (getDialog() instanceof ToolOptionsDialog) {
			((ToolOptionsDialog) getDialog()).getSizeSpinner().setEnabled(enabled);
		}
		if (getDialog() instanceof LinePropertiesDialog) {
			((LinePropertiesDialog) getDialog()).getLineEndCombo().setEnabled(enabled);
			((LinePropertiesDialog) getDialog()).getLineStartCombo().setEnabled(enabled);
		}
		if (getDialog() instanceof StampPropertiesDialog) {
			((StampPropertiesDialog) getDialog()).getRotationSpinner().setEnabled(enabled);
		}
		if (getDialog() instanceof MarkupPropertiesDialog) {
			((MarkupPropertiesDialog) getDialog()).getMarkupTypeCombo().setEnabled(enabled);
		}

		if (getDialog() instanceof IconPropertiesDialog) {
			((IconPropertiesDialog) getDialog()).getOpenInitiallyCheckBox().setEnabled(enabled);
			((IconPropertiesDialog) getDialog()).getIconComboBox().setEnabled(enabled);
		}
	}

	/* ++++++ editor listener methods +++++++ */
	@Override
	public void onColorChanged(ColorButton source) {
		// The changed flags make apply write a color only after the user has changed it, so
		// opening a mixed selection and pressing OK leaves each annotation's own color in place.
		if (source == getDialog().getColorButton())
			outerColorChanged = true;
		else if (getDialog() instanceof AnnotationPropertiesDialog && source == getPropertiesPanel().getFillColorButton())
			innerColorChanged = true;
		else if (getDialog() instanceof AnnotationPropertiesDialog && source == getPropertiesPanel().getTextColorButton())
			textColorChanged = true;
	}

	/* ++++++ editor listener methods end +++++++ */

	private AnnotationPropertiesDialog getPropertiesPanel() {
		// Casts unconditionally; callers that may run with another dialog type check instanceof
		// AnnotationPropertiesDialog first.
		return (AnnotationPropertiesDialog) getDialog();
	}

	/**
	 * Extension point called from populateFields for the redaction category; this class fills no
	 * fields in it.
	 */
	protected void populateRedactionFields() {
	}

	/**
	 * Called once per annotation from applyChanges in the redaction category. Entries put into the
	 * changes map become part of that annotation's edit.
	 */
	protected void addRedactionChanges(HashMap<String, Object> changes, BaseAnnotation originalAnnotation) {
	}

}
