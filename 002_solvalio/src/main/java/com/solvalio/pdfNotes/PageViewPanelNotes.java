/*
 * Replaces the viewer's page menu and text-selection menu with the editor's, and sends all their
 * items through one actionPerformed that turns chosen items into undoable annotation edits. Sticky
 * notes, text markups and pencil strokes all end the same way: a point or outline in a PageView's
 * coordinates is carried into page space by the view's transform, the new annotation gets the
 * tool's default colour, opacity and author, and an AddAnnotationEdit recorded in the bean's
 * UndoManager adds it to its page. Both tools attach to the root pane's glass pane, which must be
 * an AnnotationLayer. Attaching first clicks the hand button so the previous page tool ends, and
 * clicking the hand button again ends the tool. menuLocation is shared between the page menu's
 * popup listener and addStickyNote.
 */
package com.solvalio.pdfNotes;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.Vertices;
import com.solvalio.pdf.annotations.appearance.InkAnnotation;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.print.AbstractAnnotationTool;
import com.solvalio.pdf.print.AnnotationLayer;
import com.solvalio.pdf.print.AnnotationTool;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.annotations.appearance.TextMarkupAnnotation;
import com.solvalio.pdf.annotations.markup.TextMarkupTypes;
import com.solvalio.pdfNotes.contextmenus.PageViewContextMenuNotes;
import com.solvalio.pdfNotes.contextmenus.TextSelectionContextMenuNotes;
import com.solvalio.pdfNotes.settings.AnnotationTools;
import com.solvalio.pdfNotes.settings.PencilTool;
import com.solvalio.pdfNotes.settings.StickyNoteTool;
import com.solvalio.pdfNotes.settings.TextMarkupTools;
import com.solvalio.pdfNotes.undo.AddAnnotationEdit;
import com.solvalio.pdfViewer.contextmenus.PageViewContextMenu;
import com.solvalio.pdfViewer.contextmenus.TextSelectionContextMenu;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdfViewer.panels.impl.PageViewPanelImpl;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The pages area of the editor: its page context menu (PageViewContextMenuNotes) adds, beside the
 * viewer's page tools, a sticky note where the menu was opened, the paste of copied annotations
 * and the pencil; its menu over selected text (TextSelectionContextMenuNotes) marks the text up.
 */
public class PageViewPanelNotes extends PageViewPanelImpl {
	private final PDFNotesBean bean;
	/**
	 * Both menus are built on first request and then reused; either may still be null when
	 * actionPerformed runs.
	 */
	private PageViewContextMenuNotes notesMenu;
	private TextSelectionContextMenuNotes notesTextMenu;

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
			// Each item this class handles is sent to actionPerformed; the menu's other items get
			// no listener here.
			notesMenu = new PageViewContextMenuNotes();
			notesMenu.getHandToolMenuItem().addActionListener(this);
			notesMenu.getTextSelMenuItem().addActionListener(this);
			notesMenu.getZoomToolMenuItem().addActionListener(this);
			notesMenu.getStickyNoteMenuItem().addActionListener(this);
			notesMenu.getPencilMenuItem().addActionListener(this);
			notesMenu.getPasteMenuItem().addActionListener(this);
			// Only the hide event is used. The location is read while the popup is still showing,
			// because getLocationOnScreen needs a component that is on screen.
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

