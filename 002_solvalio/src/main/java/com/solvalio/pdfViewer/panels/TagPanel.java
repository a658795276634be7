package com.solvalio.pdfViewer.panels;

/**
 * The side bar pane that shows the logical structure (tags) of the document.
 */
public interface TagPanel extends PDFPanel {
}
