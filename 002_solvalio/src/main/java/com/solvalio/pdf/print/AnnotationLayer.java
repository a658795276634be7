/*
 * Routes input to the active annotation tool. The layer is transparent and focusable, forwards key
 * events through its own adapter, and registers the tool itself as mouse and motion listener,
 * swapping it in setTool. Because contains delegates to the tool, Swing sends mouse events to the
 * layer only where the tool claims them.
 */
package com.solvalio.pdf.print;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * The glass pane over the page views of a viewer. While an AnnotationTool is set, the layer
 * hands it its mouse and key events, lets it paint over the pages, and takes the events only
 * where the tool wants them.
 */
public class AnnotationLayer extends JComponent {
	public static final Cursor CROSSHAIR_CURSOR = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);

	private AnnotationTool tool;

	/**
	 * The adapter is registered once and reads the current tool at each event, so changing tools
	 * needs no re-registration; with no tool the keys are dropped.
	 */
	private final KeyAdapter keyHandler = new KeyAdapter() {
		@Override
		public void keyPressed(KeyEvent e) {
			if (tool != null)
				tool.keyPressed(e);
		}

		@Override
		public void keyTyped(KeyEvent e) {
			if (tool != null)
				tool.keyTyped(e);
		}
	};

	public AnnotationLayer() {
		// Not opaque, so the pages beneath show through wherever the tool paints nothing.
		setOpaque(false);
		// Focusable so the layer itself can receive the key events the adapter forwards.
		setFocusable(true);
		addKeyListener(keyHandler);
	}

	/**
	 * Makes the tool the one that gets the layer's events, in place of the one before; null leaves
	 * the layer without a tool.
	 */
	public void setTool(AnnotationTool newTool) {
		// The old tool is removed first, so it never receives events after being replaced.
		if (tool != null) {
			removeMouseListener(tool);
			removeMouseMotionListener(tool);
		}
		tool = newTool;
		if (tool != null) {
			addMouseListener(tool);
			addMouseMotionListener(tool);
		}
		// Repaints so the old tool's drawing disappears and the new one's appears.
		repaint();
	}

	/**
	 * @return the tool that gets the layer's events, or null
	 */
	public AnnotationTool getTool() {
		return tool;
	}

	/**
	 * Whether the point of the layer lies over a page view of the viewer.
	 */
	public boolean hitTest(int x, int y) {
		JRootPane rootPane = getRootPane();
		if (rootPane == null)
			return false;
		Container content = rootPane.getContentPane();
		// The layer covers the content pane, so the point is converted into the content pane's
		// coordinates before the deepest component there is looked up.
		Point p = SwingUtilities.convertPoint(this, x, y, content);
		Component c = SwingUtilities.getDeepestComponentAt(content, p.x, p.y);
		// Walks up the parents, so a point on any child of a page view still counts as over the
		// page.
		while (c != null && !(c instanceof PageView))
			c = c.getParent();
		return c != null;
	}

	/**
	 * With a tool set, the layer takes the events only where the tool wants them, so that the
	 * components under it get the others.
	 */
	@Override
	public boolean contains(int x, int y) {
		if (tool != null)
			return tool.containsPoint(x, y);
		return super.contains(x, y);
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (tool != null) {
			// The tool draws on a copy, so any transform, clip or paint it sets does not carry
			// over into later painting of the layer.
			Graphics2D g2 = (Graphics2D) g.create();
			tool.paint(g2);
			g2.dispose();
		}
	}
}