	/**
	 * The menu over selected text: copy, paste, the text markups and the pencil; the items no
	 * code acts on yet are hidden, as the viewer hides its link item.
	 */
	@Override
	public TextSelectionContextMenu getTextSelectionContextMenu() {
		if (notesTextMenu == null) {
			// The viewer's menu stays unshown; its copy item is the one the inherited handler knows.
			super.getTextSelectionContextMenu();
			notesTextMenu = new TextSelectionContextMenuNotes();
			JComponent[] unjoined = { notesTextMenu.getReplaceTextMenuItem(), notesTextMenu.getInsertMenuItem(), notesTextMenu.getRedactMenuItem(), notesTextMenu.getInsertSeparator(),
					notesTextMenu.getCreateLinkMenuItem(), notesTextMenu.getOpenLinkMenuItem(), notesTextMenu.getLinkSeparator(), notesTextMenu.getExtractCsvMenuItem(),
					notesTextMenu.getCopyTableMenuItem(), notesTextMenu.getCsvSeparator(), notesTextMenu.getSearchGoogleMenuItem(), notesTextMenu.getSearchSeparator(),
					notesTextMenu.getStickyNoteMenuItem() };
			for (JComponent item : unjoined)
				item.setVisible(false);
			// These items go to actionPerformed; the text menu's hand, select and zoom items do
			// the same as the page menu's.
			JMenuItem[] joined = { notesTextMenu.getCopyMenuItem(), notesTextMenu.getPasteMenuItem(), notesTextMenu.getHighlightMenuItem(), notesTextMenu.getUnderlineMenuItem(),
					notesTextMenu.getCrossoutMenuItem(), notesTextMenu.getSquigglyMenuItem(), notesTextMenu.getPencilMenuItem(), notesTextMenu.getHandToolMenuItem(),
					notesTextMenu.getTextSelMenuItem(), notesTextMenu.getZoomToolMenuItem() };
			for (JMenuItem item : joined)
				item.addActionListener(this);
		}
		return notesTextMenu;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The text menu's items are tested first. The null checks are needed because either menu
		// may not be built yet. Any source that matches nothing, such as an item of the viewer's
		// own menus, goes to the inherited handler.
		if (notesTextMenu != null && e.getSource() == notesTextMenu.getCopyMenuItem()) {
			// Clicks the viewer's unshown copy item, so the inherited handler copies the text as
			// it does in the viewer.
			super.getTextSelectionContextMenu().getCopyMenuItem().doClick();
		} else if (notesTextMenu != null && e.getSource() == notesTextMenu.getPasteMenuItem()) {
			bean.paste();
		} else if (notesTextMenu != null && e.getSource() == notesTextMenu.getHighlightMenuItem()) {
			// Each markup passes the tool's default colour, its transparency as a percentage, and
			// whether the marked text becomes the annotation's contents.
			addMarkup(TextMarkupTypes.HIGHLIGHT, TextMarkupTools.getDefaultHighlightColor(), TextMarkupTools.getDefaultHighlightTransparency(), TextMarkupTools.isSetContentsFromTextHighlight());
		} else if (notesTextMenu != null && e.getSource() == notesTextMenu.getUnderlineMenuItem()) {
			addMarkup(TextMarkupTypes.UNDERLINE, TextMarkupTools.getDefaultUnderlineColor(), TextMarkupTools.getDefaultUnderlineTransparency(), TextMarkupTools.isSetContentsFromTextUnderline());
		} else if (notesTextMenu != null && e.getSource() == notesTextMenu.getCrossoutMenuItem()) {
			addMarkup(TextMarkupTypes.STRIKEOUT, TextMarkupTools.getDefaultCrossoutColor(), TextMarkupTools.getDefaultCrossoutTransparency(), TextMarkupTools.isSetContentsFromTextCrossout());
		} else if (notesTextMenu != null && e.getSource() == notesTextMenu.getSquigglyMenuItem()) {
			addMarkup(TextMarkupTypes.SQUIGGLY, TextMarkupTools.getDefaultSquigglyColor(), TextMarkupTools.getDefaultSquigglyTransparency(), TextMarkupTools.isSetContentsFromTextSquiggly());
		} else if (notesTextMenu != null && e.getSource() == notesTextMenu.getPencilMenuItem()) {
			// A new tool is attached on each choice, and the glass pane is cast to
			// AnnotationLayer.
			new PencilDrawTool().attach(bean, (AnnotationLayer) bean.getRootPane().getGlassPane());
		} else if (notesTextMenu != null && e.getSource() == notesTextMenu.getHandToolMenuItem()) {
			// Tool items click the tool bar buttons, so the buttons' own handlers switch tools and
			// the buttons' state stays in step.
			bean.getSelectToolbar().getjbHand().doClick();
		} else if (notesTextMenu != null && e.getSource() == notesTextMenu.getTextSelMenuItem()) {
			bean.getSelectToolbar().getjbSelect().doClick();
		} else if (notesTextMenu != null && e.getSource() == notesTextMenu.getZoomToolMenuItem()) {
			bean.getToolbar().getJbMagRect().doClick();
		} else if (notesMenu != null && e.getSource() == notesMenu.getHandToolMenuItem()) {
			bean.getSelectToolbar().getjbHand().doClick();
		} else if (notesMenu != null && e.getSource() == notesMenu.getTextSelMenuItem()) {
			bean.getSelectToolbar().getjbSelect().doClick();
		} else if (notesMenu != null && e.getSource() == notesMenu.getZoomToolMenuItem()) {
			bean.getToolbar().getJbMagRect().doClick();
		} else if (notesMenu != null && e.getSource() == notesMenu.getPasteMenuItem()) {
			bean.paste();
		} else if (notesMenu != null && e.getSource() == notesMenu.getStickyNoteMenuItem()) {
			addStickyNote();
		} else if (notesMenu != null && e.getSource() == notesMenu.getPencilMenuItem()) {
			new PencilDrawTool().attach(bean, (AnnotationLayer) bean.getRootPane().getGlassPane());
		} else {
			super.actionPerformed(e);
		}
	}

