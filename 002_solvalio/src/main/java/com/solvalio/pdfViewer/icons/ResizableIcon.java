/*
 * Swing Icon whose dimensions callers can set through setSize.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Dimension;

import javax.swing.Icon;

public interface ResizableIcon extends Icon {
	void setSize(Dimension size);
}
