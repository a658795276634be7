/*
 * Lets the user place a rectangular loupe frame on a page view, then drag it or resize it by its
 * corners, while a separate loupe window (LoupeView) shows the region under the frame. A
 * primary-button press either starts a corner resize or places the frame, and the first placement
 * sizes the frame from the viewer zoom. Later drags move the frame, or resize it around a stored
 * center while keeping the canvas aspect ratio. When the viewer's client properties name a synced
 * viewer and LoupeTool, each placement and resize is copied to that tool so both viewers show the
 * same page and rectangle. Activating or deactivating this tool also activates or deactivates the
 * synced one.
 */
package com.solvalio.pdf.print;

import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.ViewerSettings;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.icons.GridIcon;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.swing.SwingUtilities;

public class LoupeTool extends AbstractAnnotationTool implements PropertyChangeListener {
	/**
	 * The hotspot sits at 7/16 of the scaled icon size on both axes, so a 16 px icon gives a
	 * hotspot of (7,7).
	 */
	private static final Cursor loupeCursor = FontSizeUtil.createCursor(new GridIcon(FontSizeUtil.getScaledSize(16)), new Point((int) (7 * FontSizeUtil.getScaledSize(16)  / 16.0), (int) (7 * FontSizeUtil.getScaledSize(16)  / 16.0)));
	/**
	 * Unzoomed size of the loupe rectangle; updateLoupeSize later multiplies it by the viewer
	 * zoom.
	 */
	private static final Rectangle baseBounds = new Rectangle((int) (160.0 * JavaVersion.getScale()), (int) (80.0 * JavaVersion.getScale()));
	/**
	 * Canvas size for the loupe window, twice baseBounds with the same 2:1 ratio.
	 */
	private static final Dimension panelSize = new Dimension((int) (320.0 * JavaVersion.getScale()), (int) (160.0 * JavaVersion.getScale()));

	/**
	 * Set on the first placement so updateLoupeSize runs only once; initSyncedLoupe may also set
	 * it on the synced tool.
	 */
	private boolean sized = false;
	/**
	 * The frame's bounds are the loupe rectangle grown by this many pixels on each side, and each
	 * corner handle is a 2 * 3 = 6 px square.
	 */
	static final int handleInset = 3;
	/**
	 * Zero-based page under the pointer from getPageByLocation, or -1 when the pointer is not over
	 * a page.
	 */
	private int pageIndex = -1;
	/**
	 * Zero while no resize is running, otherwise one of the corner constants from the press;
	 * mouseReleased resets it.
	 */
	private int handleMode = 0;
	private static final int TOP_LEFT = 1, BOTTOM_LEFT = 2, TOP_RIGHT = 3, BOTTOM_RIGHT = 4;
	/**
	 * Center of the frame without its insets, in page-view coordinates, taken when a resize
	 * starts; the resize grows and shrinks symmetrically around it.
	 */
	private Point2D.Double center = new Point2D.Double();
	/**
	 * Distance from the pointer to the grabbed corner at the press, so the corner does not jump
	 * under the pointer.
	 */
	private Point grabOffset = new Point();

	private CropMarkerPanel loupeFrame = null;
	private LoupeView loupeView = null;
	/**
	 * Cleared on the synced tool while this tool clicks the other viewer's loupe button, which
	 * stops that tool's activateSyncedLoupe from clicking back.
	 */
	private boolean syncEnabled = true;
	
	/**
	 * Added once, when the frame is first created in getLoupeFrame.
	 */
	private ComponentListener resizeListener = new ComponentAdapter() {
		@Override
		public void componentResized(ComponentEvent ce) {
			onLoupeResized(ce);
		}
	};
	
	LoupeView getLoupeView() {
		if (loupeView == null) {
			loupeView = new LoupeView(viewer, this);
		}
		return loupeView;
	}

	CropMarkerPanel getLoupeFrame() {
		if (loupeFrame == null) {
			loupeFrame = new CropMarkerPanel();
			loupeFrame.addComponentListener(resizeListener);
		}
		return loupeFrame;
	}