	/**
	 * Adds a sticky note, with the note tool's settings, at the point of the page where the menu
	 * was opened: one undoable edit.
	 */
	private void addStickyNote() {
		// The invoker is the component the menu was opened over; only a PageView takes a note, and
		// for anything else nothing happens.
		Component invoker = notesMenu.getPopupMenu().getInvoker();
		if (!(invoker instanceof PageView))
			return;
		PageView view = (PageView) invoker;
		// A copy, so converting it leaves menuLocation unchanged. Example: a menu at screen (400,
		// 300) over a view at screen (100, 50) gives the view point (300, 250).
		Point at = new Point(menuLocation);
		SwingUtilities.convertPointFromScreen(at, view);
		addStickyNote(view, at);
	}

	/**
	 * Adds a sticky note, with the note tool's settings, at the point (in the view's space) of the
	 * page view: one undoable edit.
	 */
	private void addStickyNote(PageView view, Point at) {
		// The transform carries the view point into page space, and the note's 20 by 20 rectangle
		// starts at that page point.
		Point2D pagePoint = view.getViewTransform().transform(at, null);
		int pageIndex = view.getPage().getPageIndex();
		try {
			// Made by the document's annotation factory, so the document must be a PdfResources.
			// The note has empty contents and takes the tool's open state and icon.
			BaseAnnotation note = (BaseAnnotation) ((PdfResources) bean.getDocument()).getAnnotationFactory().createText("", StickyNoteTool.isDefaultInitiallyOpen(), StickyNoteTool.getDefaultIconName());
			note.setRectangle(new Rectangle2D.Double(pagePoint.getX(), pagePoint.getY(), 20, 20));
			note.setColor(StickyNoteTool.getDefaultColor());
			// Transparency is a percentage: 25 gives an opacity of 0.75, and 0 gives a fully
			// opaque note.
			note.setOpacity(1f - StickyNoteTool.getDefaultTransparency() / 100f);
			note.setCreator(AnnotationTools.getDefaultAuthor());
			Vector<BaseAnnotation> added = new Vector<BaseAnnotation>();
			added.add(note);
			AddAnnotationEdit edit = new AddAnnotationEdit(added, bean, pageIndex, true);
			edit.setPresentationName(Messages.getString("StickyNote")); //$NON-NLS-1$
			bean.getUndoManager().performEdit(edit);
		} catch (Exception ex) {
			// Failures are shown under the StickyNote title instead of being thrown, so
			// NotePlaceTool still goes on to its sticky check.
			bean.showError(Messages.getString("StickyNote"), ex); //$NON-NLS-1$
		}
	}

	/**
	 * Starts the pencil of the tool bar: see PencilDrawTool.
	 */
	void startPencil() {
		// Each start makes a new PencilDrawTool, so no stroke carries over from an earlier one.
		new PencilDrawTool().attach(bean, (AnnotationLayer) bean.getRootPane().getGlassPane());
	}

	/**
	 * Starts the sticky note tool of the tool bar: see NotePlaceTool.
	 */
	void startNoteTool() {
		new NotePlaceTool().attach(bean, (AnnotationLayer) bean.getRootPane().getGlassPane());
	}

