/*
 * Non-modal debug window that lists the redo and undo stacks in one list, with a red bar marking
 * where the current state sits between them. populate refills the list and sets oneAtList, which
 * the cell renderer reads when painting the selected row.
 */
package com.solvalio.pdfNotes.editors;

import net.miginfocom.swing.MigLayout;
import com.solvalio.pdf.print.BaseDialog;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.util.Stack;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;

public class DebugUndoDialog extends BaseDialog {
	private JPanel contentPanel;
	private JList list;
	private boolean oneAtList;

	/**
	 * Returns null, building nothing, when the owner is not a Frame.
	 */
	public static DebugUndoDialog create(Window owner) {
		DebugUndoDialog dialog = null;
		if (owner instanceof Frame) {
			dialog = new DebugUndoDialog((Frame)owner);
			dialog.initialize();
		}
		return dialog;
	}

	private DebugUndoDialog(Frame owner) {
		super(owner);
	}

	private void initialize() {
		setModal(false);
		
		setContentPane(buildContentPanel());
		
		setTitle("Debug Undo");
		setResizable(true);
	}

	private JPanel buildContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel(new MigLayout("ins 0 , fill, wrap"));
					
			contentPanel.add(getUndoList());
		}
		
		return contentPanel;
	}

	private JList getUndoList() {
		if (list == null) {
			list = new JList(new DefaultListModel());
			list.setCellRenderer(new UndoListCellRenderer());
		}
		return list;
	}
	
	public void populate(Stack undo, Stack redo) {
		DefaultListModel model = (DefaultListModel)getUndoList().getModel();
		model.removeAllElements();
		
		// Rows are redo entries bottom-to-top, then undo entries top-to-bottom: redo [r0,r1] and
		// undo [u0,u1,u2] give r0, r1, u2, u1, u0, so the stacks meet between r1 and u2.
		Object[] redoValues = redo.toArray();
		for (int i = 0; i < redoValues.length; i++) {
			model.addElement(redoValues[i]);
		}
		
		Object[] undoValues = undo.toArray();
		for (int i = undoValues.length - 1; i >= 0; i--) {
			model.addElement(undoValues[i]);
		}

		// With no redo entries row 0 is selected and the bar goes on its top edge; otherwise the
		// last redo row (index 1 above) is selected and the bar goes on its bottom edge.
		if (redo.size() == 0) {
			getUndoList().setSelectedIndex(0);
			oneAtList = true;
		} else {
			getUndoList().setSelectedIndex(redo.size() - 1);
			oneAtList = false;
		}
		
		pack();
	}
	
	private class UndoListCellRenderer extends DefaultListCellRenderer {
		private boolean selected;

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			
			// Normal selection colours are suppressed; the red bar is the only mark of the
			// selected row.
			if (isSelected) {
				c.setBackground(list.getBackground());
				c.setForeground(list.getForeground());
			}
			
			// Read by paint, which runs on this same component right after it is configured for a
			// cell.
			selected = isSelected;
			
			return c;
		}
		
		public void paint(Graphics g) {
			super.paint(g);
			
			((Graphics2D)g).setStroke(new BasicStroke(5));
			g.setColor(Color.red);
			if (selected) {
				if (oneAtList) {
					g.drawLine(0, 0, getWidth(), 0);
				} else {
					g.drawLine(0, getHeight(), getWidth(), getHeight());
				}
			}
		}
	}
}
