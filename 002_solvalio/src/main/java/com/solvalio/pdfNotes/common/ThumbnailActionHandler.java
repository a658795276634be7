/*
 * Listens on the thumbnail list for the popup trigger and on the context menu's two items.
 * showMenu opens the menu only while editing is enabled and the bean holds a PdfResources
 * document. actionPerformed turns the command into 90 or 270 degrees, collects each target page's
 * old and new rotation, and hands both arrays to the bean's undo manager as one PageRotation edit.
 * enableEditing sets both the flag that showMenu reads and the enabled state of the menu items.
 */
package com.solvalio.pdfNotes.common;

import com.solvalio.graphics.PdfPage;
import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.contextmenus.ThumbnailContextMenu;
import com.solvalio.pdfNotes.edit.PageRotation;
import com.solvalio.pdfViewer.panels.sidebar.ThumbnailsPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;

/**
 * Rotates the pages selected in the notes bean's thumbnails, from the panel's rotate buttons or
 * its context menu (shown by the popup trigger over the thumbnails): each selected page turns by
 * 90 degrees, all of them in one undoable edit.
 */
public class ThumbnailActionHandler implements ActionListener {
	private final PDFNotesBean bean;
	private final ThumbnailsPanel panel;
	private final ThumbnailContextMenu contextMenu = new ThumbnailContextMenu();
	private boolean editingEnabled = true;

	public ThumbnailActionHandler(PDFNotesBean bean, ThumbnailsPanel panel) {
		this.bean = bean;
		this.panel = panel;
		contextMenu.getRotateCWMenuItem().addActionListener(this);
		contextMenu.getRotateCCWMenuItem().addActionListener(this);
		// Both press and release are checked because Swing reports the popup trigger on press on
		// some platforms and on release on others; showMenu ignores whichever event is not the
		// trigger.
		panel.getThumbList().addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				showMenu(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				showMenu(e);
			}
		});
	}

	private void showMenu(MouseEvent e) {
		if (!e.isPopupTrigger() || !editingEnabled || !canRotate())
			return;
		JList list = panel.getThumbList();
		// locationToIndex gives -1 on an empty list; otherwise it gives the nearest cell, even for
		// a click below the last thumbnail.
		int index = list.locationToIndex(e.getPoint());
		// A right click outside the selection selects the thumbnail under the mouse first.
		if (index >= 0 && !list.isSelectedIndex(index))
			list.setSelectedIndex(index);
		contextMenu.getPopupMenu().show(list, e.getX(), e.getY());
	}

	public ThumbnailContextMenu getThumbnailContextMenu() {
		return contextMenu;
	}

	/**
	 * Whether pages can be rotated: a document is open for editing.
	 */
	public boolean canRotate() {
		return bean.getDocument() instanceof PdfResources;
	}

	public void enableEditing(boolean bEnable) {
		editingEnabled = bEnable;
		contextMenu.getRotateCWMenuItem().setEnabled(bEnable);
		contextMenu.getRotateCCWMenuItem().setEnabled(bEnable);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		int turn;
		if (ThumbnailContextMenu.ROTATE_CW_COMMAND.equals(e.getActionCommand()))
			turn = 90;
		else if (ThumbnailContextMenu.ROTATE_CCW_COMMAND.equals(e.getActionCommand()))
			turn = 270;
		else
			return;
		if (!canRotate())
			return;

		PdfResources doc = (PdfResources) bean.getDocument();
		int[] selected = panel.getThumbList().getSelectedIndices();
		// Nothing selected: the page shown is rotated.
		if (selected.length == 0)
			selected = new int[] { bean.getPageNumber() - 1 };

		PdfPage[] pages = new PdfPage[selected.length];
		int[] oldRotations = new int[selected.length];
		int[] newRotations = new int[selected.length];
		for (int i = 0; i < selected.length; i++) {
			pages[i] = doc.getPdfPage(selected[i]);
			oldRotations[i] = pages[i].getPageRotation();
			// Example: a page at 270 turned clockwise gives (270 + 90) % 360 = 0, and a page at 0
			// turned counterclockwise gives 270.
			newRotations[i] = (oldRotations[i] + turn) % 360;
		}
		try {
			// Any exception raised while building or performing the edit is caught here and shown
			// in an error dialog, not passed on to the caller.
			bean.getUndoManager().performEdit(new PageRotation(bean, pages, oldRotations, newRotations));
		} catch (Exception ex) {
			MessageDialog.showErrorWithException(bean, NoteStrings.messages.getString("RotatePage"), ex.getMessage(), ex); //$NON-NLS-1$
		}
	}
}
