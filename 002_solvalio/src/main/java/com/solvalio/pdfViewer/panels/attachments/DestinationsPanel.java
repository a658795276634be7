/*
 * Shows a document's named destinations in a sortable two-column table of name and 1-based page,
 * and jumps to a destination on double-click. setDocument registers the panel as a document
 * listener and fills DestinationTableModel from the document's destination names. documentChanged
 * then shifts or clears row pages as pages are inserted or removed, while updateRow adds, moves or
 * renames one row and reselects it. The model's rows, sortColumn and sortDirection are shared by
 * the header click handler, updateRow and documentChanged, and rows stays null until destinations
 * are loaded. Re-sorting goes through sortBy, which flips direction when given the current column,
 * so callers that only want to re-sort negate sortDirection first.
 */
package com.solvalio.pdfViewer.panels.attachments;

import com.solvalio.util.DebugLog;
import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.IDocumentListener;
import com.solvalio.pdf.actions.GotoPageAction;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.print.SidePaneToolBar;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.doc.NamedDestination;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;
import com.solvalio.pdfViewer.panels.DestinationPanel;
import com.solvalio.pdfViewer.panels.PanelToolbar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.table.AbstractTableModel;

public class DestinationsPanel extends AbstractAttachmentPanel implements DestinationPanel, IDocumentListener {

	private AttachmentToolbar toolbar;
	private JScrollPane scrollPane;
	protected JTable table;
	protected PDFDocumentImpl document;

	public DestinationsPanel(PDFViewerBean viewer, SidePaneToolBar toolBar, JPanel parent) {
		super(viewer, toolBar, parent);

		setLayout(new BorderLayout());
		setMinimumSize(new Dimension(0, 0));

		toolbar = new AttachmentToolbar();
		add(toolbar, BorderLayout.PAGE_START);

		initTable();

		scrollPane = new JScrollPane(table);
		add(scrollPane, BorderLayout.CENTER);
	}

