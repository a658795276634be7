/*
 * Sets up the thumbnail list with its model and renderer. Selection events pass through one
 * permanent listener, which forwards them to a replaceable one when a flag allows it.
 */
package com.solvalio.pdfViewer.panels.sidebar;

import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.panels.comments.ThumbnailListModel;

import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The list of the thumbnails panel: one ThumbnailItem a page, drawn by a ThumbnailRenderer.
 * Selecting a thumbnail shows its page in the viewer, unless another selection listener was set.
 */
@SuppressWarnings("serial")
public class ThumbnailList extends JList {
	private final ThumbnailListModel model = new ThumbnailListModel();
	private ListSelectionListener selectionListener;
	private boolean selectionEnabled = true;

	public ThumbnailList(final PDFViewerBean viewer) {
		setModel(model);
		setCellRenderer(new ThumbnailRenderer());
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		setLayoutOrientation(JList.VERTICAL);

		// Acts only on a settled single selection. Selecting index 2 shows page 3, while a
		// multiple selection such as indices 2 and 5 leaves the page unchanged.
		selectionListener = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Pages are 1-based in the viewer.
				if (!e.getValueIsAdjusting() && getSelectedIndex() >= 0 && getSelectedIndices().length == 1)
					viewer.setPage(getSelectedIndex() + 1);
			}
		};

		// Registered once, it reads the fields on every event. setSelectionListener and
		// setSelectionEnabled therefore take effect without touching the list's listeners, and a
		// null listener turns forwarding off.
		addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (selectionEnabled && selectionListener != null)
					selectionListener.valueChanged(e);
			}
		});
	}

	public ThumbnailListModel getThumbModel() {
		return model;
	}

	/**
	 * Removes every thumbnail.
	 */
	public void clearCache() {
		model.clearItems();
	}

	/**
	 * Whether selecting a thumbnail is passed on; off while the viewer selects the page it shows.
	 */
	public void setSelectionEnabled(boolean enabled) {
		selectionEnabled = enabled;
	}

	/**
	 * Replaces what is done when the user selects a thumbnail.
	 */
	public void setSelectionListener(ListSelectionListener listener) {
		selectionListener = listener;
	}
}
