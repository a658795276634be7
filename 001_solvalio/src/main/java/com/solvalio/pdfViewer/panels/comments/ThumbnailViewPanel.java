/*
 * Shows page thumbnails in a scrollable list under a toolbar whose Options button opens a popup
 * for choosing small, medium or large thumbnails. loadDocument clears the list and the loader,
 * then adds one item per page; each item is built with the current thumbWidth and thumbHeight, the
 * list model and the one shared loader. The insert, invalidate, refresh and remove methods keep
 * single rows in step with page edits. A size change resizes every item, notifies the whole range
 * and fires a ThumbSizeProperty change carrying the old and new dimensions.
 */
package com.solvalio.pdfViewer.panels.comments;

import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.print.HoverButton;
import com.solvalio.pdf.util.LocaleStrings;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.panels.PanelToolbar;
import com.solvalio.pdfViewer.panels.ThumbnailPanel;
import com.solvalio.pdfViewer.panels.attachments.AttachmentToolbar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

public class ThumbnailViewPanel extends JPanel implements ActionListener, ThumbnailPanel {
	private JScrollPane scrollPane;
	private AttachmentToolbar toolbar;

	private HoverButton optionsButton;
	private JPopupMenu optionsMenu;
	private JCheckBoxMenuItem smallItem;
	private JCheckBoxMenuItem mediumItem;
	private JCheckBoxMenuItem largeItem;

	private ThumbnailList thumbList;

	private ThumbnailLoader loader;

	/**
	 * Current thumbnail size in pixels, starting at the medium preset of 75 by 75; new items take
	 * it when created, and setThumbnailSizes pushes a change to the existing ones.
	 */
	public int thumbWidth = MEDIUM_THUMB_WIDTH;
	public int thumbHeight = MEDIUM_THUMB_HEIGHT;

	public int selectedPage = 0;

	private static final String OPTIONS_COMMAND = "Options"; //$NON-NLS-1$
	private static final String SMALL_THUMBS_COMMAND = "SmallThumbs"; //$NON-NLS-1$
	private static final String MEDIUM_THUMBS_COMMAND = "MediumThumbs"; //$NON-NLS-1$
	private static final String LARGE_THUMBS_COMMAND = "LargeThumbs"; //$NON-NLS-1$

	/**
	 * The three presets are square; a menu item decides whether it starts checked by comparing
	 * thumbWidth alone with its preset width.
	 */
	private static final int SMALL_THUMB_WIDTH = 50;
	private static final int SMALL_THUMB_HEIGHT = 50;
	private static final int MEDIUM_THUMB_WIDTH = 75;
	private static final int MEDIUM_THUMB_HEIGHT = 75;
	private static final int LARGE_THUMB_WIDTH = 110;
	private static final int LARGE_THUMB_HEIGHT = 110;

