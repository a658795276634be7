/*
 * Declares the ways to ask for a signature field's dialog: with a parent frame, with a frame and
 * the viewer bean, or modally over an existing dialog.
 */
package com.solvalio.pdfViewer.panels.comments;

import com.solvalio.pdf.form.SignatureField;
import com.solvalio.pdf.form.field.SignatureField2;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Dialog;
import java.awt.Frame;

public interface SignatureDialogHandler {

	void showSignatureDialog(Frame parentFrame, SignatureField2 signatureFormField);

	void showSignatureDialog(Frame parentFrame, PDFViewerBean source, SignatureField sigField);

	void showSignatureDialogModal(Dialog d, SignatureField2 sigField);

}
