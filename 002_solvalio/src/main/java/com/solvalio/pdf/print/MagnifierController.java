package com.solvalio.pdf.print;

import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.icons.OpenHandIcon;
import com.solvalio.pdfViewer.icons.StairsIcon;
import com.solvalio.pdfViewer.panels.attachments.CommentTreePanel;
import com.solvalio.pdfViewer.views.PageViewManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Controller for the Magnifier frame which provides a zoomed rendering of the current page.
 */
public class MagnifierController implements ActionListener, AdjustmentListener {
	/**
	 * Action-map keys; the same key links each keystroke in the input map to its action.
	 */
	private static final String NEXT_KEY = "next";
	private static final String PREV_KEY = "prev";
	private final PDFViewerBean viewer;
	private final PageViewManager settings;
	private PanAndZoomDialog frame;
	/* The page currently being viewed in original viewer */
	private IPDFPage page;
	/* Rendering of the page within the Pan & Zoom window */
	private PageRenderPanel pageView;
	/* Current page being viewed in original viewer */
	private PageView currentView;
	/* Marks the area being viewed in original viewer with an overlay */
	private JComponent magOverlay;
	/* If not enabled, newly selected pages are not loaded into the pan and zoom window */
	private boolean enabled = true;
	/**
	 * False while the overlay is being dragged, so scroll events caused by the drag do not move
	 * the overlay back out from under the mouse.
	 */
	private boolean magTracking = true;
	/**
	 * The hotspot sits 5/16 of the icon width from the left on the top edge, e.g. (10, 0) for a
	 * 32-pixel icon.
	 */
	private static final Cursor openHandCursor = FontSizeUtil.createCursor(new OpenHandIcon(FontSizeUtil.scale(16)),
			new Point((int) (5 * FontSizeUtil.scale(16) / 16.0), 0));
	private static final Cursor closedHandCursor = FontSizeUtil.createCursor(new StairsIcon(FontSizeUtil.scale(16)),
			new Point((int) (5 * FontSizeUtil.scale(16) / 16.0), 0));
	private Point magDragStart;
	private JCheckBox hideCommentsBox;

	public MagnifierController(PDFViewerBean viewer, PageViewManager settings) {
		this.viewer = viewer;
		this.settings = settings;
		// The dialog is owned by the window holding the viewer, which is null if the viewer is not
		// yet in a window.
		setupFrame(SwingUtilities.windowForComponent(this.viewer));
		setupOverlay();

		this.viewer.getScrollPane().getVerticalScrollBar().addAdjustmentListener(this);
		this.viewer.getScrollPane().getHorizontalScrollBar().addAdjustmentListener(this);

		// Assumes the comment panel is a CommentTreePanel; any other type throws
		// ClassCastException.
		hideCommentsBox = ((CommentTreePanel) this.viewer.getCommentPanel()).getjcbHideComments();
		if (hideCommentsBox != null) {
			hideCommentsBox.addActionListener(this);
		}
	}

