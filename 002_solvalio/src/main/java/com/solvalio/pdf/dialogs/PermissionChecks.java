/*
 * Answers whether a document's permissions allow an action, and reports a refusal in one of two
 * ways. The allows, check and can methods return false, and when given a non-null view they also
 * show a dialog whose default text comes from insufficientPermissionsMessage with a localized
 * action name; a null view keeps them silent. The require methods throw instead.
 * isAnnotationModifiable combines these checks with properties of the annotation and its form,
 * using only the silent variants. The class holds no state; each check reads
 * doc.getPDFPermissions() when it is called.
 */
package com.solvalio.pdf.dialogs;

import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFSecurityException;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.Link;
import com.solvalio.pdf.annotations.Widget;
import com.solvalio.pdf.annotations.WidgetSignature;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.form.SignatureField;
import com.solvalio.pdf.form.acroform.AcroFormImpl;
import com.solvalio.pdf.permissions.AllPDFPermissions;
import com.solvalio.pdf.permissions.Restrictions;

import java.awt.Component;
import java.text.MessageFormat;

/*
 * Permission checks on a document, together with the messages shown to the user
 * when the document permissions do not allow a requested action.
 */
public class PermissionChecks {
	

	
	/**
	 * Silent form: with no view no dialog can appear, and the null msg would only select the
	 * default text.
	 */
	public static boolean allowsChangeDocument(IPDFDocument doc) {
    	return checkChangeDocument(doc, null, null);
    }

    public static boolean allowsChangeDocument(IPDFDocument doc, Component origView) {
    	return checkChangeDocument(doc, origView, null);
    }
    
	/**
	 * A null document is refused before any permission lookup and without a dialog, even when a
	 * view is given. When PdfUtil.isEmpty reports msg as empty, the dialog falls back to the
	 * insufficient-permissions text for the ChangeDocument action; otherwise msg is shown
	 * unchanged.
	 */
	public static boolean checkChangeDocument(IPDFDocument doc, Component origView, String msg) {
    	if (doc == null)
    		return false;
    	if (!doc.getPDFPermissions().isChangeDocumentAllowed(true)) {
    		if (origView != null)
    			MessageDialog.showException(origView, 
    					new PDFPermissionException(PdfUtil.isEmpty((Object) msg) ?
    							insufficientPermissionsMessage(Messages.LocalizedStrings.getString("ChangeDocument")) : 
    							msg));
    		return false;
    	}

    	return true;
    }

	/**
	 * Looks at where restrictions come from, not at the is...Allowed answers: false if either the
	 * change-document or the modify-annotations restrictions are set by DocMDP, password or
	 * usage-rights permissions. No dialog is shown, and doc must not be null because it is
	 * dereferenced at once.
	 */
	public static boolean isFreelyEditable(IPDFDocument doc) {
		AllPDFPermissions permissions = doc.getPDFPermissions();
		
		Restrictions permsRestrDoc = permissions.getChangeDocumentRestrictions(true);
		Restrictions annotsRestrDoc = permissions.getModifyAnnotsRestrictions(true);
		
		if (permsRestrDoc.isRestrictedByDocMDPPermissions() || 
				permsRestrDoc.isRestrictedByPasswordPermissions() || 
				permsRestrDoc.isRestrictedByUsageRightsPermissions()) {
			return false;
		}
		
		if (annotsRestrDoc.isRestrictedByDocMDPPermissions()|| 
				annotsRestrDoc.isRestrictedByPasswordPermissions() || 
				annotsRestrDoc.isRestrictedByUsageRightsPermissions()) {
			return false;
		}
		
		return true;
	}
    
    public static boolean allowsAssembleDocument(IPDFDocument doc){
    	return checkAssembleDocument(doc, null, null);
    }

    public static boolean checkAssembleDocument(IPDFDocument doc, Component origView) {
        return checkAssembleDocument(doc, origView, null);
    }

    /**
     * Same pattern as checkChangeDocument, applied to the assemble permission with
     * DocumentAssembly as the default action name.
     */
    public static boolean checkAssembleDocument(IPDFDocument doc, Component origView, String msg) {
    	if (doc == null)
    		return false;
    	if (!doc.getPDFPermissions().isAssembleDocumentAllowed(true)) {
    		if (origView != null)
    			MessageDialog.showException(origView, 
    					new PDFPermissionException(PdfUtil.isEmpty((Object) msg) ?
    							insufficientPermissionsMessage(Messages.LocalizedStrings.getString("DocumentAssembly")) : 
    							msg));
    		return false;
    	}

    	return true;
    }

	public static boolean checkModifyAnnots(IPDFDocument doc) {
        return checkModifyAnnots(doc, null);
    }

    /**
     * Unlike the change and assembly checks, this has no custom-message overload; the dialog
     * always names Annotations&Comments.
     */
    public static boolean checkModifyAnnots(IPDFDocument doc, Component origView) {
        if (doc == null)
            return false;

        if (!doc.getPDFPermissions().isModifyAnnotsAllowed(true)) {
            if (origView != null)
                MessageDialog.showException(origView,
                        new PDFPermissionException(insufficientPermissionsMessage(Messages.LocalizedStrings.getString("Annotations&Comments"))));
            return false;
        }

        return true;
    }
    