	public void updatePage(PageView pv) {
		getLoupeView().setPage(pv);
	}
	
	@Override
	public void attach(PDFViewerBean pdfViewer, AnnotationLayer layer) {
		super.attach(pdfViewer, layer);

		viewer.getPageViewPanel().getPageContextMenu().clearSelection();
		
		// Registers the listener only if it is missing, so repeated attach calls do not add
		// duplicates.
		if (!Arrays.asList(viewer.getPropertyChangeListeners(ViewerSettings.getPropertyKey().toString())).contains(this)) {
			viewer.addPropertyChangeListener(ViewerSettings.getPropertyKey().toString(), this);
		}
		getLoupeView().refresh();

		annotationPane.setCursor(loupeCursor);
		annotationPane.setTool(this);
		annotationPane.setVisible(true);

		annotationPane.grabFocus();
		
		activateSyncedLoupe();
	}

	@Override
	public void paint(Graphics2D g2d) {
	}

	private void updateLoupeSize() {
		// The viewer zoom is a percentage. With getScale2D() = 150 and a JavaVersion scale of 1,
		// the 160x80 base becomes 240x120, and the inset makes it 246x126 at (-3,-3); placeLoupe
		// then sets the real location.
		double s = viewer.getScale2D() / 100.0;
		Rectangle b = AffineTransform.getScaleInstance(s, s).createTransformedShape(baseBounds).getBounds();
		expandByHandleInset(b);
		getLoupeFrame().setBounds(b);

		getLoupeView().getLoupeWindow().getCanvas().setPreferredSize(panelSize);
		// Caps the scroll pane's preferred width at the canvas width, keeping its height, so
		// pack() does not make the window wider than the panel.
		Dimension ms = getLoupeView().getLoupeWindow().getScrollPane().getPreferredSize();
		if (ms != null && ms.width > panelSize.width) {
			getLoupeView().getLoupeWindow().getScrollPane().setPreferredSize(new Dimension(panelSize.width, ms.height));
		}
		getLoupeView().getLoupeWindow().pack();
		syncLocation();
	}

	@Override
	public void deactivate() {
		viewer.removePropertyChangeListener(ViewerSettings.getPropertyKey().toString(), this);

		if (getLoupeFrame().getParent() != null) {
			getLoupeFrame().getParent().remove(getLoupeFrame());
		}
		annotationPane.setVisible(false);
		// The tool must be cleared before deactivateSyncedLoupe runs. The synced tool then calls
		// back into this pane, finds no tool and stops, which ends the mutual calls.
		annotationPane.setTool((AnnotationTool) null);
		viewer.getSelectToolbar().getjbHand().doClick();
		viewer.getPageViewPanel().getPageContextMenu().getHandToolMenuItem().setSelected(true);
		clearState();

		if (getLoupeView().getLoupeWindow().isVisible()) {
			getLoupeView().getLoupeWindow().dispose();
		}
		
		deactivateSyncedLoupe();
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Only an unmodified primary-button press acts here; popup triggers and other buttons are
		// ignored.
		if (e.isPopupTrigger() || e.getButton() != MouseEvent.BUTTON1) {
			return;
		}

		// p stays null while the frame is on no page, so every handle test fails and the press
		// places the frame.
		Point p = null;
		if (getLoupeFrame().getParent() != null) {
			p = e.getPoint();
			// Converts the point into the parent page view's coordinates, the same space as the
			// frame's bounds.
			p.setLocation(p.getX() - getLoupeFrame().getParent().getX(), p.getY() - getLoupeFrame().getParent().getY());
		}

		if (isOverTopLeftHandle(p)) {
			startResize(p, TOP_LEFT);
		} else if (isOverBottomLeftHandle(p)) {
			startResize(p, BOTTOM_LEFT);
		} else if (isOverTopRightHandle(p)) {
			startResize(p, TOP_RIGHT);
		} else if (isOverBottomRightHandle(p)) {
			startResize(p, BOTTOM_RIGHT);
		} else {
			if (!sized) {
				updateLoupeSize();
				sized = true;
				// Copies the size just computed to the synced tool, once.
				initSyncedLoupe();
			}
			placeLoupe(e);
		}
	}

