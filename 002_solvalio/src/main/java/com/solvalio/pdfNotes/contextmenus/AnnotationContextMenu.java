/*
 * Builds the Swing popup menu for annotations lazily. Each getter creates its item, submenu or
 * separator on the first call and returns that same instance afterward, so a caller that fetches
 * an item to attach a listener or change its state is working on the component placed in the menu.
 * getPopupMenu assembles the menu once, in a fixed order, pulling its entries through these
 * getters, and later calls return the cached menu. The showEnabled flag, changed through
 * setActive, gates the popup's show method, so while it is false a show request does nothing.
 * Labels come from the NoteStrings and PdfStrings tables, and icons are sized through
 * FontSizeUtil.scale(16).
 */
package com.solvalio.pdfNotes.contextmenus;

import com.solvalio.pdf.util.PdfStrings;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.print.PopupCursorListener;
import com.solvalio.pdfNotes.common.NoteStrings;
import com.solvalio.pdfNotes.editors.NamedMenuItem;
import com.solvalio.pdfNotes.icons.AlignBothIcon;
import com.solvalio.pdfNotes.icons.AlignBottomIcon;
import com.solvalio.pdfNotes.icons.AlignCenterIcon;
import com.solvalio.pdfNotes.icons.AlignLeftIcon;
import com.solvalio.pdfNotes.icons.AlignMiddleIcon;
import com.solvalio.pdfNotes.icons.AlignRightIcon;
import com.solvalio.pdfNotes.icons.AlignSizeIcon;
import com.solvalio.pdfNotes.icons.AlignTopIcon;
import com.solvalio.pdfNotes.icons.DistributeIcon;
import com.solvalio.pdfNotes.icons.SendBackwardsIcon;
import com.solvalio.pdfNotes.icons.SendToBackIcon;
import com.solvalio.pdfNotes.icons.StackOrderIcon;
import com.solvalio.pdfViewer.icons.CutIcon;
import com.solvalio.pdfViewer.icons.PasteIcon;
import com.solvalio.pdfViewer.icons.CopyIcon;
import com.solvalio.pdfViewer.icons.AcceptedIcon;
import com.solvalio.pdfViewer.icons.CancelledIcon;
import com.solvalio.pdfViewer.icons.RejectedIcon;
import com.solvalio.pdfViewer.icons.CompletedIcon;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

/**
 * Nothing is built at construction; the first getter call for a component decides when that
 * component is created.
 */
public class AnnotationContextMenu {
	private JPopupMenu popupMenu;
	/**
	 * Top-level entries, each null until its getter first runs; after that the getter returns this
	 * same instance, so a listener or enabled state set on it applies to the item shown in the
	 * menu.
	 */
	private JMenuItem showNoteMenuItem, checkmarkMenuItem, groupMenuItem, cutMenuItem, copyMenuItem, pasteMenuItem, copyTextMenuItem, copyNoteMenuItem, deleteMenuItem, flattenMenuItem, resetMenuItem,
	propertiesMenuItem, soundMenuItem, openAttachmentMenuItem, saveAttachmentMenuItem, createPerimeterMenuItem, convertToPerimeterMenuItem;
	/**
	 * The stacking-order entries sit inside the move submenu but keep their own fields and
	 * getters, so callers can reach them without walking the submenu.
	 */
	private JMenuItem moveToFrontMenuItem, bringForwardMenuItem, moveToBackMenuItem, sendBackwardsMenuItem;
	private JMenu reviewMenu, alignmentMenu, moveMenu;
	/**
	 * Dividers are fields so each one is a single, reachable component; the separators inside the
	 * alignment submenu are anonymous and have no getters.
	 */
	private JSeparator noteDivider, reviewDivider, groupDivider, flattenDivider, moveAndAlignSeparator, propertiesSeparator;
	
	/**
	 * Starts true, so a new menu shows on request until setActive(false) is called.
	 */
	private boolean showEnabled = true;
	
