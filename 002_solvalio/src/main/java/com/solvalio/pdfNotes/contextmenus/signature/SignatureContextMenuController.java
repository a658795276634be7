package com.solvalio.pdfNotes.contextmenus.signature;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.actions.WidgetComponent;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.annotations.appearance.SignatureWidget;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.PermissionChecks;
import com.solvalio.pdf.form.SignatureField;
import com.solvalio.pdf.form.field.SignatureField2;
import com.solvalio.pdf.permissions.AllPDFPermissions;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.contextmenus.SignatureContextMenuNotes;
import com.solvalio.pdfNotes.common.NoteStrings;
import com.solvalio.pdfNotes.panels.sidebar.SignatureActionPanel;
import com.solvalio.pdfNotes.dialogs.AnnotationActions;
import com.solvalio.pdfNotes.dialogs.SignatureComponent;
import com.solvalio.pdfNotes.settings.SignatureTool;
import com.solvalio.pdfViewer.contextmenus.SignatureContextMenu;
import com.solvalio.pdfViewer.contextmenus.handlers.SignatureContextMenuHandler;

import java.awt.event.ActionEvent;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Context menu for signature fields.
 *
 */
public class SignatureContextMenuController extends SignatureContextMenuHandler implements PopupMenuListener {
	private static final String APPLY_SIGNATURE_COMMAND = "SigFieldApplySignature"; //$NON-NLS-1$
	private static final String APPLY_CERTIFYING_SIGNATURE_COMMAND = "SigFieldApplyCertifyingSignature"; //$NON-NLS-1$
	private static final String CLEAR_SIGNATURE_COMMAND = "SigFieldClearSignature"; //$NON-NLS-1$
	private static final String FIELD_EDIT_COMMAND = "FieldEdit"; //$NON-NLS-1$
	private static final String DELETE_COMMAND = "Delete"; //$NON-NLS-1$

	/**
	 * Controller for generating and detecting actions on the menu.
	 *
	 * @param viewer The PDFViewer for performing actions on the PDF.
	 */
	public SignatureContextMenuController(PDFNotesBean viewer) {
		super(viewer);
	}

	/**
	 * Generate the context menu and attach the listener.
	 */
	@Override
	public SignatureContextMenu getContextMenu() {

		// The menu is built once and its action listeners are attached only then, so repeated
		// calls never register duplicate item listeners.
		if (menu == null) {
			menu = new SignatureContextMenuNotes(viewer);
			attachDetailsListener();
		}

		// keep this listener at the end of the popup menu's listener list
		PopupMenuListener[] popupMenuListeners = menu.getPopupMenu().getPopupMenuListeners();
		if (popupMenuListeners != null) {
			// Moves this listener to the end on every call, so listeners added to the popup after
			// an earlier call do not end up behind it. An empty listener list is left as it is.
			if (popupMenuListeners.length > 0 && popupMenuListeners[popupMenuListeners.length - 1] != this) {
				menu.getPopupMenu().removePopupMenuListener(this);
				menu.getPopupMenu().addPopupMenuListener(this);
			}
		}

		return menu;
	}

	@Override
	protected void attachDetailsListener() {
		super.attachDetailsListener();
		SignatureContextMenuNotes notesMenu = (SignatureContextMenuNotes) menu;

		notesMenu.getDeleteMenuItem().setActionCommand(DELETE_COMMAND);
		notesMenu.getDeleteMenuItem().addActionListener(this);
		notesMenu.getSigFieldApplySignatureMenuItem().setActionCommand(APPLY_SIGNATURE_COMMAND);
		notesMenu.getSigFieldApplySignatureMenuItem().addActionListener(this);
		notesMenu.getSigFieldApplyCertifyingSignatureMenuItem().setActionCommand(APPLY_CERTIFYING_SIGNATURE_COMMAND);
		notesMenu.getSigFieldApplyCertifyingSignatureMenuItem().addActionListener(this);
		notesMenu.getSigFieldClearSignatureMenuItem().setActionCommand(CLEAR_SIGNATURE_COMMAND);
		notesMenu.getSigFieldClearSignatureMenuItem().addActionListener(this);
		notesMenu.getSigFieldEdit().setActionCommand(FIELD_EDIT_COMMAND);
		notesMenu.getSigFieldEdit().addActionListener(this);
	}

