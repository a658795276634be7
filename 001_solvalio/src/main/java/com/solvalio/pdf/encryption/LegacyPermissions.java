/*
 * Narrows one permission of PDFPermissions: form filling is answered from the
 * annotation-modification bit, while every other check keeps the behavior of the parent class.
 */
package com.solvalio.pdf.encryption;

import com.solvalio.pdf.PDFPermissions;

/**
 * Permissions of a document encrypted with revision 2 of the standard security handler, which
 * defines only bits 3 to 6 of the flag: bits 9 and up carry no meaning there, so filling in form
 * fields follows bit 6 (annotations) alone.
 */
public class LegacyPermissions extends PDFPermissions {

	public LegacyPermissions(int permFlag, boolean ownerPasswordEntered) {
		super(permFlag, ownerPasswordEntered);
	}

	@Override
	public boolean isFillFormFieldsAllowed() {
		return isSet(MODIFY_ANNOTATIONS);
	}
}
