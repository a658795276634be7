/*
 * Shows one thumbnail per page in a scrollable list. Each item is built with the current size, the
 * list's viewport and a shared single-thread background executor. The options menu's three
 * presets, the zoom buttons, keyboard shortcuts and modifier-plus-wheel all end in
 * setThumbnailSizes. That method resizes every item, tells the model the whole range changed,
 * fires "ThumbSizeProperty" and resyncs the menu checkmarks. Page insertions, refreshes and
 * removals touch single model entries. A viewer "windowScale" change refreshes every item, and
 * touch mode swaps normal list interaction for drag-to-scroll.
 */
package com.solvalio.pdfViewer.panels.sidebar;

import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.print.SidePaneToolBar;
import com.solvalio.pdf.print.HoverButton;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.icons.OptionsIcon;
import com.solvalio.pdfViewer.icons.ZoomIcon;
import com.solvalio.pdfViewer.panels.PanelToolbar;
import com.solvalio.pdfViewer.panels.ThumbnailPanel;
import com.solvalio.pdfViewer.threads.NamedThreadFactory;
import com.solvalio.pdfViewer.panels.attachments.AbstractAttachmentPanel;
import com.solvalio.pdfViewer.panels.attachments.AttachmentToolbar;
import com.solvalio.pdfViewer.panels.comments.ThumbnailItem;
import com.solvalio.pdfViewer.panels.comments.ThumbnailListModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionListener;

/**
 * Responsible for showing the thumbnails of the PDF document.
 */
