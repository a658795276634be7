/*
 * Shows the attachments of the viewer's document in a two-column table of name and description,
 * with a toolbar and a context menu whose commands go to an AttachmentActionHandler. Rows come
 * from two sources: the document's embedded files, loaded by loadDocument and refreshFileList, and
 * file attachment annotations found on PageView components. Annotations are tracked through
 * container listeners on the content pane and on each PageView. The inner table model holds the
 * rows, the sort column and the sort direction, and re-sorts and selects a row whenever one is
 * inserted or its description is edited. Buttons and menu items share one actionPerformed that
 * dispatches on command strings, and the popup listener picks which menu items show depending on
 * whether the save button opened the menu.
 */
package com.solvalio.pdfViewer.panels.attachments;

import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.CommentExporter;
import com.solvalio.pdf.annotations.appearance.FileAttachmentAnnotation;
import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.print.HoverButton;
import com.solvalio.pdf.print.OverlayPanel;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdf.print.SidePaneToolBar;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.contextmenus.AttachmentContextMenu;
import com.solvalio.pdfViewer.document.EmbeddedFileUpdater;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;
import com.solvalio.pdfViewer.icons.AddIcon;
import com.solvalio.pdfViewer.icons.DeleteIcon;
import com.solvalio.pdfViewer.icons.EditIcon;
import com.solvalio.pdfViewer.icons.OpenIcon;
import com.solvalio.pdfViewer.icons.SaveIcon;
import com.solvalio.pdfViewer.icons.Watermark;
import com.solvalio.pdfViewer.panels.AttachmentPanel;
import com.solvalio.pdfViewer.panels.PanelToolbar;
import com.solvalio.pdfViewer.panels.impl.AttachmentActionHandler;
import com.solvalio.util.DebugLog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * One object receives all the listened events: its own and the table's mouse events, key releases
 * on the table, container changes in the content pane and in each PageView, popup opening, and the
 * action commands of buttons and menu items.
 */
