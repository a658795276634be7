/*
 * Holds thumbnail items in a Vector and fires the matching Swing list event for each change, so a
 * list showing this model updates only the affected rows.
 */
package com.solvalio.pdfViewer.panels.comments;

import java.util.Vector;

import javax.swing.AbstractListModel;

public class ThumbnailListModel extends AbstractListModel {
	private Vector items;

	public ThumbnailListModel() {
		items = new Vector();
	}

	public void notifyChanged(int start, int end) {
		fireContentsChanged(this, start, end);
	}

	public void clearItems() {
		// The last index is taken before clearing, and an empty list fires no removal event,
		// because an interval from 0 to -1 is not a valid range.
		int lastIndex = items.size() - 1;
		items.clear();
		if (lastIndex >= 0)
			fireIntervalRemoved(this, 0, lastIndex);
	}

	public Object removeAt(int index) {
		ThumbnailItem item = (ThumbnailItem) items.remove(index);
		fireIntervalRemoved(this, index, index);
		return item;
	}

	public Object getElementAt(int index) {
		return items.get(index);
	}

	public int getSize() {
		return items.size();
	}

	public void addItem(ThumbnailItem item) {
		int position = items.size();
		items.add(item);
		fireIntervalAdded(this, position, position);
	}

	public void insertItem(int index, ThumbnailItem item) {
		items.insertElementAt(item, index);

		fireIntervalAdded(this, index, index);
	}
}
