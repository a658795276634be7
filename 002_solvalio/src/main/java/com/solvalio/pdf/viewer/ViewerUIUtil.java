/*
 * Provides two static helpers. showBalloon puts a label on the root pane's popup layer, and a
 * one-shot Swing timer removes it after BALLOON_DELAY. applyTouchMode sets the scroll bars'
 * preferred thickness from a standard width and then revalidates the scroll pane.
 */
package com.solvalio.pdf.viewer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.Timer;
import javax.swing.UIManager;

import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdfViewer.PDFViewerBean;

/**
 * Small pieces of the viewer's user interface: a passing message over a pane, and the sizes of
 * the touch interface.
 */
public class ViewerUIUtil {
	/**
	 * How long a balloon message stays, in milliseconds.
	 */
	private static final int BALLOON_DELAY = 3000;

	/**
	 * How many times wider the scroll bars are with the touch interface.
	 */
	private static final double TOUCH_SCROLLBAR_FACTOR = 2.0;

	/**
	 * Shows a message in a balloon at the top of an area of a root pane, over what is there; it
	 * goes away by itself after a few seconds.
	 */
	public static void showBalloon(JRootPane rootPane, String message, Rectangle area) {
		final JLayeredPane layeredPane = rootPane.getLayeredPane();
		final JLabel balloon = new JLabel(message);
		balloon.setOpaque(true);
		// Falls back to a fixed pale colour when the look and feel defines no tool tip background.
		Color background = UIManager.getColor("ToolTip.background"); //$NON-NLS-1$
		balloon.setBackground(background != null ? background : new Color(0xFFFFE1));
		balloon.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray),
				BorderFactory.createEmptyBorder(FontSizeUtil.INSET, FontSizeUtil.INSET, FontSizeUtil.INSET, FontSizeUtil.INSET)));

		Dimension size = balloon.getPreferredSize();
		// The balloon is no wider than its text or the area, and at least 1 pixel even when the
		// area is 0 wide. Text 300 wide over an area 200 wide gives 200; text 120 wide over 200
		// gives 120, placed at x + 40 so it is centred.
		int width = Math.min(size.width, Math.max(area.width, 1));
		balloon.setBounds(area.x + (area.width - width) / 2, area.y, width, size.height);

		// The popup layer sits above the default and palette layers, so the balloon covers the
		// pane's content.
		layeredPane.add(balloon, JLayeredPane.POPUP_LAYER);
		// The bounds were set by hand, so no layout is needed; repainting just the balloon's
		// rectangle makes it appear.
		layeredPane.repaint(balloon.getBounds());

		Timer timer = new Timer(BALLOON_DELAY, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The bounds are read before the balloon is removed, so the freed region can be
				// repainted and its pixels cleared.
				Rectangle bounds = balloon.getBounds();
				layeredPane.remove(balloon);
				layeredPane.repaint(bounds);
			}
		});
		// Without this, the timer would fire every BALLOON_DELAY and try to remove the balloon
		// again.
		timer.setRepeats(false);
		timer.start();
	}

	/**
	 * Sizes the viewer's scroll bars for the touch interface (wider, easier to grab) or back to
	 * their standard width.
	 */
	public static void applyTouchMode(PDFViewerBean viewer, boolean touchEnabled, double standardScrollBarWidth) {
		// Example: a standard width of 15.0 gives 30 with touch on and 15 with it off. The cast
		// truncates, so 12.5 gives 25 and 12.
		int width = (int) (touchEnabled ? standardScrollBarWidth * TOUCH_SCROLLBAR_FACTOR : standardScrollBarWidth);

		JScrollBar vertical = viewer.getScrollPane().getVerticalScrollBar();
		// Only the thickness changes: the vertical bar keeps its preferred height and the
		// horizontal bar its preferred width.
		vertical.setPreferredSize(new Dimension(width, vertical.getPreferredSize().height));
		JScrollBar horizontal = viewer.getScrollPane().getHorizontalScrollBar();
		horizontal.setPreferredSize(new Dimension(horizontal.getPreferredSize().width, width));

		// Revalidating lays the scroll pane out again, so the new preferred sizes take effect.
		viewer.getScrollPane().revalidate();
	}
}
