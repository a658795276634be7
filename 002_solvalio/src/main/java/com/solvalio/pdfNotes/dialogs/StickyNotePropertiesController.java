/*
 * Drives the properties dialog for sticky-note annotations, either to edit an existing note or to
 * choose defaults for new ones. The two show methods fill an IconPropertiesDialog from the note or
 * from StickyNoteTool's stored defaults, register listeners and show it. actionPerformed then
 * handles Ok or Cancel and sets the result that the show methods return once setVisible comes
 * back. On Ok, only the properties that changed are gathered into a map and applied as one
 * AnnotationPropertiesEdit. Tool defaults and tool preferences are then written back to
 * StickyNoteTool.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.Layer;
import com.solvalio.pdf.annotations.appearance.NoteAnnotation;
import com.solvalio.pdf.print.LabelRenderer;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfNotes.edit.AnnotationPropertiesEdit;
import com.solvalio.pdfNotes.settings.StickyNoteTool;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.layers.VisibilityGroup;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;

public class StickyNotePropertiesController extends AnnotationDialogBase implements ActionListener {
	/**
	 * -1 means the dialog was cancelled. 0 means the dialog completed
	 * successfully.
	 */
	private int result = -1;
	/**
	 * Page of the edited note, passed to the AnnotationPropertiesEdit built on Ok.
	 */
	private int pageIndex = 0;
	/**
	 * When true, the applied edit is also registered with the undo manager, provided the viewer is
	 * a PDFNotesBean.
	 */
	private boolean undoable = false;

	/**
	 * The annotation, dialog, viewer and page must all be set here before actionPerformed runs,
	 * because its Ok branch reads each of them.
	 */
	public int showEditDialog(Window owner, PDFViewerBean viewerBean, int page, boolean undoable,
			NoteAnnotation note, String dialogTitle) {
		setAnnotation(note);
		setDialog(IconPropertiesDialog.forWindow(owner));
		getDialog().setTitle(dialogTitle);
		setViewer(viewerBean);
		this.pageIndex = page;
		this.undoable = undoable;

		// Icons must be populated before the note's icon is selected, or the selection would be
		// lost when the model is replaced.
		populateIconChoices();

		((IconPropertiesDialog) getDialog()).getIconComboBox().setSelectedItem(((NoteAnnotation) getAnnotation()).getIconName());
		getDialog().getToolSelectionCheckBox().setSelected(StickyNoteTool.isToolSticky());
		getDialog().getShowPropDialogCheckBox().setSelected(StickyNoteTool.isShowPropDialog());
		// The spinner shows transparency as a percentage, not opacity; for example, opacity 0.25
		// gives round(100 * 0.75) = 75.
		getDialog().getCommentArea().setText(note.getContents());
		((IconPropertiesDialog) getDialog()).getOpenInitiallyCheckBox().setSelected(note.isInitialOpen());
		((IconPropertiesDialog) getDialog()).getOpacitySpinner()
				.setValue(new Integer(Math.round(100 * (1.0f - note.getOpacity()))));

		((IconPropertiesDialog) getDialog()).getColorChooser().setColor(note.getColor());

		loadFromAnnotation();
		addListeners();
		updateControls();

		getDialog().pack();

		getDialog().setLocationRelativeTo(owner);

		getDialog().setVisible(true);

		// Stays -1 unless the Ok branch of actionPerformed finished before setVisible returned.
		return result;
	}

	/**
	 * The combo model holds the internal icon names, and LabelRenderer shows the localized label
	 * at the same index. Both vectors must therefore keep the same 17 entries in the same order.
	 */
	private void populateIconChoices() {
		Vector<String> iconNames = new Vector<String>(17);

		iconNames.add("Check");
		iconNames.add("Checkmark");
		iconNames.add("Circle");
		iconNames.add("Comment");
		iconNames.add("Cross");
		iconNames.add("CrossHairs");
		iconNames.add("Help");
		iconNames.add("Insert");
		iconNames.add("Key");
		iconNames.add("NewParagraph");
		iconNames.add("Note");
		iconNames.add("Paragraph");
		iconNames.add("RightArrow");
		iconNames.add("RightPointer");
		iconNames.add("Star");
		iconNames.add("UpArrow");
		iconNames.add("UpLeftArrow");
		Vector<String> iconLabels = new Vector<String>();
		iconLabels.add(Messages.getString("Check"));
		iconLabels.add(Messages.getString("Checkmark"));
		iconLabels.add(LocalizedStrings.getString("Circle"));
		iconLabels.add(Messages.getString("Comment"));
		iconLabels.add(Messages.getString("Cross"));
		iconLabels.add(Messages.getString("Crosshairs"));
		iconLabels.add(Messages.getString("Help"));
		iconLabels.add(Messages.getString("Insert"));
		iconLabels.add(Messages.getString("Key"));
		iconLabels.add(Messages.getString("NewParagraph"));
		iconLabels.add(Messages.getString("Note"));
		iconLabels.add(Messages.getString("Paragraph"));
		iconLabels.add(Messages.getString("RightArrow"));
		iconLabels.add(Messages.getString("RightPointer"));
		iconLabels.add(Messages.getString("Star"));
		iconLabels.add(Messages.getString("UpArrow"));
		iconLabels.add(Messages.getString("UpLeftArrow"));

		((IconPropertiesDialog) getDialog()).getIconComboBox().setModel(new DefaultComboBoxModel<String>(iconNames));
		((IconPropertiesDialog) getDialog()).getIconComboBox().setRenderer(new LabelRenderer(iconNames, iconLabels));
	}

	/**
	 * No annotation is set here, so on Ok the property block is skipped if none was set earlier,
	 * and only the tool defaults and preferences are stored.
	 */
	public int showNewDialog(Window owner, String dialogTitle) {
		setDialog(IconPropertiesDialog.forWindow(owner));
		getDialog().setTitle(dialogTitle);
		((IconPropertiesDialog) getDialog()).getOpenInitiallyCheckBox().setSelected(StickyNoteTool.isDefaultInitiallyOpen());
		((IconPropertiesDialog) getDialog()).getOpacitySpinner().setValue(new Integer(StickyNoteTool.getDefaultTransparency()));
		((IconPropertiesDialog) getDialog()).getColorChooser().setColor(StickyNoteTool.getDefaultColor());
		((IconPropertiesDialog) getDialog()).getIconComboBox().setSelectedItem(StickyNoteTool.getDefaultIconName());
		getDialog().getToolSelectionCheckBox().setSelected(StickyNoteTool.isToolSticky());
		getDialog().getShowPropDialogCheckBox().setSelected(StickyNoteTool.isShowPropDialog());
		// Setting a new DefaultComboBoxModel replaces any earlier selection, so the default icon
		// is selected again on the next line.
		populateIconChoices();
		((IconPropertiesDialog) getDialog()).getIconComboBox().setSelectedItem(StickyNoteTool.getDefaultIconName());
		addListeners();

		// In this layout the opacity spinner holds the stored default transparency percentage
		// directly, with no conversion from opacity.
		getDialog().showMinimalLayout();

		getDialog().pack();

		getDialog().setLocationRelativeTo(owner);

		getDialog().setVisible(true);

		return result;
	}

	@Override
	public void setControlsEnabled(boolean enabled) {
		// Adds the four icon-specific controls on top of those the base class toggles.
		super.setControlsEnabled(enabled);
		((IconPropertiesDialog) getDialog()).getIconComboBox().setEnabled(enabled);
		((IconPropertiesDialog) getDialog()).getOpenInitiallyCheckBox().setEnabled(enabled);
		((IconPropertiesDialog) getDialog()).getOpacitySpinner().setEnabled(enabled);
		((IconPropertiesDialog) getDialog()).getColorChooser().setEnabled(enabled);
	}

	/**
	 * Applies the changes the user made in the dialog, or cancels them, and
	 * closes the dialog.
	 */
	public void actionPerformed(ActionEvent event) {
		// Any command other than Ok or Cancel leaves the result and the dialog untouched.
		if (event.getActionCommand() == "Ok") { //$NON-NLS-1$
			// A value of 95 or more means an opacity of 0.05 or less. If the user declines the
			// warning, the method returns with the dialog still open and the result unchanged.
			if (PdfUtil.toFloat(((IconPropertiesDialog) getDialog()).getOpacitySpinner().getValue()) >= 95.0f) {
				if (MessageDialog.showConfirm(getDialog(), Messages.getString("transparencywarning"),
						JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
					return;
				}
			}

			if (getAnnotation() != null) {
				// Only changed values go into this map, so an untouched dialog produces no edit.
				Map<String, Object> props = new HashMap<String, Object>();
				collectLockChange(props);

				if (!((IconPropertiesDialog) getDialog()).getColorChooser().getColor().equals(getAnnotation().getColor())) {
					props.put("OuterColor", ((IconPropertiesDialog) getDialog()).getColorChooser().getColor());
				}

				// The text counts as changed only if it differs and at least one side is
				// non-empty. A null or empty comment left empty adds nothing.
				if (!PdfUtil.isEqual(getAnnotation().getContents(), getDialog().getCommentArea().getText())
						&& (!PdfUtil.isEmpty((Object) getAnnotation().getContents())
								|| !PdfUtil.isEmpty((Object) getDialog().getCommentArea().getText()))) {
					props.put("Contens", getDialog().getCommentArea().getText());
				}

				if (((NoteAnnotation) getAnnotation()).isInitialOpen() != ((IconPropertiesDialog) getDialog())
						.getOpenInitiallyCheckBox().isSelected()) {
					props.put("InitialOpen", new Boolean(
							((IconPropertiesDialog) getDialog()).getOpenInitiallyCheckBox().isSelected()));
				}

				// This converts the spinner back to opacity, for example 75 gives (100 - 75) / 100
				// = 0.25. The comparison is an exact float match.
				if (getAnnotation().getOpacity() != (100.0f - PdfUtil.toFloat(((IconPropertiesDialog) getDialog())
						.getOpacitySpinner().getValue())) / 100.0f) {
					props.put("Transparency",
							new Float((100.0f - PdfUtil.toFloat(((IconPropertiesDialog) getDialog()).getOpacitySpinner()
									.getValue())) / 100.0f));
				}

				if (!PdfUtil.isEqual(getAnnotation().getCreator(), getDialog().getAuthorField().getText())) {
					props.put("Creator", getDialog().getAuthorField().getText());
				}
				if (!PdfUtil.isEqual(getAnnotation().getSubject(), getDialog().getSubjectField().getText())) {
					props.put("Subject", getDialog().getSubjectField().getText());
				}

				Object layerSelection = getDialog().getLayerComboBox().getSelectedItem();
				// layerNone stores null, which clears the visibility group. zoomNoChange leaves
				// the layer out of the map, and any Layer is wrapped in a new VisibilityGroup.
				if (layerSelection == layerNone) {
					props.put("LayerVisibility", null);
				} else if (layerSelection == zoomNoChange) {
				} else if (layerSelection instanceof Layer) {
					props.put("LayerVisibility", new VisibilityGroup((Layer) layerSelection));
				}

				if (!PdfUtil.isEqual(((NoteAnnotation) getAnnotation()).getIconName(), ((IconPropertiesDialog) getDialog())
						.getIconComboBox().getSelectedItem())) {
					props.put("IconName",
							((IconPropertiesDialog) getDialog()).getIconComboBox().getSelectedItem());
				}

				if (props.size() != 0) {
					AnnotationPropertiesEdit edit = new AnnotationPropertiesEdit(getAnnotation(), getViewer(),
							pageIndex, undoable, props);
					// The edit is applied at once through redoEdit. The same object is what undo
					// later reverses.
					edit.redoEdit();

					if (getViewer() instanceof PDFNotesBean && undoable) {
						((PDFNotesBean) getViewer()).getUndoManager().addEdit(edit);
					}
				}
			}

			// When the save-as-default checkbox is hidden, the defaults are always written.
			// Transparency is stored as the raw spinner percentage, not as opacity.
			if (getDialog().getSaveAsDefaultCheckBox().isSelected() || !getDialog().getSaveAsDefaultCheckBox().isVisible()) {
				StickyNoteTool.setDefaultColor(((IconPropertiesDialog) getDialog()).getColorChooser().getColor());
				StickyNoteTool.setDefaultTransparency(PdfUtil.toInt(((IconPropertiesDialog) getDialog())
						.getOpacitySpinner().getValue()));
				StickyNoteTool
						.setDefaultInitiallyOpen(((IconPropertiesDialog) getDialog()).getOpenInitiallyCheckBox().isSelected());
				StickyNoteTool.setDefaultIconName((String) ((IconPropertiesDialog) getDialog()).getIconComboBox()
						.getSelectedItem());
			}

			// These two tool preferences are stored on every Ok, whether or not defaults were
			// saved.
			StickyNoteTool.setToolSticky(getDialog().getToolSelectionCheckBox().isSelected());
			StickyNoteTool.setShowPropDialog(getDialog().getShowPropDialogCheckBox().isSelected());

			// Signals success to whichever show method is waiting on setVisible.
			result = 0;
			getDialog().dispose();

		} else if (event.getActionCommand() == "Cancel") { //$NON-NLS-1$
			result = -1;
			getDialog().dispose();
		}
	}
}