	private void setupFrame(Window window) {
		frame = PanAndZoomDialog.createFor(window);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing goes through the toolbar's pan-and-zoom button, then drops the rendered
				// page so a later selection rebuilds it.
				MagnifierController.this.viewer.getToolbar().getjbPanAndZoom().doClick();
				clearPage();
			}
		});

		frame.getZoomPanel().addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				updateLayout(e);
			}
		});

		AbstractAction next = new AbstractAction(NEXT_KEY) {
			public void actionPerformed(ActionEvent e) {
				viewer.gotoNextView();
			}
		};

		frame.getRootPane().getActionMap().put(NEXT_KEY, next);
		KeyStroke ks;
		// Mac uses the menu shortcut key with ] and [; other platforms use Alt+Right and Alt+Left.
		// Bound WHEN_IN_FOCUSED_WINDOW so they work whichever control in the dialog has focus.
		if (JavaVersion.isMac()) {
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		} else {
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK);
		}

		frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, NEXT_KEY);

		AbstractAction previous = new AbstractAction(PREV_KEY) {
			public void actionPerformed(ActionEvent e) {
				viewer.gotoPreviousView();
			}
		};

		frame.getRootPane().getActionMap().put(PREV_KEY, previous);

		KeyStroke ks1;
		if (JavaVersion.isMac()) {
			ks1 = KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		} else {
			ks1 = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK);
		}

		frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks1, PREV_KEY);

		frame.getZoomOutButton().addActionListener(this);
		frame.getZoomInButton().addActionListener(this);
		frame.getFirstPageButton().addActionListener(this);
		frame.getPreviousPageButton().addActionListener(this);
		frame.getNextPageButton().addActionListener(this);
		frame.getLastPageButton().addActionListener(this);
	}

	private void setupOverlay() {
		magOverlay = new JComponent() {
			public void paint(Graphics g) {
				// Draw a screen-space rectangle regardless of zoom factor
				g.setColor(Color.red);
				// drawRect covers width+1 by height+1 pixels, so subtracting 1 keeps the right and
				// bottom edges inside the component.
				int width = magOverlay.getWidth() - 1;
				int height = magOverlay.getHeight() - 1;

				Rectangle clipBounds = g.getClipBounds();
				// Shrink the rectangle when the clip region is smaller than the overlay
				if (magOverlay.getWidth() > clipBounds.width) {
					width -= 1;
				}
				if (magOverlay.getHeight() > clipBounds.height) {
					height -= 1;
				}

				g.drawRect(0, 0, width, height);
			}
		};
		magOverlay.setCursor(openHandCursor);

		magOverlay.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				startDrag(e);
			}

			public void mouseReleased(MouseEvent e) {
				endDrag(e);
			}
		});

		magOverlay.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent e) {
				dragOverlay(e);
			}
		});
	}

	/**
	 * Call this when a new view is loaded. It loads the supplied page view into the pan and zoom lens and updates the
	 * view accordingly.
	 * 
	 * @param view
	 */
	public void onPageSelected(PageView view) {
		// Nothing is loaded while disabled or while the window is hidden.
		if (!enabled || !frame.isVisible())
			return;

		// Reselecting the displayed view does not rebuild the render panel.
		if (currentView == view)
			return;

		showPage(view);
	}

	/**
	 * Show the provided pageview in the pan and zoom window.
	 * 
	 * @param view
	 */
	public void showPage(PageView view) {
		page = view.getPage();
		currentView = view;

		// Each call builds a new render panel; the old one is dropped by removeAll below.
		pageView = new PageRenderPanel(page, null, true, settings);
		pageView.acceptsLayer(view.getLayer());
		pageView.setInvertColorsMode(view.isInvertColorsMode());

		if (hideCommentsBox != null) {
			pageView.setPrintMode(!hideCommentsBox.isSelected());
		}

		frame.getZoomPanel().removeAll();
		frame.getZoomPanel().add(pageView);

		// Showing and validating first gives the zoom panel a real size before updateLayout reads
		// it.
		if (!frame.isVisible()) {
			frame.setVisible(true);
			frame.validate();
		}

		// The overlay is re-added on every page at layer 1, above the content layer that holds the
		// page render.
		if (magOverlay.getParent() != null) {
			magOverlay.getParent().remove(magOverlay);
		}

		frame.getZoomRootPane().getLayeredPane().add(magOverlay, new Integer(1));

		// updateLayout does not read its event, so null is passed.
		updateLayout((ComponentEvent) null);
	}

	public void hide() {
		frame.setVisible(false);
		clearPage();
	}

	/**
	 * Leaves the dialog and overlay in place; nulling currentView lets onPageSelected load even
	 * the same view again.
	 */
	private void clearPage() {
		if (pageView != null && pageView.getParent() != null) {
			pageView.getParent().remove(pageView);
		}

		pageView = null;
		currentView = null;
		page = null;
	}

	/**
	 * Handle resize events of the Magnifier. This basically centers the page and then sets the appropriate zoom level
	 * for a full fit.
	 * 
	 * @param e
	 */
	public void updateLayout(ComponentEvent e) {
		Dimension size = frame.getZoomPanel().getSize();
		double pageWidth = page.getDisplayWidth();
		double pageHeight = page.getDisplayHeight();
		// Rotation is in radians; at 90 or 270 degrees the page's width and height swap for
		// fitting.
		if (Math.toDegrees(pageView.getRotation()) % 180 != 0.0) {
			pageWidth = page.getDisplayHeight();
			pageHeight = page.getDisplayWidth();
		}
		// Fits the whole page, e.g. panel 400x600 with page 612x792 gives min(0.654, 0.758) =
		// 0.654, so the width fills the panel.
		double fit = Math.min(size.width / pageWidth, size.height / pageHeight);

		pageView.setZoom(fit / PdfConstants.baseScale);

		Dimension d = pageView.getSize();
		// The size is read after setZoom, which sets it, and the page is then centred in the
		// panel.
		pageView.setLocation((size.width - d.width) / 2, (size.height - d.height) / 2);

		updateOverlay();
	}

	/**
	 * Calculates the overlay rectangle which indicates which part of the page is being viewed in the main viewer. The
	 * visible part of the page is taken from viewer space and scaled into the pan lens screen space.
	 */
	private void updateOverlay() {
		// Also skipped while dragging, because the drag itself scrolls the viewer.
		if (!frame.isVisible() || !magTracking)
			return;
		Rectangle pageBounds = currentView.getBounds();
		Rectangle vp = viewer.getScrollPane().getViewport().getViewRect();
		if (vp.contains(pageBounds)) {
			// Whole page is visible, the overlay covers the whole page render.
			magOverlay.setBounds(pageView.getX(), pageView.getY(), pageView.getWidth(), pageView.getHeight());
		} else {
			// Otherwise, calculate how to display overlay

			// Find the intersection of the view port and the page. This is the portion of the page
			// that is visible in the main viewer.

			Rectangle overlayBounds = pageBounds.intersection(vp);

			// Move this rectangle relative to currentView, so our scaling will work off origin
			overlayBounds.x -= currentView.getX();
			overlayBounds.y -= currentView.getY();

			// Viewer-to-lens ratio, e.g. viewer scale 2.0 and lens scale 0.5 give 0.25, so an
			// 800x600 visible area becomes 200x150.
			double scale = pageView.getScale() / currentView.getScale();
			AffineTransform xForm = AffineTransform.getScaleInstance(scale, scale);
			Rectangle scaledOverlayBounds = xForm.createTransformedShape(overlayBounds).getBounds();

			// Clamp width and height so the overlay stays within the page render
			Rectangle pageViewBounds = pageView.getBounds();
			// getBounds rounds outward, so the scaled rectangle can pass the page edge by a pixel.
			// The clamp uses page-relative x and y, so it must run before the offset below.
			scaledOverlayBounds.width = Math.min(scaledOverlayBounds.width, pageViewBounds.width - scaledOverlayBounds.x);
			scaledOverlayBounds.height = Math.min(scaledOverlayBounds.height, pageViewBounds.height - scaledOverlayBounds.y);

			// Moves from page-relative to panel coordinates, since the page render is centred with
			// an offset.
			scaledOverlayBounds.x += pageView.getX();
			scaledOverlayBounds.y += pageView.getY();

			magOverlay.setBounds(scaledOverlayBounds);
		}
	}

	@Override
	public void actionPerformed(final ActionEvent e) {

		// Each button clicks the matching toolbar button, so the viewer handles it exactly as a
		// toolbar click.
		if (e.getSource() == frame.getZoomOutButton()) {
			viewer.getToolbar().getjbMagLess().doClick();
		} else if (e.getSource() == frame.getZoomInButton()) {
			viewer.getToolbar().getjbMagMore().doClick();
		} else if (e.getSource() == frame.getFirstPageButton()) {
			viewer.getToolbar().getjbPageFirst().doClick();
		} else if (e.getSource() == frame.getPreviousPageButton()) {
			viewer.getToolbar().getjbPageUp().doClick();
		} else if (e.getSource() == frame.getNextPageButton()) {
			viewer.getToolbar().getjbPageDown().doClick();
		} else if (e.getSource() == frame.getLastPageButton()) {
			viewer.getToolbar().getjbPageLast().doClick();
		} else if (e.getSource() == hideCommentsBox && pageView != null) {
			pageView.setPrintMode(!hideCommentsBox.isSelected());
			pageView.repaint();
		}
	}

	/* Called when the other view is scrolled so we can update the overlay properly */
	@Override
	public void adjustmentValueChanged(AdjustmentEvent e) {
		updateOverlay();
	}

	/**
	 * Call when the overlay is first clicked and you need to start tracking the mouse for dragging
	 * 
	 * @param e
	 */
	private void startDrag(MouseEvent e) {
		magOverlay.setCursor(closedHandCursor);
		magDragStart = e.getPoint();
		magTracking = false;
	}

	/**
	 * Call when the mouse has been released to finish the tracking process
	 * 
	 * @param e
	 */
	private void endDrag(MouseEvent e) {
		magOverlay.setCursor(openHandCursor);
		magDragStart = null;
		magTracking = true;
	}

	/**
	 * Handle dragging of the overlay around the zoom view. Converts from overlay space to panel space and back to
	 * viewer space.
	 * 
	 * @param e
	 */
	private void dragOverlay(MouseEvent e) {
		// Get the drag point in Zoom space, we must convert from overlay space to magnifier space
		Point p = SwingUtilities.convertPoint(magOverlay, e.getPoint(), magOverlay.getParent());

		// Move the drag point w.r.t. the mouse-click location
		p.x -= magDragStart.x;
		// magDragStart is the grab point inside the overlay, so the overlay keeps that point under
		// the mouse.
		p.y -= magDragStart.y;

		// Prevent the magnifier from drawing an overlay over/outside pageView
		p.x = Math.max(p.x, pageView.getX());
		// The min clamps run last, so if the overlay is larger than the page render its right or
		// bottom edge wins.
		p.y = Math.max(p.y, pageView.getY());
		p.x = Math.min(p.x, pageView.getX() + pageView.getWidth() - magOverlay.getWidth());
		p.y = Math.min(p.y, pageView.getY() + pageView.getHeight() - magOverlay.getHeight());

		magOverlay.setLocation(p);

		// Compensate for the translated page location, this will put you back into page space
		p.x -= pageView.getX();
		p.y -= pageView.getY();

		// Scale the mouse dragged xy coordinates back into view space, note that x & y have
		// already been translated w.r.t. the pageView
		double scale = currentView.getScale() / pageView.getScale();
		Rectangle unscaledOverlayBounds = new Rectangle(p.x, p.y, magOverlay.getWidth(), magOverlay.getHeight());
		AffineTransform xForm = AffineTransform.getScaleInstance(scale, scale);
		Rectangle scaledOverlayBounds = xForm.createTransformedShape(unscaledOverlayBounds).getBounds();

		// And finally translate it back into viewer space so that it may be positioned
		// in the view
		scaledOverlayBounds.y += currentView.getY();

		if (viewer.getScrollPane().getHorizontalScrollBar().isShowing()) {
			scaledOverlayBounds.x += currentView.getX();
		}

		// Remove the 5 pixel offset in fit-width zoom mode
		if (viewer.getZoomMode() == PDFViewerBean.ZOOMMODE_FITWIDTH && scaledOverlayBounds.x == 5) {
			scaledOverlayBounds.x -= 5;
		}

		// Finally, set all the calculated XY coordinates back into the viewer
		viewer.getScrollPane().getViewport().setViewPosition(new Point(scaledOverlayBounds.x, scaledOverlayBounds.y));
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Reports whether the pan and zoom dialog is visible.
	 */
	public boolean isVisible() {
		return frame.isVisible();
	}

	/**
	 * Reloads only the displayed view, and skips the enabled check.
	 */
	public void onPageRefreshed(PageView view) {
		if (currentView == view) {
			showPage(view);
		}
	}

	public void onInvertChanged(PageView view) {
		// Compares pages rather than views.
		if (pageView != null && pageView.getPage() == view.getPage()) {
			pageView.setInvertColorsMode(view.isInvertColorsMode());
		}
	}

	public void onPageClosed(PageView view) {
		// Is this the page that is being displayed in the pan/zoom panel?
		if (currentView == view && pageView != null) {
			pageView.refreshTiles();
		}
	}
}