    public static boolean checkExtractText(IPDFDocument doc) {
        return checkExtractText(doc, null);
    }

    /**
     * Collects every missing permission before deciding, so one warning names all of them.
     * Example: with both denied, errorPermission becomes the ChangeDocument string, a newline,
     * then the TextExtraction string, and that joined text fills a single insufficient-permissions
     * message under the ViewButDontChangeContentEdit line. This uses a warning dialog rather than
     * the exception dialog of the other checks.
     */
    public static boolean checkChangeAndExtract(IPDFDocument doc, Component view) {
    	if (doc == null)
    		return false;
    	
    	String errorPermission = "";
    	
    	if (!doc.getPDFPermissions().isChangeDocumentAllowed(true)) {
    		errorPermission = Messages.LocalizedStrings.getString("ChangeDocument");
    	}
    	
    	if (!doc.getPDFPermissions().isExtractTextGraphicsAllowed(true)) {
    		// The newline is added only after a first name, so a lone TextExtraction entry has no
    		// leading break.
    		if (!PdfUtil.isEmpty((Object) errorPermission)) {
    			errorPermission += "\n";
    		}
    		
    		errorPermission += Messages.LocalizedStrings.getString("TextExtraction");
    	}
    	
    	if (!PdfUtil.isEmpty((Object) errorPermission)) {
    		
    		if (view != null) {
    			MessageDialog.showWarning(view, Messages.LocalizedStrings.getString("ViewButDontChangeContentEdit") + ":\n" +
    					insufficientPermissionsMessage(errorPermission));
    		}
    		return false;
    	}
    	
    	return true;
    }

    public static boolean checkExtractText(IPDFDocument doc, Component origView) {
    	if (doc == null)
    		return false;
    	if (!doc.getPDFPermissions().isExtractTextGraphicsAllowed(true)) {
    		if (origView != null)
    			MessageDialog.showException(origView, new PDFPermissionException(
    					insufficientPermissionsMessage(Messages.LocalizedStrings.getString("TextExtraction"))));
    		return false;
    	}

    	return true;
    }
    
    public static boolean checkFormEditing(IPDFDocument doc) {
        return checkFormEditing(doc, null);
    }

    /**
     * Gates creating or changing form fields; isAnnotationModifiable relies on it for widgets, and
     * checkSignatures on its throwing counterpart.
     */
    public static boolean checkFormEditing(IPDFDocument doc, Component origView) {
    	if (doc == null)
    		return false;
    	if (!doc.getPDFPermissions().isCreateModifyFieldsAllowed(true)) {
    		if (origView != null)
    			MessageDialog.showException(origView, new PDFPermissionException(
    					insufficientPermissionsMessage(Messages.LocalizedStrings.getString("FormEditing"))));
    		return false;
    	}

    	return true;
    }
    
    /*
     * The Locked bit in the annotation dictionary takes precedence over the document permissions.
     */
    public static boolean isAnnotationEditable(Annotation ann, IPDFDocument doc) {
    	if (ann.isLocked())
    		return false;
    	
    	return isAnnotationModifiable(ann, doc);
    }

    /**
     * Order matters: widgets are decided entirely in the first block, so the read-only and
     * annotation-permission tests below never reach them. A widget is refused when it is a signed
     * signature widget or the AcroForm has XFA; otherwise it needs the form-editing permission,
     * not the annotation one. doc must be non-null on the widget and link paths.
     */
    public static boolean isAnnotationModifiable(Annotation ann, IPDFDocument doc) {
        if (ann instanceof Widget) {
            if (ann instanceof WidgetSignature && ((SignatureField) ((WidgetSignature) ann)
                    .getField()).hasBeenSigned())
                return false;

            if (doc.getAcroForm() != null && ((AcroFormImpl) doc.getAcroForm()).hasXFA())
                return false;

            return checkFormEditing(doc);
        }

        if (ann instanceof Link && isPlainAcroForm(doc))
            return false;

        // Links skip the read-only flag; they reach the annotation permission only when the form
        // is not a plain AcroForm.
        if (!(ann instanceof Link) && ann.isReadOnly())
            return false;

        return checkModifyAnnots(doc);
    }
    
    /**
     * Plain yes or no, with no null check on doc and no dialog.
     */
    public static boolean canFillFormFields(IPDFDocument doc) {
    	return doc.getPDFPermissions().isFillFormFieldsAllowed(true);
    }

    
    /**
     * Throws when isFreelyEditable is false; the message names FormEditing although the test
     * covers change-document and annotation restrictions.
     */
    public static void requireFreelyEditable(IPDFDocument doc) throws PDFPermissionException {
    	if (!isFreelyEditable(doc)) {
    		throw new PDFPermissionException(
					insufficientPermissionsMessage(Messages.LocalizedStrings.getString("FormEditing")));
    	}
    }
    