public class AttachmentListPanel extends AbstractAttachmentPanel implements MouseListener, ActionListener, AttachmentPanel, ContainerListener, KeyListener,
		PopupMenuListener {
	/**
	 * Holds the buttons built in the constructor in its centre section.
	 */
	private AttachmentToolbar toolbar;
	/**
	 * Does the actual opening, saving, adding, deleting and converting; the panel only gathers the
	 * selected rows or files and passes them on.
	 */
	private AttachmentActionHandler handler;
	/**
	 * Column 0 holds the AttachmentRow objects themselves and column 1 their description strings.
	 */
	protected JTable table;

	/**
	 * The first four commands are compared with PdfUtil.equalsString and the rest with ==, which
	 * matches because every button and menu item is given these same constant objects as its
	 * command.
	 */
	private final static String DELETE_COMMAND = "delete"; //$NON-NLS-1$
	private final static String ADD_COMMAND = "add"; //$NON-NLS-1$
	private final static String OPEN_COMMAND = "open"; //$NON-NLS-1$
	private final static String SAVE_COMMAND = "save"; //$NON-NLS-1$
	private final static String SAVE_ALL_COMMAND = "SaveAllAttachments"; //$NON-NLS-1$
	private final static String OPTIONS_COMMAND = "options"; //$NON-NLS-1$
	private final static String EDIT_DESCRIPTION_COMMAND = "editdesc"; //$NON-NLS-1$
	private final static String CONVERT_COMMAND = "convert"; //$NON-NLS-1$
	/**
	 * Built on first use by getAttachmentContextMenu and reused afterwards.
	 */
	private AttachmentContextMenu contextMenu = null;

	/**
	 * Each button is created once by its getter. The edit and convert buttons are also created by
	 * the table's selection listener, even when they are never added to the toolbar.
	 */
	private JButton openButton = null;
	private JButton saveButton = null;
	private JButton deleteButton = null;
	private JButton addButton = null;
	private JButton editDescriptionButton = null;
	private JButton convertButton = null;

	/**
	 * Set once at construction. It decides whether the editing buttons appear, whether the Delete
	 * key deletes, and whether the popup shows when nothing is selected.
	 */
	private boolean editable;

	public AttachmentListPanel(AttachmentActionHandler handler, boolean editable, PDFViewerBean bean, SidePaneToolBar sidePaneToolBar, JPanel panel) {
		super(bean, sidePaneToolBar, panel);

		setLayout(new BorderLayout());
		// A zero minimum size lets the enclosing layout shrink this panel completely.
		setMinimumSize(new Dimension(0, 0));
		this.editable = editable;
		this.handler = handler;

		toolbar = new AttachmentToolbar();
		add(toolbar, BorderLayout.PAGE_START);

		// The table must exist before it is wrapped in the scroll pane, because the table field is
		// null until createTable runs.
		createTable();
		add(new JScrollPane(table), BorderLayout.CENTER);

		// Mouse events on the panel itself, outside the table, reach the same handlers as mouse
		// events on the table.
		this.addMouseListener(this);
		((OverlayPanel) bean.getRootPane().getContentPane()).addContainerListener(this);

		((AttachmentToolbar) getToolbar()).getCenterToolbar().add(getOpenButton());
		((AttachmentToolbar) getToolbar()).getCenterToolbar().add(getSaveButton());
		// Read-only panels get only the open and save buttons. The four editing buttons are
		// appended after them in this order.
		if (this.editable) {
			((AttachmentToolbar) getToolbar()).getCenterToolbar().add(getAddButton());
			((AttachmentToolbar) getToolbar()).getCenterToolbar().add(getEditDescriptionButton());
			((AttachmentToolbar) getToolbar()).getCenterToolbar().add(getConvertButton());
			((AttachmentToolbar) getToolbar()).getCenterToolbar().add(getDeleteButton());
		}
	}

	/**
	 * Builds the table with its model, renderers, header sorting and selection tracking, and
	 * routes the table's mouse and key events back to this panel.
	 */
	private void createTable() {
		// paint first paints the table as usual and then, when the model has no rows, draws the
		// localized empty-list message on top.
		table = new JTable(new AttachmentTableModel()){
			@Override
			public void paint(Graphics g) {
				super.paint(g);
				
				// The text is drawn at x 5, with the baseline one font line height below the top.
				if (isTableEmpty()) {
					g.setColor(PdfUtil.MESSAGE_COLOR);
					g.drawString(Messages.LocalizedStrings.getString("NoAttachments"), 5, g.getFontMetrics().getHeight()); //$NON-NLS-1$
				}
			}
		};
		
		// Filling the viewport height makes the table, and with it the paint override and the
		// mouse listener, cover the whole scroll area even when there are no rows.
		table.setFillsViewportHeight(true);

		// The row height is scaled by the display scale, and the cast drops any fraction. For
		// example, a 16-pixel row at scale 1.5 becomes 24.
		table.setRowHeight((int) (table.getRowHeight() * JavaVersion.getDisplayScale()));
		// make header smaller (75% of normal)
		table.getTableHeader().setPreferredSize(
				new Dimension(table.getTableHeader().getPreferredSize().width, (int) (table.getTableHeader().getPreferredSize().height * .75)));
		// Reordering is disabled, so the view column index from getColumnIndexAtX matches the
		// model column index that sortByColumn expects.
		table.getTableHeader().setReorderingAllowed(false);
		table.getTableHeader().addMouseListener(new MouseAdapter() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
			 */
			@Override
			public void mouseClicked(final MouseEvent e) {
				// Clicking the same header again reverses the order. A click outside every column
				// gives -1, which sortByColumn treats as a column other than the name, so the rows
				// sort by description.
				int col = table.getColumnModel().getColumnIndexAtX(e.getPoint().x);
				((AttachmentTableModel) table.getModel()).sortByColumn(col);
			}
		});
		table.addMouseListener(this);
		table.addKeyListener(this);
		// Column 0 is drawn by AttachmentRowRenderer, selected through its AttachmentRow column
		// class. Column 1 uses the String renderer below.
		table.setDefaultRenderer(AttachmentRow.class, new AttachmentRowRenderer());
		table.setDefaultRenderer(String.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				JLabel l = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				// Values longer than 60 characters get an HTML tooltip wrapped by CommentExporter.
				// Shorter values show as plain text, and empty values get no tooltip.
				if (!PdfUtil.isEmpty(value) && value.toString().length() > 60) {
					l.setToolTipText(new StringBuilder("<html>").append(CommentExporter.toHtmlWrapped(value.toString()))
							.toString()); //$NON-NLS-1$
				} else {
					l.setToolTipText(PdfUtil.isEmpty(value) ? null : value.toString());
				}

				return l;
			}
		});
		// Multiple selection lets open, save and delete act on several rows at once, while edit
		// and convert need exactly one row.
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		// Keeps the edit and convert buttons enabled only for a single selected row. Convert also
		// needs the handler to accept that row's embedded file.
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e) {
				getEditDescriptionButton().setEnabled(table.getSelectedRowCount() == 1);
				getConvertButton().setEnabled(
						table.getSelectedRowCount() == 1
								&& handler.canHandle(((AttachmentRow) table.getModel().getValueAt(table.getSelectedRow(), 0)).getEmbeddedFile()));
			}

		});
	}

	@Override
	public JToggleButton getToggleButton() {
		return toggleManager.getAttachmentsButton();
	}

	@Override
	protected String getTitle() {
		return "Attachments";
	}

	/**
	 * Counts model rows, so a table that has rows but no selection is not empty, and a cleared
	 * model counts as empty.
	 */
	public boolean isTableEmpty() {
		if (((AttachmentTableModel) table.getModel()).getRowCount() == 0) {
			return true;
		} else {
			return false;
		}
	}

	protected JPopupMenu getPopupMenu() {
		return getAttachmentContextMenu().getPopupMenu();
	}

	/**
	 * On first use, creates the menu, registers this panel to hear the menu opening, and gives
	 * every item the same command as the matching button. Menu items and buttons therefore share
	 * actionPerformed.
	 */
	public AttachmentContextMenu getAttachmentContextMenu() {
		if (contextMenu == null) {
			contextMenu = new AttachmentContextMenu(editable);
			contextMenu.getPopupMenu().addPopupMenuListener(this);

			contextMenu.getjmiSaveAllAttachments().setActionCommand(SAVE_ALL_COMMAND);
			contextMenu.getjmiSaveAllAttachments().addActionListener(this);

			contextMenu.getjmiOpenAttachment().setActionCommand(OPEN_COMMAND);
			contextMenu.getjmiOpenAttachment().addActionListener(this);

			contextMenu.getjmiSaveAttachment().setActionCommand(SAVE_COMMAND);
			contextMenu.getjmiSaveAttachment().addActionListener(this);

			contextMenu.getjmiDeleteAttachment().setActionCommand(DELETE_COMMAND);
			contextMenu.getjmiDeleteAttachment().addActionListener(this);

			contextMenu.getjmiAddAttachment().setActionCommand(ADD_COMMAND);
			contextMenu.getjmiAddAttachment().addActionListener(this);

			contextMenu.getjmiEditDescription().setActionCommand(EDIT_DESCRIPTION_COMMAND);
			contextMenu.getjmiEditDescription().addActionListener(this);

			contextMenu.getjmiConvert().setActionCommand(CONVERT_COMMAND);
			contextMenu.getjmiConvert().addActionListener(this);
		}

		return contextMenu;
	}

	/**
	 * Drops the rows without firing a change event, so callers must repaint the table themselves,
	 * as refreshFileList does.
	 */
	public void clearRows() {
		if (table != null) {
			((AttachmentTableModel) table.getModel()).clear();
		}
	}

	/**
	 * Right-clicking an unselected row selects it first. With Ctrl or the platform menu shortcut
	 * key held, the row is added to the selection; otherwise it replaces the selection.
	 * Right-clicking a row that is already selected keeps the whole selection, so the menu acts on
	 * all of it.
	 */
	public void showPopupAt(MouseEvent e) {
		int row = table.rowAtPoint(e.getPoint());
		if (row > -1 && !table.isRowSelected(row)) {
			if (e.isControlDown()
					|| (e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) == Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) {
				table.addRowSelectionInterval(row, row);
			} else {
				table.setRowSelectionInterval(row, row);
			}
		}

		// Editable panels always show the menu, which keeps Add reachable with nothing selected.
		// Read-only panels show the menu only when there is a selection.
		if (editable) {
			getPopupMenu().show(table, e.getPoint().x, e.getPoint().y);
		} else if (table.getSelectedRowCount() > 0) {
			getPopupMenu().show(table, e.getPoint().x, e.getPoint().y);
		}
	}

	/**
	 * Replaces every row with the document's embedded files, which also drops annotation rows. It
	 * fires no change event itself.
	 */
	public void loadDocument(IPDFDocument doc) {
		((AttachmentTableModel) table.getModel()).setAttachments(doc.getEmbeddedFiles());
	}

	/**
	 * Lists anew the files attached to the viewer's document, then the files of the file
	 * attachment annotations on the page views already shown (those of later page views come
	 * through componentAdded). Without a document the list is emptied.
	 */
	public void refreshFileList() {
		// With no document, the rows are dropped and the table is repainted so the empty-list
		// message shows.
		if (viewer.getDocument() == null) {
			clearRows();
			((AttachmentTableModel) table.getModel()).fireTableDataChanged();
			return;
		}
		loadDocument(viewer.getDocument());
		((AttachmentTableModel) table.getModel()).fireTableDataChanged();

		// Only direct PageView children of the content pane are scanned. Within each page, only
		// direct SelectableAnnotationComponent children whose annotation is a
		// FileAttachmentAnnotation are taken.
		Component pages[] = viewer.getRootPane().getContentPane().getComponents();
		for (int i = 0; i < pages.length; i++) {
			if (pages[i] instanceof PageView) {
				Component components[] = ((PageView) pages[i]).getComponents();
				for (int j = 0; j < components.length; j++) {
					if (components[j] instanceof SelectableAnnotationComponent
							&& ((SelectableAnnotationComponent) components[j]).getAnnotation() instanceof FileAttachmentAnnotation) {
						// addAnnotation appends each annotation found as a new row and then clears
						// the selection.
						addAnnotation((FileAttachmentAnnotation) ((SelectableAnnotationComponent) components[j]).getAnnotation());
					}
				}
			}
		}
	}

	/**
	 * Dispatches on the action command. Toolbar buttons and context menu items arrive here alike.
	 */
	public void actionPerformed(ActionEvent e) {
		if (com.solvalio.pdf.dialogs.PdfUtil.equalsString(e.getActionCommand(), OPEN_COMMAND)) {
			openSelected();
		} else if (com.solvalio.pdf.dialogs.PdfUtil.equalsString(e.getActionCommand(), DELETE_COMMAND)) {
			deleteSelected();
		} else if (com.solvalio.pdf.dialogs.PdfUtil.equalsString(e.getActionCommand(), ADD_COMMAND)) {
			// The panel itself adds no row here; addFile is the entry point for rows of new files.
			handler.canAdd();
		} else if (com.solvalio.pdf.dialogs.PdfUtil.equalsString(e.getActionCommand(), SAVE_COMMAND)) {
			// Rows without an embedded file are skipped, so the handler receives only actual
			// files, in selection order.
			List<IEmbeddedFile> selFiles = new Vector<IEmbeddedFile>();

			int rows[] = table.getSelectedRows();
			for (int i = 0; i < rows.length; i++) {
				IEmbeddedFile att = ((AttachmentRow) table.getModel().getValueAt(rows[i], 0)).getEmbeddedFile();
				if (att != null) {
					selFiles.add(att);
				}
			}

			handler.saveFiles(selFiles);

		} else if (e.getActionCommand() == OPTIONS_COMMAND && !isTableEmpty()) {
			getPopupMenu().show(getSaveButton(), 0, getSaveButton().getHeight());
		} else if (e.getActionCommand() == SAVE_ALL_COMMAND) {
			// Collects every row in its current table order, whether or not it is selected.
			List<IEmbeddedFile> allFiles = new Vector<IEmbeddedFile>();

			for (int i = 0; i < table.getModel().getRowCount(); i++) {
				IEmbeddedFile att = ((AttachmentRow) table.getModel().getValueAt(i, 0)).getEmbeddedFile();
				if (att != null) {
					allFiles.add(att);
				}
			}

			handler.saveFiles(allFiles);

		} else if (e.getActionCommand() == EDIT_DESCRIPTION_COMMAND) {
			// Offers column 1's current description as the default text. A cancelled prompt
			// returns null and changes nothing. A null row with overwrite makes updateRow edit the
			// selected row in place.
			if (table.getSelectedRowCount() == 1) {
				String desc = MessageDialog.promptInput(viewer, Messages.LocalizedStrings.getString("Description") + ":", //$NON-NLS-1$ //$NON-NLS-2$
						com.solvalio.pdf.dialogs.PdfUtil.asString(table.getModel().getValueAt(table.getSelectedRow(), 1)));
				if (desc != null) {
					((AttachmentTableModel) table.getModel()).updateRow(null, desc, true);
				}
			}
		} else if (e.getActionCommand() == CONVERT_COMMAND) {
			// Acts on the single selected row, which is the only case where the convert button is
			// enabled and the menu item shown.
			handler.fileSelected(((AttachmentRow) table.getModel().getValueAt(table.getSelectedRow(), 0)).getEmbeddedFile());
		}
	}

	/**
	 * Opens the file of each selected row through the handler, in selection order, skipping rows
	 * without a file.
	 */
	private void openSelected() {
		int rows[] = table.getSelectedRows();
		for (int i = 0; i < rows.length; i++) {
			IEmbeddedFile att = ((AttachmentRow) table.getModel().getValueAt(rows[i], 0)).getEmbeddedFile();
			if (att != null) {
				handler.openFile(att);
			}
		}
	}

	private void deleteSelected() {
		// when deleting attachments,
		// remove them by iterating in reverse order to avoid them shifting.
		int rows[] = table.getSelectedRows();
		for (int i = rows.length - 1; i > -1; i--) {
			// Rows, not files, are passed, so the handler also receives annotation rows.
			handler.handleItem((AttachmentRow) table.getModel().getValueAt(rows[i], 0));
		}
	}

	/**
	 * A double click opens every selected row, not only the clicked one. Other click counts do
	 * nothing.
	 */
	public void mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2) {
			openSelected();
		}
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * The popup trigger is checked on both press and release because platforms differ in which of
	 * the two events carries it.
	 */
	public void mousePressed(MouseEvent e) {
		if (e.isPopupTrigger()) {
			showPopupAt(e);
		}
	}

	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) {
			showPopupAt(e);
		}
	}

	/**
	 * With overwrite set, an existing row that matches is replaced in place; otherwise the new row
	 * is appended. In both cases the list is re-sorted and the row is selected.
	 */
	public void addFile(IEmbeddedFile ef) {
		insertRow(new com.solvalio.pdfViewer.panels.attachments.FileAttachmentRow(ef), true);
	}

	/**
	 * Always appends, then clears the selection that updateRow set, so annotations found while
	 * pages appear do not take the selection.
	 */
	private void addAnnotation(FileAttachmentAnnotation fa) {
		insertRow(new AnnotationAttachmentRow(fa), false);
		table.clearSelection();
	}

	private void insertRow(AttachmentRow row, boolean overwrite) {
		((AttachmentTableModel) table.getModel()).updateRow(row, null, overwrite);
	}

	/**
	 * Linear search with AttachmentRow.matches. The first match wins, and -1 means no row matched.
	 */
	private int findRow(AttachmentRow r) {
		int ret = -1;
		for (int i = 0; i < table.getRowCount(); i++) {
			if (((AttachmentRow) table.getModel().getValueAt(i, 0)).matches(r)) {
				ret = i;
				break;
			}
		}
		return ret;
	}

	/**
	 * A fresh row is built only so that matches can find the existing row.
	 */
	public void removeFile(IEmbeddedFile ef) {
		removeRow(new com.solvalio.pdfViewer.panels.attachments.FileAttachmentRow(ef));
	}

	private void removeAnnotation(FileAttachmentAnnotation fa) {
		removeRow(new AnnotationAttachmentRow(fa));
	}

	/**
	 * A row that is not found is ignored.
	 */
	private void removeRow(AttachmentRow r) {
		int row = findRow(r);
		if (row > -1) {
			((AttachmentTableModel) table.getModel()).removeRow(row);
		}
	}

	public PanelToolbar getToolbar() {
		return toolbar;
	}

	/**
	 * rows is null before any load and after clear, and every read treats null as an empty list.
	 * sortColumn starts at the name column.
	 */
	protected class AttachmentTableModel extends AbstractTableModel {
		private Vector<AttachmentRow> rows = null;
		private int sortColumn = 0;
		/**
		 * 1 means ascending and -1 means descending.
		 */
		private int sortDirection = 1;

		private static final int COLUMN_NAME = 0;
		private static final int COLUMN_DESCRIPTION = 1;
		private static final int COLUMN_COUNT = 2;

		/**
		 * Sorts the given vector itself, in place, by toString ignoring case. Ties are broken by
		 * the negated case-sensitive comparison, so of two names that differ only in case, the one
		 * that compares greater case-sensitively comes first. If wrapping a file throws, the error
		 * is shown and logged, and the rows built so far are kept.
		 */
		public void setAttachments(Vector<IEmbeddedFile> attachments) {
			rows = null;
			if (attachments != null) {

				rows = new Vector<AttachmentRow>(attachments.size());

				Collections.sort(attachments, new Comparator() {
					public int compare(Object o1, Object o2) {
						int ret = PdfUtil.compareIgnoreCase(o1.toString(), o2.toString());
						ret = (ret == 0) ? (-PdfUtil.compare(o1.toString(),
								o2.toString())) : ret;
						return ret;
					}
				});
				try {
					for (int i = 0; i < attachments.size(); i++) {
						rows.add(new com.solvalio.pdfViewer.panels.attachments.FileAttachmentRow(attachments.get(i)));
					}
				} catch (Exception ex) {
					MessageDialog.showErrorWithException(viewer, Messages.LocalizedStrings.getString("Attachments"), ex.getMessage(), ex); //$NON-NLS-1$
					DebugLog.log(ex);
				}
			}
		}

		/**
		 * Fires no event; callers repaint.
		 */
		public void clear() {
			rows = null;
		}

		public String getColumnName(int column) {
			return column == COLUMN_NAME ? Messages.LocalizedStrings.getString("Name") : Messages.LocalizedStrings.getString("Description"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public Class<?> getColumnClass(int columnIndex) {
			return columnIndex == COLUMN_NAME ? AttachmentRow.class : String.class;
		}

		public int getRowCount() {
			return rows == null ? 0 : rows.size();
		}

		public int getColumnCount() {
			return COLUMN_COUNT;
		}

		/**
		 * Column 0 returns the row object itself, which renderers and callers cast to
		 * AttachmentRow. Any other column returns that row's description.
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			return rows == null ? null : (columnIndex == COLUMN_NAME ? (Object) rows.get(rowIndex) : (Object) rows.get(
					rowIndex).getDescription());
		}

		/**
		 * Expects rows to be non-null and row to be in range.
		 */
		public void removeRow(int row) {
			rows.remove(row);
			fireTableRowsDeleted(row, row);
		}

		/**
		 * Has two paths. With overwrite and either a matching row or a null r, a non-null r
		 * replaces the matching row, while a null r gives the selected row the new description.
		 * For a file row in a PDFDocumentImpl, that description is then written to the document,
		 * and failures are shown and logged. Otherwise r is appended, and the vector is created if
		 * needed. Both paths end by re-sorting, then selecting and scrolling to the row's new
		 * index.
		 */
		public void updateRow(AttachmentRow r, String description, boolean overwrite) {
			int row = findRow(r);

			int newIndex;
			if (overwrite && (row > -1 || r == null)) {

				// Falls back to the selected row when no row matched, which is the path the
				// description edit takes.
				row = (row != -1) ? row : table.getSelectedRow();

				AttachmentRow r2 = rows.get(row);
				if (r != null) {
					rows.set(row, r);
					r2 = r;
				} else {
					r2.setDescription(description);
					if (r2 instanceof FileAttachmentRow) {
						if (viewer.getDocument() instanceof PDFDocumentImpl) {
							try {
								EmbeddedFileUpdater.update((PDFDocumentImpl) viewer.getDocument(), r2.getEmbeddedFile());
							} catch (Exception e) {
								MessageDialog.showErrorWithException(viewer,
										Messages.LocalizedStrings.getString("EditDescription"), e.getMessage(), e); //$NON-NLS-1$
								DebugLog.log(e);
							}
						}
					}
				}

				// sortByColumn reverses the direction when given the current column, so reversing
				// it here first keeps the order. For example, 1 becomes -1 here, and sortByColumn
				// turns it back to 1.
				sortDirection *= -1;
				sortByColumn(sortColumn);
				// The row's position is looked up again because sorting may have moved it.
				newIndex = rows.indexOf(r2);
			} else {
				if (rows == null) {
					rows = new Vector<AttachmentRow>();
				}

				rows.add(r);
				sortDirection *= -1;
				sortByColumn(sortColumn);
				newIndex = rows.indexOf(r);
			}

			// A full data change is fired because sorting may have moved any row.
			fireTableDataChanged();

			table.setRowSelectionInterval(newIndex, newIndex);
			table.scrollRectToVisible(table.getCellRect(newIndex, 0, true));
		}

		/**
		 * The same column reverses the direction; another column becomes the sort column and keeps
		 * the current direction. Starting from the name column, ascending, a first click on Name
		 * gives descending and a second click gives ascending again. Nothing changes while rows is
		 * null, not even the direction.
		 */
		public void sortByColumn(final int column) {
			if (rows != null) {
				if (column == sortColumn) {
					sortDirection *= -1;
				} else {
					sortColumn = column;
				}

				// Collections.sort is stable, so rows that compare equal keep their previous
				// relative order.
				Collections.sort(rows, new Comparator() {
					public int compare(Object o1, Object o2) {
						AttachmentRow r1 = (AttachmentRow) o1;
						AttachmentRow r2 = (AttachmentRow) o2;

						return sortDirection
								* PdfUtil.compareIgnoreCase(column == COLUMN_NAME ? r1.getName() : r1.getDescription(),
										column == COLUMN_NAME ? r2.getName() : r2.getDescription());
					}
				});
				fireTableDataChanged();
			}
		}
	}

	public AttachmentActionHandler getHandler() {
		return handler;
	}

	/**
	 * Walks backwards so removals do not shift rows not yet visited. Each row that reports itself
	 * not valid is removed through removeRow, which removes the first row matching it.
	 */
	private void removeInvalidRows() {
		for (int i = table.getRowCount() - 1; i > -1; i--) {
			AttachmentRow r = (AttachmentRow) table.getModel().getValueAt(i, 0);
			if (!r.isValid()) {
				removeRow(r);
			}
		}
	}

	/**
	 * Works on two levels. A PageView added to the content pane gets this panel as its own
	 * container listener, so annotation components later added to that page also arrive here and
	 * become rows.
	 */
	public void componentAdded(ContainerEvent e) {
		if (e.getChild() instanceof PageView) {
			((PageView) e.getChild()).addContainerListener(this);
		} else if (e.getContainer() instanceof PageView && e.getChild() instanceof SelectableAnnotationComponent) {
			SelectableAnnotationComponent annot = (SelectableAnnotationComponent) e.getChild();
			if (annot.getAnnotation() instanceof FileAttachmentAnnotation) {
				addAnnotation((FileAttachmentAnnotation) annot.getAnnotation());
			}
		}
	}

	/**
	 * An annotation component leaving a page removes its row. A whole PageView leaving the content
	 * pane removes every row that reports itself not valid.
	 */
	public void componentRemoved(ContainerEvent e) {
		if (e.getContainer() instanceof PageView && e.getChild() instanceof SelectableAnnotationComponent) {
			SelectableAnnotationComponent annot = (SelectableAnnotationComponent) e.getChild();
			if (annot.getAnnotation() instanceof FileAttachmentAnnotation) {
				removeAnnotation((FileAttachmentAnnotation) annot.getAnnotation());
			}
		} else if (e.getChild() instanceof PageView) {
			removeInvalidRows();
		}
	}

	/**
	 * This method initializes openButton
	 * 
	 * @return javax.swing.JButton
	 */
	public JButton getOpenButton() {
		// Built once and wired to actionPerformed with its command, like the other button getters.
		// The 16-pixel icon is scaled by FontSizeUtil.
		if (openButton == null) {
			openButton = new HoverButton(AttachmentToolbar.smallButtonSize);
			openButton.setToolTipText(Messages.LocalizedStrings.getString("OpenAttachment")); //$NON-NLS-1$
			openButton.setIcon(new OpenIcon(FontSizeUtil.getScaledSize(16)));
			openButton.setHorizontalTextPosition(SwingConstants.LEFT);
			openButton.setActionCommand(OPEN_COMMAND);
			openButton.addActionListener(this);
		}
		return openButton;
	}

	/**
	 * This method initializes saveButton
	 * 
	 * @return javax.swing.JButton
	 */
	public JButton getSaveButton() {
		if (saveButton == null) {
			saveButton = new HoverButton(AttachmentToolbar.smallButtonSize);
			saveButton.setToolTipText(Messages.LocalizedStrings.getString("SaveAttachment")); //$NON-NLS-1$
			saveButton.setIcon(new SaveIcon(FontSizeUtil.getScaledSize(16)));
			saveButton.setHorizontalTextPosition(SwingConstants.LEFT);
			// This button carries OPTIONS rather than SAVE, so it opens the options popup.
			saveButton.setActionCommand(OPTIONS_COMMAND);
			saveButton.addActionListener(this);
		}
		return saveButton;
	}

	/**
	 * This method initializes deleteButton
	 * 
	 * @return javax.swing.JButton
	 */
	public JButton getDeleteButton() {
		if (deleteButton == null) {
			deleteButton = new HoverButton(AttachmentToolbar.smallButtonSize);
			deleteButton.setToolTipText(Messages.LocalizedStrings.getString("DeleteAttachment")); //$NON-NLS-1$
			deleteButton.setIcon(new DeleteIcon(FontSizeUtil.getScaledSize(16)));
			deleteButton.setHorizontalTextPosition(SwingConstants.LEFT);
			deleteButton.setActionCommand(DELETE_COMMAND);
			deleteButton.addActionListener(this);
		}
		return deleteButton;
	}

	/**
	 * This method initializes addButton
	 * 
	 * @return javax.swing.JButton
	 */
	public JButton getAddButton() {
		if (addButton == null) {
			addButton = new HoverButton(AttachmentToolbar.smallButtonSize);
			addButton.setToolTipText(Messages.LocalizedStrings.getString("AddAttachment")); //$NON-NLS-1$
			addButton.setIcon(new AddIcon(FontSizeUtil.getScaledSize(16), true));
			addButton.setHorizontalTextPosition(SwingConstants.LEFT);
			addButton.setActionCommand(ADD_COMMAND);
			addButton.addActionListener(this);
		}
		return addButton;
	}

	/**
	 * This method initializes editDescriptionButton
	 * 
	 * @return javax.swing.JButton
	 */
	public JButton getEditDescriptionButton() {
		if (editDescriptionButton == null) {
			editDescriptionButton = new HoverButton(AttachmentToolbar.smallButtonSize);
			editDescriptionButton.setToolTipText(Messages.LocalizedStrings.getString("EditDescription")); //$NON-NLS-1$
			editDescriptionButton.setIcon(new EditIcon(FontSizeUtil.getScaledSize(16)));
			editDescriptionButton.setHorizontalTextPosition(SwingConstants.LEFT);
			editDescriptionButton.setActionCommand(EDIT_DESCRIPTION_COMMAND);
			editDescriptionButton.addActionListener(this);
		}
		return editDescriptionButton;
	}

	/**
	 * This method initializes convertButton, disabled until a single row is selected
	 * 
	 * @return javax.swing.JButton
	 */
	public JButton getConvertButton() {
		if (convertButton == null) {
			convertButton = new HoverButton(AttachmentToolbar.smallButtonSize);
			convertButton.setToolTipText(Messages.LocalizedStrings.getString("ConvertToPDF")); //$NON-NLS-1$
			convertButton.setIcon(new Watermark(FontSizeUtil.getScaledSize(16)));
			convertButton.setHorizontalTextPosition(SwingConstants.LEFT);
			convertButton.setActionCommand(CONVERT_COMMAND);
			convertButton.addActionListener(this);
			// The table's selection listener enables it later, and only if the handler can also
			// handle the selected file.
			convertButton.setEnabled(false);
		}
		return convertButton;
	}

	public void keyTyped(KeyEvent e) {
	}

	public void keyPressed(KeyEvent e) {
	}

	/**
	 * Delete acts on key release and only on editable panels.
	 */
	public void keyReleased(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_DELETE && editable) {
			deleteSelected();
		}
	}

	/**
	 * Runs before each showing. When the save button opens the menu, only the save items can show:
	 * Save needs a selection and Save All needs at least one row. When the table opens it, Open
	 * and Delete need a selection, Edit needs exactly one selected row, Convert follows the
	 * convert button's visible and enabled state, and Add is always offered.
	 */
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		boolean hasRows = table.getSelectedRowCount() > 0;

		AttachmentContextMenu ctxMenu = getAttachmentContextMenu();

		boolean fromOptionsButton = ((JPopupMenu) e.getSource()).getInvoker() == getSaveButton();

		ctxMenu.getjmiOpenAttachment().setVisible(!fromOptionsButton && hasRows);
		ctxMenu.getjmiDeleteAttachment().setVisible(!fromOptionsButton && hasRows);
		ctxMenu.getjmiSaveAttachment().setVisible(hasRows);
		ctxMenu.getjmiSaveAllAttachments().setVisible(
				((JPopupMenu) e.getSource()).getInvoker() == getSaveButton() && !isTableEmpty());
		ctxMenu.getjmiAddAttachment().setVisible(!fromOptionsButton);
		ctxMenu.getjmiEditDescription().setVisible(!fromOptionsButton && table.getSelectedRowCount() == 1);
		ctxMenu.getjmiConvert().setVisible(
				!fromOptionsButton && getConvertButton().isVisible() && getConvertButton().isEnabled());

	}

	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
	}

	public void popupMenuCanceled(PopupMenuEvent e) {
	}

	/**
	 * Deferred with invokeLater so the measuring runs after the events already queued, such as row
	 * changes. It sets column 0 to the widest preferred width among its rendered cells; for cell
	 * widths 80, 120 and 95 the column becomes 120. With no rows nothing changes.
	 */
	public void adjustColumnWidth() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (table.getRowCount() > 0) {
					TableCellRenderer rndr;
					Object val;
					Component comp;
					int prefWidth, maxWidth = 0;

					for (int i = 0; i < table.getRowCount(); i++) {
						rndr = table.getCellRenderer(i, 0);
						val = table.getValueAt(i, 0);

						// Cells are rendered as unselected and unfocused so that selection styling
						// does not affect the measured width.
						comp = rndr.getTableCellRendererComponent(table, val, false, false, i, 0);
						prefWidth = comp.getPreferredSize().width;

						maxWidth = (prefWidth > maxWidth) ? prefWidth : maxWidth;
					}

					table.getColumnModel().getColumn(0).setWidth(maxWidth);
					table.getColumnModel().getColumn(0).setPreferredWidth(maxWidth);
				}
			}
		});
	}
}