	private void initTable() {
		// paint is overridden so an empty table shows the localized "NoDestinations" text one font
		// line below the top instead of a blank area.
		table = new JTable(new DestinationTableModel()) {

			@Override
			public void paint(Graphics g) {
				super.paint(g);

				if (isEmpty()) {
					g.setColor(PdfUtil.textColor);

					g.drawString(Messages.bundle.get("NoDestinations"), 5, g.getFontMetrics().getHeight());
				}
			}
		};

		table.setFillsViewportHeight(true);
		// Row height and header height are adjusted here; the row height is multiplied by the
		// platform scale factor, and the header is cut to 75% of its preferred height.
		table.setRowHeight((int) (table.getRowHeight() * JavaVersion.getScaleFactor()));
		
		table.getTableHeader().setReorderingAllowed(false);
		table.getTableHeader().setPreferredSize(new Dimension(table.getTableHeader().getPreferredSize().width,
				(int) (table.getTableHeader().getPreferredSize().height * .75)));

		table.getTableHeader().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A click on a header sorts by that column; a second click on the same column
				// reverses the order because sortBy toggles sortDirection.
				int col = table.getColumnModel().getColumnIndexAtX(e.getPoint().x);

				((DestinationTableModel) table.getModel()).sortBy(col);
				((DestinationTableModel) table.getModel()).fireTableDataChanged();
			}
		});

		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Column 0 holds the destination name, so the action is given the name rather than
				// the page number; view and model rows match because no row sorter is installed.
				if (e.getClickCount() == 2 && table.getSelectedRow() != -1) {
					viewer.handleAction(new GotoPageAction(((DestinationTableModel) table.getModel()).getValueAt(
							table.getSelectedRow(), 0).toString()));
				}
			}
		});
	}

	@Override
	public PanelToolbar getToolbar() {
		return toolbar;
	}

	@Override
	public JToggleButton getToggleButton() {
		return toggleManager.getDestinationsButton();
	}

	@Override
	protected String getTitle() {
		return "Destinations";
	}

	/**
	 * Rows are kept in display order, so sorting reorders the vector itself rather than mapping
	 * indices.
	 */
	protected class DestinationTableModel extends AbstractTableModel {

		private Vector<DestinationRow> rows = null;
		private int sortColumn = 0;
		private int sortDirection = 1;

		private static final int COLUMN_DESTINATION = 0;
		private static final int COLUMN_PAGE = 1;

		/**
		 * A null list empties the table. Otherwise the names are sorted in place, and each row's
		 * page is taken from the document as a 1-based number, or null when no destination is
		 * found.
		 */
		public void setDestinations(Vector<String> dests) {
			rows = null;
			if (dests == null) {
				fireTableDataChanged();
				return;
			}

			rows = new Vector<DestinationRow>(dests.size());

			// This ordering matches sortBy's initial state (name column, direction 1); names equal
			// under compareStrings are ordered by the negated case-insensitive comparison.
			Collections.sort(dests, new Comparator<Object>() {
				@Override
				public int compare(Object o1, Object o2) {
					int value = PdfUtil.compareStrings(o1.toString(), o2.toString());
					return (value == 0) ? -PdfUtil.compareStringsIgnoreCase(o1.toString(), o2.toString()) : value;
				}
			});

			try {
				NamedDestination dest;

				for (int i = 0; i < dests.size(); i++) {
					dest = document.getDestination(dests.get(i));
					rows.add(new DestinationRow(dests.get(i), (dest == null) ? null : new Integer(dest.getPage().getPageIndex() + 1)));
				}
			} catch (Exception e) {
				// Rows built before the failure are kept, and the table is still refreshed below.
				MessageDialog.showErrorWithException(viewer, Messages.bundle.get("Destinations"), e.getMessage(), e);

				DebugLog.log(e);

			}

			fireTableDataChanged();
		}

		/**
		 * Only drops the rows; no change event is fired here.
		 */
		public void clearRows() {
			rows = null;
		}

		@Override
		public String getColumnName(int column) {
			return (column == COLUMN_DESTINATION) ? Messages.bundle.get("Destination") : Messages.bundle.get("Page");
		}

		@Override
		public int getRowCount() {
			return (rows == null) ? 0 : rows.size();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			return (rows == null) ? null : (columnIndex == COLUMN_DESTINATION) ? rows.get(rowIndex).name : rows
					.get(rowIndex).pageIndex;
		}

		public void removeRow(int rowIndex) {
			rows.remove(rowIndex);
			fireTableRowsDeleted(rowIndex, rowIndex);
		}

		/**
		 * If the selected row carries dest, it is updated in place: its page when newDest is null,
		 * otherwise its name. Any other dest is appended as a new row. The row is then reselected
		 * and scrolled into view at its post-sort index.
		 */
		public void updateRow(String dest, int newPageIndex, String newDest) {
			int rowIndex = -1;

			if ((table.getSelectedRow() != -1) && (rows != null)
					&& PdfUtil.equalsText(rows.get(table.getSelectedRow()).name, dest)) {
				// existing destination -- updated location
				rowIndex = table.getSelectedRow();
				DestinationRow row = rows.get(table.getSelectedRow());

				if (newDest == null) {
					row.pageIndex = new Integer(newPageIndex);
					if (sortColumn == COLUMN_PAGE) {
						// Pre-negating cancels sortBy's toggle on the same column, so the rows are
						// re-sorted without reversing the user's order.
						sortDirection *= -1;
						sortBy(sortColumn);
						rowIndex = rows.indexOf(row);
					}
				} else {
					row.name = newDest;
					if (sortColumn == COLUMN_DESTINATION) {
						sortDirection *= -1;
						sortBy(sortColumn);
						rowIndex = rows.indexOf(row);
					}
				}
			} else {
				// new destination
				if (rows == null) {
					rows = new Vector<DestinationRow>();
				}

				DestinationRow row = new DestinationRow(dest, new Integer(newPageIndex));
				rows.add(row);
				// The same pre-negation applies for a new row, keeping the current column and
				// direction.
				sortDirection *= -1;
				sortBy(sortColumn);
				rowIndex = rows.indexOf(row);
			}

			fireTableDataChanged();

			table.setRowSelectionInterval(rowIndex, rowIndex);
			table.scrollRectToVisible(table.getCellRect(rowIndex, 0, true));

		}

		public void sortBy(int column) {
			if (rows == null) {
				return;
			}

			// Switching to another column keeps the current direction instead of resetting it to
			// ascending.
			if (column == sortColumn) {
				sortDirection *= -1;
			} else {
				sortColumn = column;
			}

			Collections.sort(rows, new Comparator<Object>() {
				@Override
				public int compare(Object o1, Object o2) {
					DestinationRow row1 = (DestinationRow) o1;
					DestinationRow row2 = (DestinationRow) o2;

					if (column == COLUMN_DESTINATION) {
						int value = PdfUtil.compareStrings(row1.name, row2.name);
						// With direction 1, "a" vs "b" gives a negative value, so "a" comes first;
						// -1 flips every result.
						return sortDirection * ((value == 0) ? -PdfUtil.compareStringsIgnoreCase(row1.name, row2.name) : value);
					} else if ((row1.pageIndex == null) && (row2.pageIndex == null)) {
						int value = PdfUtil.compareStrings(row1.name, row2.name);
						return sortDirection * ((value == 0) ? -PdfUtil.compareStringsIgnoreCase(row1.name, row2.name) : value);
					} else if (row1.pageIndex == null) {
						return sortDirection * -1;
					} else if (row2.pageIndex == null) {
						return sortDirection * 1;
					} else {
						return sortDirection * row1.pageIndex.compareTo(row2.pageIndex);
					}
				}
			});

		}
	}

	protected class DestinationRow {
		protected String name = null;
		protected Integer pageIndex = null;

		public DestinationRow(String name, Integer pageIndex) {
			this.name = name;
			this.pageIndex = pageIndex;
		}
	}

	/**
	 * Leaves the panel with no document; the table is not repainted here.
	 */
	public void clear() {
		if (table != null) {
			((DestinationTableModel) table.getModel()).clearRows();
		}
		document = null;

	}

	public boolean isEmpty() {
		if (((DestinationTableModel) table.getModel()).getRowCount() == 0)
			return true;
		return false;

	}

	/**
	 * Registers this panel for page events before loading, so later insertions and removals keep
	 * the row pages current.
	 */
	public void setDocument(PDFDocumentImpl doc) {
		document = doc;
		document.addDocumentListener(this);
		try {
			((DestinationTableModel) table.getModel()).setDestinations(document.getDestinationNames());
		} catch (Exception e) {
			MessageDialog.showErrorWithException(viewer, Messages.bundle.get("Destinations"), e.getMessage(), e);
			DebugLog.log(e);
		}

	}

	@Override
	public void documentChanged(DocumentEvent evt) {
		// Nothing is tracked before destinations have been loaded.
		if (((DestinationTableModel) table.getModel()).rows == null)
			return;

		// event type 3 shifts page numbers up, type 4 removes a page
		if (evt.getEventType() == 3 || evt.getEventType() == 4) {
			// The event index is 0-based while rows store 1-based pages, hence the +1 below.
			int pageIndex = evt.getPageIndex();
			Vector rows = ((DestinationTableModel) table.getModel()).rows;
			boolean resort = false;// force resort on page deletion

			for (int i = 0; i < rows.size(); i++) {
				if (((DestinationRow) rows.get(i)).pageIndex == null)// ignore
																		// destinations
																		// that
																		// don't
																		// point
																		// to a
																		// page
					continue;
				if (pageIndex + 1 <= ((DestinationRow) rows.get(i)).pageIndex.intValue())// ignore
																							// destinations
																							// that
																							// point
																							// to
																							// pages
																							// earlier
																							// than
																							// the
																							// changed
																							// page
				{
					// For example, if event index 2 removes page 3, a row on page 3 loses its
					// page, a row on page 5 becomes 4, and a row on page 2 is untouched; an
					// insertion at index 2 instead moves pages 3 and up by one.
					if (evt.getEventType() == 4
							&& pageIndex + 1 == ((DestinationRow) rows.get(i)).pageIndex.intValue()) {
						((DestinationRow) rows.get(i)).pageIndex = null;
						resort = true;
					} else {
						((DestinationRow) rows.get(i)).pageIndex = new Integer(
								((DestinationRow) rows.get(i)).pageIndex.intValue()
										+ (evt.getEventType() == 3 ? 1 : -1));
					}
				}
			}

			// A shift by one keeps relative order, so a re-sort is needed only when a row became
			// pageless and the page column is the sort key; the pre-negation keeps the direction.
			if (resort && ((DestinationTableModel) table.getModel()).sortColumn == DestinationTableModel.COLUMN_PAGE) {
				((DestinationTableModel) table.getModel()).sortDirection *= -1;
				((DestinationTableModel) table.getModel()).sortBy(DestinationTableModel.COLUMN_PAGE);
			}
			((DestinationTableModel) table.getModel()).fireTableDataChanged();
		}

	}

}