	public JPopupMenu getPopupMenu(){
		if (popupMenu == null){
			popupMenu = new JPopupMenu() {
				// the menu is only shown while it is active
				public void show(Component invoker, int x, int y){
					// While inactive the request is dropped silently: no popup appears, no
					// exception is thrown, and because super.show never runs the popup's menu
					// listeners get no visibility events.
					if (showEnabled){
						super.show(invoker, x, y);
					}
				}
			};
			// The cursor listener is attached once, when the popup is built, and only if
			// JavaVersion.needsPopupListener() is true; a later change in that answer does not
			// affect an existing menu.
			if (JavaVersion.needsPopupListener()){
				popupMenu.addPopupMenuListener(new PopupCursorListener());
			}
			
			// Add order is display order, top to bottom. A Swing component can have only one
			// parent, so adding one of these cached items to another container later would take it
			// out of this menu.
			popupMenu.add(getShowNoteMenuItem());
			popupMenu.add(getNoteDivider());
			popupMenu.add(getCheckmarkMenuItem());
			popupMenu.add(getReviewMenu());
			popupMenu.add(getReviewDivider());
			popupMenu.add(getGroupMenuItem());
			popupMenu.add(getGroupDivider());
			popupMenu.add(getCutMenuItem());
			popupMenu.add(getCopyMenuItem());
			popupMenu.add(getPasteMenuItem());
			popupMenu.add(getCopyTextMenuItem());
			popupMenu.add(getCopyNoteMenuItem());
			popupMenu.add(getDeleteMenuItem());
			popupMenu.add(getFlattenMenuItem());
			popupMenu.add(getResetMenuItem());
			popupMenu.add(getFlattenDivider());
			popupMenu.add(getAlignmentMenu());
			popupMenu.add(getMoveMenu());
			popupMenu.add(getMoveAndAlignSeparator());
			popupMenu.add(getPropertiesMenuItem());
			popupMenu.add(getPropertiesSeparator());
			popupMenu.add(getOpenAttachmentMenuItem());
			popupMenu.add(getSaveAttachmentMenuItem());
			popupMenu.add(getSoundMenuItem());
			popupMenu.add(getCreatePerimeterMenuItem());
			popupMenu.add(getConvertToPerimeterMenuItem());
		}
		return popupMenu;
	}
	
	public JMenuItem getShowNoteMenuItem(){
		if (showNoteMenuItem == null){
			showNoteMenuItem = new NamedMenuItem(NoteStrings.instance.getString("ShowNote"));
			// Enter with modifier mask 0, meaning no modifier keys are held.
			showNoteMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		}
		return showNoteMenuItem;
	}
	
	public JMenuItem getCheckmarkMenuItem(){
		if (checkmarkMenuItem == null){
			checkmarkMenuItem = new NamedMenuItem(NoteStrings.instance.getString("MarkwithCheckmark"));
		}
		return checkmarkMenuItem;
	}
	
	/**
	 * The five status entries are not kept in fields and are not placed in a ButtonGroup, so
	 * nothing here makes them mutually exclusive; callers reach them by position, 0 for None
	 * through 4 for Completed.
	 */
	public JMenu getReviewMenu(){
		if (reviewMenu == null){
			reviewMenu = new JMenu(NoteStrings.instance.getString("Status"));
			
			// None is the only status entry without an icon.
			JCheckBoxMenuItem mi = new JCheckBoxMenuItem(PdfStrings.instance.getString("None"));
			reviewMenu.add(mi);
			
			mi = new JCheckBoxMenuItem(PdfStrings.instance.getString("Accepted"));
			// Each icon in this class is built from FontSizeUtil.scale(16) rather than a fixed 16,
			// so all menu icons share one scaled size.
			mi.setIcon(new AcceptedIcon(FontSizeUtil.scale(16)));
			reviewMenu.add(mi);
			
			mi = new JCheckBoxMenuItem(PdfStrings.instance.getString("Rejected"));
			mi.setIcon(new RejectedIcon(FontSizeUtil.scale(16)));
			reviewMenu.add(mi);
			
			mi = new JCheckBoxMenuItem(PdfStrings.instance.getString("Cancelled"));
			mi.setIcon(new CancelledIcon(FontSizeUtil.scale(16), false));
			reviewMenu.add(mi);
			
			mi = new JCheckBoxMenuItem(PdfStrings.instance.getString("Completed"));
			mi.setIcon(new CompletedIcon(FontSizeUtil.scale(16)));
			reviewMenu.add(mi);
		}
		return reviewMenu;
	}