	public ThumbnailViewPanel(PDFViewerBean pdfViewer) {
		scrollPane = new JScrollPane();
		// A zero minimum size lets the surrounding layout shrink this panel to any size.
		setMinimumSize(new Dimension(0, 0));

		thumbList = new ThumbnailList(pdfViewer);
		loader = new ThumbnailLoader();

		scrollPane.getViewport().setView(thumbList);

		toolbar = new AttachmentToolbar();
		toolbar.getCenterToolbar().add(getjbOptions());

		setLayout(new BorderLayout());
		add(toolbar, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * Created on the first call and reused afterwards, so actionPerformed anchors the popup to the
	 * same button each time; the button sends OPTIONS_COMMAND to this panel.
	 */
	public JButton getjbOptions() {
		if (optionsButton == null) {
			optionsButton = new HoverButton(null);
			optionsButton.setToolTipText(LocaleStrings.instance.getString("Options")); //$NON-NLS-1$
			optionsButton.setText(LocaleStrings.instance.getString("Options")); //$NON-NLS-1$
			optionsButton.setIcon(new ImageIcon(getClass().getResource("/images/down.png"))); //$NON-NLS-1$
			optionsButton.setHorizontalTextPosition(HoverButton.LEFT);
			optionsButton.setActionCommand(OPTIONS_COMMAND);
			optionsButton.addActionListener(this);
		}
		return optionsButton;
	}

	/**
	 * Old items are cleared first so no thumbnails from a previous document remain; items are then
	 * added in page order, so row i holds the page at zero-based index i.
	 */
	public void loadDocument(IPDFDocument document) {
		clearThumbnails();

		scrollPane.getVerticalScrollBar().setValue(0);
		ThumbnailListModel model = thumbList.getThumbnailModel();

		for (int i = 0; i < document.getPageCount(); i++) {
			IPDFPage page = document.getIPage(i);

			ThumbnailItem item = new ThumbnailItem(page, i, thumbWidth, thumbHeight, (ThumbnailListModel) thumbList.getModel(), loader);
			model.addItem(item);
		}
	}

	/**
	 * Synchronized on this panel, so two callers cannot interleave clearing the list with clearing
	 * the loader.
	 */
	public synchronized void clearThumbnails() {
		thumbList.clearThumbnails();
		loader.clear();
	}

	/**
	 * An index at or past the model size is ignored; otherwise the item's image is cleared and
	 * only that row is notified as changed.
	 */
	public void invalidateThumbnail(IPDFPage page, int index) {
		ThumbnailListModel model = thumbList.getThumbnailModel();
		if (model.getSize() > index) {
			ThumbnailItem item = (ThumbnailItem) model.getElementAt(index);
			item.clearImage();
			model.notifyChanged(index, index);
		}
	}

	/**
	 * The new item takes the current size, and every later row moves down by one.
	 */
	public void insertThumbnail(IPDFPage page, int index) {
		ThumbnailListModel model = thumbList.getThumbnailModel();
		ThumbnailItem item = new ThumbnailItem(page, index, thumbWidth, thumbHeight, (ThumbnailListModel) thumbList.getModel(), loader);
		model.insertItem(index, item);
	}

	public void refreshThumbnailAt(int index) {
		ThumbnailListModel model = thumbList.getThumbnailModel();

		if (model != null) {
			ThumbnailItem item = (ThumbnailItem) model.getElementAt(index);
			item.setThumbnailSize(thumbWidth, thumbHeight);
			model.notifyChanged(index, index);
		}
	}

	/**
	 * An index at or past the model size is ignored rather than removed.
	 */
	public void removeThumbnail(int index) {
		ThumbnailListModel model = thumbList.getThumbnailModel();
		if (model.getSize() > index)
			model.removeAt(index);
	}

	/**
	 * The list's selection events are disabled while the index is set and enabled again
	 * afterwards.
	 */
	public void selectPage(int index) {
		thumbList.setSelectionEventsEnabled(false);
		thumbList.setSelectedIndex(index);
		thumbList.setSelectionEventsEnabled(true);
	}

	public void cancelLoading() {
		loader.stop();
	}

	public PanelToolbar getToolbar() {
		return toolbar;
	}

	/**
	 * Example: choosing Large while at medium records the old size of 75 by 75, sets both fields
	 * to 110, resizes every item, notifies rows 0 to size minus 1 in one event, and fires
	 * ThumbSizeProperty from 75x75 to 110x110. With an empty model, only the fields change and the
	 * property event fires.
	 */
	public void setThumbnailSizes(int width, int height) {
		Dimension oldSize = new Dimension(thumbWidth, thumbHeight);

		thumbWidth = width;
		thumbHeight = height;

		ThumbnailListModel model = thumbList.getThumbnailModel();
		if (model != null && model.getSize() > 0) {

			for (int i = 0; i < model.getSize(); i++) {
				((ThumbnailItem) model.getElementAt(i)).setThumbnailSize(thumbWidth, thumbHeight);
			}

			model.notifyChanged(0, model.getSize() - 1);
		}

		firePropertyChange("ThumbSizeProperty", oldSize, new Dimension(width, height));
	}

	/**
	 * Built on first use from the three size items and reused after that.
	 */
	public JPopupMenu getjpmOptionsMenu() {
		if (optionsMenu == null) {
			optionsMenu = new JPopupMenu();
			optionsMenu.add(getSmallItem());
			optionsMenu.add(getMediumItem());
			optionsMenu.add(getLargeItem());
		}

		return optionsMenu;
	}

	/**
	 * The check state is set from thumbWidth only when the item is created; after that,
	 * actionPerformed keeps it up to date.
	 */
	public JCheckBoxMenuItem getMediumItem() {
		if (mediumItem == null) {
			mediumItem = new JCheckBoxMenuItem(LocaleStrings.instance.getString("Medium")); //$NON-NLS-1$
			mediumItem.setActionCommand(MEDIUM_THUMBS_COMMAND);
			mediumItem.addActionListener(this);
			mediumItem.setSelected(thumbWidth == MEDIUM_THUMB_WIDTH);
		}

		return mediumItem;
	}

	public JCheckBoxMenuItem getLargeItem() {
		if (largeItem == null) {
			largeItem = new JCheckBoxMenuItem(LocaleStrings.instance.getString("Large")); //$NON-NLS-1$
			largeItem.setActionCommand(LARGE_THUMBS_COMMAND);
			largeItem.addActionListener(this);
			largeItem.setSelected(thumbWidth == LARGE_THUMB_WIDTH);
		}
		return largeItem;
	}

	public JCheckBoxMenuItem getSmallItem() {
		if (smallItem == null) {
			smallItem = new JCheckBoxMenuItem(LocaleStrings.instance.getString("Small")); //$NON-NLS-1$
			smallItem.setActionCommand(SMALL_THUMBS_COMMAND);
			smallItem.addActionListener(this);
			smallItem.setSelected(thumbWidth == SMALL_THUMB_WIDTH);
		}

		return smallItem;
	}

	/**
	 * Options shows the popup just below the button. Each size command checks its own item,
	 * unchecks the other two and applies that preset, so at most one size shows as checked.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand() == OPTIONS_COMMAND) {
			getjpmOptionsMenu().show(getjbOptions(), 0, getjbOptions().getHeight());
		} else if (e.getActionCommand() == SMALL_THUMBS_COMMAND) {
			getSmallItem().setSelected(true);
			getMediumItem().setSelected(false);
			getLargeItem().setSelected(false);

			setThumbnailSizes(SMALL_THUMB_WIDTH, SMALL_THUMB_HEIGHT);
		} else if (e.getActionCommand() == MEDIUM_THUMBS_COMMAND) {
			getSmallItem().setSelected(false);
			getMediumItem().setSelected(true);
			getLargeItem().setSelected(false);

			setThumbnailSizes(MEDIUM_THUMB_WIDTH, MEDIUM_THUMB_HEIGHT);
		} else if (e.getActionCommand() == LARGE_THUMBS_COMMAND) {
			getSmallItem().setSelected(false);
			getMediumItem().setSelected(false);
			getLargeItem().setSelected(true);

			setThumbnailSizes(LARGE_THUMB_WIDTH, LARGE_THUMB_HEIGHT);
		}
	}

	public JList getThumbList() {
		return thumbList;
	}
}
