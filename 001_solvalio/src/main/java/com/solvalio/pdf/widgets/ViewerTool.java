/*
 * Contract for an interactive tool in the viewer: activate hands it the viewer and the active
 * page's glass pane, the on methods take mouse and key events, deactivate and onDeactivated end
 * its use, and drawSelection paints with a Graphics2D.
 */
package com.solvalio.pdf.widgets;

import com.solvalio.pdf.viewer.ToolGlassPane;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

public interface ViewerTool {
	public final static String TOOL_NAME = "DrawingTool"; //$NON-NLS-1$

	void activate(PDFViewerBean viewer, ToolGlassPane activePageCanvas);

	void deactivate();
	
	void onDeactivated();

	void onEntered(MouseEvent e);

	void onPress(MouseEvent e);

	void onRelease(MouseEvent e);

	void onDrag(MouseEvent e);

	void onExited(MouseEvent e);

	void onClicked(MouseEvent e);

	void onMoved(MouseEvent e);

	void onKeyPressed(KeyEvent e);

	void onKeyTyped(KeyEvent e);
	
	void drawSelection(Graphics2D g2d);

	
}