	public JMenuItem getGroupMenuItem(){
		if (groupMenuItem == null){
			groupMenuItem = new NamedMenuItem(PdfStrings.instance.getString("Group"));
		}
		return groupMenuItem;
	}
	
	public JMenuItem getCutMenuItem(){
		if (cutMenuItem == null){
			cutMenuItem = new NamedMenuItem(PdfStrings.instance.getString("Cut"), new CutIcon(FontSizeUtil.scale(16)));
			// Toolkit.getMenuShortcutKeyMask() supplies the platform's menu modifier, Ctrl on
			// Windows and Linux and Command on macOS, so the shortcut matches the platform
			// convention.
			cutMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}
		return cutMenuItem;
	}
	
	public JMenuItem getCopyMenuItem(){
		if (copyMenuItem == null){
			copyMenuItem = new NamedMenuItem(PdfStrings.instance.getString("Copy"), new CopyIcon(FontSizeUtil.scale(16)));
			copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}
		return copyMenuItem;
	}
	
	public JMenuItem getPasteMenuItem(){
		if (pasteMenuItem == null){
			pasteMenuItem = new NamedMenuItem(PdfStrings.instance.getString("Paste"), new PasteIcon(FontSizeUtil.scale(16)));
			pasteMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}
		return pasteMenuItem;
	}
	
	public JMenuItem getDeleteMenuItem(){
		if (deleteMenuItem == null){
			deleteMenuItem = new NamedMenuItem(NoteStrings.instance.getString("Delete"));
		}
		return deleteMenuItem;
	}
	
	public JMenuItem getFlattenMenuItem(){
		if (flattenMenuItem == null){
			flattenMenuItem = new NamedMenuItem(NoteStrings.instance.getString("Flatten"));
		}
		return flattenMenuItem;
	}
	
	public JMenuItem getResetMenuItem(){
		if (resetMenuItem == null){
			resetMenuItem = new NamedMenuItem(NoteStrings.instance.getString("Reset"));
		}
		return resetMenuItem;
	}
	