	/**
	 * Marks up the selected text (highlight, underline, strike-out, squiggly) with the tool's
	 * colour and transparency, its contents the text under it where the tool says so: one
	 * undoable edit. The text selection is cleared then.
	 */
	private void addMarkup(String type, Color color, int transparency, boolean markupContents) {
		// Page numbers are 1 based for getPageView(i) and 0 based (i - 1) for the edit. Only the
		// first page with a text selection is marked up: the loop returns after it, even when that
		// page fails.
		for (int i = 1; i <= bean.getPageCount(); i++) {
			PageView view = (PageView) bean.getPageView(i);
			TextSelection selection = view.getTextSelection();
			if (selection == null)
				continue;
			try {
				// The selection gives each line's corners bottom left, bottom right, top left, top
				// right; a markup takes them top corners first, as /QuadPoints lists them.
				List<Point2D[]> quads = new ArrayList<Point2D[]>();
				for (Point2D[] corners : selection.getPDFQuadrilaterals())
					quads.add(new Point2D[] { corners[2], corners[3], corners[0], corners[1] });
				// Built with no page and empty contents; the document's resource manager must be a
				// DocumentContext for the cast.
				TextMarkupAnnotation markup = new TextMarkupAnnotation(null, quads, type, "", (DocumentContext) bean.getDocument().getResourceManager()); //$NON-NLS-1$
				// When requested, the contents are the text under the quads on this view's page.
				if (markupContents)
					markup.setContents(markup.getText(view.getPage()));
				markup.setColor(color);
				// A transparency of 40 gives an opacity of 0.6.
				markup.setOpacity(1.0f - transparency / 100.0f);
				markup.setCreator(AnnotationTools.getDefaultAuthor());
				Vector<BaseAnnotation> added = new Vector<BaseAnnotation>();
				added.add(markup);
				AddAnnotationEdit edit = new AddAnnotationEdit(added, bean, i - 1, true);
				// The undo entry is named after the markup's default subject, not after a Messages
				// key.
				edit.setPresentationName(markup.getDefaultSubject());
				bean.getUndoManager().performEdit(edit);
				// The selection is cleared only after the edit succeeds; on failure the catch
				// skips this line and the selection stays as it was.
				view.clearTextSelection();
			} catch (Exception ex) {
				bean.showError(type, ex);
			}
			return;
		}
	}

	/**
	 * The pencil: each drag over a page draws a stroke that becomes an ink annotation of the page,
	 * with the pencil tool's settings, as one undoable edit. It stays on while the pencil tool is
	 * sticky, until Escape or another page tool is chosen.
	 */
	private class PencilDrawTool extends AbstractAnnotationTool {
		/**
		 * strokeView is the page the stroke started on, or null while no stroke is being drawn.
		 * The stroke's points stay in the glass pane's coordinates until release.
		 */
		private PageView strokeView;
		private final Vector<Point> stroke = new Vector<Point>();

		@Override
		public void attach(com.solvalio.pdfViewer.PDFViewerBean viewer, AnnotationLayer layer) {
			// The tool on the pages before (text selection, zoom, loupe) ends first.
			bean.getSelectToolbar().getjbHand().doClick();
			// The lines after super.attach work on annotationPane: they set the crosshair cursor,
			// make this tool its handler, and show and focus the pane so keyPressed receives
			// Escape.
			super.attach(viewer, layer);
			annotationPane.setCursor(AnnotationLayer.CROSSHAIR_CURSOR);
			annotationPane.setTool(this);
			annotationPane.setVisible(true);
			annotationPane.grabFocus();
		}

		/**
		 * Hides the pane, drops the tool and discards any half-drawn stroke.
		 */
		public void deactivate() {
			annotationPane.setVisible(false);
			annotationPane.setTool((AnnotationTool) null);
			stroke.clear();
		}

		public void paint(Graphics2D g2d) {
			// A single point draws nothing; the preview starts at two points.
			if (stroke.size() < 2)
				return;
			GeneralPath path = new GeneralPath();
			path.moveTo(stroke.get(0).x, stroke.get(0).y);
			for (int i = 1; i < stroke.size(); i++)
				path.lineTo(stroke.get(i).x, stroke.get(i).y);
			g2d.setColor(PencilTool.getDefaultBorderColor());
			g2d.setStroke(new BasicStroke((float) (PencilTool.getDefaultBorderWidth2D() * bean.getScale2D() / 100.0)));
			g2d.draw(path);
		}

		public void mousePressed(MouseEvent e) {
			// Each press starts over, and a press with any button other than the left leaves no
			// stroke.
			stroke.clear();
			strokeView = null;
			if (!SwingUtilities.isLeftMouseButton(e))
				return;
			Container content = bean.getRootPane().getContentPane();
			Point p = SwingUtilities.convertPoint(annotationPane, e.getPoint(), content);
			// The press point, taken into the content pane, finds the deepest component under it,
			// and walking up its parents finds the PageView it belongs to. Outside every page the
			// result is null.
			Component c = SwingUtilities.getDeepestComponentAt(content, p.x, p.y);
			while (c != null && !(c instanceof PageView))
				c = c.getParent();
			strokeView = (PageView) c;
			if (strokeView != null)
				stroke.add(e.getPoint());
		}

		public void mouseDragged(MouseEvent e) {
			// A non-null strokeView means the stroke already holds its first point, so lastElement
			// cannot fail. A point equal to the last one is skipped, so the stroke gets no
			// repeated points.
			if (strokeView != null && !e.getPoint().equals(stroke.lastElement())) {
				stroke.add(e.getPoint());
				annotationPane.repaint();
			}
		}