    /**
     * The require methods throw where the boolean checks return false; none tests doc for null, so
     * a null document ends in a NullPointerException from getPDFPermissions rather than a
     * permission refusal.
     */
    public static void requireAssembly(IPDFDocument doc) throws PDFPermissionException {
    	if (!doc.getPDFPermissions().isAssembleDocumentAllowed(true)) {
    		throw new PDFPermissionException(
					insufficientPermissionsMessage(Messages.LocalizedStrings.getString("DocumentAssembly")));
    	}
    }
    
    public static void requireChangeDocument(IPDFDocument doc) throws PDFPermissionException {
    	if (!doc.getPDFPermissions().isChangeDocumentAllowed(true)) {
    		throw new PDFPermissionException(
					insufficientPermissionsMessage(Messages.LocalizedStrings.getString("ChangeDocument")));
    	}
    }
    
    public static void requireFormEditing(IPDFDocument doc) throws PDFPermissionException {
    	if (!doc.getPDFPermissions().isCreateModifyFieldsAllowed(true)) {
    		throw new PDFPermissionException(
					insufficientPermissionsMessage(Messages.LocalizedStrings.getString("FormEditing")));
    	}
    }
    
    public static void requireTextExtraction(IPDFDocument doc) throws PDFPermissionException {
    	if (!doc.getPDFPermissions().isExtractTextGraphicsAllowed(true)) {
    		throw new PDFPermissionException(
					insufficientPermissionsMessage(Messages.LocalizedStrings.getString("TextExtraction")));
    	}
    }
    
    public static void requireFormFilling(IPDFDocument doc) throws PDFPermissionException {
    	if (!doc.getPDFPermissions().isFillFormFieldsAllowed(true)) {
    		throw new PDFPermissionException(
					insufficientPermissionsMessage(Messages.LocalizedStrings.getString("FormFilling")));
    	}
    }
    
    public static void requireModifyAnnots(IPDFDocument doc) throws PDFPermissionException {
    	if (!doc.getPDFPermissions().isModifyAnnotsAllowed(true)) {
    		throw new PDFPermissionException(
					insufficientPermissionsMessage(Messages.LocalizedStrings.getString("Annotations&Comments")));
    	}
    }
    
    /**
     * Optimizing is gated by the change-document permission, and the refusal is a
     * PDFSecurityException, not the PDFPermissionException thrown elsewhere.
     */
    public static void requireOptimize(IPDFDocument doc) throws PDFSecurityException {
    	if (!doc.getPDFPermissions().isChangeDocumentAllowed(true)) {
    		throw new PDFSecurityException(
					insufficientPermissionsMessage(Messages.LocalizedStrings.getString("Optimize")));
    	}
    }
    
    public static void requirePrinting(IPDFDocument doc) throws PDFPermissionException {
    	if (!doc.getPDFPermissions().isPrintAllowed(true)) {
    		throw new PDFPermissionException(
					insufficientPermissionsMessage(Messages.LocalizedStrings.getString("Printing")));

    	}
    }
    
    
    /**
     * The checks the editing calls of a page run before they change its document: each throws
     * a PDFPermissionException naming the action when the document's permissions (an entered
     * owner password lifting the password's own) do not allow it.
     */
    public static void checkModify(IPDFDocument doc) throws PDFPermissionException {
    	requireChangeDocument(doc);
    }

    /**
     * Annotation edits need the modify-annotations permission; the exception names
     * Annotations&Comments.
     */
    public static void checkAnnotations(IPDFDocument doc) throws PDFPermissionException {
    	requireModifyAnnots(doc);
    }

    /**
     * Writing a page as an image copies its graphics, so it needs the extraction permission.
     */
    public static void checkImageExport(IPDFDocument doc) throws PDFPermissionException {
    	requireTextExtraction(doc);
    }

    /**
     * Adding a signature field to a page creates a form field.
     */
    public static void checkSignatures(IPDFDocument doc) throws PDFPermissionException {
    	requireFormEditing(doc);
    }

    /**
     * Whether the document lets its annotations be changed; when not, the user is told so over
     * the view.
     */
    public static boolean canModifyAnnots(IPDFDocument doc, Component view) {
    	return checkModifyAnnots(doc, view);
    }

    /**
     * Whether the document lets its form fields be changed; when not, the user is told so over
     * the view.
     */
    public static boolean canEditForms(IPDFDocument doc, Component view) {
    	return checkFormEditing(doc, view);
    }
    
    /**
     * True only when an AcroForm exists and, cast to AcroFormImpl, reports itself plain; no
     * AcroForm gives false.
     */
    public static boolean isPlainAcroForm(IPDFDocument doc) {
    	if (doc.getAcroForm() != null && ((AcroFormImpl) doc.getAcroForm()).isPlain())
    		return true;
    	return false;
    }
    
    /**
     * Formats the localized InsufficientPermissions pattern with actionName as its only argument;
     * every default dialog and exception text in this class is built here.
     */
    public static String insufficientPermissionsMessage(String actionName) {
    	return MessageFormat.format(Messages.LocalizedStrings.getString("InsufficientPermissions"), actionName);
    }

}