	/**
	 * Activated when an action is selected from the menu.
	 *
	 * @param e Containing the source of the action and the command.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Commands are compared by reference, so they only match because each menu item's command
		// was set from these same constants.
		if (e.getActionCommand() == DELETE_COMMAND) {
			AnnotationActions annotationManager = (AnnotationActions) viewer.getAnnotationManager();
			WidgetComponent fieldWidget = getWidget();

			// deleteSelected acts on the current selection, so the field's widget is selected
			// first if it is not already.
			if (!annotationManager.isSelected(fieldWidget))
				annotationManager.selectAnnotationComponent(fieldWidget);

			annotationManager.deleteSelected();
		} else if (e.getActionCommand() == CLEAR_SIGNATURE_COMMAND) {
			SignatureField field = (SignatureField) getFormField();
			if (field != null) {
				// Clears only a field that is signed and only when the confirm dialog returns 0.
				if (field.hasBeenSigned() && MessageDialog.showConfirm(viewer, NoteStrings.bundle.getString("ConfirmSignClear"), MessageDialog.CONTINUE_CANCEL) == 0) {//$NON-NLS-1$
					field.clearSignature();
				}

				// The signature panel's entry is refreshed, whether or not anything was cleared
				// (the viewer does not move a cleared field to the unsigned ones on its own).
				// The cast requires a SignatureActionPanel.
				((SignatureActionPanel) viewer.getSignaturePanel()).refreshSignatureField((SignatureField2) field);
			}
		} else if (e.getActionCommand() == APPLY_SIGNATURE_COMMAND) {
			SignatureField field = (SignatureField) getFormField();
			if (field != null && !field.hasBeenSigned()) {
				try {
					((PDFNotesBean) viewer).signDocument(field);
				} catch (PDFException ex) {
					MessageDialog.showErrorWithException(viewer, NoteStrings.bundle.getString("ApplySignature"), ex.getMessage(), ex);//$NON-NLS-1$
				}
			}
		} else if (e.getActionCommand() == APPLY_CERTIFYING_SIGNATURE_COMMAND) {
			// Same as a plain signature, but passes true to signDocument. A PDFException is shown
			// in an error dialog instead of propagating.
			SignatureField field = (SignatureField) getFormField();
			if (field != null && !field.hasBeenSigned()) {
				try {
					((PDFNotesBean) viewer).signDocument(field, true);
				} catch (PDFException ex) {
					MessageDialog.showErrorWithException(viewer, NoteStrings.bundle.getString("ApplySignature"), ex.getMessage(), ex);//$NON-NLS-1$
				}
			}
		} else if (e.getActionCommand() == FIELD_EDIT_COMMAND) {
			WidgetComponent fieldWidget = getWidget();
			// The instanceof test also rejects a null widget. Move shows the widget's handles
			// (SignatureComponent.activate), which drag it to its new place.
			if (fieldWidget instanceof WidgetComponent) {
				viewer.selectAnnotation(fieldWidget.getAnnotation());
				((SignatureComponent) fieldWidget).activate();
			}
		} else
			super.actionPerformed(e);
	}

	/*
	 * Update the state of the menu item based on the selected annotation.
	 */
	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		SignatureField field = (SignatureField) getFormField();
		// Assumes a non-null field with at least one widget. The first widget alone decides the
		// editable and signable state.
		FormWidget widget = (FormWidget) field.getWidgets().get(0);
		boolean canEdit = !widget.isReadOnly() && !widget.isLocked() && PermissionChecks.allowsChangeDocument(viewer.getDocument());

		SignatureContextMenuNotes notesMenu = (SignatureContextMenuNotes) menu;

		// check permissions to enable fill form fields
		AllPDFPermissions pdfPermissions = viewer.getDocument().getPDFPermissions();

		// Without usage rights, filling is allowed.
		boolean allowFilling = true;
		if (pdfPermissions.getUsageRightsPermissions() != null) {
			allowFilling = pdfPermissions.getUsageRightsPermissions().isFillFormFieldsAllowed();
		}

		// clearing a signature requires the fill-in usage right
		notesMenu.getSigFieldClearSignatureMenuItem().setEnabled(allowFilling && SignatureTool.isAllowSign() && field.hasBeenSigned());

		boolean fillFieldsAllowed = pdfPermissions.isFillFormFieldsAllowed(true);
		notesMenu.getSigFieldApplySignatureMenuItem().setEnabled(fillFieldsAllowed && SignatureTool.isAllowSign() && !field.hasBeenSigned() && isSignable(widget));
		notesMenu.getSigFieldApplyCertifyingSignatureMenuItem().setEnabled(fillFieldsAllowed && SignatureTool.isAllowSign() 
				&& !field.hasBeenSigned() && isSignable(widget));

		// check permissions to create and modify fields
		boolean modifyFieldsAllowed = pdfPermissions.isCreateModifyFieldsAllowed(true);

		// Edit and Delete share one rule: a signed field can be neither edited nor deleted.
		notesMenu.getSigFieldEdit().setEnabled(modifyFieldsAllowed && canEdit && !field.hasBeenSigned());
		notesMenu.getDeleteMenuItem().setEnabled(modifyFieldsAllowed && canEdit && !field.hasBeenSigned());
	}

	/**
	 * A widget takes a signature when it is a signature field's widget that is shown (a hidden
	 * one would hold a signature no one sees).
	 */
	private static boolean isSignable(FormWidget widget) {
		return widget instanceof SignatureWidget && !widget.isHidden();
	}

	/**
	 * No state to reset when the popup closes or is canceled.
	 */
	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent e) {
	}
}
