/*
 * Supplies the editor for comment rows in a JTree. It uses one CommentEditorPanel for every row,
 * styled once in the constructor with a fill layout, a two-pixel border in the selection colour
 * and the comment background. getTreeCellEditorComponent loads each row's value into that panel
 * and hands it back. A mouse gesture starts editing only after clickCount clicks, and an action
 * event sent to this listener ends the edit.
 */
package com.solvalio.pdf.comment.tree;

import com.solvalio.pdf.comment.UIUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.tree.TreeCellEditor;

public class CommentCellEditor extends AbstractCellEditor implements TreeCellEditor, ActionListener {
    protected CommentEditorPanel editor;
    protected int clickCount = 1;
    private JTree tree;

    public CommentCellEditor() {
        super();
        // The anonymous override ignores the single flag and always applies the same editor
        // styling.
        editor = new CommentEditorPanel() {

            @Override
            public void configure(boolean single) {
                panelLayout.setLayoutConstraints("fill, ins 0, gap 1"); //$NON-NLS-1$
                setBorder(BorderFactory.createLineBorder(UIUtils.getColor("Comment.selectedBg", new Color(25, 140, 235, 45)), 2)); //$NON-NLS-1$
                setBackground(UIUtils.getColor("Comment.background", Color.white)); //$NON-NLS-1$
            }

        };
        editor.configure(true);
        // This replaces the field default of 1, so a new editor needs a double click unless
        // setClickCount changes it.
        clickCount = 2;
    }

    public Component getEditorComponent() {
        return editor;
    }

    public void setClickCount(int count) {
        clickCount = count;
    }

    public int getClickCount() {
        return clickCount;
    }

    public void setEditorValue(Object value) {
        editor.setValue(value);
    }

    /**
     * Returns the editor panel itself, not the plain value that was passed to setEditorValue.
     */
    public Object getCellEditorValue() {
        return editor;
    }

    /**
     * With the default clickCount of 2, a single click (count 1) returns false and a double click
     * (count 2) returns true. Non-mouse events, and null, start editing at once because instanceof
     * fails for them.
     */
    public boolean isCellEditable(EventObject event) {
        if (event instanceof MouseEvent) {
            if (((MouseEvent) event).getClickCount() >= clickCount) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    public boolean shouldSelectCell(EventObject mouseEvent) {
        return true;
    }

    /**
     * No validation runs before listeners are told that editing stopped, so this call always
     * succeeds.
     */
    public boolean stopCellEditing() {
        fireEditingStopped();
        return true;
    }

    public void cancelCellEditing() {
        fireEditingCanceled();
    }

    /**
     * Every row shares this panel, so each call overwrites the previous row's value before the
     * panel is returned.
     */
    public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
        this.tree = tree;
        setEditorValue(value);
        return editor;
    }


    public void actionPerformed(ActionEvent e) {
        stopCellEditing();
    }
}
