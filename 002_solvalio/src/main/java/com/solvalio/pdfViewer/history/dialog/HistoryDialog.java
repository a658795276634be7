/*
 * Shows a non-modal window that lists the viewer's location history, but only after the viewer has
 * been placed inside a window. The constructor registers a hierarchy listener. On the first event
 * where the viewer has a window ancestor, that listener removes itself, builds and shows the
 * dialog, and then registers this object as a history listener. Every history callback then
 * rebuilds the list from the viewer's LocationHistoryImpl and scrolls to the current index. The
 * cell renderer highlights the current index and puts the row number in front of each entry.
 */
package com.solvalio.pdfViewer.history.dialog;

import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.history.HistoryListener;
import com.solvalio.pdfViewer.history.impl.LocationHistoryImpl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class HistoryDialog implements HistoryListener {

	
	/**
	 * Reference to the viewer bean
	 */
	private final PDFViewerBean viewer;
	
	/**
	 * Listens for changes in component hierarchy
	 */
	private final HierarchyListener hierarchyListener;
	
	private JLabel indexLabel;
	private JList historyList;
	private JScrollPane scrollPane;
	
	public HistoryDialog(PDFViewerBean viewer) {
		this.viewer = viewer;
		
		// Wait until the viewer is placed in a window before showing the dialog
		hierarchyListener = new HierarchyListener() {

			@Override
			public void hierarchyChanged(HierarchyEvent e) {
				// windowForComponent returns null while the viewer has no window ancestor, so
				// hierarchy events before that point are ignored.
				Window w = SwingUtilities.windowForComponent(HistoryDialog.this.viewer);
				if (w != null) {
					// The listener removes itself before building anything, so the dialog is
					// created once even if the hierarchy keeps changing.
					HistoryDialog.this.viewer.removeHierarchyListener(HistoryDialog.this.hierarchyListener);
					showDialog(w);
					// The history listener is registered only after showDialog, so refreshList
					// never runs before historyList and indexLabel exist.
					HistoryDialog.this.viewer.addHistoryListener(HistoryDialog.this);
				}
			}
		};
		
		this.viewer.addHierarchyListener(hierarchyListener);
	}

	/**
	 * The dialog is owned by the viewer's Frame or Dialog when there is one. Any other window type
	 * gets an ownerless dialog.
	 */
	private void showDialog(Window w) {
		JDialog dlg;

		if (w instanceof Frame) {
			dlg = new JDialog((Frame) w);
		} else if (w instanceof Dialog) {
			dlg = new JDialog((Dialog) w);
		} else {
			dlg = new JDialog((Frame) null);
		}
		
		dlg.setModal(false);
		dlg.setLocation(10,10);
		// setBounds also sets the position, so the dialog ends up at (10,10) with a size of
		// 420x200.
		dlg.setBounds(10,10,420,200);
		
		dlg.getContentPane().setLayout(new BorderLayout());
		scrollPane = new JScrollPane();
		historyList = new JList();
	
		historyList.setCellRenderer(new DefaultListCellRenderer() {

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// The isSelected flag passed to the superclass is replaced by whether this row is
				// the history's current index. The highlight therefore follows navigation, not
				// clicks. The cast assumes the viewer's history is a LocationHistoryImpl.
				JLabel lbl = (JLabel) super.getListCellRendererComponent(list, value, index, index == ((LocationHistoryImpl)viewer.getLocationHistory()).getCurrentIndex(), cellHasFocus);
				// For example, the third entry shows as "2: " followed by the entry's default
				// text.
				lbl.setText(index + ": " + lbl.getText());
				return lbl;
			}
			
		});
		historyList.setModel(new DefaultListModel());
		
		scrollPane.setViewportView(historyList);
		dlg.getContentPane().add(scrollPane);
		
		indexLabel = new JLabel();
		
		dlg.getContentPane().add(indexLabel, BorderLayout.NORTH);
		
		// Resizing the dialog also rebuilds the list and scrolls back to the current entry.
		dlg.addComponentListener(new ComponentAdapter() {

			@Override
			public void componentResized(ComponentEvent e) {
				refreshList();
			}
			
		});
		
		dlg.setVisible(true);
	}
	
	private void refreshList() {
		// The model is cleared and refilled on every call, so the list always mirrors the history,
		// at a cost that grows with its length.
		DefaultListModel model = (DefaultListModel) historyList.getModel();		
		model.clear();
		LocationHistoryImpl history = (LocationHistoryImpl) viewer.getLocationHistory();
		
		for (int i = 0; i < history.getLocations().size(); i++) {
			model.addElement(history.getLocations().get(i));
		}		
		
		indexLabel.setText("Index : " + history.getCurrentIndex());
		
		// A negative current index has no row to scroll to, and getCellBounds returns null for an
		// invalid index.
		if (history.getCurrentIndex() >= 0) {
			historyList.scrollRectToVisible(historyList.getCellBounds(history.getCurrentIndex(), history.getCurrentIndex()));
		}
	}
	
	@Override
	public void locationChanged(PDFViewerBean viewer, boolean added) {
		refreshList();
	}

	@Override
	public void previousDocument(PDFViewerBean viewer) {
		refreshList();
	}

	@Override
	public void nextDocument(PDFViewerBean viewer) {
		refreshList();
	}

	@Override
	public void beforeDocumentSet(PDFViewerBean viewer) {
		//not interested
	}

	@Override
	public void afterDocumentSet(PDFViewerBean viewer) {
		refreshList();
	}
	
}
