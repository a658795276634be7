/*
 * Declares the contract between an annotation layer and a tool. The layer registers the tool as
 * mouse and motion listener and forwards key presses and typed keys to it. It asks containsPoint
 * which points the tool captures and calls paint during its own painting.
 */
package com.solvalio.pdf.print;

import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * A tool that works on the pages of a viewer through its annotation layer, the glass pane over
 * the pages: while it is the layer's tool it gets the layer's mouse and key events and paints
 * over the pages.
 */
public interface AnnotationTool extends MouseListener, MouseMotionListener {
	/**
	 * Makes the tool work on the viewer, through the layer over its pages.
	 */
	public void attach(PDFViewerBean viewer, AnnotationLayer annotationPane);

	/**
	 * Ends the tool's work: it takes itself off the layer and clears what it drew.
	 */
	public void deactivate();

	/**
	 * Paints what the tool shows over the pages, in the layer's coordinates.
	 */
	public void paint(Graphics2D g2d);

	/**
	 * Whether the annotations under the layer are kept from being edited while the tool works.
	 */
	public boolean isEditingBlocked();

	/**
	 * Whether the tool takes the events at this point of the layer; elsewhere they go to the
	 * components under it.
	 */
	public boolean containsPoint(int x, int y);

	/**
	 * Called by the layer's key adapter only while this tool is set; the layer holds the focus,
	 * not the tool.
	 */
	public void keyPressed(KeyEvent e);

	public void keyTyped(KeyEvent e);
}
