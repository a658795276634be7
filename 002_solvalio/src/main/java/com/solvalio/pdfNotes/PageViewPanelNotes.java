package com.solvalio.pdfNotes;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.contextmenus.PageViewContextMenuNotes;
import com.solvalio.pdfNotes.settings.AnnotationTools;
import com.solvalio.pdfNotes.settings.StickyNoteTool;
import com.solvalio.pdfNotes.undo.AddAnnotationEdit;
import com.solvalio.pdfViewer.contextmenus.PageViewContextMenu;
import com.solvalio.pdfViewer.panels.impl.PageViewPanelImpl;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The pages area of the editor: its page context menu (PageViewContextMenuNotes) adds, beside the
 * viewer's page tools, a sticky note where the menu was opened and the paste of copied
 * annotations.
 */
public class PageViewPanelNotes extends PageViewPanelImpl {
	private final PDFNotesBean bean;
	private PageViewContextMenuNotes notesMenu;

	/**
	 * Where on the screen the page menu last stood: its items act after it has closed.
	 */
	private Point menuLocation;

	public PageViewPanelNotes(PDFNotesBean bean) {
		super(bean);
		this.bean = bean;
	}

	@Override
	public PageViewContextMenu getPageContextMenu() {
		if (notesMenu == null) {
			// The viewer's menu stays unshown; its items are the ones the inherited handler knows.
			super.getPageContextMenu();
			notesMenu = new PageViewContextMenuNotes();
			notesMenu.getHandToolMenuItem().addActionListener(this);
			notesMenu.getTextSelMenuItem().addActionListener(this);
			notesMenu.getZoomToolMenuItem().addActionListener(this);
			notesMenu.getStickyNoteMenuItem().addActionListener(this);
			notesMenu.getPasteMenuItem().addActionListener(this);
			notesMenu.getPopupMenu().addPopupMenuListener(new PopupMenuListener() {
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				}

				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					menuLocation = notesMenu.getPopupMenu().getLocationOnScreen();
				}

				public void popupMenuCanceled(PopupMenuEvent e) {
				}
			});
		}
		return notesMenu;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (notesMenu != null && e.getSource() == notesMenu.getHandToolMenuItem()) {
			bean.getSelectToolbar().getjbHand().doClick();
		} else if (notesMenu != null && e.getSource() == notesMenu.getTextSelMenuItem()) {
			bean.getSelectToolbar().getjbSelect().doClick();
		} else if (notesMenu != null && e.getSource() == notesMenu.getZoomToolMenuItem()) {
			bean.getToolbar().getJbMagRect().doClick();
		} else if (notesMenu != null && e.getSource() == notesMenu.getPasteMenuItem()) {
			bean.paste();
		} else if (notesMenu != null && e.getSource() == notesMenu.getStickyNoteMenuItem()) {
			addStickyNote();
		} else {
			super.actionPerformed(e);
		}
	}

	/**
	 * Adds a sticky note, with the note tool's settings, at the point of the page where the menu
	 * was opened: one undoable edit.
	 */
	private void addStickyNote() {
		Component invoker = notesMenu.getPopupMenu().getInvoker();
		if (!(invoker instanceof PageView))
			return;
		PageView view = (PageView) invoker;
		Point at = new Point(menuLocation);
		SwingUtilities.convertPointFromScreen(at, view);
		Point2D pagePoint = view.getViewTransform().transform(at, null);
		int pageIndex = view.getPage().getPageIndex();
		try {
			BaseAnnotation note = (BaseAnnotation) ((PdfResources) bean.getDocument()).getAnnotationFactory().createText("", StickyNoteTool.isDefaultInitiallyOpen(), StickyNoteTool.getDefaultIconName());
			note.setRectangle(new Rectangle2D.Double(pagePoint.getX(), pagePoint.getY(), 20, 20));
			note.setColor(StickyNoteTool.getDefaultColor());
			note.setOpacity(1f - StickyNoteTool.getDefaultTransparency() / 100f);
			note.setCreator(AnnotationTools.getDefaultAuthor());
			Vector<BaseAnnotation> added = new Vector<BaseAnnotation>();
			added.add(note);
			AddAnnotationEdit edit = new AddAnnotationEdit(added, bean, pageIndex, true);
			edit.setPresentationName(Messages.getString("StickyNote")); //$NON-NLS-1$
			bean.getUndoManager().performEdit(edit);
		} catch (Exception ex) {
			bean.showError(Messages.getString("StickyNote"), ex); //$NON-NLS-1$
		}
	}
}