	/**
	 * Example: the contracted bounds have x = 100 and y = 50, and a TOP_LEFT press comes at
	 * (102,53). grabOffset becomes (2,3), and updateResizeCursor later removes it from each drag
	 * point.
	 */
	private void startResize(Point p, int mode) {
		handleMode = mode;
		Rectangle b = getLoupeFrame().getBounds();
		contractByHandleInset(b);
		center.setLocation(b.getCenterX(), b.getCenterY());

		switch (handleMode) {
		case TOP_LEFT:
			grabOffset.x = p.x - b.x;
			grabOffset.y = p.y - b.y;
			break;
		case BOTTOM_LEFT:
			grabOffset.x = p.x - b.x;
			grabOffset.y = p.y - (b.y + b.height);
			break;
		case TOP_RIGHT:
			grabOffset.x = p.x - (b.x + b.width);
			grabOffset.y = p.y - b.y;
			break;
		case BOTTOM_RIGHT:
			grabOffset.x = p.x - (b.x + b.width);
			grabOffset.y = p.y - (b.y + b.height);
			break;
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		// Without an active corner resize, a drag moves the frame the same way a press does.
		if (handleMode <= 0 || getLoupeFrame().getParent() == null) {
			placeLoupe(e);
			return;
		}

		Point p = e.getPoint();
		Point2D.Double resize = new Point2D.Double(p.getX() - getLoupeFrame().getParent().getX(), p.getY() - getLoupeFrame().getParent().getY());
		// Besides picking the cursor, this call shifts resize by grabOffset, so the delta below
		// uses the corrected point.
		updateResizeCursor(resize);
		Point2D d = computeResizeDelta(resize, center);
		Rectangle r = new Rectangle();
		// Builds a rectangle centred on center with half-extents d, so its width is 2 * d.x and
		// its height is 2 * d.y.
		r.setFrameFromCenter(center, new Point2D.Double(center.getX() + d.getX(), center.getY() + d.getY()));
		PageView pv = (PageView) getLoupeFrame().getParent();
		Rectangle b = pv.getBounds();

		// Move the resized loupe back onto the page
		if (!b.contains(r)) {
			// Clamps against the page in its own coordinates, from (0,0) to its size, and rebuilds
			// the rectangle around the shifted center with the same extents.
			Point2D c = clampCenter(r, new Rectangle2D.Double(0, 0, b.getWidth(), b.getHeight()));
			r.setFrameFromCenter(c, new Point2D.Double(c.getX() + d.getX(), c.getY() + d.getY()));
		}

		// Resize is rejected if the rectangle still leaves the page, collapses below 1 px, or gets
		// so narrow that the loupe would enlarge the page more than 64 times: at a view scale of
		// 1.333 (100% at 96 dpi) and a 320 px canvas, it must stay at least 6 px wide.
		if (!b.contains(r.x + b.x, r.y + b.y, r.width, r.height)
				|| r.width < 1
				|| r.height < 1
				|| r.width + 1 < (int) (pv.getScale() * getLoupeView().getLoupeWindow().getCanvas().getWidth() / 64.0)) {
			return;
		}

		// Adds the inset back, because the checks above use the bare loupe rectangle.
		expandByHandleInset(r);
		getLoupeFrame().setBoundsScaled(r.x, r.y, r.width, r.height, viewer.getScale2D() / 100.0);
	}

	private Point2D computeResizeDelta(Point2D p, Point2D fp) {
		// Splits the distance from the center into x and y extents that keep
		// the aspect ratio of the loupe canvas.
		double cw = getLoupeView().getLoupeWindow().getCanvas().getBounds().getWidth();
		double ch = getLoupeView().getLoupeWindow().getCanvas().getBounds().getHeight();
		// Since cos(pi/2) is 0, this law-of-cosines form reduces to the canvas diagonal.
		double th = Math.sqrt(Math.pow(cw, 2) + Math.pow(ch, 2) - 2 * cw * ch * Math.cos(Math.PI / 2.0));
		double tx, ty;
		// Both branches give tx = q * cw / th and ty = q * ch / th. With a 320x160 canvas, th is
		// about 357.8, so q = 100 gives about (89.4, 44.7), which is a 2:1 rectangle.
		if (cw < ch) {
			double ftb = Math.asin(Math.sin(Math.PI / 2.0) * cw / th);
			double q = fp.distance(p);
			tx = Math.sin(ftb) * q / Math.sin(Math.PI / 2.0);
			ty = Math.sin(Math.PI / 2.0 - ftb) * q / Math.sin(Math.PI / 2.0);
		} else {
			double ftb = Math.asin(Math.sin(Math.PI / 2.0) * ch / th);
			double q = fp.distance(p);
			ty = Math.sin(ftb) * q / Math.sin(Math.PI / 2.0);
			tx = Math.sin(Math.PI / 2.0 - ftb) * q / Math.sin(Math.PI / 2.0);
		}

		return new Point2D.Double(tx, ty);
	}

	/**
	 * Moves the stored center by the overshoot on each side. For a rectangle whose x is -5, the
	 * center moves 5 px right. If the rectangle is wider than the page, both corrections apply and
	 * the later check in mouseDragged rejects the result.
	 */
	private Point2D clampCenter(Rectangle2D rd, Rectangle2D cd) {
		double x = center.getX(), y = center.getY();
		if (rd.getX() < cd.getX()) {
			x += cd.getX() - rd.getX();
		}

		if (rd.getY() < cd.getY()) {
			y += cd.getY() - rd.getY();
		}

		if (rd.getMaxX() > cd.getMaxX()) {
			x -= rd.getMaxX() - cd.getMaxX();
		}

		if (rd.getMaxY() > cd.getMaxY()) {
			y -= rd.getMaxY() - cd.getMaxY();
		}

		return new Point2D.Double(x, y);
	}

	/**
	 * Decides which side of center the pointer is on: horiz for the left half, vertical for the
	 * upper half. It removes grabOffset from the point when the pointer is still on the grabbed
	 * corner's side and adds it when the pointer has crossed over.
	 */
	private void updateResizeCursor(Point2D.Double sp) {
		boolean vertical = false, horiz = false;
		switch (handleMode) {
		case TOP_LEFT:
			if (sp.x <= center.x) {
				sp.x -= grabOffset.x;
				horiz = true;
			} else {
				sp.x += grabOffset.x;
			}
			if (sp.y <= center.y) {
				sp.y -= grabOffset.y;
				vertical = true;
			} else {
				sp.y += grabOffset.y;
			}
			break;
		case BOTTOM_LEFT:
			if (sp.x <= center.x) {
				sp.x -= grabOffset.x;
				horiz = true;
			} else {
				sp.x += grabOffset.x;
			}
			if (sp.y >= center.y) {
				sp.y -= grabOffset.y;
			} else {
				sp.y += grabOffset.y;
				vertical = true;
			}
			break;
		case TOP_RIGHT:
			if (sp.x >= center.x) {
				sp.x -= grabOffset.x;
			} else {
				sp.x += grabOffset.x;
				horiz = true;
			}
			if (sp.y <= center.y) {
				sp.y -= grabOffset.y;
				vertical = true;
			} else {
				sp.y += grabOffset.y;
			}
			break;
		case BOTTOM_RIGHT:
			if (sp.x >= center.x) {
				sp.x -= grabOffset.x;
			} else {
				sp.x += grabOffset.x;
				horiz = true;
			}
			if (sp.y >= center.y) {
				sp.y -= grabOffset.y;
			} else {
				sp.y += grabOffset.y;
				vertical = true;
			}
			break;
		}

		// Upper-left gives NW, upper-right NE, lower-left SW and lower-right SE. The cursor is
		// only set when it changes.
		if (vertical) {
			if (horiz) {
				if (annotationPane.getCursor() != Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR)) {
					annotationPane.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
				}
			} else {
				if (annotationPane.getCursor() != Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR)) {
					annotationPane.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
				}
			}
		} else {
			if (horiz) {
				if (annotationPane.getCursor() != Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR)) {
					annotationPane.setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
				}
			} else {
				if (annotationPane.getCursor() != Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR)) {
					annotationPane.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
				}
			}
		}
	}

	private void placeLoupe(MouseEvent e) {
		pageIndex = viewer.getPageByLocation(e.getX(), e.getY());
		// The loupe rectangle is the frame without its 3 px insets on each side, centred on the
		// pointer in viewer coordinates.
		int ww = getLoupeFrame().getWidth() - 2 * handleInset, lh = getLoupeFrame().getHeight() - 2 * handleInset;
		Rectangle r = new Rectangle(e.getX() - ww / 2, e.getY() - lh / 2, ww,
				lh);

		// Returns before touching the frame, so a press or drag off every page leaves the frame
		// where it was.
		if (pageIndex == -1) {
			return;
		}

		// getPageView takes a one-based page number, hence the + 1 on the zero-based index.
		PageView pv = (PageView) viewer.getPageView(pageIndex + 1);
		keepWithin(r, pv);
		// True when the frame was on no page before this call; it is passed on to setPage and to
		// the synced tool.
		boolean n = getLoupeFrame().getParent() == null;

		if (getLoupeFrame().getParent() != pv) {
			PageView oldLoc = (PageView) getLoupeFrame().getParent();

			// Move to new parent
			pv.addChild(getLoupeFrame(), 0);

			// Get the background to repaint
			if (oldLoc != null) {
				// Repaints the area the frame covered on the previous page, so no stale copy of it
				// is left there.
				oldLoc.paintImmediately(getLoupeFrame().getBounds());
			}
		}

		expandByHandleInset(r);
		// Converts from viewer to page-local coordinates by subtracting the page view's origin.
		getLoupeFrame().setBoundsScaled(r.x - pv.getX(), r.y - pv.getY(), r.width, r.height, viewer.getScale2D() / 100.0);
		getLoupeView().setPage(pv, n);
		
		updateSyncedLoupe(pv, n);
	}

	/**
	 * Inverse of contractByHandleInset: (10,10,100,50) becomes (7,7,106,56).
	 */
	static void expandByHandleInset(Rectangle r) {
		r.x -= handleInset;
		r.y -= handleInset;
		r.width += 2 * handleInset;
		r.height += 2 * handleInset;
	}

	static void contractByHandleInset(Rectangle r) {
		r.x += handleInset;
		r.y += handleInset;
		r.width -= 2 * handleInset;
		r.height -= 2 * handleInset;
	}

	/**
	 * Fixes at most one edge per axis, and the left and top edges win. With parent (0,0,200,300)
	 * and child x = 180, width 50, x becomes 150. A child wider than the parent still overflows on
	 * the right.
	 */
	static void keepWithin(Rectangle child, Container parent) {
		Rectangle pr = parent.getBounds();

		if (!pr.contains(child)) {
			if (child.x < pr.x) {
				child.x = pr.x;
			} else if (child.x + child.width > pr.x + pr.width) {
				child.x = pr.x + pr.width - child.width;
			}

			if (child.y < pr.y) {
				child.y = pr.y;
			} else if (child.y + child.height > pr.y + pr.height) {
				child.y = pr.y + pr.height - child.height;
			}
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		handleMode = 0;
	}

	public void clearState() {
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		if (getLoupeFrame().getParent() == null) {
			return;
		}

		Point p = e.getPoint();
		// Moves the point into page-view coordinates so the handle tests compare it with the
		// frame's bounds.
		p.setLocation(p.getX() - getLoupeFrame().getParent().getX(), p.getY() - getLoupeFrame().getParent().getY());

		if (isOverTopLeftHandle(p)) {
			if (annotationPane.getCursor() != Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR)) {
				annotationPane.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
			}
		} else if (isOverBottomLeftHandle(p)) {
			if (annotationPane.getCursor() != Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR)) {
				annotationPane.setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
			}
		} else if (isOverTopRightHandle(p)) {
			if (annotationPane.getCursor() != Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR)) {
				annotationPane.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
			}
		} else if (isOverBottomRightHandle(p)) {
			if (annotationPane.getCursor() != Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR)) {
				annotationPane.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
			}
		} else {
			if (annotationPane.getCursor() != loupeCursor) {
				annotationPane.setCursor(loupeCursor);
			}
		}
	}

	/**
	 * Hit test on the frame's outer corner. With frame x = 100, p.x from 100 to 105 qualifies, a 6
	 * px band, and the same holds for y.
	 */
	private boolean isOverTopLeftHandle(Point p) {
		if (p == null) {
			return false;
		}

		if (p.x - getLoupeFrame().getX() >= 0 && p.x - getLoupeFrame().getX() <= 2 * handleInset - 1
				&& p.y - getLoupeFrame().getY() >= 0 && p.y - getLoupeFrame().getY() <= 2 * handleInset - 1) {
			return true;
		}

		return false;
	}

	private boolean isOverBottomLeftHandle(Point p) {
		if (p == null) {
			return false;
		}

		// For the bottom edge the band is measured upward from y + height, so p.y from y + height
		// - 5 to y + height qualifies.
		if (p.x - getLoupeFrame().getX() >= 0 && p.x - getLoupeFrame().getX() <= 2 * handleInset - 1
				&& getLoupeFrame().getY() + getLoupeFrame().getHeight() - p.y >= 0
				&& getLoupeFrame().getY() + getLoupeFrame().getHeight() - p.y <= 2 * handleInset - 1) {
			return true;
		}

		return false;
	}

	private boolean isOverTopRightHandle(Point p) {
		if (p == null) {
			return false;
		}

		if (getLoupeFrame().getX() + getLoupeFrame().getWidth() - p.x >= 0
				&& getLoupeFrame().getX() + getLoupeFrame().getWidth() - p.x <= 2 * handleInset - 1
				&& p.y - getLoupeFrame().getY() >= 0 && p.y - getLoupeFrame().getY() <= 2 * handleInset - 1) {
			return true;
		}

		return false;
	}

	private boolean isOverBottomRightHandle(Point p) {
		if (p == null) {
			return false;
		}

		if (getLoupeFrame().getX() + getLoupeFrame().getWidth() - p.x >= 0
				&& getLoupeFrame().getX() + getLoupeFrame().getWidth() - p.x <= 2 * handleInset - 1
				&& getLoupeFrame().getY() + getLoupeFrame().getHeight() - p.y >= 0
				&& getLoupeFrame().getY() + getLoupeFrame().getHeight() - p.y <= 2 * handleInset - 1) {
			return true;
		}

		return false;
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			deactivate();
		}
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Only reacts during a corner drag. It reloads the view and the synced tool for the frame's
	 * new size, and the true flag is passed like a first placement.
	 */
	private void onLoupeResized(ComponentEvent ce) {
		if (handleMode <= 0 || getLoupeFrame().getParent() == null) {
			return;
		}
		PageView pageView = (PageView) getLoupeFrame().getParent();
		getLoupeView().setPage(pageView, true);
		updateSyncedLoupe(pageView, true);
	}
	
	private void activateSyncedLoupe() {
		// Needs both client properties. The synced tool's flag stays false while doClick runs and
		// is only reset by invokeLater after the current event.
		if (syncEnabled && viewer.getClientProperty("SyncViewer") != null && viewer.getClientProperty("SyncLoupeTool") != null) {
			final LoupeTool syncedTool = (LoupeTool) viewer.getClientProperty("SyncLoupeTool");
			syncedTool.syncEnabled = false;
			
			PDFViewerBean syncedViewer = (PDFViewerBean) viewer.getClientProperty("SyncViewer");
			syncedViewer.getToolbar().getjbLoupe().doClick();
			
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					syncedTool.syncEnabled = true;
				}
			});
		}
	}
	
	/**
	 * Deactivates whatever tool the synced tool's pane currently holds; the null checks stop this
	 * once that pane has no tool.
	 */
	private void deactivateSyncedLoupe() {
		if (viewer.getClientProperty("SyncLoupeTool") != null) {
			LoupeTool syncedTool = (LoupeTool) viewer.getClientProperty("SyncLoupeTool");
			if (syncedTool.annotationPane != null && syncedTool.annotationPane.getTool() != null) {
				syncedTool.annotationPane.getTool().deactivate();
			}
		}
	}
	
	private void syncLocation() {
		if (viewer.getClientProperty("SyncViewer") != null) {
			// Only in synced mode, the loupe window is placed at the screen position of the
			// viewer's scroll pane.
			getLoupeView().getLoupeWindow().setLocation(viewer.getScrollPane().getLocationOnScreen());
		}
	}
	
	private void initSyncedLoupe() {
		if (viewer.getClientProperty("SyncLoupeTool") != null) {
			LoupeTool syncedTool = (LoupeTool) viewer.getClientProperty("SyncLoupeTool");
			// Copies this tool's frame, window and canvas sizes once, and marks the synced tool as
			// sized so its first press does not size it again.
			if (!syncedTool.sized) {
				syncedTool.sized = true;
				syncedTool.getLoupeFrame().setSize(getLoupeFrame().getSize());
				syncedTool.getLoupeView().getLoupeWindow().setSize(getLoupeView().getLoupeWindow().getSize());
				syncedTool.getLoupeView().getLoupeWindow().getCanvas().setSize(getLoupeView().getLoupeWindow().getCanvas().getSize());
				syncedTool.syncLocation();
			}
		}
	}
	
	private void updateSyncedLoupe(PageView pv, boolean n) {
		if (viewer.getClientProperty("SyncViewer") != null && viewer.getClientProperty("SyncLoupeTool") != null) {
			// sync all loupes to the same size, highlight the same page
			// and point to the same point on the page
			LoupeTool syncedTool = (LoupeTool) viewer.getClientProperty("SyncLoupeTool");
			PDFViewerBean syncedViewer = (PDFViewerBean) viewer.getClientProperty("SyncViewer");
			// Maps the same zero-based page index to a one-based number in the other viewer.
			// Nothing changes if that viewer has no such page.
			PageView syncedPV = (PageView) syncedViewer.getPageView(pv.getPage().getPageIndex() + 1);
			if (syncedPV != null) {
				if (syncedTool.getLoupeFrame().getParent() != syncedPV) {
					PageView oldLoc = (PageView) syncedTool.getLoupeFrame().getParent();

					// Move to new parent
					syncedPV.addChild(syncedTool.getLoupeFrame(), 0);

					// Get the background to repaint
					if (oldLoc != null) {
						oldLoc.paintImmediately(syncedTool.getLoupeFrame().getBounds());
					}
				}
				
				Rectangle b = getLoupeFrame().getBounds();
				// Copies this frame's page-local bounds unchanged but passes the synced viewer's
				// own zoom.
				syncedTool.getLoupeFrame().setBoundsScaled(b.x, b.y, b.width, b.height, syncedViewer.getScale2D() / 100.0);
				syncedTool.getLoupeView().setPage(syncedPV, n);
			}
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Reloads the loupe view whenever the viewer settings property changes.
		if (PdfUtil.isEqual(evt.getPropertyName(), ViewerSettings.getPropertyKey().toString())) {
			getLoupeView().refresh();
		}
	}
}
