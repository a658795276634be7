package com.solvalio.pdfViewer.panels;

/**
 * The side bar pane that lists the named destinations of the document.
 */
public interface DestinationPanel extends PDFPanel {
}
