/*
 * Runs the properties dialog for one file attachment annotation. show first attaches a chosen file
 * if the annotation has none. It then fills a new dialog from the annotation, registers this
 * object on the dialog's buttons and shows the dialog. The button handler gathers the changed
 * properties into a map and applies them as one AnnotationPropertiesEdit. It stores the outcome in
 * result, which show then returns. show must run before any button event, because the handler
 * reads the fields that show sets.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.appearance.FileAttachmentAnnotation;
import com.solvalio.pdf.annotations.support.FileSource;
import com.solvalio.pdf.dialogs.FileDialogs;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.PermissionChecks;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.edit.AnnotationPropertiesEdit;
import com.solvalio.pdfNotes.settings.FileAttachmentTool;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;

/**
 * Shows the properties dialog of a file attachment annotation and handles its
 * buttons; only the color, the transparency and the icon are edited.
 */

public class FileAttachmentPropertiesController implements ActionListener {

    /**
     * Created anew by each show call and disposed by the handler on save or cancel.
     */
    protected FileAttachmentPropertiesDialog dialog;

    private FileAttachmentAnnotation annotation;

    private static final String CANCEL_COMMAND = "Cancel";
    private static final String SAVE_COMMAND = "Save";

    /**
     * Set to 0 by save and to -1 by cancel; show returns it once the dialog is no longer visible.
     */
    private int result = -1;
    private PDFViewerBean viewer = null;
    /**
     * Copied from show's arguments so the handler builds the edit with the same page and the same
     * undo choice.
     */
    private int pageIndex = 0;
    private boolean recordUndo = false;

