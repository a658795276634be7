package com.solvalio.pdfViewer.panels;

/**
 * The side bar pane that lists the files embedded in the document.
 */
public interface AttachmentPanel extends PDFPanel {
}
