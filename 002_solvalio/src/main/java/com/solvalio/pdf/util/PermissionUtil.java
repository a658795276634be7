/*
 * Checks a document's permissions before printing or extracting, and a missing permissions object
 * allows either action. A refused extraction is shown to the user here, while a refused print is
 * thrown for the caller to handle.
 */
package com.solvalio.pdf.util;

import java.awt.Component;

import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dom.IPDFDocument;

/**
 * The checks of a document's permissions before the viewer prints it or copies from it. A document
 * that is not encrypted has no permissions and allows everything.
 */
public class PermissionUtil {

	/**
	 * Whether the document allows extracting its text and graphics; when it does not, the user
	 * is told so in a warning over the parent.
	 */
	public static boolean checkExtractAllowed(IPDFDocument document, Component parent) {
		PDFPermissions permissions = document.getPermissions();
		// No permissions object means the document sets no restrictions.
		if (permissions == null || permissions.isExtractTextGraphicsAllowed()) {
			return true;
		}

		// The warning is shown before returning, so the caller only has to stop on false.
		MessageDialog.showWarning(parent, Localization.messages.getString("Nopermissiontoextracttext")); //$NON-NLS-1$
		return false;
	}

	/**
	 * @throws PDFPermissionException when the document does not allow printing
	 */
	public static void checkPrintAllowed(IPDFDocument document) throws PDFPermissionException {
		PDFPermissions permissions = document.getPermissions();
		// Nothing is shown here; the exception carries the localized message.
		if (permissions != null && !permissions.isPrintAllowed()) {
			throw new PDFPermissionException(Localization.messages.getString("Nopermissiontoprint")); //$NON-NLS-1$
		}
	}
}
