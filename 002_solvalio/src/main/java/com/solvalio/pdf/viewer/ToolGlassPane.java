/*
 * Routes mouse and key input on the glass pane to whichever ViewerTool is set, and paints that
 * tool's selection over the pages after the annotation layer has painted. setTool is the only way
 * to change the target. Every listener checks for null, so with no tool set the events are dropped
 * and nothing extra is painted.
 */
package com.solvalio.pdf.viewer;

import com.solvalio.pdf.print.AnnotationLayer;
import com.solvalio.pdf.widgets.ViewerTool;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Glass pane over the viewer's page views. While a tool is active (a rectangle, snapshot or text
 * selection tool) the pane is shown, takes the mouse and key events over the pages and hands them
 * to the tool, and paints the tool's selection above the pages. The tools reach the viewer
 * through their own activate call, so the pane keeps no reference to it. As an AnnotationLayer
 * it also hosts the annotation tools (the loupe, the Notes tools), which it paints first.
 */
public class ToolGlassPane extends AnnotationLayer {
	/**
	 * Cursor of the tools that select a region.
	 */
	public static final Cursor REGION_CURSOR = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);

	/**
	 * Read by every listener and by paintComponent; null means the events are ignored.
	 */
	private ViewerTool activeTool;

	public ToolGlassPane(PDFViewerBean viewer) {
		// One adapter serves as both the mouse listener and the motion listener, so press, drag,
		// move and release all reach the same tool.
		MouseAdapter mouseHandler = new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				if (activeTool != null)
					activeTool.onEntered(e);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				if (activeTool != null)
					activeTool.onExited(e);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				if (activeTool != null)
					activeTool.onPress(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (activeTool != null)
					activeTool.onRelease(e);
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				if (activeTool != null)
					activeTool.onClicked(e);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (activeTool != null)
					activeTool.onDrag(e);
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				if (activeTool != null)
					activeTool.onMoved(e);
			}
		};
		addMouseListener(mouseHandler);
		addMouseMotionListener(mouseHandler);

		// Swing delivers key events to this listener only while the pane has keyboard focus.
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (activeTool != null)
					activeTool.onKeyPressed(e);
			}

			@Override
			public void keyTyped(KeyEvent e) {
				if (activeTool != null)
					activeTool.onKeyTyped(e);
			}
		});
	}

	/**
	 * Sets the tool that gets the events, or none.
	 */
	public void setTool(ViewerTool tool) {
		activeTool = tool;
		// The repaint removes the previous tool's selection from the screen and draws the new
		// tool's selection.
		repaint();
	}

	/**
	 * @return the tool that gets the events, or null
	 */
	public ViewerTool getActiveTool() {
		return activeTool;
	}

	@Override
	protected void paintComponent(Graphics g) {
		// The annotation layer paints first, so the tool's selection lands on top of it.
		super.paintComponent(g);
		if (activeTool != null) {
			// The tool gets a copy of the graphics, so any colour, stroke or transform it sets
			// does not carry into later painting.
			Graphics2D g2 = (Graphics2D) g.create();
			activeTool.drawSelection(g2);
			g2.dispose();
		}
	}
}