    /**
     * This method allows setting the different properties of an annotation allowing the user
     * to select the attached file
     */
    public int show(Window frame, PDFViewerBean viewer, int pageIndex, boolean recordUndo, FileAttachmentAnnotation annotation, String title) {
	// A new annotation with no file yet asks for one first; cancelling the chooser returns -1
	// without opening the dialog.
	if (annotation.getFileName() == null) { // no file attached yet
	    // The chooser is parented to the owner window, and a null return is treated as an abort.
	    File file = FileDialogs.chooseFile((Component) frame, null, true, FileDialogs.ALL_FILES, (String[]) null, null);
	    if (file == null) {
		// Abort
		return -1;
	    }

	    // Only the bare file name, without its directory, becomes both the displayed name and the
	    // popup text.
	    annotation.setFileName(file.getName());
	    annotation.setPopupText(file.getName());

	    try {
		// Creation and modification dates are both set to the file's last modified time; a
		// PDFException is reported and returns -1 without opening the dialog.
		annotation.setFileSpec(new FileSource(file), new Date(file.lastModified()), new Date(file.lastModified()));
	    } catch (PDFException e) {
		JOptionPane.showMessageDialog(frame, e.getMessage(), title, JOptionPane.ERROR_MESSAGE);
		return -1;
	    }
	}
	
	this.annotation = annotation;
	
	// A fresh dialog per call, so the listeners added below belong to this dialog instance only.
	dialog = FileAttachmentPropertiesDialog.create(frame);
	dialog.setTitle(title);
	
	this.viewer = viewer;
	this.pageIndex = pageIndex;
	this.recordUndo = recordUndo;
	// The model is filled before the selection is set further down, so the annotation's current
	// icon name can be selected from it.
	dialog.getIconCombo().setModel(new DefaultComboBoxModel<String>(FileAttachmentAnnotation.getIconNames()));

	// The field shows transparency in percent, so an opacity of 0.25 appears as 75.
	dialog.getTransparencySpinner().setValue(new Integer(Math.round((1 - annotation.getOpacity()) * 100f)));
	dialog.getFilenameLabel().setText(annotation.getFileName());
	dialog.getIconCombo().setSelectedItem(annotation.getIconName());
	// An annotation without a color shows white in the picker.
	if (annotation.getColor() == null) {
	    dialog.getIconColorPicker().setColor(Color.white);
	} else {
	    dialog.getIconColorPicker().setColor(annotation.getColor());
	}

	dialog.getCancelButton().setActionCommand(CANCEL_COMMAND);
	dialog.getCancelButton().addActionListener(this);
	dialog.getOkButton().setActionCommand(SAVE_COMMAND);
	dialog.getOkButton().addActionListener(this);

        // Without edit permission the color, transparency and save controls are disabled, so only
        // cancel closes the dialog.
        boolean editable = PermissionChecks.isAnnotationEditable(annotation, viewer.getDocument());
        dialog.getIconColorPicker().setEnabled(editable);
        dialog.getTransparencySpinner().setEnabled(editable);
        dialog.getOkButton().setEnabled(editable);
        
	dialog.pack();
	dialog.setLocationRelativeTo(frame);
	// The dialog is shown before returning so that result holds what the button handler set; it
	// stays -1 if the dialog is closed another way.
	dialog.setVisible(true);
	
	return result;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
	// Commands are compared by reference, which works because the buttons were given these same
	// constants.
	if (ae.getActionCommand() == SAVE_COMMAND) {
	    
	    // At 95 percent or more the annotation is nearly invisible, so saving needs an explicit
	    // confirmation.
	    if (PdfUtil.toFloat(dialog.getTransparencySpinner().getValue()) >= 95.0f) {
		// Any answer other than OK leaves the dialog open with nothing applied.
		int saveAccept = MessageDialog.showConfirm(dialog, 
			com.solvalio.pdfNotes.resources.Resources.bundle.getString("transparencywarning"), 
			JOptionPane.OK_CANCEL_OPTION);
		if (saveAccept != JOptionPane.OK_OPTION) {
		    //unless user confirms otherwise, do not do anything
		    return;
		}
	    }
	    
	    // Keys used here are OuterColor, Transparency and IconName, each holding the new value
	    // from the dialog.
	    Map<String, Object> map = new HashMap<String, Object>(); 
	    
	    // Colors are compared through PdfUtil.areEqual instead of equals, since the annotation
	    // color may be null, as the picker setup in show allows.
	    if(!PdfUtil.areEqual(dialog.getIconColorPicker().getColor(), annotation.getColor())) {
		map.put("OuterColor", dialog.getIconColorPicker().getColor());
	    }
	    
	    // Only changed properties go into the map; a transparency of 30 is stored as an opacity of
	    // 0.7.
	    if (annotation.getOpacity() != (100 - PdfUtil.toFloat(dialog.getTransparencySpinner().getValue())) / 100f)
		map.put("Transparency", new Float((100 - PdfUtil.toFloat(dialog.getTransparencySpinner().getValue())) / 100f));
	    
	    // The selected item is cast to String, because show filled the combo with a String model
	    // of icon names.
	    if (!PdfUtil.areEqual((Object)annotation.getIconName(), (Object) (String)dialog.getIconCombo().getSelectedItem())) {
		map.put("IconName", (String) dialog.getIconCombo().getSelectedItem());
	    }
	    
	    //we create the edit only if something changes
    	    if (map.size() != 0) {
    		// recordUndo is passed to the edit as well as deciding below whether the edit goes to
    		// the undo manager.
    		AnnotationPropertiesEdit edit = new AnnotationPropertiesEdit(annotation, viewer, pageIndex, recordUndo, map);
    		// The edit is applied right away and added to undo only when asked and when the viewer
    		// is a notes bean.
    		edit.redoEdit();
    		if (viewer instanceof PDFNotesBean && recordUndo) {
    		    ((PDFNotesBean) viewer).getUndoManager().addEdit(edit);
    		}
	    }
	    
	    // The chosen transparency becomes the tool default even when nothing on the annotation
	    // changed.
	    FileAttachmentTool.setDefaultTransparency(PdfUtil.toInt(dialog.getTransparencySpinner().getValue()));
	    
	    // Only this path reports success; a declined confirmation above returns before reaching
	    // it.
	    result = 0;
	    dialog.dispose();
	    
	} else if (ae.getActionCommand() == CANCEL_COMMAND) {
	    // Cancel applies nothing from the dialog, but a file attached earlier in show stays set on
	    // the annotation.
	    result = -1;
	    dialog.dispose();
	}
    }
}
