/*
 * An ArrayList of actions that records whether it has been changed since its flag was last reset.
 * The flag starts false unless a constructor sets it, and callers read or clear it with
 * getModified and setModified. Inserting, setting or removing by index always raises the flag.
 * Removing by object, removeAll and retainAll raise it only when the list actually changed, and
 * clear raises it only when the list held elements.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.actions.Action;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ActionList extends ArrayList<Action> {
    private boolean modified = false;

    /**
     * Copying the given elements does not count as a change, so the flag stays false.
     */
    public ActionList(List<? extends Action> l) {
        super(l);
    }

    public ActionList(List<? extends Action> l, boolean modified) {
        super(l);
        this.modified = modified;
    }

    public ActionList(boolean modified) {
        this.modified = modified;
    }

    public boolean getModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    @Override
    public void add(int index, Action element) {
        modified = true;
        super.add(index, element);
    }

    @Override
    public boolean add(Action o) {
        modified = true;
        return super.add(o);
    }

    @Override
    public boolean addAll(Collection<? extends Action> c) {
        modified = true;
        return super.addAll(c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends Action> c) {
        modified = true;
        return super.addAll(index, c);
    }

    @Override
    public void clear() {
        // Clearing an empty list changes nothing and leaves the flag as it was.
        if (size() > 0) {
            modified = true;
        }
        super.clear();
    }

    @Override
    public Action remove(int index) {
        modified = true;
        return super.remove(index);
    }

    @Override
    public boolean remove(Object o) {
        boolean bret = super.remove(o);
        // OR-ing keeps an earlier true flag, and sets the flag only when an element was actually
        // removed.
        modified |= bret;
        return bret;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean bret = super.removeAll(c);
        modified |= bret;
        return bret;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        boolean bret = super.retainAll(c);
        modified |= bret;
        return bret;
    }

    @Override
    public Action set(int index, Action element) {
        modified = true;
        return super.set(index, element);
    }

}
