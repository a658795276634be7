/*
 * Tree node that holds a signature field and takes its label from it.
 */
package com.solvalio.pdfViewer.panels.sidebar;

import com.solvalio.pdf.form.field.SignatureField2;
import com.solvalio.pdf.print.IconTreeNode;

import javax.swing.Icon;

/**
 * The node of a signature field in the signatures tree; the rows of its details (validity, time,
 * reason, location, field) hang under it. It is shown by the name of the signer once the field is
 * signed, else by the name of the field.
 */
public class SignatureNode extends IconTreeNode {
	private final SignatureField2 signatureField;

	public SignatureNode(SignatureField2 signatureField, Icon icon) {
		// The label is fixed here. A field signed later keeps its field name, and a signed field
		// with no signer name also shows the field name.
		super(signatureField.hasBeenSigned() && signatureField.getSignerName() != null ? signatureField.getSignerName()
				: signatureField.getFieldName(), icon);
		this.signatureField = signatureField;
	}

	public SignatureField2 getSignatureField() {
		return signatureField;
	}
}
