package com.solvalio.pdfViewer.panels;

/**
 * The side bar pane that lists the layers (optional content groups) of the document.
 */
public interface LayerPanel extends PDFPanel {
}