public class ThumbnailsPanel extends AbstractAttachmentPanel implements ActionListener,
		ThumbnailPanel, MouseWheelListener {

	/**
	 * Scroll pane that will hold the thumbnails
	 */
	private JScrollPane thumbScrollPane;

	/**
	 * toolbar of the panel
	 */
	protected AttachmentToolbar toolbar;

	private HoverButton jbOptions;
	private JPopupMenu jpmOptionsMenu;
	private JCheckBoxMenuItem smallItem;
	private JCheckBoxMenuItem mediumItem;
	private JCheckBoxMenuItem largeItem;
	private HoverButton jbZoomOut;
	private HoverButton jbZoomIn;

	/**
	 * The list model's ThumbnailItem entries are the single source of thumbnails; every page
	 * operation below goes through thumbList.getThumbModel().
	 */
	private ThumbnailList thumbList;
	/**
	 * Shared by every ThumbnailItem created here, so all thumbnail work queues on one low-priority
	 * thread.
	 */
	private ThreadPoolExecutor executor;

	/**
	 * Current size handed to every new ThumbnailItem and compared against the presets to decide
	 * which menu item is checked; it starts at the medium preset.
	 */
	public int thumbWidth = MEDIUM_WIDTH;
	public int thumbHeight = MEDIUM_HEIGHT;
	public int gg = 0;

	private static final String OPTIONS_COMMAND = "Options";
	private static final String SMALL_COMMAND = "SmallThumbs";
	private static final String MEDIUM_COMMAND = "MediumThumbs";
	private static final String LARGE_COMMAND = "LargeThumbs";

	private static final String ZOOM_OUT_COMMAND = "ZoomOut";
	private static final String ZOOM_IN_COMMAND = "ZoomIn";

	// the default thumbnail sizes, scaled for the display
	private static final int SMALL_WIDTH = (int) (75.0 * JavaVersion.getScale());
	private static final int SMALL_HEIGHT = (int) (75.0 * JavaVersion.getScale());
	private static final int MEDIUM_WIDTH = (int) (110.0 * JavaVersion.getScale());
	private static final int MEDIUM_HEIGHT = (int) (110.0 * JavaVersion.getScale());
	private static final int LARGE_WIDTH = (int) (165.0 * JavaVersion.getScale());
	private static final int LARGE_HEIGHT = (int) (165.0 * JavaVersion.getScale());
	/**
	 * Zoom clamping bounds. They are static, so the setters below change them for every instance.
	 * The minimum is fixed in pixels, while the maximum is scaled like the presets.
	 */
	private static int minWidth = 50;
	private static int minHeight = 50;
	private static int maxWidth = (int) (400.0 * JavaVersion.getScale());
	private static int maxHeight = (int) (400.0 * JavaVersion.getScale());

	// Mouse handling for touch interface support
	private MouseAdapter touchListener = new MouseAdapter() {
		// Set on press and read by each later drag; a drag with no recorded press is ignored.
		private Point startPoint;

		@Override
		public void mousePressed(MouseEvent e) {
			startPoint = e.getPoint();
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			if (startPoint == null)
				return;
			// The distance moved since the press is added to the current scroll value on every
			// drag event. Example: press at y=100, drag to y=60 gives 40, so the view scrolls down
			// 40; the result is clamped to 0..maximum.
			int scrollPos = thumbScrollPane.getVerticalScrollBar().getValue();

			int moveDifference = (int) (startPoint.getY() - e.getY());

			int newPos = Math.max(0, scrollPos + moveDifference);
			newPos = Math.min(newPos, thumbScrollPane.getVerticalScrollBar()
					.getMaximum());

			thumbScrollPane.getVerticalScrollBar().setValue(newPos);

		}

		@Override
		public void mouseClicked(MouseEvent e) {
			// The list is disabled in touch mode, so a click has to select by hand;
			// locationToIndex gives -1 when there is nothing under the point, which is skipped.
			int index = thumbList.locationToIndex(e.getPoint());
			if (index >= 0) {
				thumbList.setSelectedIndex(index);
			}
		}
	};

	/**
	 * Creates the thumbnails panel.
	 */
	public ThumbnailsPanel(PDFViewerBean pdfViewer, SidePaneToolBar tabHost, JPanel sidebar) {
		super(pdfViewer, tabHost, sidebar);

		NamedThreadFactory threadFactory = new NamedThreadFactory("thumbnails", Thread.MIN_PRIORITY);
		// With an unbounded queue and one thread, tasks are never rejected while the pool runs, so
		// the discard policy only takes effect after shutdown.
		executor = new ThreadPoolExecutor(1, 1, 5L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), threadFactory,
				new ThreadPoolExecutor.DiscardPolicy());
		// Lets the single worker thread die after 5 idle seconds and be recreated on the next
		// task, so no thread lingers between loads.
		executor.allowCoreThreadTimeOut(true);

		// Create the pane scroll pane
		thumbScrollPane = new JScrollPane();
		setMinimumSize(new Dimension(0, 0));

		thumbList = new ThumbnailList(pdfViewer);
		// The list consumes wheel events itself; mouseWheelMoved decides between zooming and
		// forwarding to the scroll pane.
		thumbList.addMouseWheelListener(this);
		
		thumbScrollPane.getViewport().setView(thumbList);

		toolbar = new AttachmentToolbar(getToggleButton().getToolTipText());
		toolbar.getCenterToolbar().add(getjbOptions());
		toolbar.getCenterToolbar().add(getJbZoomOut());
		toolbar.getCenterToolbar().add(getJbZoomIn());
		
		setLayout(new BorderLayout());
		add(toolbar, BorderLayout.NORTH);
		add(thumbScrollPane, BorderLayout.CENTER);

		getThumbList().getActionMap().put("zoom-in", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				zoomThumbnails(true);
			}
			
		});
		
		// The menu shortcut mask is Ctrl or Command depending on the platform. Both the
		// main-keyboard '=' and the keypad '+' zoom in, and the bindings fire while the list or
		// anything inside it has focus.
		getThumbList().getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "zoom-in");
		getThumbList().getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "zoom-in");
		getThumbList().getActionMap().put("zoom-out", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				zoomThumbnails(false);
			}
			
		});
		getThumbList().getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "zoom-out");
		getThumbList().getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "zoom-out");
		
		viewer.addPropertyChangeListener("windowScale", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// re-size thumbnails
				ThumbnailListModel model = thumbList.getThumbModel();
				
				// Nothing to refresh before a document has been loaded.
				if (model == null || model.getSize() <= 0)
					return;
				
				for (int i = 0; i < model.getSize(); i++) {
					((ThumbnailItem) model.getElementAt(i)).refresh();
				}
				
				// One notification over the full range after all items are refreshed, rather than
				// one per item.
				model.notifyChanged(0, model.getSize() - 1);
			}
		});
	}

	@Override
	public JToggleButton getToggleButton() {
		return toggleManager.getThumbnailsButton();
	}

	@Override
	protected String getTitle() {
		return "Pages";
	}

	@Override
	public JButton getjbOptions() {
		// Created lazily on first call and reused, so the constructor and actionPerformed share
		// the same button instance.
		if (jbOptions == null) {
			jbOptions = new HoverButton(AttachmentToolbar.smallButtonSize);
			jbOptions.setToolTipText(Messages.bundle.getString("Options"));

			jbOptions.setIcon(new OptionsIcon(FontSizeUtil.getScaledSize(16)));

			jbOptions.setActionCommand(OPTIONS_COMMAND);
			jbOptions.addActionListener(this);
		}
		return jbOptions;
	}

	@Override
	public JButton getJbZoomOut() {
		if (jbZoomOut == null) {
			jbZoomOut = new HoverButton(AttachmentToolbar.smallButtonSize);

			jbZoomOut.setIcon(new ZoomIcon(FontSizeUtil.getScaledSize(16), false));
			jbZoomOut.setName(Messages.bundle.getString("ZoomOut"));
			jbZoomOut.setToolTipText(Messages.bundle.getString(
					"ZoomOut"));

			jbZoomOut.setActionCommand(ZOOM_OUT_COMMAND);
			jbZoomOut.addActionListener(this);

		}
		return jbZoomOut;
	}

	@Override
	public JButton getJbZoomIn() {
		if (jbZoomIn == null) {
			jbZoomIn = new HoverButton(AttachmentToolbar.smallButtonSize);

			jbZoomIn.setIcon(new ZoomIcon(FontSizeUtil.getScaledSize(16), true));
			jbZoomIn.setName(Messages.bundle.getString("ZoomIn"));
			jbZoomIn
					.setToolTipText(Messages.bundle.getString("ZoomIn"));

			jbZoomIn.setActionCommand(ZOOM_IN_COMMAND);

			jbZoomIn.addActionListener(this);
		}
		return jbZoomIn;
	}

	/**
	 * Loads the thumbnails of the document.
	 * 
	 * @param doc
	 *            to be loaded
	 */
	public void loadDocument(IPDFDocument doc) {
		// Clear if there are any thumbnails in the list
		clearThumbnails();

		// Scrolls back to the top before filling, so a new document does not open at the previous
		// one's scroll offset.
		thumbScrollPane.getVerticalScrollBar().setValue(0);
		ThumbnailListModel model = thumbList
				.getThumbModel();

		// Items take the current thumbWidth/thumbHeight, so a size chosen earlier carries over; a
		// document with zero pages leaves the model empty.
		for (int i = 0; i < doc.getPageCount(); i++) {
			IPDFPage page = doc.getIPage(i);

			model.addItem(new ThumbnailItem(page, thumbWidth, thumbHeight,
					thumbList, thumbScrollPane.getViewport(), executor, viewer));
		}
	}

	/**
	 * Clears all the data from the model and the renderer cache of the thumbnails
	 * panel.
	 */
	public synchronized void clearThumbnails() {
		
		// Synchronized so two clears do not interleave. The renderer's cache is cleared and its
		// rendering stopped only when the list uses a ThumbnailRenderer.
		thumbList.clearCache(); // Clear all outstanding containers for thumbnails
		
		// Clear the cache of the renderer
		if (thumbList.getCellRenderer() instanceof ThumbnailRenderer) {
			((ThumbnailRenderer) thumbList.getCellRenderer()).clearCache();
			((ThumbnailRenderer) thumbList.getCellRenderer()).stopRendering();
		}
		
	}

	/** 
	 * Refreshes the page thumbnails at the given index of the given page 
	 * @param newPage the new page to use for generating the thumbnail
	 * @param index page index of the page of which the thumbnail to be refreshed.
	 */
	public void refreshPage(IPDFPage newPage, int index) {
		ThumbnailListModel model = thumbList
				.getThumbModel();

		// An index at or past the end is silently ignored. The existing item is refreshed in
		// place, and only its row is reported changed.
		if (model.getSize() > index) {
			ThumbnailItem item = (ThumbnailItem) model.getElementAt(index);
			item.refresh();
			model.notifyChanged(index, index);
		}
	}

	public void addPage(IPDFPage newPage, int index) {
		ThumbnailListModel model = thumbList
				.getThumbModel();

		// Inserts at index with the current size, shifting later items down.
		model.insertItem(index, new ThumbnailItem(newPage, thumbWidth,
				thumbHeight, thumbList, thumbScrollPane.getViewport(), executor, viewer));
	}

	public void updatePage(int index) {
		ThumbnailListModel model = thumbList
				.getThumbModel();

		// make sure to prevent NPEs
		if (model != null) {
			// Only a missing model is guarded here; the item is reset to the current size and just
			// its row is reported.
			ThumbnailItem item = (ThumbnailItem) model.getElementAt(index);
			item.setSize(thumbWidth, thumbHeight);

			model.notifyChanged(index, index);
		}
	}

	public void removePage(int index) {
		ThumbnailListModel model = thumbList.getThumbModel();
		
		// An index at or past the end is silently ignored.
		if (model.getSize() > index)
			model.removeAt(index);
	}

	public void selectPage(int index) {
		// The selection flag is switched off while the index is set from code and switched back on
		// afterwards.
		thumbList.setSelectionEnabled(false);
		thumbList.setSelectedIndex(index);
		thumbList.setSelectionEnabled(true);
	}

	@Override
	public PanelToolbar getToolbar() {
		return toolbar;
	}

	/**
	 * Sets the new thumb sizes
	 * 
	 * @param width
	 *            New width
	 * @param height
	 *            New height
	 */
	@Override
	public void setThumbnailSizes(int width, int height) {
		// ignore if no change is made
		if (width == this.thumbWidth && height == this.thumbHeight)
			return;
		
		// notify the size change
		Dimension oldSize = new Dimension(thumbWidth, thumbHeight);
		
		// set the new size
		this.thumbWidth = width;
		this.thumbHeight = height;

		// re-size thumbnails
		ThumbnailListModel model = thumbList
				.getThumbModel();
		
		// Every existing item is resized. Reporting the whole range forces the list to recompute
		// cell heights, which depend on the new size.
		if (model != null && model.getSize() > 0) {
			for (int i = 0; i < model.getSize(); i++) {
				((ThumbnailItem) model.getElementAt(i)).setSize(this.thumbWidth,
						this.thumbHeight);
			}
			
			//set model range to enforce cell heights regeneration
			model.notifyChanged(0, model.getSize() - 1);
		}

		// notify of change
		firePropertyChange("ThumbSizeProperty", oldSize, new Dimension(width, height));
		
		// After a zoom step the size usually matches no preset, so all three menu items end up
		// unchecked.
		updateMenuSelection();
	}

	@Override
	public JPopupMenu getjpmOptionsMenu() {
		if (jpmOptionsMenu == null) {
			jpmOptionsMenu = new JPopupMenu();

			jpmOptionsMenu.add(getSmallItem());
			jpmOptionsMenu.add(getMediumItem());
			jpmOptionsMenu.add(getLargeItem());
			
			// Puts the initial checkmark on the preset that matches the current size when the menu
			// is first built.
			updateMenuSelection();
		}

		return jpmOptionsMenu;
	}
	
	private void updateMenuSelection() {
		
		// A preset counts as selected only when both width and height equal it exactly.
		getSmallItem().setSelected(thumbWidth == SMALL_WIDTH && thumbHeight == SMALL_HEIGHT);
		getMediumItem().setSelected(thumbWidth == MEDIUM_WIDTH && thumbHeight == MEDIUM_HEIGHT);
		getLargeItem().setSelected(thumbWidth == LARGE_WIDTH && thumbHeight == LARGE_HEIGHT);
	}

	public JCheckBoxMenuItem getMediumItem() {
		if (mediumItem == null) {
			mediumItem = new JCheckBoxMenuItem(Messages.bundle.getString("Medium"));
			mediumItem.setActionCommand(MEDIUM_COMMAND);

			mediumItem.addActionListener(this);
		}
		return mediumItem;
	}

	public JCheckBoxMenuItem getLargeItem() {
		if (largeItem == null) {
			largeItem = new JCheckBoxMenuItem(Messages.bundle.getString("Large"));
			largeItem.setActionCommand(LARGE_COMMAND);

			largeItem.addActionListener(this);
		}
		return largeItem;
	}

	public JCheckBoxMenuItem getSmallItem() {
		if (smallItem == null) {
			smallItem = new JCheckBoxMenuItem(Messages.bundle.getString("Small"));
			smallItem.setActionCommand(SMALL_COMMAND);
			smallItem.addActionListener(this);
		}
		return smallItem;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// The popup opens directly under the options button, offset by the button's height.
		if (ae.getActionCommand() == OPTIONS_COMMAND) {
			getjpmOptionsMenu().show(getjbOptions(), 0, getjbOptions().getHeight());
		} else if (ae.getActionCommand() == SMALL_COMMAND) {
			// Clicking an already checked item toggles it off. setThumbnailSizes then returns
			// early because the size is unchanged and never resyncs, so the checkmarks are set
			// explicitly first.
			getSmallItem().setSelected(true);
			getMediumItem().setSelected(false);
			getLargeItem().setSelected(false);

			setThumbnailSizes(SMALL_WIDTH, SMALL_HEIGHT);
		} else if (ae.getActionCommand() == MEDIUM_COMMAND) {
			getSmallItem().setSelected(false);
			getMediumItem().setSelected(true);
			getLargeItem().setSelected(false);

			setThumbnailSizes(MEDIUM_WIDTH, MEDIUM_HEIGHT);
		} else if (ae.getActionCommand() == LARGE_COMMAND) {
			getSmallItem().setSelected(false);
			getMediumItem().setSelected(false);
			getLargeItem().setSelected(true);

			setThumbnailSizes(LARGE_WIDTH, LARGE_HEIGHT);
		} else if (ae.getActionCommand() == ZOOM_OUT_COMMAND)
			zoomThumbnails(false);
		else if (ae.getActionCommand() == ZOOM_IN_COMMAND)
			zoomThumbnails(true);

	}

	/**
	 * @see com.solvalio.pdfViewer.panels.ThumbnailPanel#getThumbList()
	 */
	@Override
	public JList getThumbList() {
		return thumbList;
	}

	public void setSelectionListener(ListSelectionListener listener) {
		thumbList.setSelectionListener(listener);
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// The zoom modifier is Ctrl off macOS and Alt on macOS. A negative rotation (wheel away
		// from the user) zooms in. Any other wheel event is re-dispatched to the scroll pane so
		// ordinary scrolling still works.
		if ((!JavaVersion.isMac() && e.isControlDown())
				|| JavaVersion.isMac() && e.isAltDown()) {
			zoomThumbnails(e.getWheelRotation() < 0);
		} else {
			thumbScrollPane.dispatchEvent(e);
		}
	}

	/**
	 * Zooms the thumbnails in the given zoom in or out mode. This method is used by 
	 * the Zoom In/Out buttons in the toolbar, the keyboard shortcuts, as well as for the
	 * ALT/Ctrl + Mouse wheel action which allows users to scale the thumbnails without
	 * using buttons. 
	 * 
	 * @param in if true, thumbnails will be zoomed in, otherwise, they will be zoomed out
	 */
	private void zoomThumbnails(boolean in) {
		// Each step changes both sides by 20 pixels, then clamps them to the min/max bounds.
		// Example at scale 1: medium 110 zoomed in gives 130; 60 zoomed out gives 40, clamped to
		// 50.
		int width = thumbWidth;
		int height = thumbHeight;
		if (in) {
			width += 20;
			height += 20;
		} else {
			width -= 20;
			height -= 20;
		}
		setThumbnailSizes(Math.max(minWidth, Math.min(maxWidth, width)),
				Math.max(minHeight, Math.min(maxHeight, height)));
	}
	
	/**
	 * Sets the minimum thumbnail size, applies when zooming the thumbnails out
	 * 
	 * @param width minimum width
	 * @param height minimum height
	 */
	public void setMinThumbnailSize(int width, int height) {
		// Takes effect on the next zoom step only; current thumbnails are not resized.
		minWidth = width;
		minHeight = height;
	}
	
	/**
	 * Sets the maximum thumbnail size, applies when zooming the thumbnails in
	 * 
	 * @param width maximum width
	 * @param height maximum height
	 */
	public void setMaxThumbnailSize(int width, int height) {
		// Takes effect on the next zoom step only; current thumbnails are not resized.
		maxWidth = width;
		maxHeight = height;
	}

	@Override
	public void setTouchEnabled(boolean touchEnabled) {
		// if the user wants to enable the touch option
		// the list itself is disabled
		if (this.thumbList != null) {
			// Touch mode disables the list and relies on touchListener for drag-scrolling and
			// click selection; turning it off re-enables the list and detaches the listener.
			if (touchEnabled) {
				thumbList.setEnabled(!touchEnabled);
				thumbList.addMouseListener(touchListener);
				thumbList.addMouseMotionListener(touchListener);

			}
			// if the user wants to disable the touch option
			// setEnabled to true
			else {
				thumbList.setEnabled(!touchEnabled);
				thumbList.removeMouseListener(touchListener);
				thumbList.removeMouseMotionListener(touchListener);
			}
		}
	}

	public void setRendererText(String text) {
		((ThumbnailRenderer) thumbList.getCellRenderer()).setText(text);
	}

	public String getRendererText() {
		// Both renderer-text methods cast the list's cell renderer, so they throw
		// ClassCastException if it is not a ThumbnailRenderer.
		return ((ThumbnailRenderer) thumbList.getCellRenderer()).getText();
	}

}
