/*
 * A Swing list model over a vector of outline items. Each change to the vector is followed by the
 * matching ListDataListener event, so attached JLists redraw the right rows. Items are disposed
 * when the whole list is cleared, but not when removed one at a time.
 */
package com.solvalio.pdfViewer.panels.attachments;

import java.util.Vector;

import javax.swing.AbstractListModel;

public class OutlineListModel extends AbstractListModel {
    private Vector<OutlineItem> items = new Vector<OutlineItem>();

    /**
     * Method called after an item is updated
     */
    public void notifyChanged(int index0, int index1) {
        fireContentsChanged(OutlineListModel.this, index0, index1);
    }

    /**
     * remove all items from the list
     */
    public void clearItems() {

        // Holds the last index, which is -1 for an empty list, so no removal event fires then;
        // with 3 items the event covers 0..2.
        int size = items.size() - 1;
        for (int i = 0; i <= size; i++)
            items.get(i).dispose();
        items.clear();
        if (size >= 0)
            fireIntervalRemoved(OutlineListModel.this, 0, size);
    }

    public Object removeItemAt(int selRow) {
        // The item is not disposed here, unlike in clearItems; an index outside the list makes
        // Vector throw before any event fires.
        Object removed = items.remove(selRow);
        fireIntervalRemoved(OutlineListModel.this, selRow, selRow);
        return removed;
    }

    @Override
    public Object getElementAt(int index) {
        return items.get(index);
    }

    @Override
    public int getSize() {
        return items.size();
    }

    /**
     * Add an item to the model
     */
    public void addItem(OutlineItem item) {
        // The size taken before the add is the new item's index, so the event covers exactly that
        // one row.
        int end = items.size();
        items.add(item);
        fireIntervalAdded(OutlineListModel.this, end, end);
    }

    public void insertItem(int index, OutlineItem nlItem) {
        // The index must be in 0..size, as Vector.insertElementAt requires.
        items.insertElementAt(nlItem, index);
        fireIntervalAdded(OutlineListModel.this, index, index);
    }
}
