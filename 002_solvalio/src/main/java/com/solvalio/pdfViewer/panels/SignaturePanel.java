package com.solvalio.pdfViewer.panels;

/**
 * The side bar pane that lists the signatures of the document.
 */
public interface SignaturePanel extends PDFPanel {
}