	/**
	 * Sixteen positions in four groups. Entries 0 to 5 align edges and centers, 6 is a separator,
	 * 7 and 8 distribute, 9 is a separator, 10 and 11 center in the page, 12 is a separator, and
	 * 13 to 15 match sizes. The entries have no fields, so callers find them by these indices;
	 * JMenu.getItem returns null at the separator positions.
	 */
	public JMenu getAlignmentMenu(){
		if (alignmentMenu == null){
			alignmentMenu = new JMenu(NoteStrings.instance.getString("Alignment"));
			
			// One local variable is reused for each entry; once an entry is added, the menu holds
			// the only reference to it.
			NamedMenuItem mi = new NamedMenuItem(PdfStrings.instance.getString("Left"), new AlignLeftIcon(FontSizeUtil.scale(16)));
			alignmentMenu.add(mi);
			
			mi = new NamedMenuItem(NoteStrings.instance.getString("Center"), new AlignCenterIcon(FontSizeUtil.scale(16)));
			alignmentMenu.add(mi);
			
			mi = new NamedMenuItem(PdfStrings.instance.getString("Right"), new AlignRightIcon(FontSizeUtil.scale(16)));
			alignmentMenu.add(mi);
			
			mi = new NamedMenuItem(NoteStrings.instance.getString("Top"), new AlignTopIcon(FontSizeUtil.scale(16)));
			alignmentMenu.add(mi);
			
			mi = new NamedMenuItem(NoteStrings.instance.getString("Middle"), new AlignMiddleIcon(FontSizeUtil.scale(16)));
			alignmentMenu.add(mi);
			
			mi = new NamedMenuItem(NoteStrings.instance.getString("Bottom"), new AlignBottomIcon(FontSizeUtil.scale(16)));
			alignmentMenu.add(mi);
			
			alignmentMenu.addSeparator();
			
			// The label joins two lookups with a spaced hyphen: the Distribute text, then " - ",
			// then the Horizontally text.
			mi = new NamedMenuItem(NoteStrings.instance.getString("Distribute") + " - " + NoteStrings.instance.getString("Horizontally"), new DistributeIcon(FontSizeUtil.scale(16), false));
			alignmentMenu.add(mi);
			
			mi = new NamedMenuItem(NoteStrings.instance.getString("Distribute") + " - " + NoteStrings.instance.getString("Vertically"), new DistributeIcon(FontSizeUtil.scale(16), true));
			alignmentMenu.add(mi);
			
			alignmentMenu.addSeparator();
			
			// The two center-in-page entries carry no icon.
			mi = new NamedMenuItem(PdfStrings.instance.getString("CenterInPage") + " - " + NoteStrings.instance.getString("Horizontally"));
			alignmentMenu.add(mi);
			
			mi = new NamedMenuItem(PdfStrings.instance.getString("CenterInPage") + " - " + NoteStrings.instance.getString("Vertically"));
			alignmentMenu.add(mi);
			
			alignmentMenu.addSeparator();
			
			mi = new NamedMenuItem(NoteStrings.instance.getString("AlignWidth"), new AlignSizeIcon(FontSizeUtil.scale(16), true));
			alignmentMenu.add(mi);
			
			mi = new NamedMenuItem(NoteStrings.instance.getString("AlignHeight"), new AlignSizeIcon(FontSizeUtil.scale(16), false));
			alignmentMenu.add(mi);
			
			mi = new NamedMenuItem(NoteStrings.instance.getString("AlignBoth"), new AlignBothIcon(FontSizeUtil.scale(16)));
			alignmentMenu.add(mi);
		}
		return alignmentMenu;
	}
	
	/**
	 * Order is front, forward, backward, back. The getters share their fields with this method, so
	 * calling getMoveToFrontMenuItem before or after this returns the same item that sits in the
	 * submenu.
	 */
	public JMenu getMoveMenu(){
		if (moveMenu == null){
			moveMenu = new JMenu(NoteStrings.instance.getString("Move"));
			
			moveMenu.add(getMoveToFrontMenuItem());
			moveMenu.add(getBringForwardMenuItem());
			moveMenu.add(getSendBackwardsMenuItem());
			moveMenu.add(getMoveToBackMenuItem());
		}
		return moveMenu;
	}
	
	public JMenuItem getMoveToFrontMenuItem(){
		if (moveToFrontMenuItem == null){
			moveToFrontMenuItem = new NamedMenuItem(NoteStrings.instance.getString("BringToFront"), new StackOrderIcon(FontSizeUtil.scale(16)));
		}
		return moveToFrontMenuItem;
	}
	
	public JMenuItem getMoveToBackMenuItem(){
		if (moveToBackMenuItem == null){
			moveToBackMenuItem = new NamedMenuItem(NoteStrings.instance.getString("SendToBack"), new SendToBackIcon(FontSizeUtil.scale(16)));
		}
		return moveToBackMenuItem;
	}
	
	public JMenuItem getSendBackwardsMenuItem(){
		if (sendBackwardsMenuItem == null){
			sendBackwardsMenuItem = new NamedMenuItem(NoteStrings.instance.getString("SendBackwards"), new SendBackwardsIcon(FontSizeUtil.scale(16)));
		}
		return sendBackwardsMenuItem;
	}
	
	public JMenuItem getBringForwardMenuItem(){
		if (bringForwardMenuItem == null){
			// Reuses StackOrderIcon with an extra true argument, while the two backward entries
			// each have their own icon class.
			bringForwardMenuItem = new NamedMenuItem(NoteStrings.instance.getString("BringForward"), new StackOrderIcon(FontSizeUtil.scale(16), true));
		}
		return bringForwardMenuItem;
	}
	
