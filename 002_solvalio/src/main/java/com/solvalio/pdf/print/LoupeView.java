/*
 * Connects the loupe tool to a dialog that is created on first use. setPage records the page view
 * under the loupe frame and shows the window, and refresh repaints the canvas. The canvas's
 * paintComponent calls paintLoupe, which reads pageView and the frame's bounds at paint time, so
 * every repaint follows the frame's current position.
 */
package com.solvalio.pdf.print;

import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * What the loupe tool shows: the part of a page view under the loupe frame, drawn enlarged to
 * fill the canvas of the loupe window.
 */
class LoupeView {
	private final PDFViewerBean viewer;
	private final LoupeTool tool;
	private LoupeWindow loupeWindow;
	private PageView pageView;

	LoupeView(PDFViewerBean viewer, LoupeTool tool) {
		this.viewer = viewer;
		this.tool = tool;
	}

	/**
	 * The window is made on first use, owned by the window that holds the viewer.
	 */
	LoupeWindow getLoupeWindow() {
		if (loupeWindow == null) {
			loupeWindow = new LoupeWindow(SwingUtilities.getWindowAncestor(viewer));
		}
		return loupeWindow;
	}

	/**
	 * Tells the loupe that the page view changed (e.g. its colours were inverted); it is drawn
	 * again when it is the page the loupe is on.
	 */
	void setPage(PageView pv) {
		if (pv == pageView) {
			refresh();
		}
	}

	/**
	 * Puts the loupe on the page view, where its frame now is. The window is shown when the loupe
	 * is placed for the first time, or again after it was closed.
	 */
	void setPage(PageView pv, boolean placed) {
		pageView = pv;
		// When placed is false and the window is already open, it is neither shown again nor
		// brought forward; it is only repainted.
		if (placed || !getLoupeWindow().isVisible()) {
			getLoupeWindow().setVisible(true);
		}
		refresh();
	}

	/**
	 * Draws the loupe again from its page view.
	 */
	void refresh() {
		getLoupeWindow().getCanvas().repaint();
	}

	/**
	 * Paints the part of the page under the loupe frame (without the frame's handles) scaled to
	 * the canvas: a 40x20 px area on a 320x160 canvas is shown eight times larger.
	 */
	private void paintLoupe(Graphics2D g2, int width, int height) {
		g2.setColor(Color.white);
		g2.fillRect(0, 0, width, height);

		CropMarkerPanel frame = tool.getLoupeFrame();
		// If the frame now sits on another page view than the one recorded, only the white
		// background is shown.
		if (pageView == null || frame.getParent() != pageView) {
			return;
		}
		Rectangle r = frame.getBounds();
		LoupeTool.contractByHandleInset(r);
		// A frame no larger than its handles leaves an empty rectangle; returning avoids a
		// division by zero in the scale below.
		if (r.width <= 0 || r.height <= 0) {
			return;
		}

		Graphics2D pg = (Graphics2D) g2.create();
		// The last transform applies first to page points: device transform, then a shift putting
		// the frame's corner at the origin, then scaling. Each axis scales on its own, so a 40x30
		// frame on 320x160 stretches by 8 across and about 5.3 down.
		pg.scale((double) width / r.width, (double) height / r.height);
		pg.translate(-r.x, -r.y);
		pg.transform(pageView.getDeviceTransform());
		pageView.getPage().paintPage(pg);
		pg.dispose();

		// The loupe shows the page as its view does, so an inverted view is inverted here too.
		if (pageView.isInvertColorsMode()) {
			// XOR with white over a black fill flips every pixel, inverting what was painted.
			g2.setXORMode(Color.white);
			g2.setColor(Color.black);
			g2.fillRect(0, 0, width, height);
			g2.setPaintMode();
		}
	}

	/**
	 * The window of the loupe: its canvas in a scroll pane.
	 */
	class LoupeWindow extends JDialog {
		private final JComponent canvas;
		private final JScrollPane scrollPane;

		LoupeWindow(Window owner) {
			super(owner, Messages.getString("Loupe")); //$NON-NLS-1$
			canvas = new JComponent() {
				@Override
				protected void paintComponent(Graphics g) {
					Graphics2D g2 = (Graphics2D) g.create();
					paintLoupe(g2, getWidth(), getHeight());
					g2.dispose();
				}
			};
			scrollPane = new JScrollPane(canvas);
			getContentPane().add(scrollPane, BorderLayout.CENTER);
		}

		JComponent getCanvas() {
			return canvas;
		}

		JScrollPane getScrollPane() {
			return scrollPane;
		}
	}
}