		public void mouseReleased(MouseEvent e) {
			// A click without a drag leaves one point and adds nothing.
			if (strokeView == null || stroke.size() < 2) {
				stroke.clear();
				return;
			}
			try {
				InkAnnotation ink = (InkAnnotation) ((PdfResources) bean.getDocument()).getAnnotationFactory().createInk("", null);
				PencilTool.setDefaultProperties(ink);
				ink.setCreator(AnnotationTools.getDefaultAuthor());
				// The stroke's points in page space, as the sticky note takes its place.
				Vertices gesture = ink.addGesture();
				for (Point at : stroke) {
					// Each point goes from the glass pane to the start page's view and then into
					// page space, so points dragged past that page still belong to it.
					Point2D pagePoint = strokeView.getViewTransform().transform(SwingUtilities.convertPoint(annotationPane, at, strokeView), null);
					gesture.addVertex(pagePoint.getX(), pagePoint.getY());
				}
				// The rectangle is recomputed from the gesture once all its points are in.
				ink.revalidateRectangle();
				Vector<BaseAnnotation> annotations = new Vector<BaseAnnotation>();
				annotations.add(ink);
				// The ink goes to the page the stroke started on.
				AddAnnotationEdit edit = new AddAnnotationEdit(annotations, bean, strokeView.getPage().getPageIndex(), false);
				edit.setPresentationName(Messages.getString("Pencil")); //$NON-NLS-1$
				bean.getUndoManager().performEdit(edit);
			} catch (Exception ex) {
				bean.showError(Messages.getString("Pencil"), ex); //$NON-NLS-1$
			}
			// Cleared and repainted whether or not the ink was added, so the preview stroke
			// disappears.
			stroke.clear();
			annotationPane.repaint();
			// The hand tool comes back (its button ends this tool), as after the other tools.
			if (!PencilTool.isToolSticky())
				bean.getSelectToolbar().getjbHand().doClick();
		}

		@Override
		public void keyPressed(KeyEvent e) {
			// Escape clicks the hand button, which ends this tool just as choosing another tool
			// would.
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
				bean.getSelectToolbar().getjbHand().doClick();
		}

		public void keyTyped(KeyEvent e) {
		}

		public void mouseClicked(MouseEvent e) {
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		public void mouseMoved(MouseEvent e) {
		}
	}

	/**
	 * The sticky note tool: a click on a page adds a sticky note there, with the note tool's
	 * settings, as one undoable edit. It stays on while the note tool is sticky, until Escape or
	 * another page tool is chosen; else the hand tool comes back.
	 */
	private class NotePlaceTool extends AbstractAnnotationTool {
		@Override
		public void attach(com.solvalio.pdfViewer.PDFViewerBean viewer, AnnotationLayer layer) {
			// The tool on the pages before (text selection, zoom, loupe) ends first.
			bean.getSelectToolbar().getjbHand().doClick();
			super.attach(viewer, layer);
			annotationPane.setCursor(AnnotationLayer.CROSSHAIR_CURSOR);
			annotationPane.setTool(this);
			annotationPane.setVisible(true);
			annotationPane.grabFocus();
		}

		public void deactivate() {
			annotationPane.setVisible(false);
			annotationPane.setTool((AnnotationTool) null);
		}

		public void paint(Graphics2D g2d) {
		}

		public void mousePressed(MouseEvent e) {
			if (!SwingUtilities.isLeftMouseButton(e))
				return;
			Container content = bean.getRootPane().getContentPane();
			Point p = SwingUtilities.convertPoint(annotationPane, e.getPoint(), content);
			Component c = SwingUtilities.getDeepestComponentAt(content, p.x, p.y);
			while (c != null && !(c instanceof PageView))
				c = c.getParent();
			// A click outside every page adds nothing and leaves the tool on.
			if (c == null)
				return;
			// The click point is converted into the PageView's coordinates, the same space that
			// addStickyNote takes from the page menu.
			addStickyNote((PageView) c, SwingUtilities.convertPoint(annotationPane, e.getPoint(), c));
			// Checked after the note is added, so a tool that is not sticky adds exactly one note
			// per attach.
			if (!StickyNoteTool.isToolSticky())
				bean.getSelectToolbar().getjbHand().doClick();
		}

		@Override
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
				bean.getSelectToolbar().getjbHand().doClick();
		}

		public void keyTyped(KeyEvent e) {
		}

		public void mouseReleased(MouseEvent e) {
		}

		public void mouseClicked(MouseEvent e) {
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		public void mouseDragged(MouseEvent e) {
		}

		public void mouseMoved(MouseEvent e) {
		}
	}
}