	public JMenuItem getPropertiesMenuItem(){
		if (propertiesMenuItem == null){
			// The trailing ellipsis is appended in code and is not part of the looked-up string.
			propertiesMenuItem = new NamedMenuItem(NoteStrings.instance.getString("Properties") + "...");
		}
		return propertiesMenuItem;
	}
	
	public JMenuItem getSoundMenuItem(){
		if (soundMenuItem == null){
			soundMenuItem = new NamedMenuItem(PdfStrings.instance.getString("PlaySound") + "...");
		}
		return soundMenuItem;
	}
	
	public JMenuItem getOpenAttachmentMenuItem(){
		if (openAttachmentMenuItem == null){
			openAttachmentMenuItem = new NamedMenuItem(PdfStrings.instance.getString("OpenAttachment") + "...");
		}
		return openAttachmentMenuItem;
	}
	
	public JMenuItem getSaveAttachmentMenuItem(){
		if (saveAttachmentMenuItem == null){
			saveAttachmentMenuItem = new NamedMenuItem(PdfStrings.instance.getString("SaveAttachment") + "...");
		}
		return saveAttachmentMenuItem;
	}
	
	public JMenuItem getCreatePerimeterMenuItem(){
		if (createPerimeterMenuItem == null){
			createPerimeterMenuItem = new NamedMenuItem(NoteStrings.instance.getString("CreatePerimeter"));
		}
		return createPerimeterMenuItem;
	}
	
	public JMenuItem getConvertToPerimeterMenuItem(){
		if (convertToPerimeterMenuItem == null){
			convertToPerimeterMenuItem = new NamedMenuItem(NoteStrings.instance.getString("ConvertToPerimeter"));
		}
		return convertToPerimeterMenuItem;
	}
	
	/**
	 * Each divider gets its own JPopupMenu.Separator instance because one Swing component can
	 * appear in only one place in a container tree.
	 */
	public JSeparator getNoteDivider(){
		if (noteDivider == null){
			noteDivider = new JPopupMenu.Separator();
		}
		return noteDivider;
	}
	
	public JSeparator getReviewDivider(){
		if (reviewDivider == null){
			reviewDivider = new JPopupMenu.Separator();
		}
		return reviewDivider;
	}
	
	public JSeparator getGroupDivider(){
		if (groupDivider == null){
			groupDivider = new JPopupMenu.Separator();
		}
		return groupDivider;
	}
	
	public JSeparator getFlattenDivider(){
		if (flattenDivider == null){
			flattenDivider = new JPopupMenu.Separator();
		}
		return flattenDivider;
	}
	
	public JSeparator getMoveAndAlignSeparator(){
		if (moveAndAlignSeparator == null){
			moveAndAlignSeparator = new JPopupMenu.Separator();
		}
		return moveAndAlignSeparator;
	}
	
	public JSeparator getPropertiesSeparator(){
		if (propertiesSeparator == null){
			propertiesSeparator = new JPopupMenu.Separator();
		}
		return propertiesSeparator;
	}
	
	public JMenuItem getCopyTextMenuItem(){
		if (copyTextMenuItem == null){
			copyTextMenuItem = new NamedMenuItem(NoteStrings.instance.getString("CopyText"));
			// Uses the same key stroke as the Copy item: the platform menu modifier plus C.
			copyTextMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}
		return copyTextMenuItem;
	}
	
	public JMenuItem getCopyNoteMenuItem(){
		if (copyNoteMenuItem == null){
			copyNoteMenuItem = new NamedMenuItem(NoteStrings.instance.getString("CopyNote"));
		}
		return copyNoteMenuItem;
	}
	
	/**
	 * Only changes the flag read by show; a menu already on screen stays open, and the change
	 * applies from the next show request.
	 */
	public void setActive(boolean active){
		showEnabled = active;
	}
	
	public boolean isActive(){
		return showEnabled;
	}
	
}
